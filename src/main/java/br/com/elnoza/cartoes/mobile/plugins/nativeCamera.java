package br.com.elnoza.cartoes.mobile.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import log.AppLog;
import app.media.ExifReader;
import app.media.UriFileUtils;
import app.plugin.PluginPermissions;
import app.plugin.PluginService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class launches the camera view, allows the user to take a picture
 * and returns the captured image base64-encoded.
 */
public class nativeCamera extends PluginService implements MediaScannerConnection.MediaScannerConnectionClient {

	private static final String LOG_TAG = "nativeCamera";

	private int mQuality;                   // Compression quality hint (0-100: 0=low quality & high compression, 100=compress of max quality)
	private int targetWidth;                // desired width of the image
	private int targetHeight;               // desired height of the image
	private Uri imageUri;                   // Uri of captured image
	private Uri croppedUri;
	private int encodingType;               // Type of encoding to use
	private int numPics;                    // Number of pictures before capture activity
	private Uri scanMe;                     // Uri of image to be scanned by the media scanner
	private boolean correctOrientation;  // Should we correct orientation
	private String applicationId;           // Application ID
	private MediaScannerConnection conn;    // Connection to the media scanner


	/**
	 * Request codes at or above 100 take the first branch of onActivityResult.
	 */
	private static final int CROP_CAMERA = 100;

	/**
	 * Request code passed along with the permission request for taking a picture.
	 */
	public static final int TAKE_PIC_SEC = 0;

	private static final int JPEG = 0;                      // Take a picture of type JPEG
	private static final int PNG = 1;                       // Take a picture of type PNG
	
	protected final static String[] CAMERA_PERMISSIONS = new String[] {
        android.Manifest.permission.CAMERA
    }; 
	public nativeCamera(Context context, WebView webView, String serviceName) {
		super(context, webView, serviceName);
	}

	/**
	 * Returns the integer subsampling factor along the axis that limits the fit. For example, a
	 * 4000x3000 photo into 1000x750 is not wider than the target ratio, so the result is 3000 /
	 * 750 = 4. reqWidth and reqHeight must be positive, since integer division by zero throws
	 * ArithmeticException. A photo smaller than the target yields 0, which BitmapFactory treats
	 * like 1.
	 */
	public static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int photoWidth = width;
		final int photoHeight = height;
		boolean isLandscape = (((float) photoWidth / (float) photoHeight) > ((float) reqWidth / (float) reqHeight));
		int inSampleSize = isLandscape ? photoWidth / reqWidth : photoHeight / reqHeight;
		return inSampleSize;
	}


	/**
	 * Deletes the newest image of the content store if exactly one image
	 * was added since the capture started.
	 */
	private void checkForDuplicateImage() {
		// Only a gain of exactly one row since takePicture stored numPics counts as the extra
		// copy; any other difference leaves the store untouched. A SecurityException from the
		// content resolver is reported to Crashlytics and swallowed.
		try {
			Uri contentStore = whichContentStore();
			Cursor cursor = queryImgDB(contentStore);
			int currentNumOfImages = cursor.getCount();

			// delete the duplicate file if the difference is 1
			if ((currentNumOfImages - numPics) == 1) {
				cursor.moveToLast();
				int id = Integer.valueOf(cursor.getString(Math.abs(cursor.getColumnIndex(MediaStore.MediaColumns._ID))));
				// The row Uri is built as "<store>/<id>" from the last row's _ID.
				Uri uri = Uri.parse(contentStore + "/" + id);
				context.getContentResolver().delete(uri, null, null);
			}
			cursor.close();
		} catch (SecurityException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Cleans up after picture taking. Checking for duplicates and that kind of stuff.
	 */
	private void cleanup(Uri imageUri, Bitmap b) {
		// Recycling invalidates the bitmap, so this must run only after the picture has been
		// encoded and delivered.
		if (b != null) {
			b.recycle();
		}

		// The capture file sits behind the provider's content Uri, so the provider deletes it. A
		// failed delete is not reported.
		context.getContentResolver().delete(imageUri, null, null);
		checkForDuplicateImage();
		System.gc();
	}

	/**
	 * Every capture reuses one fixed, dot-prefixed name in the external cache, so a new picture
	 * overwrites the previous file. Any encoding other than JPEG or PNG throws
	 * IllegalArgumentException, which execute reports as an error callback when it reaches this
	 * call.
	 */
	private File createCaptureFile(int encodingType)  {
		
		String fileName = null;

        if (encodingType == JPEG) {
            fileName = ".Pic" + ".jpg";
        } else if (encodingType == PNG) {
            fileName = ".Pic" + ".png";
        } else {
            throw new IllegalArgumentException("Invalid Encoding Type: " + encodingType);
        }

        return new File(context.getExternalCacheDir(), fileName);
	}

	/**
	 * Maps an Exif orientation value to the rotation in degrees.
	 */
	private int exifToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		} else {
			// Every other value means no rotation, including 0 for a missing tag and the mirrored
			// orientations.
			return 0;
		}
	}

	/**
	 * Processes a configuration key and returns the value if it exists, or default if it doesn't.
	 */
	private <T> T getConfiguration(JSONObject configuration, String key, T defaultValue) {
		// The cast is unchecked, so the JSON value must have the default's type. With a String
		// default, a number in the JSON fails with ClassCastException at the caller, not here.
		@SuppressWarnings("unchecked")
		T ret = (T) defaultValue;

		if (configuration.has(key)) {
			try {
				ret = (T) configuration.get(key);
			} catch (JSONException e) {
				ret = defaultValue;
			}
		}

		return ret;
	}

	@SuppressLint("HardwareIds")
	private String getCurrentAuthenticatedUser() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns null when the source cannot be opened or decoded; the caller then falls back to the
	 * intent's thumbnail.
	 */
	private Bitmap getScaledAndRotatedBitmap(String imageUrl) throws IOException {
		// If no new width or height were specified, and orientation is not needed return the original bitmap
		if (targetWidth <= 0 && targetHeight <= 0 && !correctOrientation) {
			InputStream fileStream = null;
			try {
				fileStream = UriFileUtils.openUriStream(imageUrl, context);
				Bitmap image = BitmapFactory.decodeStream(fileStream);
				return image;
			} finally {
				// Always close the stream
				if (fileStream != null) {
					try {
						fileStream.close();
					} catch (IOException e) {
						AppLog.log(LOG_TAG, "Exception while closing file input stream.");
					}
				}
			}
		}

		InputStream fileStream = null;
		Bitmap scaledImage = null;
		File localFile = null;
		int rotate = 0;
		Uri galleryUri = null;

		try {
			fileStream = UriFileUtils.openUriStream(imageUrl, context);
			if (fileStream != null) {
				// Create a local file to write the image stream to
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				String imageFileName = "IMG_" + timeStamp + (this.encodingType == JPEG ? ".jpg" : ".png");
				String localFileLocation = this.getTempDirectoryPath() + File.separator + imageFileName;
				localFile = new File(localFileLocation);
				galleryUri = Uri.fromFile(localFile);

				// Write file stream to local file (this also closes the stream)
				writeUncompressedImage(fileStream, galleryUri);
				try {
					// Read the Exif orientation from the local copy
					String mimeType = UriFileUtils.getMimeType(imageUrl, context);
					if ("image/jpeg".equalsIgnoreCase(mimeType)) {
						String filePath = galleryUri.toString().replace("file://", "");
						ExifReader exifReader = new ExifReader();
						exifReader.loadFile(filePath);
						if (correctOrientation) {
							int orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
							rotate = exifToDegrees(orientation);
						}
					}
				} catch (Exception e) {
					AppLog.log(LOG_TAG, "Unable to read Exif data: " + e);
					// Unreadable Exif is not fatal; the image is processed as if unrotated.
					rotate = 0;
				}
			}
		} catch (Exception e) {
			AppLog.log(LOG_TAG, "Exception while getting input stream: " + e);
			return null;
		}
		// A source that gave no stream has no local copy to scale.
		if (galleryUri == null) {
			return null;
		}


		try {
			// figure out the original width and height of the image
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream fileStreamNext = null;
			try {
				fileStreamNext = UriFileUtils.openUriStream(galleryUri.toString(), context);
				BitmapFactory.decodeStream(fileStreamNext, null, options);
			} finally {
				// Always close the stream
				if (fileStreamNext != null) {
					try {
						fileStreamNext.close();
					} catch (IOException e) {
						AppLog.log(LOG_TAG, "Exception while closing file input stream.");
					}
				}
			}

			// Bail out if the image bounds could not be decoded
			if (options.outWidth == 0 || options.outHeight == 0) {
				return null;
			}

			// User didn't specify output dimensions, but they need orientation
			if (this.targetWidth <= 0 && this.targetHeight <= 0) {
				this.targetWidth = options.outWidth;
				this.targetHeight = options.outHeight;
			}

			// Setup target aspect ratio
			int aspectWidth = options.outWidth;
			int aspectHeight = options.outHeight;
			boolean rotated = false;
			// For a quarter turn the target box is fitted against swapped axes. The resulting pair
			// is swapped back for createScaledBitmap, which works on the decoded pixel axes.
			if (rotate == 90 || rotate == 270) {
				aspectWidth = options.outHeight;
				aspectHeight = options.outWidth;
				rotated = true;
			}
			int[] dimensions = calculateAspectRatio(aspectWidth, aspectHeight);

			// decode a subsampled bitmap close to the target size
			options.inJustDecodeBounds = false;
			// For example, 4000x3000 into a 1000x1000 target gives dimensions 1000x750 and a
			// sample size of 4, so roughly 1000x750 is decoded before the exact scale.
			// BitmapFactory may round the factor down to a power of two.
			options.inSampleSize = calculateSampleSize(aspectWidth, aspectHeight, dimensions[0], dimensions[1]);
			Bitmap unscaledBitmap = null;
			InputStream fileStreamToRescale = null;
			try {
				fileStreamToRescale = UriFileUtils.openUriStream(galleryUri.toString(), context);
				unscaledBitmap = BitmapFactory.decodeStream(fileStreamToRescale, null, options);
			} finally {
				// Always close the stream
				if (fileStreamToRescale != null) {
					try {
						fileStreamToRescale.close();
					} catch (IOException e) {
						AppLog.log(LOG_TAG, "Exception while closing file input stream.");
					}
				}
			}
			if (unscaledBitmap == null) {
				return null;
			}

			scaledImage = Bitmap.createScaledBitmap(unscaledBitmap, (rotated ? dimensions[1] : dimensions[0]),
					(rotated ? dimensions[0] : dimensions[1]), true);
			// createScaledBitmap can return the same instance when the size already matches;
			// recycling it then would destroy the result.
			if (scaledImage != unscaledBitmap) {
				unscaledBitmap.recycle();
			}
			// Turns the picture upright by the Exif rotation read above.
			if (rotate != 0) {
				Matrix matrix = new Matrix();
				matrix.setRotate(rotate);
				scaledImage = Bitmap.createBitmap(scaledImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), matrix, true);
			}
		} finally {
			// The cache copy is deleted on every exit from this block, including the null returns.
			if (localFile != null) {
				localFile.delete();
			}
		}


		return scaledImage;
	}

	private String getTempDirectoryPath() {
        File cache = context.getCacheDir();
        // Create the cache directory if it doesn't exist
        cache.mkdirs();
        return cache.getAbsolutePath();
    }

	/**
	 * Processes the picture returned by the camera.
	 *
	 * @param intent
	 *
	 * @throws IOException
	 */
	private void processResultFromCamera(Intent intent) throws IOException {		
		ExifReader exifReader = new ExifReader();
		String fileLocation = imageUri.toString();

		if (encodingType == JPEG) {
			try {
				exifReader.loadFile(fileLocation);
				exifReader.readAttributes();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// imageUri is set by takePicture or restored from saved state and must be non-null here.
		Bitmap bitmap = getScaledAndRotatedBitmap(fileLocation);
		if (bitmap == null) {
			// If unable to scale image, try to load full image, since that is the only possible output anyway
			try {
				// A null extras bundle or a non-Bitmap extra throws a RuntimeException, which
				// becomes an error callback.
				bitmap = (Bitmap) intent.getExtras().get("data");
			} catch (RuntimeException e) {
				AppLog.log(LOG_TAG, "I either have a null image path or bitmap");
				this.failPicture("Unable to create bitmap!");
				return;
			}
		}

		if (bitmap == null) {
			AppLog.log(LOG_TAG, "I either have a null image path or bitmap");
			this.failPicture("Unable to create bitmap!");
			return;
		}
		// Encoding and the success callback come before cleanup, because cleanup recycles the
		// bitmap.
		this.processPicture(bitmap, this.encodingType);
		checkForDuplicateImage();
		cleanup(imageUri, bitmap);

	}

	/**
	 * Queries the media store for images with the id given by the last path segment
	 */
	private Cursor queryImgDB(Uri contentStore) {
		String[] projection = new String[]{
				MediaStore.Images.Media._ID
		};

		// The selection argument is the store Uri's last path segment, so the count covers only
		// rows whose _ID equals that text.
		String[] whereClause = new String[]{contentStore.getLastPathSegment()};
		return context.getContentResolver().query(contentStore, projection, MediaStore.Images.Media._ID + " = ?", whereClause, null);
	}

	/**
	 * Gets the content store
	 *
	 * @return Uri
	 */
	private Uri whichContentStore() {
		// numPics and the duplicate check must query the same store for their counts to be
		// comparable.
		return MediaStore.Images.Media.INTERNAL_CONTENT_URI;
	}

	/**
	 * Copies the bytes unchanged in 4 KB chunks. Both streams are closed here, even on failure, so
	 * the caller must not reuse input.
	 */
	private void writeUncompressedImage(InputStream input, Uri uri) throws IOException {
		OutputStream output = null;

		try {
			output = context.getContentResolver().openOutputStream(uri);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} finally {
			// Always close the streams
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					AppLog.log(LOG_TAG, "Exception while closing output stream.");
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					AppLog.log(LOG_TAG, "Exception while closing file input stream.");
				}
			}
		}
	}
	/**
	 * Calculate the aspect ratio for the desired width and height
	 */
	public int[] calculateAspectRatio(int origWidth, int origHeight) {
		// Fits the image inside targetWidth x targetHeight while keeping its ratio; a non-positive
		// side is derived from the other. For example, 4000x3000 with only width 1000 gives
		// 1000x750. With a 1000x1000 box, origRatio 1.33 > 1, so the height becomes 1000*3000/4000
		// = 750. The products here must fit in an int.
		int newWidth = this.targetWidth;
		int newHeight = this.targetHeight;

		// If no new width or height were specified return the original bitmap
		if (newWidth <= 0 && newHeight <= 0) {
			newWidth = origWidth;
			newHeight = origHeight;
		}
		// Only the width was specified
		else if (newWidth > 0 && newHeight <= 0) {
			newHeight = (int) ((double) (newWidth / (double) origWidth) * origHeight);
		}
		// only the height was specified
		else if (newWidth <= 0 && newHeight > 0) {
			newWidth = (int) ((double) (newHeight / (double) origHeight) * origWidth);
		}
		// If the user specified both a positive width and height
		else {
			double newRatio = newWidth / (double) newHeight;
			double origRatio = origWidth / (double) origHeight;

			if (origRatio > newRatio) {
				newHeight = (newWidth * origHeight) / origWidth;
			} else if (origRatio < newRatio) {
				newWidth = (newHeight * origWidth) / origHeight;
			}
		}

		int[] retval = new int[2];
		retval[0] = newWidth;
		retval[1] = newHeight;
		return retval;
	}

	public void callTakePicture(int returnType, String[] encodingTypes) {
		boolean takePicturePermission = PluginPermissions.hasPermission(this, android.Manifest.permission.CAMERA);
    
		// The CAMERA permission only has to be requested when it is declared in AndroidManifest.xml,
		// so check the package info to determine if the permission is present.
		
		if (!takePicturePermission) {
			// A CAMERA permission that is not granted and also not declared in the manifest needs
			// no runtime request, so the picture is taken right away. Only a declared but
			// ungranted permission leads to a request.
			takePicturePermission = true;
			try {
				PackageManager packageManager = context.getPackageManager();
				String[] permissionsInPackage = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
				if (permissionsInPackage != null) {
					for (String permission : permissionsInPackage) {
						if (permission.equals(android.Manifest.permission.CAMERA)) {
							takePicturePermission = false;
							break;
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				// We are requesting the info for our package, so this should
				// never be caught
			}     
		}
		
		if (takePicturePermission) {
			takePicture(returnType);
		} else if (takePicturePermission) {
			PluginPermissions.requestPermissionWithRationale(this, TAKE_PIC_SEC,
                android.Manifest.permission.CAMERA, context, "takePicture", encodingTypes);
		} else {
			// The picture is not taken on this path; the request code, the action name and the
			// original arguments go along with the permission request.
			PluginPermissions.requestPermissions(this, TAKE_PIC_SEC, CAMERA_PERMISSIONS);
			startPermissionRequest(context, encodingTypes, "takePicture");
		}
	}
	
	
	@Override
	public boolean execute(String action, String[] args) throws JSONException {

		this.applicationId = "com.example.app";

		if (action.equals("takePicture")) {
			// args[0] must be a JSON object with string values, since each is passed to
			// Integer.parseInt or Boolean.parseBoolean. A non-numeric value throws
			// NumberFormatException here, outside the catch below.
			JSONObject jsonObject = new JSONObject(args[0]);
			this.mQuality = Integer.parseInt(this.getConfiguration(jsonObject, "mQuality", "50"));
			this.targetWidth = Integer.parseInt(this.getConfiguration(jsonObject, "targetWidth", "0"));
			this.targetHeight = Integer.parseInt(this.getConfiguration(jsonObject, "targetHeight", "0"));
			this.encodingType = Integer.parseInt(this.getConfiguration(jsonObject, "encodingType", "0"));
			this.correctOrientation = Boolean.parseBoolean(this.getConfiguration(jsonObject, "correctOrientation", "true"));

			// If the user specifies a 0 or smaller width/height
			// make it -1 so later comparisons succeed
			if (this.targetWidth < 1) {
				this.targetWidth = -1;
			}
			if (this.targetHeight < 1) {
				this.targetHeight = -1;
			}

			// A full-quality PNG without scaling or rotation is taken as JPEG
			if (this.targetHeight == -1 && this.targetWidth == -1
					&& this.mQuality == 100 && !this.correctOrientation && this.encodingType == PNG) {
				this.encodingType = JPEG;
			}

			// An IllegalArgumentException from createCaptureFile or FileProvider.getUriForFile
			// becomes an error callback, and the action still counts as handled.
			try {
				this.callTakePicture(this.encodingType,args);
			} catch (IllegalArgumentException e) {
				callBackController.sendErrorMessage("Illegal Argument Exception");
				return true;
			}
			return true;
		}
		return false;
	}

	public void failPicture(String err) {
		callBackController.sendErrorMessage(err);
	}

	/**
	 * Called when the camera view exits.
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			if (requestCode >= CROP_CAMERA) {
				if (resultCode == Activity.RESULT_OK) {
					try {
						if (resultCode == Activity.RESULT_OK) {
							processResultFromCamera( intent);
						}
					} catch (IOException e) {
						e.printStackTrace();
						AppLog.log(LOG_TAG, "Unable to write to file");
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
						failPicture("Camera cancelled.");
				} else {
					failPicture("Did not complete!");
				}
			}
			else{
				if (resultCode == Activity.RESULT_OK) {
					try {
						if (resultCode == Activity.RESULT_OK) {
							processResultFromCamera( intent);
						}
					} catch (IOException e) {
						e.printStackTrace();
						failPicture("Error capturing image.");
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
						failPicture("Camera cancelled.");
				} else {
					failPicture("Did not complete!");
				}
			}
	}

	/**
	 * Called by the MediaScannerConnection once the media scanner is connected
	 */
	@Override
	public void onMediaScannerConnected() {
		// conn and scanMe must both be set before the connection is opened. A scan on a
		// disconnected scanner throws IllegalStateException, which is only logged.
		try {
			this.conn.scanFile(this.scanMe.toString(), "image/*");
		} catch (java.lang.IllegalStateException e) {
			AppLog.log(LOG_TAG, "Can't scan file in MediaScanner after taking picture");
		}

	}

	@Override
	public void onRestoreStateForActivityResult(Bundle state) {
		if (state == null) {
			return;
		}

		// Keys and types must match onSaveInstanceState. numPics and imageUri are restored so the
		// duplicate check and result processing still work after the activity was recreated during
		// capture.
		this.mQuality = state.getInt("mQuality");
		this.targetWidth = state.getInt("targetWidth");
		this.targetHeight = state.getInt("targetHeight");
		this.encodingType = state.getInt("encodingType");
		this.numPics = state.getInt("numPics");
		this.correctOrientation = state.getBoolean("correctOrientation");

		if (state.containsKey("croppedUri")) {
			this.croppedUri = Uri.parse(state.getString("croppedUri"));
		}
		if (state.containsKey("imageUri")) {
			this.imageUri = Uri.parse(state.getString("imageUri"));
		}
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putInt("mQuality", this.mQuality);
		state.putInt("targetWidth", this.targetWidth);
		state.putInt("targetHeight", this.targetHeight);
		state.putInt("encodingType", this.encodingType);
		state.putInt("numPics", this.numPics);
		state.putBoolean("correctOrientation", this.correctOrientation);

		if (this.croppedUri != null) {
			state.putString("croppedUri", this.croppedUri.toString());
		}
		if (this.imageUri != null) {
			state.putString("imageUri", this.imageUri.toString());
		}
		return state;
	}

	/**
	 * Called by the MediaScannerConnection once the media scanner has finished scanning the new file
	 */
	@Override
	public void onScanCompleted(String path, Uri uri) {
		// The connection is closed after the first completed scan.
		this.conn.disconnect();
	}

	/**
	 * Compress bitmap using jpeg or png compression.
	 *
	 * @param bitmap        the bitmap to encode
	 * @param encodingType  jpeg or png
	 */
	public void processPicture(Bitmap bitmap, int encodingType) {
		ByteArrayOutputStream jpeg_data = new ByteArrayOutputStream();
		Bitmap.CompressFormat compressFormat = encodingType == JPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;

		try {
			// PNG compression ignores mQuality. NO_WRAP gives a single base64 line without line
			// breaks for the callback string.
			if (bitmap.compress(compressFormat, mQuality, jpeg_data)) {
				byte[] code = jpeg_data.toByteArray();
				byte[] output = Base64.encode(code, Base64.NO_WRAP);
				String js_out = new String(output);
				callBackController.sendSuccessMessage(js_out);
			}
		} catch (Exception e) {
			failPicture("Error compressing image.");
		}
	}


	/**
	 * Take a picture with the camera.
	 * The result is delivered to onActivityResult.
	 *
	 * @param encodingType      Compression mimetype (png or jpg)
	 */
	public void takePicture(int encodingType) {
		// Save the number of images currently on disk for later
		Cursor counted = queryImgDB(whichContentStore());
		this.numPics = counted.getCount();
		counted.close();

		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		File photo = this.createCaptureFile(encodingType);
		// The authority must match a FileProvider declared in the manifest, and the file must lie
		// under one of its paths, or getUriForFile throws IllegalArgumentException.
		this.imageUri = FileProvider.getUriForFile(
				context,
				context.getApplicationContext().getPackageName() + ".provider", photo);
		// The camera writes the full picture there; the result is read back through this Uri.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, this.imageUri);
		// The camera app may write the capture file only with this grant.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		if (this.context != null) {
			// CROP_CAMERA - 99 is request code 1, which onActivityResult handles in its second
			// branch.
			this.startActivityForResultFrom( this, intent, CROP_CAMERA - 99);
		}
	}
}
