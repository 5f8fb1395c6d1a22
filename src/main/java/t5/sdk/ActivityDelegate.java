package t5.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

final class ActivityDelegate implements IHtmlUI
{
  private WebPageBase webPage;
  private final Context context;
  private static final String TAG = "ActivityDelegate";
  private String displayType;
  private static int resultCode;
  private InstructionSetStepHandler instructionSetHandler;
  protected static boolean sOnActivityResultCalled = false;


  void startPurchase(boolean useWebPage, String urlParam, InstructionSetStepHandler instructionSetHandler, String display_type) throws Exception
  {
    initialize(this.context);
    LogHelper.init(this.context);
    this.displayType = display_type;
    this.instructionSetHandler = instructionSetHandler;

    if (Purchase.method.equalsIgnoreCase("PurchaseRequest"))
    {
      if ((!useWebPage || urlParam == null) && this.instructionSetHandler == null)
      {
        new DialogAcceptPurchase(this.context).show();
      }
      else
      {
        showDisplay(urlParam);
      }
    }
  }

  static void initialize(Context context)
  {
	ProgressDialogHelper.mContext= context;
    if (Deployment.loaded)
    {
      LogHelper.info(TAG, BillOptionsAvailableResultCodes.decodeString(""));
    }
    else
    {
      try
      {
        LogHelper.info(TAG, BillOptionsAvailableResultCodes.decodeString(""));
        PackageManager packageManager = context.getPackageManager();

        StringHelper.setCurrPackageName(context.getPackageName());

        if (!StringHelper.localAPPLocation.contains("/files/"))
        {
        	StringHelper.localAPPLocation += StringHelper.getCurrPackageName() + "/files/";
        }

        StringHelper.setApplicationName(String.valueOf(packageManager.getApplicationLabel(context.getApplicationInfo())));

        SharedPreferences.Editor editor = context.getSharedPreferences(AppConstants.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).edit();

        editor.putString(AppConstants.USER_AGENT_KEY, HTTPHelper.getUserAgent(context));

        editor.commit();

        FileManagerT5.copyFile("", context);
        Deployment.loadDeployment(context);

        IconManager.setIcon(context.getResources(), packageManager.getApplicationIcon(StringHelper.getCurrPackageName()));

        loadSDKResources(context);
      }
      catch (Exception e)
      {
        LogHelper.error(TAG, T5Buyer.decodeString(""), e);
      }
    }

    if (Deployment.loaded)
    {
    	UIText.setOverrideLocale(PurchaseRequest.locale);
    	UIText.load(context);
    }
  }

  void resume()
    throws Exception
  {
    initialize(this.context);
    ProgressDialogHelper.CheckAndShowHiddenDialogs(context);
    if ((AuthenticatePurchase.processing) && (!sOnActivityResultCalled))
    {
    	AuthenticatePurchase.startAuthenticatePurchaseV2(this.context);
    }
    else if (sOnActivityResultCalled)
    {
      boolean success = (resultCode == 1) || (resultCode == 3);

      if ((this.instructionSetHandler != null) || (!success))
      {
        this.instructionSetHandler.handleResult(context, success);
      }
      else
      {
    	  AuthenticatePurchase.startAuthenticatePurchaseV2(this.context);
      }
    }

    resultCode = -1;
    sOnActivityResultCalled = false;
  }

  void handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    sOnActivityResultCalled = true;

    // 99 is the request code of the instruction set activity
    if (requestCode == 99)
    {
      try
      {
        this.instructionSetHandler = data.getParcelableExtra("t5.sdk.InstructionSetStepHandler");
      }
      catch (Exception e)
      {
        LogHelper.error(TAG, T5Buyer.decodeString(""), e);
      }

      ActivityDelegate.resultCode = resultCode;

      if ((resultCode != 1) && (resultCode != 3))
      {
        new DialogAcceptPurchase(this.context).show();
      }
    }
  }

  ActivityDelegate(Context context)
  {
    this.context = context;
  }

  boolean goBackIfPossible()
  {
    return this.webPage.goBackIfPossible();
  }

  void cleanup()
  {
  }

  private void showDisplay(String urlParam)
  {
    try
    {
      if ((this.displayType != null) && (this.displayType.equals("authenticate_purchase_display")))
      {
        LayoutBillingDisplay layoutHTML = new LayoutBillingDisplay(this.context);
        ((Activity)this.context).setContentView(layoutHTML.create());

        this.webPage = new WebPageAuthenticatePurchaseDisplay(this.context, layoutHTML.getWebView(), AuthenticatePurchaseJSON.display).show(IconManager.useAppIcon());
      }
      else if (this.instructionSetHandler == null)
      {
        String url = null; boolean nativeOnLoad = false;

        if (Billing.display != null)
        {
          url = Billing.display.loadURL;
          nativeOnLoad = Billing.display.autoExecute;
        }

        if (StringHelper.isEmpty(url))
        {
          try
          {
            if (Billing.getCurrentBillOption().display != null)
            {
              url = Billing.getCurrentBillOption().display.loadURL;
              nativeOnLoad = Billing.getCurrentBillOption().display.autoExecute;
            }
          }
          catch (NullPointerException e)
          {
            // ignore
          }
        }

        LayoutBillingDisplay layoutHTML = new LayoutBillingDisplay(this.context);
        ((Activity)this.context).setContentView(layoutHTML.create());

        this.webPage = new WebPageBillingDisplay(this.context, layoutHTML.getWebView(), url, urlParam).show(IconManager.useAppIcon());

        if (nativeOnLoad)
        {
          this.instructionSetHandler.showDisplayAndExecuteInstructionSetStep(this.context);
        }

      }
      else
      {
        LayoutInstructionSetDisplay layoutHTML = new LayoutInstructionSetDisplay(this.context);
        ((Activity)this.context).setContentView(layoutHTML.create());

        this.webPage = new WebPageInstructionSetDisplay(this.context, layoutHTML.getWebView(), this.instructionSetHandler).show(IconManager.useAppIcon());

        try
        {
          if ((this.instructionSetHandler.getInstructionSetStep().display != null) && (null == this.instructionSetHandler.getInstructionSetStep().display.buttons))
          {
            this.instructionSetHandler.executeInstructionSetStep(this.context);
          }
        }
        catch (Exception e)
        {
          // ignore
        }
      }
    }
    catch (Exception e)
    {
      new DialogAcceptPurchase(this.context).show();
    }
  }

  protected static void loadSDKResources(Context context)
  {
	  if(!DeploymentSDK.loaded)
	  {
	    try
	    {
	      LogHelper.info(TAG, BillOptionsAvailableResultCodes.decodeString(""));

	      StringHelper.setCurrPackageName(context.getPackageName());


	      if (!StringHelper.localAPPLocation.contains("/files/"))
	  	{
	  			StringHelper.localAPPLocation += StringHelper.getCurrPackageName() + "/files/";
	  	
	  	}
	      SharedPreferences.Editor editor = context.getSharedPreferences(AppConstants.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).edit();

	      editor.putString(AppConstants.USER_AGENT_KEY, HTTPHelper.getUserAgent(context));

	      editor.commit();

	      FileManagerT5.copyFile("", context);

	      DeploymentSDK.loadDeployment(context);

	    }
	    catch (Exception e)
	    {
	      LogHelper.error(TAG, T5Buyer.decodeString(""), e);
	    }
	  }
	  else
	  {
	      LogHelper.info(TAG, BillOptionsAvailableResultCodes.decodeString(""));
	  }
  }

}
