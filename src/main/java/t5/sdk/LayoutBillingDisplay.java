/*
 * Builds a single full-screen web view in code. create makes a new one on each call, and
 * getWebView returns null until create has run.
 */
package t5.sdk;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/**
 * Layout, built in code, of the web display of a bill option or of the
 * authenticate purchase answer:
 * a web view filling the screen.
 */
class LayoutBillingDisplay {
    private final Context context;
    private WebView webView;

    LayoutBillingDisplay(Context context) {
        this.context = context;
    }

    View create() {
        webView = new WebView(context);
        return webView;
    }

    WebView getWebView() {
        return webView;
    }
}
