/*
 * Entry point for an SMIC session. onCreate builds the SmicActivityFlow with its config and a
 * listener, then passes it the launching intent. The listener's callbacks decide the outcome: a
 * handshake request shows an allow/deny dialog that resumes or cancels the session, received data
 * goes to MainActivity in a fresh task as the SSOData extra, and an error finishes this activity,
 * returning the result only when it is marked successful. The allowed, declined and registered
 * callbacks do nothing.
 */
package br.com.elnoza.cartoes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import app.attest.SessionHandler;
import app.attest.SessionResult;
import app.attest.ResultException;
import app.attest.SmicActivityFlow;

import config.SmicConfig;

public class MeusCartoesActivity extends Activity {

    private SmicActivityFlow smicSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SmicConfig config = new SmicConfig("https://sso.example/smic", null);
        try {
            // If the flow can't be built there is no session to handle the intent, so the activity
            // finishes before handleIntent.
            this.smicSession = new SmicActivityFlow(this, new SmicActivityListener(), config, null);
        } catch (ResultException e) {
            e.printStackTrace();
            finish();
            return;
        }
        this.smicSession.handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Null or empty gives "", a name containing the marker substring gives the fixed label
     * "Exemplo", and any other name comes back unchanged.
     */
    public static String simplifyCallingPackage(String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        if (name.contains("com.bradesco")) {
            return "Exemplo";
        }
        return name;
    }

    /**
     * Only a package signed with this app's certificate gets the simplified label; others are
     * shown raw, and null becomes "".
     */
    private String describeCallingPackage(String name) {
        if (name != null && !name.isEmpty()
                && getPackageManager().checkSignatures(getPackageName(), name) == PackageManager.SIGNATURE_MATCH) {
            return simplifyCallingPackage(name);
        }
        return name == null ? "" : name;
    }

    public class SmicActivityListener implements SessionHandler {

        @Override
        public void onAllowed(Activity activity) {

        }

        @Override
        public void onDeclined(Activity activity) {

        }

        @Override
        public void onData(Activity activity, byte[] data, boolean isReadOnly) {
            // A data step without encrypted data carries nothing to forward.
            if (data == null) {
                finish();
                return;
            }
            // Clearing the task starts MainActivity fresh, and its onResume reads SSOData from
            // this intent.
            Intent intent = new Intent(MeusCartoesActivity.this, MainActivity.class);
            // The bytes are decoded as UTF-8 text.
            intent.putExtra("SSOData", new String(data, StandardCharsets.UTF_8));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

        @Override
        public void onRegistered(Activity activity) {
        }

        @Override
        public void onHandshakeRequested(Activity activity) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MeusCartoesActivity.this);
            dialogBuilder.setTitle("Exemplo Cartões");
            // The prompt names the package that launched the session's activity, as described by
            // describeCallingPackage.
            dialogBuilder.setMessage("O aplicativo " + MeusCartoesActivity.this.describeCallingPackage(activity.getCallingPackage()) + " está pedindo permissão para acessar o conteúdo deste aplicativo. Deseja permitir?");
            dialogBuilder.setPositiveButton("Permitir", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MeusCartoesActivity.this.smicSession.resumePendingRequest();
                }
            });
            dialogBuilder.setNegativeButton("Não permitir", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MeusCartoesActivity.this.smicSession.cancel();
                }
            });
            dialogBuilder.create().show();
        }

        @Override
        public void onError(Activity activity, SessionResult sessionResult) {
            // Only a result marked successful is logged and returned to the caller; either way
            // this activity finishes.
            if (sessionResult.isSuccessful()) {
                Log.d("SMIC", sessionResult.getMessage());
                Log.d("SMIC", "CODE: " + sessionResult.getCode());
                SmicActivityFlow.finishWithResult(activity, sessionResult);
            }
            MeusCartoesActivity.this.finish();
        }
    }
}
