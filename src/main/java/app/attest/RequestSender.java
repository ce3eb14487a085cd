/*
 * Declares how a request is sent: send takes a Request and a ResponseHandler that receives either
 * the JSON response or an exception. Request holds a step code, an app ID, a JSON payload and a
 * flag. It can only be built inside this package and has no setters.
 */
package app.attest;

import org.json.JSONObject;

public interface RequestSender {

    void send(Request request, ResponseHandler handler);

    class Request {

        private int requestCode;
        private String appId;
        private JSONObject payload;
        private boolean encrypted;

        Request(int requestCode, String appId, JSONObject payload, boolean encrypted) {
            this.requestCode = requestCode;
            this.appId = appId;
            this.payload = payload;
            this.encrypted = encrypted;
        }

        public String getAppId() {
            return appId;
        }

        public JSONObject getPayload() {
            return payload;
        }

        public int getStep() {
            return requestCode;
        }

        public boolean isResponder() {
            // Returns the flag passed to the constructor as encrypted.
            return encrypted;
        }
    }

    interface ResponseHandler {

        void onSuccess(Request request, JSONObject response);

        void onFailure(Request request, Exception exception);
    }
}
