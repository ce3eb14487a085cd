/*
 * Obtains a device id for the web layer through MobileIdHelper and returns it asynchronously.
 * execute parses cpf and idSessao from the JSON in inputs[0] and starts generation with this
 * object registered as the IdvListener, so the answer arrives later in idvCompleted or idvError.
 * Errors are sent as JSON with codigoRetorno 19 for an unknown action, 23 for an exception in
 * execute and 22 for a generation error.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import android.content.Context;
import android.util.Base64;
import android.webkit.WebView;

import app.plugin.PluginService;

import mobileid.IdvService;
import mobileid.IdvListener;
import auth.NonceSource;
import auth.SecureStore;

import errors.ErrorOrigin;

import device.DeviceEvents;

import java.util.List;

import org.json.JSONObject;

public class IdVirtual extends PluginService implements IdvListener {

    public IdVirtual(Context context, WebView view, String serviceName) {
        super(context, view, serviceName);
    }

    private static final String INSTALLATION = "INSTALLATION";
    public static final String TAG = "UniqueDeviceID";
    private static String sID;
    private DeviceEvents events;
    private NonceSource nonceProvider;
    private SecureStore persistProvider;
    private IdvService generator;
    private IdvListener callback;
    private byte[] idm;
    private byte[] baNonce;
    private String idCliente;

    @Override
    public boolean execute(String action, String[] inputs) {
        try {
            if (action.equals("getIdVirtual")) {

                JSONObject jsonObject = new JSONObject(inputs[0]);
                // cpf and idSessao are both required; a missing key throws and is answered with
                // code 23.
                this.idCliente = jsonObject.get("cpf").toString();
                String sessionId = jsonObject.get("idSessao").toString();

                getDeviceId(context, this.idCliente, sessionId);
                return true;
            } else {
                callBackController.sendErrorMessage("{\"codigoRetorno\": 19, \"mensagem\" : \"Invalid action\"}");
                return false;
            }
        } catch (Exception e) {
            // JSONObject.quote escapes the message so the error text stays valid JSON.
            callBackController.sendErrorMessage("{\"codigoRetorno\": 23, \"mensagem\" : " + JSONObject.quote(e.getMessage()) + "}");
            return false;
        }
    }

    public void getDeviceId(Context context, String nrCPF, String sessionId) {
        // Implementação da lógica para obter o ID do dispositivo

        MobileIdHelper mobileIdHelper = MobileIdHelper.getInstance(this.context);

        // Registers this object and the callback controller with the helper before generateId, so
        // the result is routed back here; this.context is used, not the context parameter.
        mobileIdHelper.setCallbacks(this, callBackController).generateId(sessionId, new DeviceEvents(this.context, null), nrCPF);
    }

    @Override
    public void idvCompleted(byte[] data, String logMessage, List<String> errors, byte[] ext) {
        // Only data is returned, Base64-encoded without line breaks; the log message, error list
        // and extra bytes are not used.
        callBackController.sendSuccessMessage(Base64.encodeToString(data, Base64.NO_WRAP));

    }


    @Override
    public void idvError(String errorId, ErrorOrigin error) {
        // errorId is quoted into the message; the ErrorOrigin is not included.
        callBackController.sendErrorMessage("{\"codigoRetorno\": 22, \"mensagem\" : " + JSONObject.quote(errorId) + "}");
    }


}
