/*
 * Hosts an SDK web page in an activity and returns the outcome to the caller through the activity
 * result. onCreate takes the page URL, an identifier and an InstructionSetStepHandler, preferring
 * saved state and filling gaps from the intent. It then builds the layout and WebPageBase subclass
 * chosen by the identifier. Back navigation first walks page history. Closing goes through
 * backToSDKView, which returns RESULT_FIRST_USER for "online_buy" and RESULT_CANCELED otherwise,
 * with the step handler attached when present.
 */
package t5.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;

public class WebUIActivity extends Activity implements IHtmlUI {
    private static final String logTag = "WebUIActivity";

    private String identifier;
    private WebPageBase webPage;
    /**
     * Id of the close item added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int backMenuItemId = 2; 
    private String billingPageUrl;
    /**
     * Passed back in the result intent and kept across recreation through onSaveInstanceState.
     */
    private InstructionSetStepHandler stepHandler;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here. If webPage is null because setup failed, the exception is logged
        // and handling falls to the default.
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (!webPage.goBackIfPossible()) {
                    backToSDKView(identifier.equals("online_buy") ? Activity.RESULT_FIRST_USER : Activity.RESULT_CANCELED);
                    this.finish();
                }

                return true;
            }
        } catch (Exception ex) {
            LogHelper.logError(logTag, TierInfoRequestResultCodes.decodeText(""), ex);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close item returns the same result as backing out of the first page.
        int result = identifier.equals("online_buy") ? Activity.RESULT_FIRST_USER : Activity.RESULT_CANCELED;

            switch (item.getItemId()) {
                case backMenuItemId:
                    backToSDKView(result);
                    break;
            }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Menu ids have a group and a item id
        menu.add(Menu.NONE, backMenuItemId, Menu.NONE, UIText.closeText());

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        LogHelper.setContext(this);

        // Show the progress bar in the application header bar.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        // requestWindowFeature above must run before any setContentView, which happens later in
        // setUpWebPage. WebPageBase drives this bar in non-dialog mode.
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        setProgressBarIndeterminateVisibility(true);

        try {
            // Saved state is read first; the intent lookups below run only for values still null.
            if (savedInstanceState != null) {
                try {
                    billingPageUrl = savedInstanceState.getString("billingPageUrl");
                    identifier = savedInstanceState.getString("identifier");
                    stepHandler = savedInstanceState.getParcelable("t5.sdk.InstructionSetStepHandler");
                } catch (NullPointerException ex1) {
                }
            }

            if (billingPageUrl == null) {
                try {
                    billingPageUrl = getIntent().getExtras().getString("billingPageUrl");
                } catch (Exception e) {
                    // billingPageUrl not found in intent extras. Should be in StepHandler object
                }
            }

            // When the handler comes from the intent, its display URL replaces any billingPageUrl
            // extra. A handler restored from saved state skips this, so the saved URL stands.
            if (stepHandler == null) {
                try {
                    stepHandler = getIntent().getExtras().getParcelable("t5.sdk.InstructionSetStepHandler");
                    billingPageUrl = stepHandler.getInstructionSetStep().getDisplay().loadURL;
                } catch (Exception e) {
                    // InstructionSetStepHandler object is missing; the URL check below handles it
                }
            }

            // Missing extras throw here, and the outer catch returns result code 2.
            if (identifier == null) {
                identifier = getIntent().getExtras().getString("identifier");
            }

            // URLUtil.isValidUrl is false for null, so a URL found in neither state nor intent
            // ends in the catch below.
            if (URLUtil.isValidUrl(billingPageUrl)) {
                setUpWebPage(billingPageUrl);
            } else {
                throw new Exception(TierInfoRequestResultCodes.decodeText(""));
            }
        } catch (Exception e) {
            LogHelper.logError(logTag, QueuedPurchaseRequestUpdate.decodeString(""), e);
            // Result code 2 differs from the RESULT_CANCELED (0) and RESULT_FIRST_USER (1) used on
            // the other exits.
            backToSDKView(2);
        }
    }

    /**
     * Sets the result before finishing, so the caller receives the code and the step handler, if
     * there is one.
     */
    void backToSDKView(int returnValue) {
        // Obtain an intent object to be sent back to the SDK layer,
        // set the result value and close the Web-based UI.
        Intent data = new Intent();
        if (stepHandler != null) {
            data.putExtra("t5.sdk.InstructionSetStepHandler", stepHandler);
        }
        setResult(returnValue, data);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)  {
        if(billingPageUrl != null) {
            outState.putString("billingPageUrl", billingPageUrl);
        }
        if(identifier != null) {
            outState.putString("identifier", identifier);
        }
        if(stepHandler != null) {
            outState.putParcelable("t5.sdk.InstructionSetStepHandler", stepHandler);
        }
        LogHelper.logInfo(logTag, QueuedPurchaseRequestUpdate.decodeString(""));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Same logic as the back branch of onKeyDown; on any exception, the default back behaviour
        // closes the activity without a custom result.
        try {
            if (!webPage.goBackIfPossible()){
                backToSDKView(identifier.equals("online_buy") ? Activity.RESULT_FIRST_USER : Activity.RESULT_CANCELED);
                this.finish();
            }
        } catch (Exception ex) {
            LogHelper.logError(logTag, QueuedPurchaseRequestUpdate.decodeString(""), ex);
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks whether the hardware keyboard is hidden
        LogHelper.logInfo(logTag, QueuedPurchaseRequestUpdate.decodeString(""));
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            LogHelper.logInfo(logTag, TierInfoRequestResultCodes.decodeText(""));
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){
            LogHelper.logInfo(logTag, QueuedPurchaseRequestUpdate.decodeString(""));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        LogHelper.logInfo(logTag, TierInfoRequestResultCodes.decodeText(""));
    }

    @Override
    protected void onPause() {
        super.onPause();

        LogHelper.logInfo(logTag, TierInfoRequestResultCodes.decodeText(""));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogHelper.logInfo(logTag, TierInfoRequestResultCodes.decodeText(""));
    }
    
    /**
     * Picks a layout by identifier, ignoring case. An identifier matching neither branch sets no
     * content and leaves webPage null, and exceptions here are logged rather than rethrown.
     */
    private void setUpWebPage(String addressToLoad) throws Exception {
        try {
            if (identifier.equalsIgnoreCase("online_buy")) {
                LayoutOnlineBuy layoutOnlineBuy = new LayoutOnlineBuy(this);

                setContentView(layoutOnlineBuy.create());
                // The online-buy button always returns RESULT_FIRST_USER, the same code the back
                // key uses for this identifier.
                webPage = new WebPageOnlineBuy(this, layoutOnlineBuy.getWebView(), addressToLoad).show(IconManager.useAppIcon());
                layoutOnlineBuy.getOnlineBuyWebPageButton().setOnClickListener(new View.OnClickListener() {
                    
                    public void onClick(View v) {
                        backToSDKView(Activity.RESULT_FIRST_USER);
                    }
                });

            } else if (identifier.equalsIgnoreCase("")) {
                // This branch shows the terms page, whose close button returns RESULT_CANCELED.
                LayoutWebViewWithCloseButton layoutWebView = new LayoutWebViewWithCloseButton(this);

                setContentView(layoutWebView.create());
                webPage = new WebPageTnC(this, layoutWebView.getWebView(), addressToLoad).show(IconManager.useAppIcon());
                layoutWebView.getCloseButton().setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        backToSDKView(Activity.RESULT_CANCELED);
                    }
                });
            }
        } catch (Exception ex) {
            LogHelper.logError(logTag, QueuedPurchaseRequestUpdate.decodeString(""), ex);
        }
    }
}
