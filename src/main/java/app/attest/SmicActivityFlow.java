/*
 * Runs a two-app pairing handshake over explicit activity intents and server requests, then moves
 * payloads between the paired apps encrypted with the agreed key. The initiator calls
 * startVerification, which sends a key-exchange intent. The responder's handleIntent hands it to
 * the app through onHandshakeRequested, and the app then calls resumePendingRequest. Each side
 * checks the peer with a server through a RequestSender, and the shared listener routes each reply
 * by its step code to the next stage (handleKexResult, handleAttestationResponse,
 * onVerifyResponse). Per-peer HandshakeState is saved between stages and cleared once SessionStore
 * holds the paired key, which requestDataSync, requestDataAsync, finishWithPayload and
 * deliverPayload use for encryption.
 */
package app.attest;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SmicActivityFlow {
    /**
     * The activity this flow works for: its intent, its caller and its result are read and set at
     * each step, and every callback receives it.
     */
    private Activity activity;
    private Context context;
    /**
     * Protocol version read from the responder's 701 reply on the initiator side; it is used only
     * in transaction logs.
     */
    private String requestVersion;
    /**
     * Protocol version read from the initiator's intent on the responder side; like
     * requestVersion, it only feeds the logs.
     */
    private String sessionVersion;
    private SessionHandler callback;
    /**
     * Persistent settings and credentials: own manifest, long-term private key, policy and log
     * settings. hasManifest() on it decides many branches below.
     */
    private SmicManager storage;
    private CryptoProvider crypto;
    /**
     * Primary channel for server requests; it cannot be null, and requests go through it whenever
     * no secondary channel was given.
     */
    private RequestSender connectionProvider;
    /**
     * Optional secondary channel. Whether it is null changes the handshake: with it, registration
     * is possible and key and attestation requests are sent through it; without it, the peer must
     * already have one.
     */
    private RequestSender secondaryProvider;
    /**
     * Single response handler shared by every request; it dispatches on the request's step code,
     * so each step code must map to exactly one handler.
     */
    private RequestSender.ResponseHandler listener;

    /**
     * Extras that identify the sender of a result or sync-data intent; handleActivityResult
     * rejects results without both of them.
     */
    private static final String EXTRA_PACKAGE_IDENTIFIER = "id";
    private static final String EXTRA_ACTIVITY_IDENTIFIER = "act";

    /**
     * Extra keys for the handshake and data intents; both apps read and write these same strings,
     * so changing one breaks interoperation with peers.
     */
    private static final String EXTRA_INITIATOR_EMPHEMERAL_KEY = "iniEPbK";
    private static final String EXTRA_RESPONDER_EMPHEMERAL_KEY = "resEPbK";
    private static final String EXTRA_INITIATOR_MANIFEST = "iniMnf";
    private static final String EXTRA_INITIATOR_LONG_TERM_PUBLIC_KEY = "iniLPbK";
    private static final String EXTRA_RESPONDER__MANIFEST = "resMnf";
    private static final String EXTRA_RESPONDER__LONG_TERM_PUBLIC_KEY = "resPbK";
    private static final String EXTRA_REQUEST_TOKEN = "iniT";
    private static final String EXTRA_ENCRYPTED_DATA = "edt";
    private static final String EXTRA_RESPONSE_TOKEN = "resT";
    private static final String EXTRA_SMIC_VERSION = "smicVer";
    private static final String EXTRA_SMIC_SYMMETRIC_ALGORITHM = "smicSym";
    private static final String EXTRA_SMIC_STEP = "smicStep";
    private static final String EXTRA_SMIC_SECONDARY_SERVICE_ESTABLISHED = "hBsn";
    private static final String EXTRA_SMIC_KEY_EXCHANGE_ALGORITHM = "smicKex";
    private static final String EXTRA_SMIC_RESPONSE = "res";

    /**
     * Algorithm identifiers sent with key-exchange and data intents; deliverPayload passes the
     * received symmetric id to decrypt.
     */
    private static final int SMIC_KEY_EXCHANGE_ALGORITHM = 1;
    private static final int SMIC_SYMMETRIC_ALGORITHM = 1;
    /**
     * Step codes serve at once as intent step extras, startActivityForResult request codes and
     * RequestSender step tags, and the listener dispatches on the latter. 801 and 901 appear only
     * in logs for the outgoing key-exchange and data sends.
     */
    private static final int SMIC_SET_POLICY = 708;
    private static final int SMIC_SET_COLLECT_LOG = 709;
    private static final int SMIC_KEY_EXCHANGE = 802;
    private static final int SMIC_ATTESTATION = 803;
    private static final int SMIC_SECOND_STEP = 804;
    private static final int SMIC_CONFIG = 707;
    private static final int SMIC_DATA = 902;
    /**
     * Version string attached to every outgoing protocol intent.
     */
    private static final String SMIC_VERSION = "2.0.9";

    /**
     * Rejects null activity, callback or primary provider up front, because every later path
     * reports through them; the secondary provider may be null.
     */
    public SmicActivityFlow(Activity activityParam, SessionHandler callbackParam, RequestSender smicConnectionProvider, @Nullable RequestSender secondaryServiceConnectionProvider) throws ResultException {
        if (activityParam == null) {
            throw new ResultException("Wrong parameter: activity is null");
        }
        if (callbackParam == null) {
            throw new ResultException("Wrong parameter: callback is null");
        }
        if (smicConnectionProvider == null) {
            throw new ResultException("Wrong parameter: smicConnectionProvider is null");
        }

        this.activity = activityParam;
        // The base context is taken once and reused for storage, signature checks and package
        // names in every step.
        this.context = activityParam.getBaseContext();
        if (this.context == null) {
            throw new ResultException("Could not retrieve base context from given Activity.");
        }
        this.callback = callbackParam;
        this.connectionProvider = smicConnectionProvider;
        this.secondaryProvider = secondaryServiceConnectionProvider;
        try {
            // Storage is created before the crypto provider so that the crypto failure branches
            // below can already log through it.
            this.storage = SmicManager.getInstance(context);
        } catch (IOException | JSONException | ClassNotFoundException ex) {
            throw new ResultException("Error while trying to instantiate SMIC object" + ex.getMessage());
        } catch(Exception ex) {
            throw new ResultException("Unexpected error while trying to instantiate SMIC object");
        }
        try {
            this.crypto = CryptoProvider.getInstance();
        } catch (NoSuchAlgorithmException ex) {
            this.storage.logStackTrace(context, ex.getStackTrace());
            throw new ResultException("Error while trying to instantiate SMIC object" + ex.getMessage());
        } catch (Exception ex) {
            this.storage.logStackTrace(context, ex.getStackTrace());
        }
        // Built after all fields are set, because the handlers read activity, callback, storage
        // and context when a reply arrives.
        this.listener = new RequestSender.ResponseHandler() {

            @Override
            public void onSuccess(RequestSender.Request request, JSONObject response) {
                final String appId = request.getAppId();
                final int step = request.getStep();
                // Step codes map to handlers: 707 registration, 708 policy, 709 log settings, 802
                // responder key-exchange check, 803 initiator attestation, 804 responder
                // second-step check.
                if (step == SMIC_CONFIG) {
                    SmicActivityFlow.this.handleManifestResponse(appId, response);
                } else if (step == SMIC_SET_POLICY) {
                    SmicActivityFlow.this.applyPolicyUpdate(appId, response);
                } else if (step == SMIC_SET_COLLECT_LOG) {
                    SmicActivityFlow.this.applyLogSettings(appId, response);
                } else if (step == SMIC_KEY_EXCHANGE) {
                    SmicActivityFlow.this.handleKexResult(appId, response);
                } else if (step == SMIC_ATTESTATION) {
                    SmicActivityFlow.this.handleAttestationResponse(appId, response);
                } else if (step == SMIC_SECOND_STEP) {
                    SmicActivityFlow.this.onVerifyResponse(appId, response);
                } else {
                    // A reply tagged with an unknown step is reported as 20301, with the responder
                    // flag taken from the request.
                    if (storage != null) {
                        storage.logError(context, 20301);
                    }
                    callback.onError(SmicActivityFlow.this.activity, new SessionResult(20301, null, SmicActivityFlow.this.activity.getPackageName(), SmicActivityFlow.this.activity.getClass().getName(), request.isResponder()));
                }
            }

            @Override
            public void onFailure(RequestSender.Request request, Exception ex) {
                final String appId = request.getAppId();
                final int step = request.getStep();
                // A failed registration resets stored settings and still falls through to the 92
                // error below.
                if (step == SMIC_CONFIG) {
                    try {
                        storage.resetSettings(context);
                    } catch (JSONException | IOException ex1) {
                        ex1.printStackTrace();
                    }
                } else {
                    // Pending handshake state for the peer is discarded so that a failed attempt
                    // cannot be resumed: responder-side state (false) for 802 and 804,
                    // initiator-side state (true) for 803.
                    if ((step == SMIC_KEY_EXCHANGE) || (step == SMIC_SECOND_STEP)) {
                        HandshakeState.remove(context, false, appId);
                    } else if (step == SMIC_ATTESTATION) {
                        HandshakeState.remove(context, true, appId);
                    } else {
                        // Failures for other steps (policy, log) are reported as 20301 and return
                        // early, so they do not also raise 92.
                        storage.logError(context, 20301);
                        callback.onError(activity, new SessionResult(20301, null, context.getPackageName(), activity.getClass().getName(), request.isResponder()));
                        return;
                    }
                }
                callback.onError(activity, new SessionResult(92, ex, context.getPackageName(), activity.getClass().getName(), request.isResponder()));
            }
        };
    }

    /**
     * Responder side, after the second-step verification request sent by handleSecondStepIntent. A
     * null appId skips the caller check; otherwise the reply must be about the app that started
     * this activity, else 74.
     */
    private void onVerifyResponse(String appId, JSONObject response) {
        if ((appId != null) && (!appId.equals(activity.getCallingPackage()))) {
            storage.logTransaction(context, null, sessionVersion, appId, SMIC_SECOND_STEP, 74);
            callback.onError(activity, new SessionResult(74, null, context.getPackageName(), activity.getClass().getName(), true));
            return;
        }
        try {
            // checkResponse returns -1 on success; any other value is passed on unchanged as the
            // error code.
            final int status = AttestationPayloads.checkResponse(context, storage, response);
            if (status != -1) {
                storage.logTransaction(context, null, sessionVersion, appId, SMIC_SECOND_STEP, status);
                callback.onError(activity, new SessionResult(status, null, context.getPackageName(), activity.getClass().getName(), true));
                return;
            }
            // On success the responder derives and stores the session key and answers the
            // initiator with 702.
            completeAuthorization();
        } catch (JSONException ex) {
            storage.logTransaction(context, null, sessionVersion, appId, SMIC_SECOND_STEP, 90);
            callback.onError(activity, new SessionResult(90, null, context.getPackageName(), activity.getClass().getName(), true));
        } catch (IOException ex) {
            storage.logTransaction(context, null, sessionVersion, appId, SMIC_SECOND_STEP, 45);
            callback.onError(activity, new SessionResult(45, null, context.getPackageName(), activity.getClass().getName(), true));
        } catch (Exception ex) {
            storage.logStackTrace(context, ex.getStackTrace());
        }
    }

    /**
     * Applies a server policy reply; the request was tagged with this app's own package in
     * sendPolicyRequest, so any other id is rejected with 74.
     */
    private void applyPolicyUpdate(String serviceId, JSONObject response) {
        if (!context.getPackageName().equals(serviceId)) {
            storage.logError(context, 74);
            callback.onError(activity, new SessionResult(74, null, context.getPackageName(), activity.getClass().getName(), false));
            return;
        }
        try {
            storage.savePolicy(context, response);
        } catch (IOException ex) {
            storage.logError(context, 46);
            callback.onError(activity, new SessionResult(46, null, context.getPackageName(), activity.getClass().getName(), false));
        } catch (Exception ex) {
            storage.logStackTrace(context, ex.getStackTrace());
        }
    }

    /**
     * Queries if a given application is allowed by the session store.
     *
     * @param context a Context object of the caller application.
     * @param otherPackageName the identifier of the package in question
     * @return 702 if the given package is allowed, 700 otherwise
     * @throws ResultException if any of the parameters are null.
     */
    public static int resolveStatus(Context context, String otherPackageName) throws ResultException {
        // Static variant of checkStatus that throws instead of reporting through a callback, for
        // use without a flow instance.
        if (context == null) {
            throw new ResultException("Wrong parameter: context is null");
        }
        if (otherPackageName == null) {
            throw new ResultException("Wrong parameter: otherPackageName is null");
        }
        if (SessionStore.getInstance(context).isAllowed(otherPackageName))
            return 702;
        else
            return 700;
    }

    /**
     * Delegates to SessionStore.remove for the package and returns its boolean result; no instance
     * state is involved.
     */
    public static boolean isPackageListedIn(Context context, String otherPackageName) {
        return SessionStore.getInstance(context).remove(otherPackageName);
    }

    /**
     * Finishes the activity with the code of the given result, if the result belongs to the responder side
     * and to the activity's own package.
     *
     * @param activity The activity to finish.
     * @param result The object with the information regarding the outcome of the flow.
     */
    public static void finishWithResult(Activity activity, SessionResult result) {
        // Successful results are the only ones acted on, and only when the starter id equals this
        // package; otherwise the activity is left open for the caller to handle.
        if (result.isSuccessful() && result.getStarterAppId().equals(activity.getPackageName())) {
            // The id and act extras are what handleActivityResult on the other side requires
            // before it looks at the result code.
            final Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_PACKAGE_IDENTIFIER, activity.getPackageName());
            resultIntent.putExtra(EXTRA_ACTIVITY_IDENTIFIER, activity.getClass().getName());
            activity.setResult(result.getCode(), resultIntent);
            activity.finish();
        }
    }

    /**
     * Responder's last handshake step. It reads the state that finishAuthorization and
     * handleSecondStepIntent saved, derives the session key, stores it and returns 702 to the
     * initiator.
     */
    private void completeAuthorization() {
        final String currentPkgName = context.getPackageName();
        String tmpPkgName;
        // The initiator must have used startActivityForResult; without a calling activity the
        // caller cannot be identified and 20302 is reported.
        if (activity.getCallingActivity() == null) {
            storage.logTransaction(context, null, null, "Unknown", SMIC_SECOND_STEP, 20302);
            callback.onError(activity, new SessionResult(20302, null, context.getPackageName(), activity.getClass().getName(), false));
            return;
        }
        tmpPkgName = activity.getCallingActivity().getPackageName();
        final String callerPkgName = tmpPkgName;
        final Intent incomingIntent = activity.getIntent();
        // Refreshed from the current intent so that logs from this step carry the initiator's
        // version.
        if (incomingIntent.hasExtra(EXTRA_SMIC_VERSION)) {
            this.sessionVersion = incomingIntent.getStringExtra(EXTRA_SMIC_VERSION);
        } else {
            this.sessionVersion = null;
        }
        try {
            // Loads the responder-side (false) state keyed by the caller's package, written
            // earlier by finishAuthorization and updated by handleSecondStepIntent.
            final HandshakeState state = new HandshakeState(false, callerPkgName);
            state.load(context);
            byte[] initiatorTau, initiatorLPbK, initiatorEPbK, initiatorManifest, respManifest, responderEPbK, responderTau;
            // State roles: initiator manifest and ephemeral key came from the key-exchange intent,
            // the false-side ephemeral key and intermediate key are the first and second outputs
            // of deriveResponderKeys, and the true-side token is the iniT extra from the second
            // step.
            initiatorManifest = state.getManifest(true);
            initiatorEPbK = state.getEphemeralPublicKey(true);
            responderEPbK = state.getEphemeralPublicKey(false);
            responderTau = state.getIntermediateKey();
            initiatorTau = state.getToken(true);
            // First pairing without a stored manifest: the manifest issued for this app (saved by
            // handleSecondStepIntent) and the long-term private key generated in
            // finishAuthorization become the stored credentials; without that manifest the step
            // fails with 75.
            if (!storage.hasManifest()) {
                initiatorLPbK = state.getLongTermPrivateKey(false);
                respManifest = state.getManifest(false);
                if (respManifest == null) {
                    storage.logTransaction(context, null, sessionVersion, callerPkgName, SMIC_SECOND_STEP, 75);
                    callback.onError(activity, new SessionResult(75, null, context.getPackageName(), activity.getClass().getName(), true));
                    return;
                }
                storage.saveCredentials(context, respManifest, initiatorLPbK);
            }
            final Manifest initiatorM = new Manifest(initiatorManifest);
            final byte[] pairedKey;
            // Both package names, both ephemeral keys and both tokens go into the derivation, so
            // each side must have stored the values exactly as the other sent them; null means it
            // failed and is reported as 76.
            pairedKey = crypto.deriveSessionKey(callerPkgName, initiatorEPbK, initiatorTau, currentPkgName, responderEPbK, responderTau);
            if (pairedKey == null) {
                storage.logTransaction(context, initiatorM.getSerialNumber(), sessionVersion, callerPkgName, SMIC_SECOND_STEP, 76);
                callback.onError(activity, new SessionResult(76, null, context.getPackageName(), activity.getClass().getName(), true));
                return;
            }
            // Remove before put, so that a new pairing with the same package replaces the old key
            // instead of sitting next to it.
            final SessionStore store = SessionStore.getInstance(context);
            store.remove(callerPkgName);
            store.put(initiatorM, pairedKey);
            // Cleared only after the key is stored, so a failure above leaves the state for a
            // retry.
            state.clear(context);
            final Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_PACKAGE_IDENTIFIER, context.getPackageName());
            resultIntent.putExtra(EXTRA_ACTIVITY_IDENTIFIER, activity.getClass().getName());
            // 702 is the code the initiator's handleActivityResult turns into onAllowed for the
            // second step.
            activity.setResult(702, resultIntent);
            activity.finish();
        } catch (IOException | ClassNotFoundException ex) {
            storage.logTransaction(context, null, sessionVersion, callerPkgName, SMIC_SECOND_STEP, 35);
            callback.onError(activity, new SessionResult(35, null, context.getPackageName(), activity.getClass().getName(), true));
        } catch (InstantiationException ex) {
            storage.logTransaction(context, null, sessionVersion, callerPkgName, SMIC_SECOND_STEP, 56);
            callback.onError(activity, new SessionResult(56, null, context.getPackageName(), activity.getClass().getName(), true));
        } catch (Exception ex) {
            storage.logStackTrace(context, ex.getStackTrace());
        }
    }

    /**
     * Initiator side, after the responder returned 701 from key exchange. It checks signatures,
     * records the responder's token and ephemeral key, picks an attestation request, saves the
     * state and sends the request as step 803.
     */
    private void processResponseIntent(String intentPkgName, Intent incomingIntent) {
        if (incomingIntent.hasExtra(EXTRA_SMIC_VERSION)) {
            requestVersion = incomingIntent.getStringExtra(EXTRA_SMIC_VERSION);
        } else {
            requestVersion = null;
        }
        // The responder's package signature is checked first, then this app's own; each failure
        // has its own code and stops the flow.
        if (!SignatureUtils.isPackageSignatureValid(context, intentPkgName)) {
            storage.logTransaction(context, null, requestVersion, intentPkgName, SMIC_ATTESTATION, 20384);
            callback.onError(activity, new SessionResult(20384, null, context.getPackageName(), activity.getClass().getName(), false));
            return;
        }
        if (!SignatureUtils.isOwnSignatureValid(context)) {
            storage.logTransaction(context, null, requestVersion, intentPkgName, SMIC_ATTESTATION, 20383);
            callback.onError(activity, new SessionResult(20383, null, context.getPackageName(), activity.getClass().getName(), false));
            return;
        }
        // The token and the responder ephemeral key are both needed for the later key derivation
        // in startKeyExchange.
        if (!(incomingIntent.hasExtra(EXTRA_RESPONSE_TOKEN) && incomingIntent.hasExtra(EXTRA_RESPONDER_EMPHEMERAL_KEY))) {
            storage.logTransaction(context, null, requestVersion, intentPkgName, SMIC_ATTESTATION, 31);
            callback.onError(activity, new SessionResult(31, null, context.getPackageName(), activity.getClass().getName(), false));
            return;
        }
        Manifest responderManifest = null;
        try {
            // Initiator-side (true) state keyed by the responder package, first saved in
            // startRequest.
            final HandshakeState state = new HandshakeState(true, intentPkgName);
            state.load(context);
            state.setToken(false, incomingIntent.getByteArrayExtra(EXTRA_RESPONSE_TOKEN));
            state.setEphemeralPublicKey(false, incomingIntent.getByteArrayExtra(EXTRA_RESPONDER_EMPHEMERAL_KEY));
            final boolean secondaryServiceRequested, selfKeyUpdate, secondaryServiceEstablished;
            secondaryServiceRequested = (secondaryProvider != null);
            selfKeyUpdate = storage.hasManifest();
            secondaryServiceEstablished = incomingIntent.getBooleanExtra(EXTRA_SMIC_SECONDARY_SERVICE_ESTABLISHED, false);
            final boolean responderManifestIncluded, responderPublicKeyIncluded;
            responderManifestIncluded = incomingIntent.hasExtra(EXTRA_RESPONDER__MANIFEST);
            responderPublicKeyIncluded = incomingIntent.hasExtra(EXTRA_RESPONDER__LONG_TERM_PUBLIC_KEY);
            Manifest initiatorManifest;
            final JSONObject requestData;
            // The branches are checked in order. With a stored own manifest and a responder
            // manifest in the reply, both manifests are attested. Else, when this app has a
            // secondary channel, the responder's long-term public key is attested. Else the
            // responder must report an established secondary service and include both manifests.
            if (selfKeyUpdate && responderManifestIncluded) {
                try {
                    initiatorManifest = storage.getManifest();
                } catch (InstantiationException ex) {
                    storage.logTransaction(context, null, requestVersion, intentPkgName, SMIC_ATTESTATION, 56);
                    callback.onError(activity, new SessionResult(56, null, context.getPackageName(), activity.getClass().getName(), false));
                    return;
                } catch (Exception ex) {
                    storage.logStackTrace(context, ex.getStackTrace());
                    return;
                }
                final byte[] responderManifestBytes = incomingIntent.getByteArrayExtra(EXTRA_RESPONDER__MANIFEST);
                try {
                    responderManifest = new Manifest(responderManifestBytes);
                } catch (InstantiationException ex) {
                    storage.logTransaction(context, null, requestVersion, intentPkgName, SMIC_ATTESTATION, 57);
                    callback.onError(activity, new SessionResult(57, null, context.getPackageName(), activity.getClass().getName(), false));
                    return;
                } catch (Exception ex) {
                    storage.logStackTrace(context, ex.getStackTrace());
                    return;
                }
                // Kept so that startKeyExchange can validate it when the attestation reply carries
                // no manifest.
                state.setManifest(false, responderManifestBytes);
                requestData = AttestationPayloads.buildManifestRequest(context, initiatorManifest, responderManifest);
            } else if (secondaryServiceRequested) {
                // With a secondary channel and no manifest pair, the responder's long-term public
                // key is the only thing that can be attested, so its absence is error 31.
                if (!responderPublicKeyIncluded) {
                    storage.logTransaction(context, null, requestVersion, intentPkgName, SMIC_ATTESTATION, 31);
                    callback.onError(activity, new SessionResult(31, null, context.getPackageName(), activity.getClass().getName(), false));
                    return;
                }
                try {
                    initiatorManifest = storage.getManifest();
                } catch (InstantiationException ex) {
                    storage.logTransaction(context, null, requestVersion, intentPkgName, SMIC_ATTESTATION, 56);
                    callback.onError(activity, new SessionResult(56, null, context.getPackageName(), activity.getClass().getName(), false));
                    return;
                } catch (Exception ex) {
                    storage.logStackTrace(context, ex.getStackTrace());
                    return;
                }
                final byte[] responderPublicKey = incomingIntent.getByteArrayExtra(EXTRA_RESPONDER__LONG_TERM_PUBLIC_KEY);
                requestData = AttestationPayloads.buildKeyRequest(context, initiatorManifest, intentPkgName, responderPublicKey);
            } else {
                // Neither side can reach a registration service in this branch, so the responder's
                // hBsn flag decides whether it can go on; false means 75.
                if (!secondaryServiceEstablished) {
                    storage.logTransaction(context, null, requestVersion, intentPkgName, SMIC_ATTESTATION, 75);
                    callback.onError(activity, new SessionResult(75, null, context.getPackageName(), activity.getClass().getName(), false));
                    return;
                }
                if (!responderManifestIncluded || !incomingIntent.hasExtra(EXTRA_INITIATOR_MANIFEST)) {
                    storage.logTransaction(context, null, requestVersion, intentPkgName, SMIC_ATTESTATION, 31);
                    callback.onError(activity, new SessionResult(31, null, context.getPackageName(), activity.getClass().getName(), false));
                    return;
                }
                final byte[] initiatorManifestBytes = incomingIntent.getByteArrayExtra(EXTRA_INITIATOR_MANIFEST);
                final byte[] responderManifestBytes = incomingIntent.getByteArrayExtra(EXTRA_RESPONDER__MANIFEST);
                try {
                    initiatorManifest = new Manifest(initiatorManifestBytes);
                } catch (InstantiationException ex) {
                    storage.logTransaction(context, null, requestVersion, intentPkgName, SMIC_ATTESTATION, 56);
                    callback.onError(activity, new SessionResult(56, null, context.getPackageName(), activity.getClass().getName(), false));
                    return;
                } catch (Exception ex) {
                    storage.logStackTrace(context, ex.getStackTrace());
                    return;
                }
                try {
                    responderManifest = new Manifest(responderManifestBytes);
                } catch (InstantiationException ex) {
                    storage.logTransaction(context, null, requestVersion, intentPkgName, SMIC_ATTESTATION, 57);
                    callback.onError(activity, new SessionResult(57, null, context.getPackageName(), activity.getClass().getName(), false));
                    return;
                } catch (Exception ex) {
                    storage.logStackTrace(context, ex.getStackTrace());
                    return;
                }
                // The initiator manifest from the intent is saved as this side's own, so
                // startKeyExchange can store it as credentials when none are stored yet.
                state.setManifest(true, initiatorManifestBytes);
                state.setManifest(false, responderManifestBytes);
                requestData = AttestationPayloads.buildManifestRequest(context, initiatorManifest, responderManifest);
            }
            // Saved before sending, because handleAttestationResponse and startKeyExchange reload
            // the state from storage rather than reading these locals.
            state.save(context);
            final RequestSender.Request request = new RequestSender.Request(SMIC_ATTESTATION, intentPkgName, requestData, false);
            // The attestation request uses the same channel choice as processKexIntent: secondary
            // when configured, else primary.
            if (secondaryServiceRequested) {
                secondaryProvider.send(request, listener);
            } else {
                connectionProvider.send(request, listener);
            }
        } catch (JSONException ex) {
            storage.logTransaction(context, responderManifest == null ? null : responderManifest.getSerialNumber(), requestVersion, intentPkgName, SMIC_ATTESTATION, 90);
            callback.onError(activity, new SessionResult(90, null, context.getPackageName(), activity.getClass().getName(), false));
        } catch (IOException | ClassNotFoundException ex) {
            storage.logTransaction(context, responderManifest == null ? null : responderManifest.getSerialNumber(), requestVersion, intentPkgName, SMIC_ATTESTATION, 35);
            callback.onError(activity, new SessionResult(35, null, context.getPackageName(), activity.getClass().getName(), false));
        } catch (Exception ex) {
            storage.logStackTrace(context, ex.getStackTrace());
        }
    }

    /**
     * Initiator's first step: it builds an explicit intent to the peer activity with either this
     * app's manifest or a fresh long-term public key, plus a fresh ephemeral public key, and
     * starts it with request code 802.
     */
    private void startRequest(String serviceId, String finishActivityName) {
        try {
            final HandshakeState state = new HandshakeState(true, serviceId);
            final Intent baseIntent = new Intent();
            baseIntent.setComponent(new ComponentName(serviceId, finishActivityName));
            byte[] initiatorManifest;
            final boolean secondaryServiceExpected, selfKeyUpdate;
            secondaryServiceExpected = (secondaryProvider != null);
            selfKeyUpdate = storage.hasManifest();
            // Tells the responder whether this initiator can reach a secondary service;
            // processKexIntent and the 701 reply branch on it.
            baseIntent.putExtra(EXTRA_SMIC_SECONDARY_SERVICE_ESTABLISHED, secondaryServiceExpected);
            // A stored manifest is sent only after checking it names this package; a mismatch is
            // error 81.
            if (selfKeyUpdate) {
                initiatorManifest = storage.getManifestBytes();
                final Manifest manifest = new Manifest(initiatorManifest);
                if (!context.getPackageName().equals(manifest.getAppId())) {
                    storage.logError(context, 81);
                    callback.onError(activity, new SessionResult(81, null, context.getPackageName(), activity.getClass().getName(), false));
                    return;
                }
                baseIntent.putExtra(EXTRA_INITIATOR_MANIFEST, initiatorManifest);
            } else {
                // With a secondary channel but no manifest, the app is expected to register
                // through startHandshake first, so error 12 is reported.
                if (secondaryServiceExpected) {
                    storage.logError(context, 12);
                    callback.onError(activity, new SessionResult(12, null, context.getPackageName(), activity.getClass().getName(), false));
                    return;
                } else {
                    // Index 0 is the private key, kept in state for credential storage later;
                    // index 1 is the public key sent to the peer.
                    final byte[][] longTermKey = crypto.generateLongTermKeyPair();
                    state.setLongTermPrivateKey(true, longTermKey[0]);
                    baseIntent.putExtra(EXTRA_INITIATOR_LONG_TERM_PUBLIC_KEY, longTermKey[1]);
                }
            }
            final byte[][] emphemeralKey = crypto.generateEphemeralKeyPair();
            final byte[] emphPvK = emphemeralKey[0];
            final byte[] emphPbK = emphemeralKey[1];
            state.setEphemeralPrivateKey(emphPvK);
            state.setEphemeralPublicKey(true, emphPbK);
            baseIntent.putExtra(EXTRA_INITIATOR_EMPHEMERAL_KEY, emphPbK);
            // Remembered so that startKeyExchange knows which peer activity receives the second
            // step.
            state.setActivityName(finishActivityName);
            baseIntent.putExtra(EXTRA_SMIC_VERSION, SMIC_VERSION);
            baseIntent.putExtra(EXTRA_SMIC_KEY_EXCHANGE_ALGORITHM, SMIC_KEY_EXCHANGE_ALGORITHM);
            baseIntent.putExtra(EXTRA_SMIC_STEP, SMIC_KEY_EXCHANGE);
            activity.startActivityForResult(baseIntent, SMIC_KEY_EXCHANGE);
            // Saved after the launch call, so a launch that throws ActivityNotFoundException or
            // SecurityException leaves no saved state behind.
            state.save(context);
        } catch (IOException ex) {
            // 801 tags the outgoing key-exchange send in the logs, as distinct from the 802 reply
            // handling.
            storage.logTransaction(context, null, null, serviceId, 801, 35);
            callback.onError(activity, new SessionResult(35, null, context.getPackageName(), activity.getClass().getName(), false));
        } catch (ActivityNotFoundException ex) {
            storage.logTransaction(context, null, null, serviceId, 801, 2);
            callback.onError(activity, new SessionResult(2, ex, context.getPackageName(), activity.getClass().getName(), false));
        } catch (SecurityException ex) {
            storage.logTransaction(context, null, null, serviceId, 801, 3);
            callback.onError(activity, new SessionResult(3, ex, context.getPackageName(), activity.getClass().getName(), false));
        } catch (InstantiationException ex) {
            storage.logError(context, 56);
            callback.onError(activity, new SessionResult(56, null, context.getPackageName(), activity.getClass().getName(), false));
        } catch (Exception ex) {
            storage.logStackTrace(context, ex.getStackTrace());
        }
    }

    /**
     * Responder on receiving step 804. It records the initiator's token and, when a manifest
     * issued for this app came along, has it verified by the server before completing; without it,
     * it completes at once.
     */
    private void handleSecondStepIntent(String intentPkgName, String expectedPkgName, Intent incomingIntent) {
        if (!incomingIntent.hasExtra(EXTRA_REQUEST_TOKEN)) {
            storage.logTransaction(context, null, sessionVersion, intentPkgName, SMIC_SECOND_STEP, 31);
            callback.onError(activity, new SessionResult(31, null, context.getPackageName(), activity.getClass().getName(), true));
            return;
        }
        // Kept for logs only; completeAuthorization reads the version again from the activity
        // intent.
        if (incomingIntent.hasExtra(EXTRA_SMIC_VERSION)) {
            this.sessionVersion = incomingIntent.getStringExtra(EXTRA_SMIC_VERSION);
        } else {
            this.sessionVersion = null;
        }
        Manifest responderManifest = null;
        try {
            final HandshakeState state = new HandshakeState(false, intentPkgName);
            state.load(context);
            state.setToken(true, incomingIntent.getByteArrayExtra(EXTRA_REQUEST_TOKEN));
            Manifest initiatorManifest;
            final byte[] initiatorManifestBytes, responderManifestBytes;
            // Without a manifest extra, the state is saved with the new token and
            // completeAuthorization reloads it, so the save must come first.
            if (incomingIntent.hasExtra(EXTRA_RESPONDER__MANIFEST)) {
                responderManifestBytes = state.getManifest(true);
            } else {
                state.save(context);
                completeAuthorization();
                return;
            }
            // Despite the local names, the extra holds the manifest the initiator received for
            // this responder, and the state's true-side manifest is the initiator's own.
            initiatorManifestBytes = incomingIntent.getByteArrayExtra(EXTRA_RESPONDER__MANIFEST);
            try {
                initiatorManifest = new Manifest(initiatorManifestBytes);
            } catch (InstantiationException ex) {
                storage.logTransaction(context, null, sessionVersion, intentPkgName, SMIC_SECOND_STEP, 57);
                callback.onError(activity, new SessionResult(57, null, context.getPackageName(), activity.getClass().getName(), true));
                return;
            } catch (Exception ex) {
                storage.logStackTrace(context, ex.getStackTrace());
                return;
            }
            // expectedPkgName is this app's package, so the forwarded manifest must be issued to
            // this app; otherwise 20372.
            if (!expectedPkgName.equals(initiatorManifest.getAppId())) {
                storage.logTransaction(context, null, sessionVersion, intentPkgName, SMIC_SECOND_STEP, 20372);
                callback.onError(activity, new SessionResult(20372, null, context.getPackageName(), activity.getClass().getName(), false));
                return;
            }
            try {
                responderManifest = new Manifest(responderManifestBytes);
            } catch (InstantiationException ex) {
                storage.logTransaction(context, null, sessionVersion, intentPkgName, SMIC_SECOND_STEP, 56);
                callback.onError(activity, new SessionResult(56, null, context.getPackageName(), activity.getClass().getName(), true));
                return;
            } catch (Exception ex) {
                storage.logStackTrace(context, ex.getStackTrace());
                return;
            }
            // Stored as this side's manifest so that completeAuthorization can save it as
            // credentials when no manifest is stored yet.
            state.setManifest(false, initiatorManifestBytes);
            final JSONObject requestData = AttestationPayloads.buildManifestRequest(context, initiatorManifest, responderManifest);
            state.save(context);
            // Tagged 804 and responder=true, so the reply goes to onVerifyResponse.
            final RequestSender.Request request = new RequestSender.Request(SMIC_SECOND_STEP, intentPkgName, requestData, true);
            connectionProvider.send(request, listener);
        } catch (ClassNotFoundException | IOException ex) {
            storage.logTransaction(context, responderManifest == null ? null : responderManifest.getSerialNumber(), sessionVersion, intentPkgName, SMIC_SECOND_STEP, 35);
            callback.onError(activity, new SessionResult(35, null, context.getPackageName(), activity.getClass().getName(), true));
        } catch (JSONException ex) {
            storage.logTransaction(context, responderManifest == null ? null : responderManifest.getSerialNumber(), sessionVersion, intentPkgName, SMIC_SECOND_STEP, 90);
            callback.onError(activity, new SessionResult(90, null, context.getPackageName(), activity.getClass().getName(), true));
        } catch (Exception ex) {
            storage.logStackTrace(context, ex.getStackTrace());
        }
    }

    /**
     * Decrypts an incoming data payload with the session key stored for checkPackage and hands it
     * to onData; the async flag is passed through for the callback and error results.
     */
    private void deliverPayload(String checkPackage, String checkActivity, Intent incomingIntent, boolean async) {
        final String incomingVersion;
        final int cypherMethod;
        if (incomingIntent.hasExtra(EXTRA_SMIC_VERSION)) {
            incomingVersion = incomingIntent.getStringExtra(EXTRA_SMIC_VERSION);
        } else {
            incomingVersion = null;
        }
        // -1 when the sender gave no algorithm id; the value goes to decrypt as is.
        cypherMethod = incomingIntent.getIntExtra(EXTRA_SMIC_SYMMETRIC_ALGORITHM, -1);
        final SessionStore store = SessionStore.getInstance(context);
        final byte[] key = store.getSharedKey(checkPackage);
        final Long manifestId = store.getSerialNumber(checkPackage);
        // No stored key means the peer is not paired (or was removed), reported as 77 together
        // with the serial number, which may be null.
        if (key == null) {
            storage.logTransaction(context, manifestId, incomingVersion, checkPackage, SMIC_DATA, 77);
            callback.onError(activity, new SessionResult(77, null, context.getPackageName(), activity.getClass().getName(), async));
            return;
        }

        byte[] payload = null;
        // An intent without edt is still delivered, with a null payload, so that empty replies
        // reach onData.
        if (incomingIntent.hasExtra(EXTRA_ENCRYPTED_DATA)) {
            final byte[] encData = incomingIntent.getByteArrayExtra(EXTRA_ENCRYPTED_DATA);
            payload = crypto.decrypt(encData, key, cypherMethod);
            if (payload == null) {
                storage.logTransaction(context, manifestId, incomingVersion, checkPackage, SMIC_DATA, 39);
                callback.onError(activity, new SessionResult(39, null, context.getPackageName(), activity.getClass().getName(), async));
                return;
            }
            // Recorded only after a successful decrypt.
            store.markReceived(checkPackage);
        }
        callback.onData(activity, payload, async);
    }

    /**
     * Applies server log settings; like the policy reply, it must be tagged with this app's own
     * package.
     */
    private void applyLogSettings(String serverId, JSONObject response) {
        if (!context.getPackageName().equals(serverId)) {
            storage.logError(context, 74);
            callback.onError(activity, new SessionResult(74, null, context.getPackageName(), activity.getClass().getName(), false));
            return;
        }
        // The reply time is saved as the last log time before the body is parsed, so it is updated
        // even when the fields are absent.
        final long currentTime = Calendar.getInstance().getTimeInMillis();
        try {
            storage.setLastLogTime(context, currentTime);
            if (response.has("maxLogSize") && response.has("maxLogSize")) {
                final long sizeLogFile = response.getLong("maxLogSize");
                final long sizePreviousLogFile = response.getLong("maxLogSize");
                if (sizeLogFile != storage.getMaxLogSize())
                    storage.setMaxLogSize(context, sizeLogFile);
                if (sizePreviousLogFile != storage.getLogSchedulePeriod())
                    storage.setLogSchedulePeriod(context, sizePreviousLogFile);
                storage.clearLog(context);
            }
        } catch (IOException ex) {
            storage.logError(context, 47);
            callback.onError(activity, new SessionResult(47, null, context.getPackageName(), activity.getClass().getName(), false));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Initiator after a successful attestation. It checks the responder's manifest, stores its own
     * credentials if needed, derives the session key and second-step token, stores the key and
     * launches the second step with request code 804.
     */
    private void startKeyExchange(String intentPkgName, byte[] initiatorManifestBytes) {
        final String localPackageName = context.getPackageName();
        byte[] responderManifestBytes;
        Manifest responderManifest = null;
        try {
            final HandshakeState state = new HandshakeState(true, intentPkgName);
            state.load(context);
            // A missing activity name means startRequest's state was not found for this package,
            // so there is nowhere to send the second step (75).
            if (state.getActivityName() == null) {
                storage.logTransaction(context, null, requestVersion, intentPkgName, SMIC_ATTESTATION, 75);
                callback.onError(activity, new SessionResult(75, null, context.getPackageName(), activity.getClass().getName(), false));
                return;
            }
            final String afterActivityName = state.getActivityName();
            final Intent secondStepIntent = new Intent();
            secondStepIntent.setComponent(new ComponentName(intentPkgName, afterActivityName));
            byte[] responderTau, responderPublicKeyShare, initiatorPublicKeyShare, responderTokenToSend;
            responderTau = state.getToken(false);
            responderPublicKeyShare = state.getEphemeralPublicKey(false);
            initiatorPublicKeyShare = state.getEphemeralPrivateKey();
            responderTokenToSend = state.getEphemeralPublicKey(true);
            // A manifest in the attestation reply is the one issued to the responder; it is
            // forwarded as resMnf so that handleSecondStepIntent can verify and store it.
            // Otherwise the manifest saved by processResponseIntent is used.
            if (initiatorManifestBytes != null) {
                secondStepIntent.putExtra(EXTRA_RESPONDER__MANIFEST, initiatorManifestBytes);
                responderManifestBytes = initiatorManifestBytes;
            } else {
                responderManifestBytes = state.getManifest(false);
            }
            responderManifest = new Manifest(responderManifestBytes);
            // The manifest must belong to the package being paired; error 82 otherwise.
            if (!intentPkgName.equals(responderManifest.getAppId())) {
                storage.logTransaction(context, responderManifest.getSerialNumber(), requestVersion, intentPkgName, SMIC_ATTESTATION, 82);
                callback.onError(activity, new SessionResult(82, null, context.getPackageName(), activity.getClass().getName(), false));
                return;
            }
            final byte[] responderManifestToStorage = responderManifest.getPublicKey();
            byte[] pairedKey, token, longTermPrivateKey;
            // First pairing: the manifest and long-term private key held in state become the
            // stored credentials. Otherwise the stored private key is used.
            if (!storage.hasManifest()) {
                final byte[] ownManifestBytes = state.getManifest(true);
                longTermPrivateKey = state.getLongTermPrivateKey(true);
                storage.saveCredentials(context, ownManifestBytes, longTermPrivateKey);
            } else
                longTermPrivateKey = storage.getPrivateKey();

            // [0] paired key, [1] token for the second step
            final byte[][] derivedKeys = crypto.deriveInitiatorKeys(
                    localPackageName,
                    longTermPrivateKey,
                    initiatorPublicKeyShare,
                    responderTokenToSend,
                    intentPkgName,
                    responderManifestToStorage,
                    responderPublicKeyShare,
                    responderTau);
            // A null array and a null key are both treated as a failed derivation (76).
            pairedKey = (derivedKeys == null) ? null : derivedKeys[0];
            token = (derivedKeys == null) ? null : derivedKeys[1];
            if (pairedKey == null) {
                storage.logTransaction(context, responderManifest.getSerialNumber(), requestVersion, intentPkgName, SMIC_ATTESTATION, 76);
                callback.onError(activity, new SessionResult(76, null, context.getPackageName(), activity.getClass().getName(), false));
                return;
            }
            final SessionStore store = SessionStore.getInstance(context);
            // The key is stored on this side before the responder has confirmed; the later 702
            // only leads to onAllowed.
            store.remove(intentPkgName);
            store.put(responderManifest, pairedKey);
            // Cleared so that a repeated 701 or attestation reply for this peer cannot reuse the
            // keys.
            state.clear(context);
            secondStepIntent.putExtra(EXTRA_SMIC_VERSION, SMIC_VERSION);
            secondStepIntent.putExtra(EXTRA_REQUEST_TOKEN, token);
            secondStepIntent.putExtra(EXTRA_SMIC_STEP, SMIC_SECOND_STEP);
            secondStepIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivityForResult(secondStepIntent, SMIC_SECOND_STEP);
        } catch (IOException | ClassNotFoundException ex) {
            storage.logTransaction(context, responderManifest == null ? null : responderManifest.getSerialNumber(), requestVersion, intentPkgName, SMIC_ATTESTATION, 35);
            callback.onError(activity, new SessionResult(35, null, context.getPackageName(), activity.getClass().getName(), false));
        } catch (InstantiationException ex) {
            storage.logTransaction(context, null, requestVersion, intentPkgName, SMIC_ATTESTATION, 55);
            callback.onError(activity, new SessionResult(55, null, context.getPackageName(), activity.getClass().getName(), false));
        } catch (ActivityNotFoundException ex) {
            storage.logTransaction(context, responderManifest == null ? null : responderManifest.getSerialNumber(), requestVersion, intentPkgName, SMIC_ATTESTATION, 2);
            callback.onError(activity, new SessionResult(2, ex, context.getPackageName(), activity.getClass().getName(), false));
        } catch (SecurityException ex) {
            storage.logTransaction(context, responderManifest == null ? null : responderManifest.getSerialNumber(), requestVersion, intentPkgName, SMIC_ATTESTATION, 3);
            callback.onError(activity, new SessionResult(3, ex, context.getPackageName(), activity.getClass().getName(), false));
        } catch (Exception ex) {
            storage.logStackTrace(context, ex.getStackTrace());
        }
    }

    /**
     * Builds the data intent for a paired peer and launches it. With async the peer is started for
     * a result and replies through finishWithPayload; otherwise it is fire-and-forget and carries
     * id/act so the receiver knows the sender.
     */
    private void startDataActivity(ArrayList<Integer> flags, String localPackage, String targetPackage, String targetActivity, @Nullable byte[] data, boolean async) {
        final Intent mainIntent = new Intent();
        mainIntent.setComponent(new ComponentName(targetPackage, targetActivity));
        final SessionStore store = SessionStore.getInstance(context);
        final byte[] sharedKey = store.getSharedKey(targetPackage);
        final Long manifestId = store.getSerialNumber(targetPackage);
        // Null data sends the intent without edt; the receiver then gets a null payload.
        if (data != null) {
            // sharedKey may be null when the peer is unknown, but dispatchDataRequest only reaches
            // here after checkStatus reported 702.
            final byte[] encryptedPayload = crypto.encrypt(data, sharedKey, SMIC_SYMMETRIC_ALGORITHM);
            if (encryptedPayload == null) {
                storage.logTransaction(context, manifestId, null, targetPackage, 901, 38);
                callback.onError(activity, new SessionResult(38, null, context.getPackageName(), activity.getClass().getName(), false));
                return;
            }
            store.markSent(targetPackage);
            mainIntent.putExtra(EXTRA_ENCRYPTED_DATA, encryptedPayload);
        }
        // The res extra tells the receiver's handleIntent whether to take the sender from
        // getCallingActivity (true) or from the id/act extras (false).
        mainIntent.putExtra(EXTRA_SMIC_RESPONSE, async);
        mainIntent.putExtra(EXTRA_SMIC_VERSION, SMIC_VERSION);
        mainIntent.putExtra(EXTRA_SMIC_SYMMETRIC_ALGORITHM, SMIC_SYMMETRIC_ALGORITHM);
        mainIntent.putExtra(EXTRA_SMIC_STEP, SMIC_DATA);
        if (flags != null) {
            for (Integer f : flags) {
                mainIntent.addFlags(f);
            }
        }
        try {
            if (async) {
                activity.startActivityForResult(mainIntent, SMIC_DATA);
            } else {
                // A plain startActivity gives the receiver no calling activity, so the sender
                // identifies itself through these extras.
                mainIntent.putExtra(EXTRA_PACKAGE_IDENTIFIER, localPackage);
                mainIntent.putExtra(EXTRA_ACTIVITY_IDENTIFIER, activity.getClass().getName());
                activity.startActivity(mainIntent);
            }
        } catch (ActivityNotFoundException ex) {
            storage.logTransaction(context, manifestId, null, targetPackage, 901, 2);
            callback.onError(activity, new SessionResult(2, ex, context.getPackageName(), activity.getClass().getName(), false));
        } catch (SecurityException ex) {
            storage.logTransaction(context, manifestId, null, targetPackage, 901, 3);
            callback.onError(activity, new SessionResult(3, ex, context.getPackageName(), activity.getClass().getName(), false));
        } catch (Exception ex) {
            storage.logStackTrace(context, ex.getStackTrace());
        }
    }

    /**
     * Shared path of both data requests: it refreshes trusted-app revocations and pending server
     * settings first, so that a peer revoked by that refresh fails checkStatus below.
     */
    private void dispatchDataRequest(@Nullable ArrayList<Integer> flags, String targetPackage, String targetActivity, byte[] data, boolean async) {
        if ((targetPackage == null) || (targetActivity == null))
            throw new InvalidParameterException();
        refreshTrustedApps();
        sendPolicyRequest(true);
        sendLogConfig(true);
        final String localPackageName = context.getPackageName();
        final int status = checkStatus(targetPackage);
        // 702 is the paired status; any other result is reported as 77 without sending.
        if (status == 702) {
            startDataActivity(flags, localPackageName, targetPackage, targetActivity, data, async);
        } else {
            storage.logError(context, 77);
            callback.onError(activity, new SessionResult(77, null, context.getPackageName(), activity.getClass().getName(), false));
        }
    }

    /**
     * buildLogRequest returns null when there is nothing to send; then no request is made.
     */
    private void sendLogConfig(boolean guaranteeDelivery) {
        final JSONObject requestData;
        final String origin;
        requestData = storage.buildLogRequest(context, guaranteeDelivery);
        if (requestData != null) {
            origin = context.getPackageName();
            final RequestSender.Request request = new RequestSender.Request(SMIC_SET_COLLECT_LOG, origin, requestData, false);
            connectionProvider.send(request, listener);
        }
    }

    /**
     * Responder after the server accepted the key exchange, or directly from processKexIntent. It
     * sets up its long-term key, picks the initiator's manifest, derives the key material, saves
     * the state and returns it to the initiator with result 701.
     */
    private void finishAuthorization(byte[] resManifest) {
        final String currentPackageName = context.getPackageName();
        String callerPkgName;
        if (activity.getCallingActivity() == null) {
            storage.logTransaction(context, null, null, "Unknown", SMIC_KEY_EXCHANGE, 20302);
            callback.onError(activity, new SessionResult(20302, null, context.getPackageName(), activity.getClass().getName(), false));
            return;
        }
        final Intent incomingIntent = activity.getIntent();
        callerPkgName = activity.getCallingActivity().getPackageName();
        if (incomingIntent.hasExtra(EXTRA_SMIC_VERSION)) {
            this.sessionVersion = incomingIntent.getStringExtra(EXTRA_SMIC_VERSION);
        } else {
            this.sessionVersion = null;
        }
        Manifest initiatorManifest = null;
        try {
            final boolean initiatorManifestIncluded, selfKeyUpdate, secondaryServiceEstablished;
            initiatorManifestIncluded = incomingIntent.hasExtra(EXTRA_INITIATOR_MANIFEST);
            selfKeyUpdate = storage.hasManifest();
            secondaryServiceEstablished = (secondaryProvider != null);
            final HandshakeState state = new HandshakeState(false, callerPkgName);
            final Intent finishIntent = new Intent();
            final byte[] initiatorEmphPbK, cypherPvK;
            // resManifest is a manifest for the initiator taken from the server reply, or null
            // when processKexIntent skipped the server.
            byte[] initiatorManifestBytes = resManifest;
            initiatorEmphPbK = incomingIntent.getByteArrayExtra(EXTRA_INITIATOR_EMPHEMERAL_KEY);
            state.setEphemeralPublicKey(true, initiatorEmphPbK);
            // With a stored manifest the responder sends it and uses its stored private key;
            // otherwise it generates a long-term pair, keeps the private half in state for
            // completeAuthorization and sends the public half.
            if (selfKeyUpdate) {
                cypherPvK = storage.getPrivateKey();
                finishIntent.putExtra(EXTRA_RESPONDER__MANIFEST, storage.getManifestBytes());
            } else {
                final byte[][] cypherKey = crypto.generateLongTermKeyPair();
                cypherPvK = cypherKey[0];
                final byte[] cypherPbK = cypherKey[1];
                state.setLongTermPrivateKey(false, cypherPvK);
                finishIntent.putExtra(EXTRA_RESPONDER__LONG_TERM_PUBLIC_KEY, cypherPbK);
            }
            // The initiator's own manifest from the intent takes precedence. Else the
            // server-issued one must be present (75), must name the caller (81) and is forwarded
            // back as iniMnf so the initiator can store it.
            if (initiatorManifestIncluded) {
                initiatorManifestBytes = incomingIntent.getByteArrayExtra(EXTRA_INITIATOR_MANIFEST);
                try {
                    initiatorManifest = new Manifest(initiatorManifestBytes);
                } catch (InstantiationException ex) {
                    storage.logTransaction(context, null, sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 56);
                    callback.onError(activity, new SessionResult(56, null, context.getPackageName(), activity.getClass().getName(), true));
                    return;
                } catch (Exception ex) {
                    storage.logStackTrace(context, ex.getStackTrace());
                    return;
                }
            } else if (resManifest == null) {
                storage.logTransaction(context, null, sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 75);
                callback.onError(activity, new SessionResult(75, null, context.getPackageName(), activity.getClass().getName(), true));
                return;
            } else {
                try {
                    initiatorManifest = new Manifest(resManifest);
                } catch (InstantiationException ex) {
                    storage.logTransaction(context, null, sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 56);
                    callback.onError(activity, new SessionResult(56, null, context.getPackageName(), activity.getClass().getName(), true));
                    return;
                } catch (Exception ex) {
                    storage.logStackTrace(context, ex.getStackTrace());
                    return;
                }
                if (!callerPkgName.equals(initiatorManifest.getAppId())) {
                    storage.logTransaction(context, initiatorManifest.getSerialNumber(), sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 81);
                    callback.onError(activity, new SessionResult(81, null, context.getPackageName(), activity.getClass().getName(), true));
                    return;
                }
                finishIntent.putExtra(EXTRA_INITIATOR_MANIFEST, resManifest);
            }
            final byte[] pairedKey, initiatorTokenToRespond, initiatorLongTermBytes;
            // The output has three parts: [0] is sent as the responder ephemeral key and saved as
            // the false-side ephemeral key, [1] is saved as the intermediate key, and [2] is the
            // token sent back and saved.
            final byte[][] keyPairTokenSet = crypto.deriveResponderKeys(callerPkgName,
                    initiatorManifest.getPublicKey(),
                    initiatorEmphPbK,
                    currentPackageName,
                    cypherPvK);
            if (keyPairTokenSet == null) {
                storage.logTransaction(context, initiatorManifest.getSerialNumber(), sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 76);
                callback.onError(activity, new SessionResult(76, null, context.getPackageName(), activity.getClass().getName(), true));
                return;
            }
            pairedKey = keyPairTokenSet[0];
            initiatorLongTermBytes = keyPairTokenSet[1];
            initiatorTokenToRespond = keyPairTokenSet[2];
            state.setManifest(true, initiatorManifestBytes);
            state.setEphemeralPublicKey(false, pairedKey);
            state.setIntermediateKey(initiatorLongTermBytes);
            state.setToken(false, initiatorTokenToRespond);
            // Saved before the result is returned, because completeAuthorization reloads it when
            // step 804 arrives.
            state.save(context);
            finishIntent.putExtra(EXTRA_PACKAGE_IDENTIFIER, context.getPackageName());
            finishIntent.putExtra(EXTRA_ACTIVITY_IDENTIFIER, activity.getClass().getName());
            finishIntent.putExtra(EXTRA_SMIC_VERSION, SMIC_VERSION);
            finishIntent.putExtra(EXTRA_SMIC_KEY_EXCHANGE_ALGORITHM, SMIC_KEY_EXCHANGE_ALGORITHM);
            finishIntent.putExtra(EXTRA_RESPONDER_EMPHEMERAL_KEY, pairedKey);
            finishIntent.putExtra(EXTRA_RESPONSE_TOKEN, initiatorTokenToRespond);
            finishIntent.putExtra(EXTRA_SMIC_SECONDARY_SERVICE_ESTABLISHED, secondaryServiceEstablished);
            // 701 is the code the initiator's handleActivityResult routes to processResponseIntent
            // for request code 802.
            activity.setResult(701, finishIntent);
            activity.finish();
        } catch (IOException ex) {
            storage.logTransaction(context, initiatorManifest.getSerialNumber(), sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 35);
            callback.onError(activity, new SessionResult(35, null, context.getPackageName(), activity.getClass().getName(), true));
        } catch (Exception ex) {
            storage.logStackTrace(context, ex.getStackTrace());
        }
    }

    /**
     * Applies a pending trusted-apps payload, if one is available. A revoked flag wipes settings
     * and ends with error 20. Otherwise session entries are dropped for each listed serial that is
     * revoked or lacks permission.
     */
    private void refreshTrustedApps() {
        if (TrustedAppsPayloads.isAvailable(context)) {
            try {
                final JSONObject response = TrustedAppsPayloads.load(context);
                final boolean revoked = response.getBoolean("revoked");
                final long updatePeriod = response.getLong("listExpirationPeriod");
                final JSONArray trustedArray = response.getJSONArray("trustedApps");
                // The list's expiration period is saved even when the list itself revokes this
                // app.
                if (storage.getUpdateSchedulePeriod() != updatePeriod) {
                    storage.setUpdateSchedulePeriod(context, updatePeriod);
                }
                if (revoked) {
                    storage.logError(context, 20);
                    storage.resetSettings(context);
                    TrustedAppsPayloads.delete(context);
                    callback.onError(activity, new SessionResult(20, null, context.getPackageName(), activity.getClass().getName(), false));
                    return;
                } else {
                    final SessionStore store = SessionStore.getInstance(context);
                    for (int i = 0; i < trustedArray.length(); i++) {
                        final JSONObject appObject = trustedArray.getJSONObject(i);
                        final Long manifestSerialNumber = appObject.getLong("serialNumber");
                        final boolean allowed = appObject.getBoolean("permission");
                        final boolean removed = appObject.getBoolean("revoked");
                        if (removed || !allowed)
                            store.removeBySerialNumber(manifestSerialNumber);
                    }
                }
            } catch (IOException | ClassNotFoundException ex) {
                storage.logError(context, 46);
                callback.onError(activity, new SessionResult(46, null, context.getPackageName(), activity.getClass().getName(), false));
                // Error paths return before the delete below, so the payload stays available and
                // is read again on the next call.
                return;
            } catch (JSONException ex) {
                storage.logError(context, 90);
                callback.onError(activity, new SessionResult(90, null, context.getPackageName(), activity.getClass().getName(), false));
                return;
            } catch (Exception ex) {
                storage.logStackTrace(context, ex.getStackTrace());
                return;
            }
            TrustedAppsPayloads.delete(context);
        }
    }

    /**
     * Handles the registration reply requested by startHandshake. It requires gen and ver objects
     * (15), a true ver.rAppSign (84) and a base64 manifest in gen (90), then stores the manifest
     * and calls onRegistered.
     */
    private void handleManifestResponse(String managerId, JSONObject response) {
        if (!context.getPackageName().equals(managerId)) {
            storage.logError(context, 74);
            callback.onError(activity, new SessionResult(74, null, context.getPackageName(), activity.getClass().getName(), false));
            return;
        }
        try {
            if (response.has("gen") && response.has("ver")) {
                final JSONObject genPayload = response.getJSONObject("gen");
                final JSONObject verPayload = response.getJSONObject("ver");
                if (verPayload.has("rAppSign")) {
                    if (verPayload.getBoolean("rAppSign")) {
                        if (genPayload.has("manifest")) {
                            final byte[] rawManifest = Base64.decode(genPayload.getString("manifest"), Base64.NO_WRAP);
                            // parsing validates the manifest before it is stored
                            new Manifest(rawManifest);
                            storage.saveManifest(context, rawManifest);
                            callback.onRegistered(activity);
                        } else {
                            storage.logError(context, 90);
                            callback.onError(activity, new SessionResult(90, null, context.getPackageName(), activity.getClass().getName(), false));
                        }
                    } else {
                        storage.logError(context, 84);
                        callback.onError(activity, new SessionResult(84, null, context.getPackageName(), activity.getClass().getName(), false));
                    }
                } else {
                    storage.logError(context, 90);
                    callback.onError(activity, new SessionResult(90, null, context.getPackageName(), activity.getClass().getName(), false));
                }
            } else {
                storage.logError(context, 15);
                callback.onError(activity, new SessionResult(15, null, context.getPackageName(), activity.getClass().getName(), false));
            }
        } catch (JSONException ex) {
            storage.logError(context, 90);
            callback.onError(activity, new SessionResult(90, null, context.getPackageName(), activity.getClass().getName(), false));
        } catch (IOException ex) {
            storage.logError(context, 45);
            callback.onError(activity, new SessionResult(45, null, context.getPackageName(), activity.getClass().getName(), false));
        } catch (InstantiationException ex) {
            storage.logError(context, 55);
            callback.onError(activity, new SessionResult(55, null, context.getPackageName(), activity.getClass().getName(), false));
        } catch (Exception ex) {
            storage.logStackTrace(context, ex.getStackTrace());
        }
    }

    /**
     * Sends a policy request when storage has one to build; null means none is pending. The flag
     * is passed straight to storage.
     */
    private void sendPolicyRequest(boolean guaranteeDelivery) {
        try {
            final JSONObject requestData;
            final String origin;
            requestData = storage.buildPolicyRequest(context, guaranteeDelivery);
            if (requestData != null) {
                origin = context.getPackageName();
                final RequestSender.Request request = new RequestSender.Request(SMIC_SET_POLICY, origin, requestData, false);
                connectionProvider.send(request, this.listener);
            }
        } catch (InstantiationException ex) {
            storage.logError(context, 55);
            callback.onError(activity, new SessionResult(55, null, context.getPackageName(), activity.getClass().getName(), false));
        } catch (Exception ex) {
            storage.logStackTrace(context, ex.getStackTrace());
        }
    }

    /**
     * Responder's key-exchange processing, reached through resumePendingRequest on the activity's
     * current intent. It checks signatures and then asks the server to attest the manifests or the
     * initiator's key, or, when the initiator reports a secondary service, goes straight to
     * finishAuthorization.
     */
    private void processKexIntent() {
        final String localPkgName = context.getPackageName();
        String tmpPkgName;
        if (activity.getCallingActivity() == null) {
            storage.logTransaction(context, null, null, "Unknown", SMIC_KEY_EXCHANGE, 20302);
            callback.onError(activity, new SessionResult(20302, null, context.getPackageName(), activity.getClass().getName(), false));
            return;
        }
        final Intent incomingIntent = activity.getIntent();
        tmpPkgName = activity.getCallingActivity().getPackageName();
        final String callerPkgName = tmpPkgName;
        if (incomingIntent.hasExtra(EXTRA_SMIC_VERSION)) {
            this.sessionVersion = incomingIntent.getStringExtra(EXTRA_SMIC_VERSION);
        } else {
            this.sessionVersion = null;
        }
        Manifest initiatorManifest = null;
        try {
            final boolean secondaryServiceEstablished, secondaryServiceRequested, selfKeyStored;
            final boolean initiatorManifestIncluded;
            final JSONObject requestData;
            // Reports 20383 for a bad caller signature and 20384 for a bad own signature;
            // processResponseIntent uses these two codes the other way round.
            if (!SignatureUtils.isPackageSignatureValid(context, callerPkgName)) {
                storage.logTransaction(context, null, sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 20383);
                callback.onError(activity, new SessionResult(20383, null, context.getPackageName(), activity.getClass().getName(), true));
                return;
            }
            if (!SignatureUtils.isOwnSignatureValid(context)) {
                storage.logTransaction(context, null, sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 20384);
                callback.onError(activity, new SessionResult(20384, null, context.getPackageName(), activity.getClass().getName(), true));
                return;
            }
            secondaryServiceEstablished = incomingIntent.getBooleanExtra(EXTRA_SMIC_SECONDARY_SERVICE_ESTABLISHED, false);
            initiatorManifestIncluded = incomingIntent.hasExtra(EXTRA_INITIATOR_MANIFEST);
            secondaryServiceRequested = (secondaryProvider != null);
            selfKeyStored = storage.hasManifest();
            // With both manifests available, each must name its own package (81) before the pair
            // is attested.
            if (initiatorManifestIncluded && selfKeyStored) {
                final byte[] ownManifestBytes = storage.getManifestBytes();
                final byte[] initiatorManifestBytes = incomingIntent.getByteArrayExtra(EXTRA_INITIATOR_MANIFEST);
                try {
                    initiatorManifest = new Manifest(initiatorManifestBytes);
                } catch (InstantiationException ex) {
                    storage.logTransaction(context, null, sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 56);
                    callback.onError(activity, new SessionResult(56, null, context.getPackageName(), activity.getClass().getName(), true));
                    return;
                } catch (Exception ex) {
                    storage.logStackTrace(context, ex.getStackTrace());
                    return;
                }
                final Manifest ownManifest;
                try {
                    ownManifest = new Manifest(ownManifestBytes);
                } catch (InstantiationException ex) {
                    storage.logTransaction(context, initiatorManifest.getSerialNumber(), sessionVersion, localPkgName, SMIC_KEY_EXCHANGE, 57);
                    callback.onError(activity, new SessionResult(57, null, context.getPackageName(), activity.getClass().getName(), true));
                    return;
                } catch (Exception ex) {
                    storage.logStackTrace(context, ex.getStackTrace());
                    return;
                }
                if (!callerPkgName.equals(initiatorManifest.getAppId()) || !localPkgName.equals(ownManifest.getAppId())) {
                    storage.logTransaction(context, initiatorManifest.getSerialNumber(), sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 81);
                    callback.onError(activity, new SessionResult(81, null, context.getPackageName(), activity.getClass().getName(), true));
                    return;
                }
                requestData = AttestationPayloads.buildManifestRequest(context, ownManifest, initiatorManifest);
            } else if (secondaryServiceEstablished) {
                if (!initiatorManifestIncluded) {
                    storage.logTransaction(context, null, sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 12);
                    callback.onError(activity, new SessionResult(12, null, context.getPackageName(), activity.getClass().getName(), true));
                    return;
                }
                final byte[] initiatorManifestBytes = incomingIntent.getByteArrayExtra(EXTRA_INITIATOR_MANIFEST);
                try {
                    initiatorManifest = new Manifest(initiatorManifestBytes);
                } catch (InstantiationException ex) {
                    storage.logTransaction(context, null, sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 56);
                    callback.onError(activity, new SessionResult(56, null, context.getPackageName(), activity.getClass().getName(), true));
                    return;
                } catch (Exception ex) {
                    storage.logStackTrace(context, ex.getStackTrace());
                    return;
                }
                if (!callerPkgName.equals(initiatorManifest.getAppId())) {
                    storage.logTransaction(context, initiatorManifest.getSerialNumber(), sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 20371);
                    callback.onError(activity, new SessionResult(20371, null, context.getPackageName(), activity.getClass().getName(), true));
                    return;
                }
                finishAuthorization(null);
                return;
            } else {
                // Otherwise the initiator sent a long-term public key, which only a responder with
                // a secondary channel (75) and its own stored manifest (13) can get attested.
                // Example: an initiator with no manifest and no secondary channel sends iniLPbK
                // with hBsn=false, and lands here.
                if (!secondaryServiceRequested) {
                    storage.logTransaction(context, null, sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 75);
                    callback.onError(activity, new SessionResult(75, null, context.getPackageName(), activity.getClass().getName(), true));
                    return;
                }
                if (!selfKeyStored) {
                    storage.logTransaction(context, null, sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 13);
                    callback.onError(activity, new SessionResult(13, null, context.getPackageName(), activity.getClass().getName(), true));
                    return;
                }
                final byte[] ownManifestBytes = storage.getManifestBytes();
                final Manifest ownManifest;
                try {
                    ownManifest = new Manifest(ownManifestBytes);
                } catch (InstantiationException ex) {
                    storage.logTransaction(context, null, sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 57);
                    callback.onError(activity, new SessionResult(57, null, context.getPackageName(), activity.getClass().getName(), true));
                    return;
                } catch (Exception ex) {
                    storage.logStackTrace(context, ex.getStackTrace());
                    return;
                }
                if (!localPkgName.equals(ownManifest.getAppId())) {
                    storage.logTransaction(context, null, sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 82);
                    callback.onError(activity, new SessionResult(82, null, context.getPackageName(), activity.getClass().getName(), true));
                    return;
                }
                final byte[] initiatorLPbK = incomingIntent.getByteArrayExtra(EXTRA_INITIATOR_LONG_TERM_PUBLIC_KEY);
                requestData = AttestationPayloads.buildKeyRequest(context, ownManifest, callerPkgName, initiatorLPbK);
            }
            // Tagged 802 and responder=true, so the reply goes to handleKexResult.
            final RequestSender.Request request = new RequestSender.Request(SMIC_KEY_EXCHANGE, callerPkgName, requestData, true);
            if (secondaryServiceRequested) {
                secondaryProvider.send(request, this.listener);
            } else {
                connectionProvider.send(request, this.listener);
            }
        } catch (JSONException ex) {
            storage.logTransaction(context, initiatorManifest == null ? null : initiatorManifest.getSerialNumber(), sessionVersion, callerPkgName, SMIC_KEY_EXCHANGE, 90);
            callback.onError(activity, new SessionResult(90, null, context.getPackageName(), activity.getClass().getName(), true));
        } catch (Exception ex) {
            storage.logStackTrace(context, ex.getStackTrace());
        }
    }

    /**
     * Handles the server's verdict on a responder key-exchange request. Like onVerifyResponse, it
     * accepts a non-null id only when it matches the calling package.
     */
    private void handleKexResult(String serviceId, JSONObject response) {
        if ((serviceId != null) && (!serviceId.equals(activity.getCallingPackage()))) {
            storage.logTransaction(context, null, sessionVersion, serviceId, SMIC_KEY_EXCHANGE, 74);
            callback.onError(activity, new SessionResult(74, null, context.getPackageName(), activity.getClass().getName(), true));
            return;
        }
        try {
            final int status = AttestationPayloads.checkResponse(context, storage, response);
            if (status != -1) {
                // Server codes 12 and 13 are reported to the app as 18 and 17 respectively; other
                // codes pass through unchanged.
                if (status == 12) {
                    storage.logTransaction(context, null, sessionVersion, serviceId, SMIC_KEY_EXCHANGE, 18);
                    callback.onError(activity, new SessionResult(18, null, context.getPackageName(), activity.getClass().getName(), true));
                } else if (status == 13) {
                    storage.logTransaction(context, null, sessionVersion, serviceId, SMIC_KEY_EXCHANGE, 17);
                    callback.onError(activity, new SessionResult(17, null, context.getPackageName(), activity.getClass().getName(), true));
                } else {
                    storage.logTransaction(context, null, sessionVersion, serviceId, SMIC_KEY_EXCHANGE, status);
                    callback.onError(activity, new SessionResult(status, null, context.getPackageName(), activity.getClass().getName(), true));
                }
            } else {
                // A manifest in the reply is the one issued for the initiator; finishAuthorization
                // checks it and forwards it.
                byte[] resManifest = null;
                if (AttestationPayloads.hasManifest(response)) {
                    resManifest = AttestationPayloads.getManifest(response);
                }
                finishAuthorization(resManifest);
            }
        } catch (JSONException ex) {
            storage.logTransaction(context, null, sessionVersion, serviceId, SMIC_KEY_EXCHANGE, 90);
            callback.onError(activity, new SessionResult(90, null, context.getPackageName(), activity.getClass().getName(), true));
        } catch (IOException ex) {
            storage.logTransaction(context, null, sessionVersion, serviceId, SMIC_KEY_EXCHANGE, 45);
            callback.onError(activity, new SessionResult(45, null, context.getPackageName(), activity.getClass().getName(), true));
        } catch (Exception ex) {
            storage.logStackTrace(context, ex.getStackTrace());
        }
    }

    /**
     * Initiator's handling of the attestation verdict; on -1 the optional manifest is passed to
     * startKeyExchange, and any other status is reported as is.
     */
    private void handleAttestationResponse(String appId, JSONObject response) {
        try {
            final int status = AttestationPayloads.checkResponse(context, storage, response);
            if (status != -1) {
                storage.logTransaction(context, null, requestVersion, appId, SMIC_ATTESTATION, status);
                callback.onError(activity, new SessionResult(status, null, context.getPackageName(), activity.getClass().getName(), false));
            } else {
                byte[] initiatorManifest = null;
                if (AttestationPayloads.hasManifest(response)) {
                    initiatorManifest = AttestationPayloads.getManifest(response);
                }
                startKeyExchange(appId, initiatorManifest);
            }
        } catch (JSONException ex) {
            storage.logTransaction(context, null, requestVersion, appId, SMIC_ATTESTATION, 90);
            callback.onError(activity, new SessionResult(90, null, context.getPackageName(), activity.getClass().getName(), false));
        } catch (IOException ex) {
            storage.logTransaction(context, null, requestVersion, appId, SMIC_ATTESTATION, 45);
            callback.onError(activity, new SessionResult(45, null, context.getPackageName(), activity.getClass().getName(), false));
        } catch (Exception ex) {
            storage.logStackTrace(context, ex.getStackTrace());
        }
    }

    /**
     * Queries if the given package is allowed by the session store.
     *
     * @param localPackage The package name in question.
     * @return 702 if the package is allowed, 700 otherwise or if the package name is null
     */
    public final int checkStatus(String localPackage) {
        // A null package is reported to the callback as 20372 as well as returned as 700.
        if (localPackage == null) {
            storage.logError(context, 20372);
            callback.onError(activity, new SessionResult(20372, null, context.getPackageName(), activity.getClass().getName(), false));
            return 700;
        }
        if (SessionStore.getInstance(context).isAllowed(localPackage))
            return 702;
        else
            return 700;
    }

    /**
     * Meant to be called by the app after onHandshakeRequested, so that the app decides when the
     * responder goes on with the exchange.
     */
    public final void resumePendingRequest() {
        processKexIntent();
    }

    /**
     * Processes an intent that started this activity as part of a SMIC flow.
     *
     * @param incomingIntent The intent that started the activity.
     * @return true if the given intent carried a SMIC step, false otherwise
     */
    public boolean handleIntent(Intent incomingIntent) {
        // Pending policy and log requests are sent first, even for intents that are not part of
        // the protocol.
        sendPolicyRequest(true);
        sendLogConfig(true);
        if (incomingIntent == null) {
            return false;
        }
        if (!incomingIntent.hasExtra(EXTRA_SMIC_STEP)) {
            return false;
        }
        // The extra is known to be present here, so the default value is not used.
        final int step = incomingIntent.getIntExtra(EXTRA_SMIC_STEP, 4);
        if (step == SMIC_DATA) {
            // Revocations are applied before decrypting, so a peer revoked there has no key and
            // gets 77.
            refreshTrustedApps();
            String callerPkgName, callerActName;
            final boolean asyncResponse = incomingIntent.getBooleanExtra(EXTRA_SMIC_RESPONSE, false);
            // Sync data names its sender in extras; async data is started for a result, so the
            // calling activity is the sender.
            if (!asyncResponse) {
                callerPkgName = incomingIntent.getStringExtra(EXTRA_PACKAGE_IDENTIFIER);
                callerActName = incomingIntent.getStringExtra(EXTRA_ACTIVITY_IDENTIFIER);
                deliverPayload(callerPkgName, callerActName, incomingIntent, asyncResponse);
                return true;
            }
            if (activity.getCallingActivity() != null) {
                callerPkgName = activity.getCallingActivity().getPackageName();
                callerActName = activity.getCallingActivity().getClassName();
                deliverPayload(callerPkgName, callerActName, incomingIntent, asyncResponse);
                return true;
            }
            storage.logError(context, 20302);
            callback.onError(activity, new SessionResult(20302, null, this.activity.getPackageName(), activity.getClass().getName(), false));
            return true;
        } else if (step == SMIC_KEY_EXCHANGE) {
            // A responder with a secondary channel but no manifest cannot take part yet, so 13 is
            // reported before the app is asked.
            if (secondaryProvider != null && !storage.hasManifest()) {
                storage.logError(context, 13);
                callback.onError(activity, new SessionResult(13, null, this.activity.getPackageName(), activity.getClass().getName(), true));
                return true;
            }
            // Processing does not go on here; it waits for the app's call to resumePendingRequest.
            callback.onHandshakeRequested(activity);
            return true;
        } else if (step == SMIC_SECOND_STEP) {
            if (activity.getCallingActivity() != null) {
                handleSecondStepIntent(activity.getCallingActivity().getPackageName(), context.getPackageName(), incomingIntent);
                return true;
            }
            storage.logError(context, 20302);
            callback.onError(activity, new SessionResult(20302, null, this.activity.getPackageName(), activity.getClass().getName(), false));
            return true;
        } else {
            storage.logError(context, 4);
            callback.onError(activity, new SessionResult(4, null, this.activity.getPackageName(), activity.getClass().getName(), false));
            return true;
        }
    }

    /**
     * Processes the result of an activity started by the key exchange, second step or data flows.
     *
     * @param callerPkgName The package name expected in the returned intent.
     * @param requestCode The request code of the returned result.
     * @param resultCode The result code of the returned result.
     * @param incomingIntent The intent of the returned result.
     * @return true if the result was handled as part of a SMIC flow, false otherwise
     */
    public boolean handleActivityResult(String callerPkgName, int requestCode, int resultCode, Intent incomingIntent) {
        // Pending server requests are sent before any filtering, as in handleIntent.
        sendPolicyRequest(true);
        sendLogConfig(true);
        if ((requestCode == SMIC_KEY_EXCHANGE) || (requestCode == SMIC_SECOND_STEP) || (requestCode == SMIC_DATA)) {
        } else
            return false;
        // cancel() sets 700 with no intent, which is turned into onDeclined; any other intent-less
        // result is not handled.
        if (incomingIntent == null) {
            if (resultCode == 700) {
                callback.onDeclined(activity);
                return true;
            }
            return false;
        }
        if (callerPkgName == null) {
            storage.logError(context, 20372);
            callback.onError(activity, new SessionResult(20372, null, this.activity.getPackageName(), activity.getClass().getName(), false));
            return false;
        }
        // Every handled result must say which package and activity produced it, and that package
        // must equal the expected caller (20372).
        if (!(incomingIntent.hasExtra(EXTRA_PACKAGE_IDENTIFIER) && (incomingIntent.hasExtra(EXTRA_ACTIVITY_IDENTIFIER)))) {
            storage.logError(context, 31);
            callback.onError(activity, new SessionResult(31, null, context.getPackageName(), activity.getClass().getName(), false));
            return true;
        }
        final String intentServiceId = incomingIntent.getStringExtra(EXTRA_PACKAGE_IDENTIFIER);
        final String intentActivityId = incomingIntent.getStringExtra(EXTRA_ACTIVITY_IDENTIFIER);
        if (!intentServiceId.equals(callerPkgName)) {
            storage.logError(context, 20372);
            callback.onError(activity, new SessionResult(20372, null, context.getPackageName(), activity.getClass().getName(), false));
            return true;
        }
        if (requestCode == SMIC_DATA) {
            refreshTrustedApps();
            // RESULT_OK (-1) is what finishWithPayload sets, so the reply payload is decrypted
            // with the caller's key.
            if (resultCode == -1) {
                deliverPayload(callerPkgName, intentActivityId, incomingIntent, false);
                return true;
            } else if (resultCode == 77) {
                SessionStore.getInstance(context).remove(callerPkgName);
            }
            // Any non-success code from the peer is logged and passed to onError as its own code.
            storage.logError(context, resultCode);
            callback.onError(activity, new SessionResult(resultCode, null, intentServiceId, intentActivityId, false));
        } else if (requestCode == SMIC_KEY_EXCHANGE) {
            if (resultCode == 701) {
                processResponseIntent(callerPkgName, incomingIntent);
                return true;
            }
            storage.logError(context, resultCode);
            callback.onError(activity, new SessionResult(resultCode, null, intentServiceId, intentActivityId, false));
        } else {
            if (resultCode == 702) {
                callback.onAllowed(activity);
                return true;
            }
            storage.logError(context, resultCode);
            callback.onError(activity, new SessionResult(resultCode, null, intentServiceId, intentActivityId, false));
        }
        return true;
    }

    /**
     * Starts the registration of this application through the secondary service.
     *
     * Errors are reported to the callback passed on object creation with an object of type {@link SessionResult}.
     */
    public final void startHandshake() {
        // Registration needs the secondary channel (14) and a valid own signature (20383). The
        // private key is saved before the public key goes out, and the reply is handled by
        // handleManifestResponse.
        if (secondaryProvider == null) {
            storage.logError(context, 14);
            callback.onError(activity, new SessionResult(14, null, this.context.getPackageName(), activity.getClass().getName(), false));
            return;
        }
        if (!SignatureUtils.isOwnSignatureValid(context)) {
            storage.logTransaction(context, null, requestVersion, null, SMIC_ATTESTATION, 20383);
            callback.onError(activity, new SessionResult(20383, null, this.context.getPackageName(), activity.getClass().getName(), false));
            return;
        }
        final String localPackageName = context.getPackageName();
        try {
            byte[][] longTermKeys = crypto.generateLongTermKeyPair();
            byte[] cypherPuK, cypherPvK;
            cypherPvK = longTermKeys[0];
            cypherPuK = longTermKeys[1];
            storage.savePrivateKey(this.context, cypherPvK);
            final JSONObject requestData;
            requestData = AttestationPayloads.buildRegistrationRequest(context, context.getPackageName(), cypherPuK);
            final RequestSender.Request request = new RequestSender.Request(SMIC_CONFIG, localPackageName, requestData, false);
            secondaryProvider.send(request, this.listener);
        } catch (JSONException ex) {
            storage.logError(context, 90);
            callback.onError(activity, new SessionResult(90, null, this.context.getPackageName(), activity.getClass().getName(), false));
        } catch (IOException ex) {
            storage.logError(context, 45);
            callback.onError(activity, new SessionResult(45, null, this.context.getPackageName(), activity.getClass().getName(), false));
        } catch (Exception ex) {
            storage.logStackTrace(context, ex.getStackTrace());
        }
    }

    /**
     * Instance form of isPackageListedIn; both return what SessionStore.remove returns for the
     * package.
     */
    public final boolean isPackageListed(String localPackageName) {
        return SessionStore.getInstance(context).remove(localPackageName);
    }

    /**
     * Starts the key exchange with the given activity of another application.
     *
     * @param targetPackage The other application's package name
     * @param targetActivity The activity of the other application that receives the key exchange
     *
     * Throws InvalidParameterException if any of the parameters are null.
     */
    public final void startVerification(String targetPackage, String targetActivity) {
        // Revocations and pending server settings are applied before the key exchange intent is
        // built.
        if ((targetPackage == null) || (targetActivity == null))
            throw new InvalidParameterException();
        refreshTrustedApps();
        sendPolicyRequest(true);
        sendLogConfig(true);
        startRequest(targetPackage, targetActivity);
    }

    public final void resetStore() {
        this.storage.reset(context);
    }

    /**
     * Sends data to the given activity of another application without waiting for a result.
     *
     * Throws InvalidParameterException if the package or activity name is null; other errors are reported to the callback.
     *
     * @param flags A list of flags to add to the intent.
     * @param targetPackage The other application's package name
     * @param targetActivity The activity of the other application that receives the data
     * @param data The payload, encrypted with the session key before it is sent.
     */
    public final void requestDataSync(@Nullable ArrayList<Integer> flags, String targetPackage, String targetActivity, byte[] data) {
        // Sync send: the target is launched with startActivity and no reply comes back.
        this.dispatchDataRequest(flags, targetPackage, targetActivity, data, false);
    }

    /**
     * Sends data to the given activity of another application and waits for its result.
     *
     * Throws InvalidParameterException if the package or activity name is null; other errors are reported to the callback.
     *
     * @param targetPackage The other application's package name
     * @param targetActivity The activity of the other application that receives the data
     * @param data The payload, encrypted with the session key before it is sent.
     */
    public final void requestDataAsync(String targetPackage, String targetActivity, byte[] data) {
        // Async send: the target is launched for a result with request code 902, so its reply
        // reaches handleActivityResult.
        this.dispatchDataRequest(null, targetPackage, targetActivity, data, true);
    }

    /**
     * Answers an async data request from the calling activity, encrypting with that caller's
     * session key. RESULT_OK plus id/act lets the caller's handleActivityResult decrypt it.
     */
    public final void finishWithPayload(byte[] data) {
        if (activity.getCallingActivity() == null) {
            storage.logError(context, 20302);
            callback.onError(activity, new SessionResult(20302, null, context.getPackageName(), activity.getClass().getName(), false));
        }
        else {
            final String callerPackageName = activity.getCallingActivity().getPackageName();
            final Intent responseIntent = new Intent();
            byte[] payload;
            // Null data returns a result without edt, which the caller receives as a null payload.
            if (data != null) {
                final SessionStore store = SessionStore.getInstance(context);
                final Long manifestId = store.getSerialNumber(callerPackageName);
                final byte[] key = store.getSharedKey(callerPackageName);
                payload = crypto.encrypt(data, key, SMIC_SYMMETRIC_ALGORITHM);
                if (payload == null) {
                    storage.logTransaction(context, manifestId, sessionVersion, callerPackageName, 901, 38);
                    callback.onError(activity, new SessionResult(38, null, context.getPackageName(), activity.getClass().getName(), true));
                    return;
                }
                store.markSent(callerPackageName);
                responseIntent.putExtra(EXTRA_ENCRYPTED_DATA, payload);
            }
            responseIntent.putExtra(EXTRA_PACKAGE_IDENTIFIER, context.getPackageName());
            responseIntent.putExtra(EXTRA_ACTIVITY_IDENTIFIER, activity.getClass().getName());
            responseIntent.putExtra(EXTRA_SMIC_VERSION, SMIC_VERSION);
            responseIntent.putExtra(EXTRA_SMIC_SYMMETRIC_ALGORITHM, SMIC_SYMMETRIC_ALGORITHM);
            activity.setResult(Activity.RESULT_OK, responseIntent);
            activity.finish();
        }
    }

    /**
     * Sends the pending policy request, if any, to the connection provider.
     */
    public void sendPolicy() {
        // Passes false where every call inside this class passes true.
        sendPolicyRequest(false);
    }

    public final void cancel() {
        // 700 without a result intent is what the other side's handleActivityResult reports as
        // onDeclined.
        activity.setResult(700);
        activity.finish();
    }
}
