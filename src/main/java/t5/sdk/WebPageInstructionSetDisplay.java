/*
 * WebPageBase subclass whose address is taken from the step handler when it is built; it
 * identifies itself as instruction_set_display.
 */
package t5.sdk;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web display (its LoadURL) of the current instruction set step.
 */
final class WebPageInstructionSetDisplay extends WebPageBase {

    WebPageInstructionSetDisplay(Context context, WebView webView, InstructionSetStepHandler stepHandler) {
        // The current step and its display must exist when the page is built; a null display
        // throws here.
        super(context, webView, stepHandler.getInstructionSetStep().getDisplay().loadURL);
    }

    @Override
    protected void initialize() {
        // links open in this web view, so that back can go through its history
        mWebView.setWebViewClient(new WebViewClient());
    }

    @Override
    String getPageIdentifier() {
        return "instruction_set_display";
    }
}
