/*
 * Hosts an ActivityDelegate for one purchase display and forwards lifecycle events, activity
 * results and back presses to it. onCreate reads the launch extras and starts the purchase,
 * onResume resumes it and onDestroy cleans it up. Two static flags, shared by every instance, let
 * other SDK code ask whether such an activity exists or is in the foreground.
 */
package t5.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The SDK's own activity: hosts an ActivityDelegate which shows the purchase
 * displays (web pages or dialogs) while the purchase runs.
 */
public class T5Activity extends Activity {
    private static final String logTag = "T5Activity";

    private static int runningInstances = 0;
    private static boolean active = false;

    private ActivityDelegate delegate;

    // true while an instance is between onCreate and onDestroy
    static boolean isRunning() {
        return runningInstances > 0;
    }

    // true from onResume until onPause
    static boolean isActive() {
        return active;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runningInstances++;

        delegate = new ActivityDelegate(this);
        try {
            Intent intent = getIntent();
            // A missing useWebPage extra means false, and the other extras are null when absent. A
            // failure is logged and the activity stays open without a started purchase.
            delegate.startPurchase(intent.getBooleanExtra("useWebPage", false), intent.getStringExtra("urlParam"),
                    intent.getParcelableExtra("t5.sdk.InstructionSetStepHandler"),
                    intent.getStringExtra("display_type"));
        } catch (Exception ex) {
            LogHelper.logError(logTag, "startPurchase failed", ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;

        try {
            delegate.resume();
        } catch (Exception ex) {
            LogHelper.logError(logTag, "resume failed", ex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        delegate.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        try {
            if (!delegate.goBackIfPossible()) {
                // nothing to go back to: the purchase's result goes back to the game
                Purchase.returnResult(this, AuthenticatePurchase.resultID);
            }
        } catch (Exception ex) {
            LogHelper.logError(logTag, "back failed", ex);
            // If the delegate throws, the default back handling runs instead, so the activity can
            // still be left.
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cleanup runs before the count drops, so isRunning stays true until the delegate is done.
        delegate.cleanup();
        runningInstances--;
    }
}
