/*
 * Reuses the web page with a button below, labelled with the continue text; its button getter
 * returns null until create has run.
 */
package t5.sdk;

import android.content.Context;
import android.widget.Button;

/**
 * Layout, built in code, of the online buy page: the web page and below it
 * the button which takes the user back to the SDK once the online purchase is done.
 */
final class LayoutOnlineBuy extends LayoutWebViewWithCloseButton {

    LayoutOnlineBuy(Context context) {
        super(context, UIText.continueButtonText());
    }

    Button getOnlineBuyWebPageButton() {
        return getCloseButton();
    }
}
