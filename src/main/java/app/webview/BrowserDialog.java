package app.webview;

import android.app.Dialog;
import android.content.Context;

import br.com.elnoza.cartoes.mobile.plugins.inAppBrowser;

/**
 * Dialog hosting the in-app browser; back presses are routed to the browser first.
 */
public class BrowserDialog extends Dialog {
    inAppBrowser browser = null;
    Context context;


    public BrowserDialog(Context context, int theme) {
        super(context, theme);
        this.context=context;
    }

    public void setBrowser(inAppBrowser browser) {
        this.browser = browser;
    }

    // Override Android's hard back button handler
    @Override
    public void onBackPressed() {
        // With no browser attached, back simply dismisses.
        if (this.browser == null) {
            this.dismiss();
            return;
        } else if (!this.browser.hardwareBack() || !this.browser.canGoBack()) {
            this.browser.closeDialog();
            return;
        } else {
            this.browser.goBack();
        }

        // By consuming the event, we prevent it from being propagated to parent or root Views
        return;
    }
}
