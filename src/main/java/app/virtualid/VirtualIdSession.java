/*
 * Obtains a virtual id from a server and keeps the current id, the previous id and a date in a
 * SecureStore under scp.idv, scp.oldidv and scp.idvdate. updateVirtualId checks its dependencies,
 * the payload and the identification, and records a placeholder when no valid id is stored. It
 * then starts a VirtualIdTask on the AsyncTask thread pool and reports a VirtualIdResult built
 * from the values stored at that moment. Where a stored value is not Base64, the Base64 of the
 * profile's device value is used instead. In the background the task calls fetchVirtualId, which
 * sends an encrypted request, decrypts and parses the reply, updates the profile and writes the
 * new values.
 */
package app.virtualid;

import app.crypto.Profile;
import app.crypto.SecureCipher;
import app.crypto.ServerClient;
import app.crypto.StringValidator;
import app.crypto.XmlStringMap;

import android.os.AsyncTask;
import android.util.Base64;

import auth.SecureStore;
import j1.ProfileManager;

import java.io.IOException;
import java.util.Map;

public class VirtualIdSession {

	private static final String VERSION = "2.4.2";

	// Placeholder values stored or returned in place of a real virtual id
	private static final String FIRST_REQUEST = "0000000000000000000000000000000000000000000000000000000000000001";
	private static final String INTERVAL_REQUEST = "0000000000000000000000000000000000000000000000000000000000000002";
	private static final String NO_NETWORK = "0000000000000000000000000000000000000000000000000000000000000003";
	private static final String ERROR_RESPONSE = "0000000000000000000000000000000000000000000000000000000000000004";
	private static final String MISSING_FILE = "0000000000000000000000000000000000000000000000000000000000000005";
	private static final String LOAD_ERROR = "0000000000000000000000000000000000000000000000000000000000000006";
	private static final String VALID_SAVED_ID = "0000000000000000000000000000000000000000000000000000000000000007";

	private String serverUrl;
	private int firstIdType;
	private int idType;
	private ProfileManager cryptoManager;
	private VirtualIdListener resultListener;
	/**
	 * Converted to the session id string sent in each request; while it is null, updateVirtualId
	 * returns before any request is sent.
	 */
	private byte[] payload;
	private SecureStore keyValueStore;
	/**
	 * Set from scp.idv at the start of each updateVirtualId and read by hasNoValidId and
	 * fetchVirtualId, including on the background task thread.
	 */
	private String currentVirtualId;

	public VirtualIdSession(String serverUrl, int firstIdType, int idType, byte[] payload, SecureStore keyValueStore,
			ProfileManager cryptoManager, VirtualIdListener resultListener) {
		this.serverUrl = serverUrl;
		this.firstIdType = firstIdType;
		this.idType = idType;
		this.payload = payload;
		this.keyValueStore = keyValueStore;
		this.cryptoManager = cryptoManager;
		this.resultListener = resultListener;
	}

	/**
	 * Joins pipe-delimited fields and ends with a trailing pipe; a negative channelId leaves CANAL
	 * empty. For example, userInfo "", channel -1, identification "X" and session "S" give
	 * |VERSAO|2|INFOUSER||CANAL||IDENTIFICACAO|X|IDSESSAO|S|.
	 */
	private String buildRequestBody(String userInfo, int channelId, String identification, String sessionId) {
		String channelStr = channelId >= 0 ? String.valueOf(channelId) : "";
		String body = "";
		body = body.concat("|VERSAO|" + "2");
		body = body.concat("|INFOUSER|" + userInfo);
		body = body.concat("|CANAL|" + channelStr);
		body = body.concat("|IDENTIFICACAO|" + identification);
		body = body.concat("|IDSESSAO|" + sessionId + "|");
		return body;
	}

	/**
	 * Returns the new id, or a placeholder when there is no response, no return field or a failed
	 * decryption. In those failure cases, if no valid id is stored, the profile is reset with
	 * nulls and the Base64 device value is written to both store keys.
	 */
	private String fetchVirtualId(String userInfo, int channelId, String identification, String sessionId, int idType) {
		ServerClient client = new ServerClient(serverUrl, idType);
		String requestBody = buildRequestBody(userInfo, channelId, identification, sessionId);
		String encrypted = SecureCipher.encrypt(requestBody, SecureCipher.keyBytes);
		Map<String, String> response = client.send(encrypted);

		if (response == null) {
			if (hasNoValidId()) {
				Profile profile = cryptoManager.updateProfile(null, null);
				if (profile != null) {
					try {
						String saved = Base64.encodeToString(profile.getDevice().getBytes(), 2);
						keyValueStore.writeValue("scp.idv", saved);
						keyValueStore.writeValue("scp.oldidv", saved);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return INTERVAL_REQUEST;
		}

		String returnValue = response.get("return");
		if (returnValue == null) {
			if (hasNoValidId()) {
				Profile profile = cryptoManager.updateProfile(null, null);
				if (profile != null) {
					try {
						String saved = Base64.encodeToString(profile.getDevice().getBytes(), 2);
						keyValueStore.writeValue("scp.idv", saved);
						keyValueStore.writeValue("scp.oldidv", saved);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return ERROR_RESPONSE;
		}

		// The reply's begin and end markers are removed before decryption.
		String cleaned = returnValue.replace("|INICIORESP|", "").replace("|FIMRESP|", "");
		byte[] decrypted = SecureCipher.decrypt(cleaned, SecureCipher.keyBytes);
		if (decrypted == null) {
			if (hasNoValidId()) {
				Profile profile = cryptoManager.updateProfile(null, null);
				if (profile != null) {
					try {
						String saved = Base64.encodeToString(profile.getDevice().getBytes(), 2);
						keyValueStore.writeValue("scp.idv", saved);
						keyValueStore.writeValue("scp.oldidv", saved);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return ERROR_RESPONSE;
		}

		XmlStringMap parser = new XmlStringMap(decrypted);
		Map<String, String> parsed = parser.getValues();

		String newVirtualId = parsed.get("idVirtualNovo");
		// A missing, literal "null" or non-digit new id falls back to the id read at the start; if
		// that is empty too, the result is an error.
		if (newVirtualId == null || newVirtualId.equals("null") || !StringValidator.isDigits(newVirtualId)) {
			if (currentVirtualId == null || currentVirtualId.equalsIgnoreCase("")) {
				if (hasNoValidId()) {
					Profile profile = cryptoManager.updateProfile(null, null);
					if (profile != null) {
						try {
							String saved = Base64.encodeToString(profile.getDevice().getBytes(), 2);
							keyValueStore.writeValue("scp.idv", saved);
							keyValueStore.writeValue("scp.oldidv", saved);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return ERROR_RESPONSE;
			}
			newVirtualId = currentVirtualId;
		}

		String oldVirtualId = parsed.get("idVirtualAntigo");
		// Without a usable old id that differs from the new one, only the new id goes to the
		// profile, and the old id becomes the Base64 device value; if the profile is null, the
		// reply's value is kept.
		if (oldVirtualId == null || oldVirtualId.equals("null") || oldVirtualId.trim().equals("")
				|| oldVirtualId.equalsIgnoreCase(newVirtualId) || !StringValidator.isDigits(oldVirtualId)) {
			Profile profile = cryptoManager.updateProfile(newVirtualId.getBytes(), null);
			if (profile != null) {
				try {
					oldVirtualId = Base64.encodeToString(profile.getDevice().getBytes(), 2);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (!oldVirtualId.equalsIgnoreCase(newVirtualId)) {
			// Here the profile receives both the new and the old id.
			cryptoManager.updateProfile(newVirtualId.getBytes(), oldVirtualId.getBytes());
		}

		String dataIdValep = parsed.get("dataIDVirtual");
		// All three keys are written from the parsed reply, so an absent dataIDVirtual passes null
		// as the date.
		keyValueStore.writeValue("scp.idv", newVirtualId);
		keyValueStore.writeValue("scp.oldidv", oldVirtualId);
		keyValueStore.writeValue("scp.idvdate", dataIdValep);
		return newVirtualId;
	}

	/**
	 * True when currentVirtualId is null or equals any of the seven placeholder constants; an
	 * empty string does not count as a placeholder here.
	 */
	private boolean hasNoValidId() {
		return currentVirtualId == null || currentVirtualId.equals(FIRST_REQUEST)
				|| currentVirtualId.equals(INTERVAL_REQUEST) || currentVirtualId.equals(NO_NETWORK)
				|| currentVirtualId.equals(ERROR_RESPONSE) || currentVirtualId.equals(MISSING_FILE)
				|| currentVirtualId.equals(LOAD_ERROR) || currentVirtualId.equals(VALID_SAVED_ID);
	}

	public static String getVersion() {
		return VERSION;
	}

	/**
	 * Sends an empty userInfo and channel -1, so the request carries an empty CANAL.
	 */
	public boolean refresh(String identification) {
		return updateVirtualId("", -1, identification);
	}

	/**
	 * Returns false when the store or manager is missing, when payload or identification is null,
	 * or when anything throws; otherwise it returns true right after starting the background
	 * fetch.
	 */
	public boolean updateVirtualId(String userInfo, int channelId, String identification) {
		if (keyValueStore == null || cryptoManager == null) {
			return false;
		}

		String savedId = keyValueStore.readValue("scp.idv");
		String savedOldId = keyValueStore.readValue("scp.oldidv");
		currentVirtualId = savedId;

		try {
			String sessionId;
			// Without a payload there is no session id. If no valid id is stored, LOAD_ERROR
			// becomes the id, both in the store and in the profile, and the profile's Base64
			// device value becomes the old id.
			if (payload == null) {
				if (hasNoValidId()) {
					keyValueStore.writeValue("scp.idv", LOAD_ERROR);
					Profile profile = cryptoManager.updateProfile(LOAD_ERROR.getBytes(), null);
					if (profile != null) {
						try {
							String saved = Base64.encodeToString(profile.getDevice().getBytes(), 2);
							keyValueStore.writeValue("scp.oldidv", saved);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return false;
			}

			sessionId = new String(payload);

			// Same handling as a missing payload, but with FIRST_REQUEST as the recorded id.
			if (identification == null) {
				if (hasNoValidId()) {
					keyValueStore.writeValue("scp.idv", FIRST_REQUEST);
					Profile profile = cryptoManager.updateProfile(FIRST_REQUEST.getBytes(), null);
					if (profile != null) {
						try {
							String saved = Base64.encodeToString(profile.getDevice().getBytes(), 2);
							keyValueStore.writeValue("scp.oldidv", saved);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return false;
			}

			// Checks savedId against the same placeholders as hasNoValidId, which here sees the
			// same value through currentVirtualId.
			boolean isInitialRequest = savedId == null || savedId.equals(FIRST_REQUEST) || savedId.equals(INTERVAL_REQUEST)
					|| savedId.equals(NO_NETWORK) || savedId.equals(ERROR_RESPONSE) || savedId.equals(MISSING_FILE)
					|| savedId.equals(LOAD_ERROR) || savedId.equals(VALID_SAVED_ID);

			if (isInitialRequest) {
				// A store with no id at all is first seeded from a reset profile, which writes the
				// same Base64 device value to both keys.
				if (savedId == null) {
					Profile profile = cryptoManager.updateProfile(null, null);
					if (profile != null) {
						try {
							String saved = Base64.encodeToString(profile.getDevice().getBytes(), 2);
							keyValueStore.writeValue("scp.idv", saved);
							keyValueStore.writeValue("scp.oldidv", saved);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				// firstIdType is used when nothing was stored and idType otherwise; the value only
				// appears in the reported result.
				int requestType = savedId == null ? firstIdType : idType;
				new VirtualIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userInfo, channelId,
						identification, sessionId);

				// Reads the store again so that values written by the seeding step above are
				// picked up.
				String finalId = keyValueStore.readValue("scp.idv");
				String finalOldId = keyValueStore.readValue("scp.oldidv");

				if (resultListener != null && finalId != null) {
					Profile profile = null;

					if (!StringValidator.isBase64(finalOldId)) {
						profile = cryptoManager.getProfile();
						if (profile != null) {
							finalOldId = Base64.encodeToString(profile.getDevice().getBytes(), 2);
						}
					}

					// A Base64 id is reported with the old id. Otherwise the old id is reported as
					// the virtual id, and when it is all digits and a profile exists, the display
					// id becomes the Base64 device value.
					String virtualId;
					String displayId;
					if (!StringValidator.isBase64(finalId)) {
						if (StringValidator.isDigits(finalOldId)) {
							if (profile == null) {
								profile = cryptoManager.getProfile();
							}
							if (profile != null) {
								virtualId = finalOldId;
								displayId = Base64.encodeToString(profile.getDevice().getBytes(), 2);
							} else {
								virtualId = displayId = finalOldId;
							}
						} else {
							virtualId = displayId = finalOldId;
						}
					} else {
						virtualId = finalId;
						displayId = finalOldId;
					}

					VirtualIdResult result = new VirtualIdResult(serverUrl, requestType, virtualId, displayId, identification);
					resultListener.onResult(result);
				}
				return true;
			}

			new VirtualIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userInfo, channelId, identification,
					sessionId);

			if (resultListener != null) {
				String virtualId;
				String displayId;

				virtualId = savedId;
				displayId = savedOldId;
				// savedId is non-null here, because null counts as an initial request. An empty
				// stored id or old id is replaced by the stored profile's Base64 device value,
				// when that profile exists.
				if (savedId.equalsIgnoreCase("") || "".equalsIgnoreCase(savedOldId)) {
					Profile storedProfile = cryptoManager.getProfile();
					if (savedId.equalsIgnoreCase("") && storedProfile != null) {
						virtualId = Base64.encodeToString(storedProfile.getDevice().getBytes(), 2);
					}
					if ("".equalsIgnoreCase(savedOldId) && storedProfile != null) {
						displayId = Base64.encodeToString(storedProfile.getDevice().getBytes(), 2);
					}
				}

				Profile profile = null;
				if (!StringValidator.isBase64(displayId)) {
					profile = cryptoManager.getProfile();
					if (profile != null) {
						displayId = Base64.encodeToString(profile.getDevice().getBytes(), 2);
					}
				}

				// Uses the same fallback as the initial-request branch: a non-Base64 id is
				// replaced by the display id, and a digit-only display id then takes the profile's
				// Base64 device value.
				if (!StringValidator.isBase64(virtualId)) {
					if (StringValidator.isDigits(displayId)) {
						if (profile == null) {
							profile = cryptoManager.getProfile();
						}
						if (profile != null) {
							virtualId = displayId;
							displayId = Base64.encodeToString(profile.getDevice().getBytes(), 2);
						} else {
							virtualId = displayId;
						}
					} else {
						virtualId = displayId;
					}
				}

				VirtualIdResult result = new VirtualIdResult(serverUrl, firstIdType, virtualId, displayId, identification);
				resultListener.onResult(result);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setCryptoManager(ProfileManager cryptoManager) {
		this.cryptoManager = cryptoManager;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public void setKeyValueStore(SecureStore keyValueStore) {
		this.keyValueStore = keyValueStore;
	}

	/**
	 * Runs fetchVirtualId off the calling thread and passes firstIdType as the id type in every
	 * case.
	 */
	public class VirtualIdTask extends AsyncTask<Object, Void, String> {

		private VirtualIdTask() {
		}

		@Override
		public String doInBackground(Object... params) {
			// The parameter order must match the executeOnExecutor calls: userInfo, a boxed
			// Integer channelId, identification, sessionId; any other order or type fails the
			// casts.
			String userInfo = (String) params[0];
			int channelId = ((Integer) params[1]).intValue();
			String identification = (String) params[2];
			String sessionId = (String) params[3];
			return fetchVirtualId(userInfo, channelId, identification, sessionId, firstIdType);
		}
	}
}
