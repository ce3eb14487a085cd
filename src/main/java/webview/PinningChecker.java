package webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import br.com.elnoza.cartoes.MainActivity;
import br.com.elnoza.cartoes.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks on a background thread that a fixed HTTPS host presents a certificate matching one of a
 * set of pinned public-key hashes. A pin mismatch, a network exception, or an unsuccessful HTTP
 * status all lead to the same error dialog on the main thread, shown through MainActivity.
 * Exceptions are also sent to Crashlytics. The call returns at once without waiting for the
 * result.
 */
public class PinningChecker {
    // Requests the app host with pinned certificates in the background and reports a failure on the main thread.
    public static void checkPinning(final Context appContext) {
        // Android forbids network calls on the main thread, so the request runs on a new thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A match with any one of the listed hashes for the host is enough for the
                // connection to pass.
                CertificatePinner certificatePinner = new CertificatePinner.Builder()
                        .add("portal.walletapp.example", "sha256/RQeZkB42znUfsDIIFWIRiYEcKl7nHwNFwWCrnMMJbVc=", "sha256/RRM1dGqnDFsCJXBTHky16vi1obOlCgFFn/yOhI/y+ho=", "sha256/Wec45nQiFwKvHtuHxSAMGkt19k+uPSw9JlEkxhvYPHk=", "sha256/w9I8WrpHr1YAS0DugvLGsrI9Vm1yEkZAyllKxemXXf4=")
                        .build();
                OkHttpClient client = new OkHttpClient.Builder().certificatePinner(certificatePinner)
                        .build();
                Request request = new Request.Builder()
                        .url("https://portal.walletapp.example/home")
                        .build();
                try {
                    // The call blocks this worker thread. A pin mismatch surfaces as an exception
                    // caught below.
                    Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                    // The error is also shown for a completed response when response.isSuccessful() is false,
                    // not only on exceptions.
                    if (!response.isSuccessful()) {
                        Log.d("Pinning", "Pinning error: " + response.message());
                        showPinningError();
                    }

                } catch (Exception e) {
                    // Any exception lands here, so plain connectivity failures also show the
                    // pinning error.
                    Log.d("Pinning", "### Exception " + e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    showPinningError();
                }
            }

            private void showPinningError() {
                // Views may only be touched on the main thread, so the dialog is posted to the
                // main looper. appContext must actually be a MainActivity for the cast inside.
                Handler handler =  new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) appContext).showSystemError(appContext.getString(R.string.pinning_error));
                    }
                });
            }
        });
        // Each call starts its own thread, so repeated page loads run repeated checks.
        thread.start();
    }
}
