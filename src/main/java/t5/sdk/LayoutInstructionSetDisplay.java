/*
 * Reuses the bill option web layout unchanged, so its create and getWebView behave the same.
 */
package t5.sdk;

import android.content.Context;

/**
 * Layout, built in code, of the web display of an instruction set step:
 * a web view filling the screen, as for a bill option.
 */
final class LayoutInstructionSetDisplay extends LayoutBillingDisplay {

    LayoutInstructionSetDisplay(Context context) {
        super(context);
    }
}
