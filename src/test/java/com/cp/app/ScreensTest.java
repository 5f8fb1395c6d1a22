/*
 * Drives the SDK's screens through a purchase against BillingServer. A test starts a purchase with
 * buy and clicks through the dialogs by their titles. It then takes the activity start that the
 * game's activity queued, builds that activity from the queued intent with Robolectric, and checks
 * its views and its result code. The BillingServer settings made before buy (paid, step display,
 * LoadURL) decide which screens the flow reaches. Back presses are checked against WebView history
 * pushed through the shadow, so no page is really navigated.
 */
package com.cp.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.BillingServer;
import standin.ShadowMainActivity;
import t5.sdk.T5Activity;
import t5.sdk.WebUIActivity;

/** The SDK's screens: the terms page, the authenticate display and the display of an instruction step. */
public class ScreensTest extends GameTestBase {
    /**
     * Built like the Href of the Terms button in BillingServer's Prepaid credit option, so the
     * check below proves that the page loads exactly that link.
     */
    private static final String TERMS = "http://127.0.0.1:" + BillingServer.PORT + "/terms";

    @Test
    public void termsButtonOpensTheTermsPageAndCloseCancels() throws Exception {
        buy(1);
        click(dialogTitled("Carrier billing"), AlertDialog.BUTTON_NEUTRAL); // Other option
        click(dialogTitled("Prepaid credit"), AlertDialog.BUTTON_NEGATIVE); // Terms

        // getNextStartedActivity takes the queued intent off the queue. The Terms button only asks
        // for a WebUIActivity, so the test builds the page itself from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebUIActivity.class.getName(), intent.getComponent().getClassName());
        WebUIActivity page = Robolectric.buildActivity(WebUIActivity.class, intent).setup().get();
        // The page's layout keeps the WebView at child 0 and the close view at child 1; the checks
        // below rely on that order.
        ViewGroup layout = (ViewGroup) content(page);
        assertEquals(TERMS, shadowOf((WebView) layout.getChildAt(0)).getLastLoadedUrl());
        assertFalse(((WebView) layout.getChildAt(0)).getSettings().getSavePassword());

        layout.getChildAt(1).performClick(); // close
        // Closing finishes the page with RESULT_CANCELED and no other code.
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    @Test
    public void termsPageBackGoesThroughThePageThenCancelsAndAnInvalidUrlReturns2() {
        // termsPage builds the page straight from an intent, with no purchase behind it.
        WebUIActivity page = termsPage(TERMS);
        WebView web = (WebView) ((ViewGroup) content(page)).getChildAt(0);
        followLink(web);
        // A full press, down then up. With two history entries the page steps back instead of
        // finishing.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(page.isFinishing()); // the back key goes back one page a press
        shadowOf(web).pushEntryToHistory(TERMS + "?page=2"); // the link followed again
        page.onBackPressed(); // back to the first page
        assertFalse(page.isFinishing());
        page.onBackPressed(); // nothing to go back to
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());

        // A string that is no URL makes the page finish during setup, with result code 2.
        WebUIActivity invalid = termsPage("not a url");
        assertTrue(invalid.isFinishing());
        assertEquals(2, shadowOf(invalid).getResultCode());
    }

    @Test
    public void authenticateDisplayLoadsItsUrlAndLeavingItReturnsTheResult() throws Exception {
        // With paid set and a LoadURL, AuthenticatePurchase answers ResultID 2 with a Display
        // whose @LoadURL is TERMS.
        BillingServer.setPaid(true);
        BillingServer.setAuthenticateLoadUrl(TERMS);
        buy(1);
        click(dialogTitled("Carrier billing"), AlertDialog.BUTTON_POSITIVE); // Buy
        // The activity start follows the server's replies rather than the click, so the test polls
        // until the start is queued.
        waitFor(new Check() {
            public boolean done() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(T5Activity.class.getName(), intent.getComponent().getClassName());
        ActivityController<T5Activity> display = Robolectric.buildActivity(T5Activity.class, intent).setup();
        WebView web = (WebView) content(display.get());
        assertEquals(TERMS, shadowOf(web).getLastLoadedUrl());

        followLink(web);
        display.get().onBackPressed(); // back to the first page
        // Idling the main looper runs work posted there before the checks.
        shadowOf(getMainLooper()).idle();
        assertFalse(display.get().isFinishing());
        // While the display still has history to go back through, nothing reaches the game.
        assertEquals("[]", ShadowMainActivity.calls().toString());

        display.get().onBackPressed(); // leaves the display
        shadowOf(getMainLooper()).idle();
        assertTrue(display.get().isFinishing());
        // Only leaving the display delivers the purchase response, with code 2.
        assertEquals("[nativePurchaseResponse 2]", ShadowMainActivity.calls().toString());
        // Runs the rest of the lifecycle, so the display does not stay alive into later tests.
        display.pause().stop().destroy();
    }

    @Test
    public void stepDisplayCancelReturns902AndContinueRunsTheStep() throws Exception {
        // Step display adds a Confirm payment dialog, with Continue and Cancel, to each bill
        // option's step.
        BillingServer.setStepDisplay(true);
        buy(1);
        click(dialogTitled("Carrier billing"), AlertDialog.BUTTON_POSITIVE); // Buy
        click(dialogTitled("Confirm payment"), AlertDialog.BUTTON_NEUTRAL); // Cancel
        // Cancelling the step gives -902 and never calls AuthenticatePurchase.
        assertEquals("nativePurchaseResponse -902", waitForCall("nativePurchaseResponse "));
        assertFalse(authenticated());

        BillingServer.setPaid(true);
        buy(1);
        click(dialogTitled("Carrier billing"), AlertDialog.BUTTON_POSITIVE); // Buy
        // Continue runs the step, an APIRequestTimer for AuthenticatePurchase. The step is seen as
        // run once that request reaches the server.
        click(dialogTitled("Confirm payment"), AlertDialog.BUTTON_POSITIVE); // Continue
        waitFor(new Check() {
            public boolean done() {
                return authenticated();
            }
        });
    }

    private static boolean authenticated() {
        // Counts requests whose path holds /AuthenticatePurchase/ through count from the base
        // class; any such request means the step's call went out.
        return count("/AuthenticatePurchase/") > 0;
    }

    private WebUIActivity termsPage(String url) {
        // The identifier extra is left empty because only the URL matters to these checks.
        Intent intent = new Intent(main, WebUIActivity.class).putExtra("billingPageUrl", url).putExtra("identifier", "");
        return Robolectric.buildActivity(WebUIActivity.class, intent).setup().get();
    }

    /** The page's history as after following one link from the first page. */
    private static void followLink(WebView web) {
        // Leaves two entries with page 2 current, so exactly one back step is possible before the
        // history runs out.
        shadowOf(web).pushEntryToHistory(TERMS);
        shadowOf(web).pushEntryToHistory(TERMS + "?page=2");
    }

    private static View content(Activity activity) {
        // Child 0 of android.R.id.content is the root view that the activity passed to
        // setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
