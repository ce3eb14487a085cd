// Stand-in for the face-verification SDK's launcher. The verification service is a sign-in
// service that is not rebuilt: a launch reports onConnecting() and then onError (service not
// available here) to the listener, so the app's own result path runs.
package com.jallelor.sdk;

import android.app.Activity;

import com.jallelor.sdk.core.exception.JalleLorException;

public class JalleLorCallbackLauncher {

    public interface Listener {
        void onCanceled(JalleLor.Canceler canceler);

        void onConnected();

        void onConnecting();

        void onError(JalleLorException exception);

        void onFailure(JalleLor.FailureResult result);

        void onProcessing(double progress, String message);

        void onSuccess(JalleLor.SuccessResult result);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void launch(Activity activity, String url, String token, JalleLor.Options options) {
        if (listener == null) {
            return;
        }
        listener.onConnecting();
        listener.onError(new JalleLorException("service not available", "The verification service " + url + " is not available here."));
    }
}
