/*
 * Two static launchers: the terms page goes to WebUIActivity with its address, and the
 * authenticate purchase display goes to T5Activity. T5Activity's onCreate reads these extras and
 * hands them to ActivityDelegate.startPurchase.
 */
package t5.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the activities which show the SDK's web based displays.
 */
final class WebUIManager {

    // Opens the terms and conditions page in a WebUIActivity
    static void launchTnC(Context context, String url) {
        Intent intent = new Intent(context, WebUIActivity.class);
        intent.putExtra("billingPageUrl", url);
        intent.putExtra("identifier", "");
        context.startActivity(intent);
    }

    // Shows the display of the authenticate purchase answer (its LoadURL) in a T5Activity
    static void handleAuthenticatePurchaseDisplay(Context context) {
        Intent intent = new Intent(context, T5Activity.class);
        intent.putExtra("useWebPage", true);
        // no parameters for the display's own URL; without urlParam the delegate shows the purchase dialog instead
        intent.putExtra("urlParam", "");
        // Equals WebPageAuthenticatePurchaseDisplay's page identifier. No step handler extra is
        // set, so T5Activity passes null for it.
        intent.putExtra("display_type", "authenticate_purchase_display");
        context.startActivity(intent);
    }
}
