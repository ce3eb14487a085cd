/*
 * Scans a QR code with the Play services vision API and returns its text as the "SCAN_RESULT"
 * extra with RESULT_OK. The detector, camera source and surface callback are built on the first
 * onResume. From then on, the callback starts the source whenever the preview surface is created
 * and stops it when the surface is destroyed. Detections are handed to the main thread through the
 * text view's post, where the result is set and the screen finishes. The info button shows a
 * full-screen help dialog and does not touch the scanner.
 */
package br.com.elnoza.cartoes.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.elnoza.cartoes.R;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

public class QRCodeActivity extends AppCompatActivity {
    ImageButton backButton;
    ImageButton infoButton;
    SurfaceView cameraPreview;
    TextView capturedText;
    /**
     * Last decoded QR text; written only inside the runnable posted to the main thread.
     */
    String capturedValue = "";
    /**
     * Null until the first onResume; once it is set, onResume does not build a second detector and
     * callback.
     */
    private CameraSource cameraSource;

    /**
     * Runs on the first onResume: builds the detector and camera source and adds the callback
     * that starts and stops the source with the preview surface.
     */
    private void iniciarDetectorEConfigurar() {
        // Configuração do detector de QRCode
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();

        // Descobrindo as dimensões da tela
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The full display size is only a request; the camera source settles on a supported
        // preview size close to it.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;

        // Criando a câmera
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(widthPixels, heightPixels)
                .setAutoFocusEnabled(true)
                .build();

        // Preparando a chamada para ligar a câmera
        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            @SuppressLint("MissingPermission")
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    // Starting here, once the surface exists, gives the source a valid holder. Any
                    // exception from start falls into the catch below.
                    cameraSource.start(cameraPreview.getHolder());
                } catch (Exception e) {
                    // Releasing the source also releases the detector, which runs the processor's
                    // release() below. The dialog's OK then ends the whole process with
                    // System.exit(0), not just this screen.
                    cameraSource.release();
                    new AlertDialog.Builder(QRCodeActivity.this)
                            .setTitle("Falha de sistema Android")
                            .setMessage("Erro ao iniciar a câmera do seu dispositivo, recurso ocupado no momento")
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    System.exit(0);
                                }
                            })
                            .create()
                            .show();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stopping rather than releasing keeps the source reusable for the next
                // surfaceCreated when the screen returns.
                cameraSource.stop();
            }
        });

        // Configuração do processamento dos frames que forem capturados
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
                // Liberando o processador e navegando de volta à tela anterior
                Intent returnIntent = new Intent();
                // An intent with no extras, so the caller sees a cancel with no value.
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();

                // Verificando se a câmera capturou algo
                if (qrcodes.size() != 0) {
                    // The post moves the work to the main thread, where the text view can be
                    // updated and finish called.
                    capturedText.post(new Runnable() {
                        @Override
                        public void run() {
                            // Configurando o valor capturado e navegando de volta à tela anterior
                            capturedValue = qrcodes.valueAt(0).displayValue;
                            capturedText.setText(capturedValue);
                            // A one-character value is shown but not returned, and scanning
                            // continues until a value of two or more characters is read.
                            if (capturedValue.length() > 1) {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("SCAN_RESULT", capturedValue);
                                setResult(RESULT_OK, returnIntent);
                                finish();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Binds views and button handlers only; the scanner waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_q_r_code);
        backButton = findViewById(R.id.imageButtonBack);
        infoButton = findViewById(R.id.imageButtonInfo);
        cameraPreview = findViewById(R.id.surfaceView);
        capturedText = findViewById(R.id.textCaptured);

        Window window = getWindow();
        // setStatusBarColor takes effect only while the window draws the system bar backgrounds,
        // which this flag enables.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#E1173F"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Kept so the anonymous listener below can use the activity as its Context; inside it,
        // this is the listener.
        QRCodeActivity activity = this;
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inflar o layout personalizado do dialog
                View dialogView = LayoutInflater.from(activity).inflate(R.layout.qr_code_info_custom_dialog, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);

                builder.setView(dialogView);

                // Criar o AlertDialog
                AlertDialog dialog = builder.create();

                // Encontrar e configurar os TextViews
                TextView tvTitle = dialogView.findViewById(R.id.textTitle);
                tvTitle.setText("QR Code");

                TextView tvBullet1 = dialogView.findViewById(R.id.tv_bullet1);
                tvBullet1.setText("1");

                TextView tvBullet2 = dialogView.findViewById(R.id.tv_bullet2);
                tvBullet2.setText("2");

                TextView tvBullet3 = dialogView.findViewById(R.id.tv_bullet3);
                tvBullet3.setText("3");

                TextView tvSubtitle = dialogView.findViewById(R.id.tv_subtitle);
                tvSubtitle.setText("Pague com QR Code suas compras, sem necessidade de ter o cartão de físico em mãos.\n\nFunciona em todos os smartphones, mesmo aqueles que não tem a tecnologia NFC.");

                TextView tvSection1 = dialogView.findViewById(R.id.tv_section1);
                tvSection1.setText("Como usar");

                TextView tvSection3 = dialogView.findViewById(R.id.tv_section3);
                tvSection3.setText("Onde usar");

                TextView tvContent1 = dialogView.findViewById(R.id.tv_content1);
                tvContent1.setText("Peça para pagar com QR Code nos estabelecimentos e siga os passos abaixo:");

                TextView tvContent3 = dialogView.findViewById(R.id.tv_content3);
                tvContent3.setText("Utilize o QR Code Bradesco nas principais maquininhas do mercado.");

                ImageButton closeButton = dialogView.findViewById(R.id.btnClose);
                if (closeButton != null) {
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Every tap on the info button builds a new dialog, so this one goes.
                            dialog.dismiss();
                        }
                    });
                }

                dialog.show();
                // Set after show, once the dialog window exists with its default size, to stretch
                // the dialog over the full screen.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Built once; the surface callback restarts the same source on each return.
        if (cameraSource == null) {
            iniciarDetectorEConfigurar();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only when the screen ends: releasing the detector's processor finishes the screen.
        if (isFinishing() && cameraSource != null) {
            cameraSource.release();
        }
    }
}
