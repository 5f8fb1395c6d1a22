package t5.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

final class AuthenticatePurchase
{
  protected static boolean processing = false;
  protected static boolean callByGame = false;
  protected static int resultID;

  protected static void startAuthenticatePurchaseV2(Context context)
  {
	processing = true;
    ProgressDialogHelper.dismissPendingPaymentPDialogV2();
    if (AuthenticatePurchaseJSON.instructionSet == null || (AuthenticatePurchaseJSON.instructionSet.instructionSetSteps == null || AuthenticatePurchaseJSON.instructionSet.instructionSetSteps.size() > 0))
    {
    	ProgressDialogHelper.showPendingPaymentPDialog(context, AuthenticatePurchaseJSON.getPendingText());
    }
    
    LogHelper.info(JavaScriptInterface.xorString(""), String.valueOf(Deployment.originalProcessingTime));
    AuthenticatePurchaseJSON.applyStepProcessingTimes();
    AuthenticatePurchaseHandler.setHandler(context);
    new AuthenticatePurchaseAsyncTask(context).execute();
  }

  static void checkAuthenticationResult(Context context)
  {
    LogHelper.info("AuthenticatePurchase", JavaScriptInterface.xorString(""));
    if ((!T5Activity.isRunning()) || (!(context instanceof T5Activity))){

      LogHelper.info("AuthenticatePurchase", QueuedPurchaseRequestUpdate.decodeString(""));
      String result = authenticatePurchaseWS(context);

      AuthenticatePurchaseJSON.parseAuthenticatePurchaseJson(result);
      if ((Deployment.processingTime == 0) && (Deployment.processingTimeIntervals == 0))
      {
    	  Deployment.processingTime = Deployment.originalProcessingTime;
    	  Deployment.processingTimeIntervals = Deployment.originalProcessingTimeInterval;
      }

      if ((result != null) && (result.length() > 1))
      {
        try
        {
          FileManagerT5.writeStrToFile(JavaScriptInterface.xorString("") + Purchase.PurchaseID + ".xml", result, context);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        resultID = AuthenticatePurchaseJSON.resultID;

        if (resultID < 0)
        {
          ProgressDialogHelper.dismissPendingPaymentPDialog();
          ProgressDialogHelper.dismissPaymentProcessingPDialog();

          if (Purchase.showResult)
          {
            new DialogPurchaseFailure(context, AuthenticatePurchaseJSON.display).show();
          }
          else
          {
            Purchase.returnResult(context, resultID);
          }
        }
        else if ((resultID == 0) || (resultID == 1))
        {
          // still pending: poll again with a growing interval
          AuthenticatePurchaseHandler.getHandler().sendEmptyMessageDelayed(0, Deployment.processingTimeIntervals);

          if ((Deployment.processingTimeIntervals * 2 < Deployment.processingTime))
        	  Deployment.processingTimeIntervals *= 2;
        }
        else if (resultID == 2)
        {
          ProgressDialogHelper.dismissPendingPaymentPDialog();
          ProgressDialogHelper.dismissPaymentProcessingPDialog();
          
          if (Purchase.method.equalsIgnoreCase("PurchaseRequest"))
          {
        	 Runnable runnable = new Runnable()
             {
               public void run()
               {
            	   new DialogPurchaseSuccess(context, AuthenticatePurchaseJSON.display).show();
               }
             };
            ((Activity)context).runOnUiThread(runnable);
          }
          else
          {
            Purchase.returnResult(context, 2);
          }
        }
      }
      else if (Purchase.method.equalsIgnoreCase("PurchaseRequest"))
      {
        AuthenticatePurchaseHandler.getHandler().sendEmptyMessageDelayed(0, Deployment.processingTimeIntervals);

        if (Deployment.processingTimeIntervals * 2 < Deployment.processingTime)
        	Deployment.processingTimeIntervals *= 2;
      }
    }
  }

  private static void authenticateAndNotify(final Context context, final int purchaseId, final boolean notifySuccess, final Handler handler)
  {
    try
    {
      final String result = authenticatePurchaseWSSDK(context, purchaseId, notifySuccess);

      if ((result == null) || (result.length() < 1))
      {
        Purchase.returnResultSDK(context, 0, purchaseId, false,null, handler, "AuthenticatePurchase");
      }
      else
      {
        final int resultId = AuthenticatePurchaseJSON.getResultID(result);
        final boolean goodUser = AuthenticatePurchaseJSON.getGoodUser(result);
		final Display display = AuthenticatePurchaseJSON.getDisplay(result);
		final String clientDisplayText = AuthenticatePurchaseJSON.getClientDisplayText(result);


		Runnable runnable = new Runnable()
             {
               public void run()
               {


            	   if ((notifySuccess) && ((resultId == 2) || (resultId < 0)))
                      {

                         new DialogPurchaseSuccessSDK(context, display, resultId, purchaseId,goodUser, clientDisplayText, handler).show();
                       }
                      else
                      {
                        Purchase.returnResultSDK(context, resultId,purchaseId,goodUser,clientDisplayText, handler, "AuthenticatePurchase");
                      }

                }
            };
           ((Activity)context).runOnUiThread(runnable);

      }
    }
    catch (Exception e)
    {
    }
  }

  protected static void startAuthenticatePurchase(Context context)
  {
    processing = true;
    Deployment.processingTime = Deployment.originalProcessingTime;
    Deployment.processingTimeIntervals = Deployment.originalProcessingTimeInterval;

    AuthenticatePurchaseHandler.setHandler(context);
    new AuthenticatePurchaseAsyncTask(context).execute();
  }

  protected static void authenticatePurchaseSDK(final Context context, final int purchaseId, boolean callByGame, final Handler handler)
  {
    if (!callByGame)
    {
      new Thread()
      {
        public void run()
        {
          Looper.prepare();
          AuthenticatePurchase.authenticateAndNotify(context, purchaseId, false,
            handler);
          Looper.loop();
        }
      }
      .start();
    }
    else
    {
      new AuthenticatePurchaseSDKAsyncTask(context, handler, purchaseId, true, 0).execute();
    }
  }

  protected static void initiateAuthenticatePurchase(final Context context, final int purchaseId, boolean callByGame, final Handler handler)
  {
    AuthenticatePurchase.authenticatePurchaseSDK(context, purchaseId, callByGame, handler);
  }

  protected static String authenticatePurchaseWSSDK(Context context, int purchaseId, boolean notifySuccess)
  {
    String result = null;
    try
    {
      StringHelper.setCurrPackageName(context.getPackageName());

      if (!StringHelper.localAPPLocation.contains("/files/"))
          {
          StringHelper.localAPPLocation += StringHelper.getCurrPackageName() + "/files/";
        }

        if (!DeploymentSDK.loaded)
        {
          DeploymentSDK.loadDeployment(context);
        }


    int RefID = PreferenceManager.getDefaultSharedPreferences(context).getInt("RefID"+purchaseId, 0);

    String operation = DeploymentSDK.serverURI + DeploymentSDK.authenticatePurchaseWS + QueuedPurchaseRequestUpdate.decodeString("") + DeploymentSDK.UBAppID;
    String queryStr = JavaScriptInterface.xorString("") +
      DeploymentSDK.SAK  +
      (purchaseId != 0 ? QueuedPurchaseRequestUpdate.decodeString("") + purchaseId : "") +
      (RefID != 0 ? JavaScriptInterface.xorString("") + RefID : "") +
      QueuedPurchaseRequestUpdate.decodeString("") + JavaScriptInterface.xorString("");

      String finalString = operation + QueuedPurchaseRequestUpdate.decodeString("") + Protector.rsaEncrypt(queryStr);
      result = HTTPHelper.callURL(context, finalString);
    }
    catch (Exception e)
    {
    }
    return result;
  }

  protected static String authenticatePurchaseWS(Context context)
  {
    String result = null;
    try
    {
      String info = FileManagerT5.readFile(Purchase.PurchaseID + ".xml");
      Billing.parseJSON(info);
      int RefID = PreferenceManager.getDefaultSharedPreferences(context).getInt("RefID"+Purchase.PurchaseID, 0);
    int BOID;
      if (Billing.hasBillOptions())
       BOID = Billing.getCurrentBillOption().billOptionID;
      else
       BOID = 0;

      StringBuilder operation = new StringBuilder().append(Deployment.serverURI).append(Deployment.authenticatePurchaseWS).append(QueuedPurchaseRequestUpdate.decodeString("")).append(Deployment.UBAppID);
      StringBuilder queryStr = new StringBuilder().append(JavaScriptInterface.xorString("")).append(Deployment.SAK).append(BOID > 0 ? QueuedPurchaseRequestUpdate.decodeString("") + BOID : "").append(Purchase.PurchaseID != 0 ? JavaScriptInterface.xorString("") + Purchase.PurchaseID : "").append(RefID != 0 ? QueuedPurchaseRequestUpdate.decodeString("") + RefID : "").append(JavaScriptInterface.xorString("")).append(false).append(QueuedPurchaseRequestUpdate.decodeString(""));

      operation.append(JavaScriptInterface.xorString("")).append(Protector.rsaEncrypt(queryStr.toString()));

      result = HTTPHelper.callURL(context, operation.toString());
    }
    catch (Exception e)
    {
    }
    return result;
  }

}
