/*
 * Answers two actions through the callback controller. getToken asks Firebase Messaging for the
 * FCM registration token and replies when that task completes, with either the token or an error
 * message. getPushBackground reads the "pushContent" entry from the default SharedPreferences. It
 * returns that entry and then blanks it, or replies "Push Not Found". execute returns true for
 * every action, and unknown actions get no reply.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import app.plugin.PluginService;

public class PushPlugin extends PluginService {

    public PushPlugin(Context context, WebView webView, String serviceName) {
        super(context, webView, serviceName);

    }

    @Override
    public boolean execute(String action, String[] args) {

        if ("getToken".equals(action)) {
            // A one-element array lets the anonymous listener store the result, since captured
            // locals must be effectively final.
            final String[] token = new String[1];

            // The reply arrives asynchronously, usually after execute has already returned true.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                    new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                // The message includes the exception's string form, which is
                                // "null" if the task has none.
                                callBackController.sendErrorMessage("Fetching FCM registration token failed: " + task.getException());
                                return;
                            }
                            // Get new FCM registration token
                            token[0] = task.getResult();
                            callBackController.sendSuccessMessage(token[0]);
                        }
                    });
        }
        // This is a separate if rather than an else-if; no action string can match both checks.
        if ("getPushBackground".equals(action)) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String pushContent = settings.getString("pushContent", null);


            // A missing entry and an empty string both count as no pending push.
            if (pushContent != null && pushContent.length() > 0) {
                callBackController.sendSuccessMessage(pushContent);
                // Storing "" makes the check above treat the payload as consumed, so each stored
                // payload is returned once.
                settings.edit().putString("pushContent", "").apply();
            } else {

                callBackController.sendSuccessMessage("Push Not Found");
            }


        }
        return true;
    }

}
