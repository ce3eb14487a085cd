/*
 * Keeps one shared helper around an IdvService, built with an encrypted preferences store, a
 * secure random nonce generator and a device fingerprint. generateId runs GenerateIdTask, which
 * turns the nonce into the service's nonce source, registers itself as listener and calls
 * generate. It collects the outcome through idvCompleted or idvError. onPostExecute then registers
 * the Base64 virtual id with a VirtualIdSession and returns it as JSON, or sends an error JSON
 * with code 11. setCallbacks must run before generateId, because onPostExecute reads the callback
 * field.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.annotation.NonNull;

import errors.ErrorOrigin;

import events.IdvEvents;

import identity.DeviceFingerprint;
import identity.EncryptedPrefsStore;
import identity.NonceProvider;
import identity.SecureRandomNonce;

import mobileid.IdvListener;
import mobileid.IdvService;
import auth.NonceSource;
import auth.SecureStore;

import org.json.JSONObject;

import app.plugin.CallbackController;

import app.virtualid.VirtualIdSession;

import java.util.List;

/**
 * Singleton wrapper around the MobileId service that generates virtual ids
 * and reports them to the plugin callback.
 */
class MobileIdHelper {

    /**
     * Created on the first getInstance call; the context passed to later calls is ignored.
     */
    private static MobileIdHelper instance;
    private NonceSource nonceSource;
    private IdvService service;
    /**
     * Stays null until setCallbacks runs; onPostExecute reads it on the main thread.
     */
    private CallbackController callback;
    private SecureStore store;
    private IdvListener listener;

    protected MobileIdHelper(Context context) {
        store = new EncryptedPrefsStore(context);
        service = IdvService.create()
                .setNonceGenerator(new SecureRandomNonce())
                .setStore(store)
                .setDeviceInfo(new DeviceFingerprint(context));
    }

    public static MobileIdHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MobileIdHelper(context);
        }

        return instance;
    }

    public void addListener(IdvListener listener) {
        service.addListener(listener);
    }

    /**
     * The arguments are passed positionally, and doInBackground casts them back in this order:
     * nonce, events, client id.
     */
    public void generateId(String nonce, IdvEvents events, String idCliente) {
        new GenerateIdTask().execute(nonce, events, idCliente);
    }

    public MobileIdHelper setCallbacks(IdvListener listener, CallbackController callback) {
        this.listener = listener;
        this.callback = callback;
        return this;
    }

    /**
     * Replaces the service's nonce source with one built from id, and returns this so calls can
     * chain as doInBackground does.
     */
    public MobileIdHelper setIdentifier(@NonNull String id) {
        this.nonceSource = new NonceProvider(id);
        service.setNonceSource(nonceSource);
        return this;
    }

    /**
     * The listener callbacks fill idm, baNonce and error during generation, and onPostExecute
     * reads them afterwards to choose its reply.
     */
    public class GenerateIdTask extends AsyncTask<Object, Void, Boolean> implements IdvListener {

        private IdvEvents events;
        private String idCliente;
        private byte[] idm;
        private byte[] baNonce;
        private String error;

        @Override
        protected Boolean doInBackground(Object... objects) {
            try {
                String nonce = (String) objects[0];
                events = (IdvEvents) objects[1];
                // With only two arguments idCliente stays null; onPostExecute turns that into an
                // empty string.
                if (objects.length == 3)
                    idCliente = (String) objects[2];

                setIdentifier(nonce)
                        .addListener(this);
                // Generation completes, or reports idvError, before onPostExecute runs.
                service.generate();
                // Unregisters this task from the service; if generate throws, this line is
                // skipped.
                service.removeListener(this);
            } catch (Exception ex) {
                ex.printStackTrace();
                // onPostExecute ignores this flag and decides only from idm and error.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean completed) {
            super.onPostExecute(completed);

            if (idCliente == null)
                idCliente = "";

            // A non-null idm wins even if an error message was also recorded.
            if(idm != null) {
                // NO_WRAP keeps the Base64 text on one line, and its alphabet has no quotes or
                // backslashes, so it goes into the JSON string unescaped.
                String virtualId = new String (Base64.encode(idm, Base64.NO_WRAP));

                // The endpoint comes from the virtualid.url system property, with the built-in
                // address as its default.
                VirtualIdSession session = new VirtualIdSession(
                        System.getProperty("virtualid.url", "https://cp.bank.example/ScpServiceStamp/ScpServiceStamp?wsdl"),
                        15000,
                        15000,
                        baNonce,
                        store,
                        service,
                        events);
                // For idCliente "42" the first argument is
                // "1|3|0000000000000000000000|42|0|0|0|0|0|42".
                session.updateVirtualId("1|3|0000000000000000000000|" + idCliente + "|0|0|0|0|0|" + idCliente, 1, virtualId);

                String result = "{\"codigoRetorno\": 0, \"identificador\" :\"" + virtualId + "\"}";

                callback.sendSuccessMessage(result);
            } else if (error != null) {
                // Escape the message so it cannot break out of the JSON string
                callback.sendErrorMessage("{\"codigoRetorno\": 11, \"mensagem\" : " + JSONObject.quote(error) + "}" );
            } else {
                // Reached when neither idvCompleted nor idvError supplied a value, for example
                // after generate threw.
                callback.sendErrorMessage("{\"codigoRetorno\": 11, \"mensagem\" : \"idm is null\"}");
            }
        }

        @Override
        public void idvCompleted(byte[] idm, String erroCodigo, List<String> intervalo, byte[] baNonce) {
            // baNonce is kept for the VirtualIdSession built in onPostExecute.
            this.idm = idm;
            this.baNonce = baNonce;
        }

        @Override
        public void idvError(String message, ErrorOrigin origem) {
            // Answered once, by onPostExecute.
            this.error = message;
        }
    }
}
