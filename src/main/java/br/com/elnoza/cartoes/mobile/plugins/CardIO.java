/*
 * Bridges web calls to the card.io scanner. execute stores the host context as the Activity and
 * dispatches on the action name, answering canScan and version at once through callBackController.
 * For scan, the JSON options in inputs[0] are copied into CardIOActivity intent extras, each
 * falling back to false when absent, and the scanner is launched with REQUEST_CARD_SCAN. The
 * outcome arrives later in onActivityResult, which turns the returned CreditCard into a JSON
 * string via toJSONObject or reports cancellation or another result code. scan builds its intent
 * from the activity field, so it relies on execute having set that field first.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import app.plugin.PluginService;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardIO extends PluginService {

    /**
     * Request code passed when launching the scanner; onActivityResult ignores any result whose
     * request code differs.
     */
    private static final int REQUEST_CARD_SCAN = 10;
    /**
     * Null until execute runs; the cast there throws ClassCastException if the plugin's context is
     * not an Activity.
     */
    private Activity activity = null;

    public CardIO(Context context, WebView view, String serviceName) {
        super(context, view, serviceName);
    }

    /**
     * Reports camera scanning availability as a success or an error message rather than as a
     * boolean value; inputs is not read.
     */
    private void canScan(String[] inputs){
        if(CardIOActivity.canReadCardWithCamera()){
            this.callBackController.sendSuccessMessage("Card Scanning is enabled");
        }else{
            this.callBackController.sendErrorMessage("Card Scanning is not enabled");
        }
    }


    /**
     * Returns the value stored under key when present, else defaultValue; the cast to T is
     * unchecked, so a stored value of another JSON type is returned as it is, and a JSONException
     * from get falls back to the default.
     */
    private <T> T getConfiguration(JSONObject configuration, String key, T defaultValue) {
        if (configuration.has(key)) {
            try {
                return (T) configuration.get(key);
            } catch (JSONException e) {
                // Keep the default
            }
        }
        return defaultValue;
    }

    /**
     * Acknowledges with sendOk without reading args.
     */
    private void prepareToRender(JSONArray args) {
        this.callBackController.sendOk();
    }

    private void scan(String[] inputs) throws JSONException {

        Intent scanIntent = new Intent(this.activity, CardIOActivity.class);
        // inputs[0] must be a JSON object string; a missing element or invalid JSON throws before
        // any extra is set, and a JSONException propagates out of execute.
        JSONObject configuration = new JSONObject(inputs[0]);

        // Shared default for every option below, so an empty object such as {} launches the
        // scanner with every listed flag false, while {"requireExpiry": true} turns on only
        // requireExpiry.
        Boolean defaultFalse = Boolean.FALSE;

        scanIntent.putExtra("io.card.payment.requireCardholderName", getConfiguration(configuration, "requireCardholderName", defaultFalse));
        scanIntent.putExtra("io.card.payment.requireExpiry", getConfiguration(configuration, "requireExpiry", defaultFalse));
        scanIntent.putExtra("io.card.payment.requireCVV", getConfiguration(configuration, "requireCVV", defaultFalse));
        scanIntent.putExtra("io.card.payment.requirePostalCode", getConfiguration(configuration, "requirePostalCode", defaultFalse));

        scanIntent.putExtra("io.card.payment.suppressManual", getConfiguration(configuration, "suppressManual", defaultFalse));
        scanIntent.putExtra("io.card.payment.restrictPostalCodeToNumericOnly", getConfiguration(configuration, "restrictPostalCodeToNumericOnly", defaultFalse));

        scanIntent.putExtra("io.card.payment.useCardIOLogo", getConfiguration(configuration, "useCardIOLogo", defaultFalse));
        scanIntent.putExtra("io.card.payment.keepApplicationTheme", getConfiguration(configuration, "keepApplicationTheme", defaultFalse));
        scanIntent.putExtra("io.card.payment.scanInstructions", getConfiguration(configuration, "scanInstructions", defaultFalse));
        scanIntent.putExtra("io.card.payment.noCamera", getConfiguration(configuration, "noCamera", defaultFalse));
        scanIntent.putExtra("io.card.payment.scanExpiry", getConfiguration(configuration, "scanExpiry", defaultFalse));

        scanIntent.putExtra("io.card.payment.languageOrLocale", getConfiguration(configuration, "languageOrLocale", defaultFalse));
        scanIntent.putExtra("io.card.payment.guideColor", getConfiguration(configuration, "guideColor", defaultFalse));
        scanIntent.putExtra("io.card.payment.suppressConfirmation", getConfiguration(configuration, "suppressConfirmation", defaultFalse));
        // The JSON key hideCardIOLogo feeds the extra named hideLogo, so callers must send
        // hideCardIOLogo.
        scanIntent.putExtra("io.card.payment.hideLogo", getConfiguration(configuration, "hideCardIOLogo", defaultFalse));
        scanIntent.putExtra("io.card.payment.suppressScan", getConfiguration(configuration, "suppressScan", defaultFalse));

        // Fixed to false; no configuration key can change it.
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);

        // The launch is asynchronous; the result comes back through onActivityResult with this
        // request code.
        this.startActivityForResultFrom(this, scanIntent, REQUEST_CARD_SCAN);
    }


    /**
     * Copies the scan fields into a new JSONObject, including the full number and cvv as well as
     * the redacted number; if any put throws JSONException the method returns null instead of a
     * partial object.
     */
    private JSONObject toJSONObject(CreditCard scanResult) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("cardType", scanResult.getCardType());
            obj.put("redactedCardNumber", scanResult.getRedactedCardNumber());
            obj.put("cardNumber", scanResult.cardNumber);
            obj.put("expiryMonth", scanResult.expiryMonth);
            obj.put("expiryYear", scanResult.expiryYear);
            obj.put("cvv", scanResult.cvv);
            obj.put("postalCode", scanResult.postalCode);
            obj.put("cardholderName", scanResult.cardholderName);
        } catch (JSONException e) {
            obj = null;
        }
        return obj;
    }

    @Override
    public boolean execute(String action, String[] inputs) throws JSONException {

        // Done on every call before dispatch, so scan always launches from the current context.
        this.activity = (Activity) this.context; // hooking up the activity

        // Returns true for scan, canScan and version, and false for any other action without
        // sending a callback.
        if (action.equals("scan")) {
            this.scan(inputs);
        } else if (action.equals("canScan")) {
            this.canScan(inputs);
        } else if (action.equals("version")) {
            this.callBackController.sendSuccessMessage(CardIOActivity.sdkVersion());
        } else {
            return false;
        }
        return true;
    }

    /**
     * Processes the response from card.io scan
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CARD_SCAN == requestCode) {
            // RESULT_CARD_INFO carries the card under the scanResult extra; a result without that
            // extra is reported as an error.
            if (resultCode == CardIOActivity.RESULT_CARD_INFO) {
                if (data.hasExtra("io.card.payment.scanResult")) {
                    CreditCard cardInfo = data.getParcelableExtra("io.card.payment.scanResult");
                    this.callBackController.sendSuccessMessage(this.toJSONObject(cardInfo).toString());
                } else {
                    this.callBackController.sendErrorMessage("card was scanned but no result");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                this.callBackController.sendErrorMessage("card scan cancelled");
            } else {
                // Any other result code is forwarded as a number rather than as a message.
                this.callBackController.sendResultCode(resultCode);
            }
        }
    }

}
