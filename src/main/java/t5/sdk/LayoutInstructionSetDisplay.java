package t5.sdk;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/**
 * Layout, built in code, of the web display of an instruction set step:
 * a web view filling the screen.
 */
final class LayoutInstructionSetDisplay {
    private final Context context;
    private WebView webView;

    LayoutInstructionSetDisplay(Context context) {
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
