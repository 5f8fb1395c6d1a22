/*
 * WebPageBase subclass that loads its address in the given web view and keeps link navigation
 * inside that view.
 */
package t5.sdk;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web display of the current bill option; urlParam is added to its LoadURL.
 */
final class WebPageBillingDisplay extends WebPageBase {

    WebPageBillingDisplay(Context context, WebView webView, String url, String urlParam) {
        // Plain concatenation: a null urlParam appends the text "null".
        super(context, webView, url + urlParam);
    }

    @Override
    protected void initialize() {
        // links open in this web view, so that back can go through its history
        mWebView.setWebViewClient(new WebViewClient());
    }

    @Override
    String getPageIdentifier() {
        return "billing_display";
    }
}
