/*
 * Forwards an incoming link to MainActivity and finishes at once. The link text, with its last
 * colon removed, goes in the "applink" extra. Links containing "handoffId", or all of "request",
 * "scope" and "consent", start MainActivity in a fresh task; others use clear-top and
 * reorder-to-front. Without a data URI, no flags or extra are added.
 */
package br.com.elnoza.cartoes.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import br.com.elnoza.cartoes.MainActivity;

public class DeeplinkActivity extends AppCompatActivity {

    public static String removeLastOccurrence(String input, String target) {
        int lastIndex = input.lastIndexOf(target);
        if (lastIndex > -1) {
            return input.substring(0, lastIndex) + input.substring(lastIndex + target.length(), input.length());
        }
        return input;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent externalIntent = new Intent(DeeplinkActivity.this, MainActivity.class);
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;

        Intent incomingIntent = getIntent();
        Uri uri = incomingIntent.getData();

        if (uri != null) {
            String uriString = removeLastOccurrence(uri.toString(), ":");
            if (uriString.contains("handoffId") || (uriString.contains("request") && uriString.contains("scope") && uriString.contains("consent"))) {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            }
            externalIntent.addFlags(flags);
            externalIntent.putExtra("applink", uriString);
        }

        startActivity(externalIntent);
        finish();
    }
}
