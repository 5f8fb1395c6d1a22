/*
 * WebPageBase subclass that loads the address it is given unchanged, keeps link clicks inside its
 * own web view and identifies itself as online_buy.
 */
package t5.sdk;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The online buy page.
 */
final class WebPageOnlineBuy extends WebPageBase {

    WebPageOnlineBuy(Context context, WebView webView, String address) {
        super(context, webView, address);
    }

    @Override
    protected void initialize() {
        // links open in this web view, so that back can go through its history
        mWebView.setWebViewClient(new WebViewClient());
    }

    @Override
    String getPageIdentifier() {
        return "online_buy";
    }
}
