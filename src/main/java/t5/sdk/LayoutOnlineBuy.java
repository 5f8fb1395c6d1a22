package t5.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Layout, built in code, of the online buy page: the web page and below it
 * the button which takes the user back to the SDK once the online purchase is done.
 */
final class LayoutOnlineBuy {
    private final Context context;
    private WebView webView;
    private Button onlineBuyWebPageButton;

    LayoutOnlineBuy(Context context) {
        this.context = context;
    }

    View create() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        webView = new WebView(context);
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        onlineBuyWebPageButton = new Button(context);
        onlineBuyWebPageButton.setText(UIText.continueButtonText());
        layout.addView(onlineBuyWebPageButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return layout;
    }

    WebView getWebView() {
        return webView;
    }

    Button getOnlineBuyWebPageButton() {
        return onlineBuyWebPageButton;
    }
}
