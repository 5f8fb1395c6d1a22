/*
 * WebPageBase subclass that shows the LoadURL of the Display it is given.
 * WebUIManager.handleAuthenticatePurchaseDisplay launches T5Activity with a display_type equal to
 * this page's identifier.
 */
package t5.sdk;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web display (its LoadURL) of the authenticate purchase answer.
 */
final class WebPageAuthenticatePurchaseDisplay extends WebPageBase {

    WebPageAuthenticatePurchaseDisplay(Context context, WebView webView, Display display) {
        // The URL is read once here, so later changes to display.loadURL are not seen.
        super(context, webView, display.loadURL);
    }

    @Override
    protected void initialize() {
        // links open in this web view, so that back can go through its history
        mWebView.setWebViewClient(new WebViewClient());
    }

    @Override
    String getPageIdentifier() {
        return "authenticate_purchase_display";
    }
}
