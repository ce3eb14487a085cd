// Stand-in for card.io's scanner screen (a device's camera SDK, served only as an AAR). It scans
// nothing itself: the scan result is handed back by the host, as the phone's scanner would.
package io.card.payment;

import android.app.Activity;

public class CardIOActivity extends Activity {

    public static final int RESULT_CARD_INFO = 13274384;

    public static boolean canReadCardWithCamera() {
        return true;
    }

    public static String sdkVersion() {
        return "5.5.1";
    }
}
