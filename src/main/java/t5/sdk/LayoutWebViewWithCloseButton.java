/*
 * Builds a vertical layout in code: a web view over a full-width button whose label is set at
 * construction and defaults to the close text. The views exist only after create, so both getters
 * return null before it; subclasses change only the label.
 */
package t5.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Layout, built in code, of a web page with a close button below it
 * (the terms and conditions page).
 */
class LayoutWebViewWithCloseButton {
    private final Context context;
    private final String buttonText;
    private WebView webView;
    private Button closeButton;

    LayoutWebViewWithCloseButton(Context context) {
        this(context, UIText.closeText());
    }

    protected LayoutWebViewWithCloseButton(Context context, String buttonText) {
        this.context = context;
        this.buttonText = buttonText;
    }

    View create() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        webView = new WebView(context);
        // Height 0 with weight 1 gives the web view all the height that the button leaves.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        closeButton = new Button(context);
        closeButton.setText(buttonText);
        layout.addView(closeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return layout;
    }

    WebView getWebView() {
        return webView;
    }

    Button getCloseButton() {
        return closeButton;
    }
}
