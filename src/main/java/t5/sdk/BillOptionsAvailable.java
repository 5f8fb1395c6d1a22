package t5.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * This class is used for querying the apps' Bill Options Available
 *
 */
final class BillOptionsAvailable {
	/**
	 * Collects device, network and SIM details, sends them RSA-encrypted to the bill options web service
	 * and returns the server's response.
	 * @param context the calling context
	 * @param accessKey access key sent to the server
	 * @param userData user data sent to the server
	 * @param dialogType dialog type sent to the server when non-zero
	 * @param userReferenceID user reference ID sent to the server
	 * @param campaign campaign sent to the server; the deployed campaign is used when empty
	 * @return the HTTP response as a String, or null on failure
	 */
	@SuppressLint("NewApi")
	private static String fetchBillOptions(Context context, String accessKey, String userData, int dialogType, String userReferenceID, String campaign)
	{
		String Build_Model = null;
		String Build_Manufacturer = null;
		String Build_Brand = null;
		String Build_Device = null;
		String Build_Product = null;
		String Build_Serial = null;

		try
		{
			Build_Model = Build.MODEL;
			Build_Manufacturer = Build.MANUFACTURER;
			Build_Brand = Build.BRAND;
			Build_Device = Build.DEVICE;
			Build_Product = Build.PRODUCT;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD)
				Build_Serial = Build.SERIAL;
		}
		catch(Exception ex)
		{
			try
			{
				LogHelper.logException(BillOptionsAvailable.class.getSimpleName(),T5Buyer.decodeText(""),ex);
			}
			catch(Exception logEx)
			{
				return null;
			}
		}

		TelephonyManager telephonyManager;
		String IMSI = null;
		String IMEI = null;
		String SIM_Serial = null;
		String msisdn = null;
		String account = null;
		boolean Roaming = false;
		String networkCountry = null;
		String networkOperator = null;
		String networkName = null;
		String SimCountry = null;
		String Simoperator = null;
		String SimOperatorName = null;
		try
		{
			telephonyManager = (TelephonyManager)
					context.getSystemService(TierInfoRequestResultCodes.decodeText(""));
			IMSI = telephonyManager.getSubscriberId();
			IMEI = telephonyManager.getDeviceId();
			SIM_Serial = telephonyManager.getSimSerialNumber();
			Roaming = telephonyManager != null && telephonyManager.isNetworkRoaming();
			msisdn = telephonyManager.getLine1Number();

			int iSdk = DeviceHelper.getSDKInt();
			if(iSdk>=Build.VERSION_CODES.ECLAIR)
				account = DeviceHelper.getAccount(context);

			String deployedCampaign = campaign != null && campaign.length()>0 ? campaign : DeploymentSDK.campaign;
			String SAK = DeploymentSDK.SAK;

			boolean wificonnected;
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(T5Buyer.decodeText(""));
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			wificonnected = (mWifi == null) ? false : mWifi.isConnected();

			if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				networkCountry = telephonyManager.getNetworkCountryIso();
				networkOperator = telephonyManager.getNetworkOperator();
				networkName = telephonyManager.getNetworkOperatorName();

				SimCountry = telephonyManager.getSimCountryIso();
				Simoperator = telephonyManager.getSimOperator();
				SimOperatorName = telephonyManager.getSimOperatorName();
			}
			String Network_Type = null;
			try{
				Network_Type = HTTPHelper.getNetworkType(context);
			}
			catch(Exception ex)
			{
				//nothing to do as it is already null here
			}

			String ClientLocaleLanguageCountrycombo = Locale.getDefault().toString();

			String currentURL = DeploymentSDK.serverURI+DeploymentSDK.billOptionsAvailableWS+ TierInfoRequestResultCodes.decodeText("")+DeploymentSDK.UBAppID;
			// query parameters, sent RSA-encrypted
			String parameters = T5Buyer.decodeText("")+(IMSI != null ? TierInfoRequestResultCodes.decodeText("")+IMSI : "")+(IMEI != null ? T5Buyer.decodeText("")+IMEI : "")+(msisdn != null ? TierInfoRequestResultCodes.decodeText("")+msisdn : "")+(DeploymentSDK.channelID != 0 ? T5Buyer.decodeText("")+DeploymentSDK.channelID : "")+(account != null ? TierInfoRequestResultCodes.decodeText("")+account : "")+(deployedCampaign != null ? T5Buyer.decodeText("")+deployedCampaign : "")+(SAK != null ? TierInfoRequestResultCodes.decodeText("")+SAK : "")+(networkCountry != null ? T5Buyer.decodeText("")+networkCountry : "")+(networkOperator != null ? TierInfoRequestResultCodes.decodeText("")+networkOperator : "")+(networkName != null ? T5Buyer.decodeText("")+networkName : "")+(SimCountry != null ? TierInfoRequestResultCodes.decodeText("")+SimCountry : "")+(Simoperator != null ? T5Buyer.decodeText("")+Simoperator : "")+(SimOperatorName != null ? TierInfoRequestResultCodes.decodeText("")+SimOperatorName : "")+T5Buyer.decodeText("")+Roaming+TierInfoRequestResultCodes.decodeText("")+wificonnected+(dialogType != 0 ? T5Buyer.decodeText("")+dialogType : "")+(ClientLocaleLanguageCountrycombo != null ? TierInfoRequestResultCodes.decodeText("")+ClientLocaleLanguageCountrycombo : "")+
					(DeploymentSDK.SDKVersion != null ? T5Buyer.decodeText("")+DeploymentSDK.SDKVersion : "")+(SIM_Serial != null ? TierInfoRequestResultCodes.decodeText("")+SIM_Serial : "")+
					(userData != null ? T5Buyer.decodeText("")+userData : "")+(accessKey != null ? TierInfoRequestResultCodes.decodeText("")+accessKey : "")+(DeploymentSDK.UBAppID != null ? T5Buyer.decodeText("")+DeploymentSDK.UBAppID : "")+(userReferenceID != null ? TierInfoRequestResultCodes.decodeText("")+userReferenceID : "")+(DeploymentSDK.developerID != null ? T5Buyer.decodeText("")+DeploymentSDK.developerID : "")+(iSdk != 0 ? TierInfoRequestResultCodes.decodeText("")+iSdk : "")+(Build_Model != null ? T5Buyer.decodeText("")+Build_Model : "")+(Build_Manufacturer != null ? TierInfoRequestResultCodes.decodeText("")+Build_Manufacturer : "")+(Build_Brand != null ? T5Buyer.decodeText("")+Build_Brand : "")+(Build_Device != null ? TierInfoRequestResultCodes.decodeText("")+Build_Device : "")+(Build_Product != null ? T5Buyer.decodeText("")+Build_Product : "")+(Build_Serial != null ? TierInfoRequestResultCodes.decodeText("")+Build_Serial : "")
					+(Network_Type !=null && Network_Type.length() >0 ? T5Buyer.decodeText("")+Network_Type : "");
			currentURL = currentURL + TierInfoRequestResultCodes.decodeText("") + Protector.rsaEncrypt(parameters);
			return HTTPHelper.callURL(context, currentURL);

		}
		catch (Exception ex) 
		{
			return null;
		}
	}

	/**
	 * Queries the bill options and reports the result code to the given Handler
	 * @param context the calling context
	 * @param accessKey access key sent to the server
	 * @param userData user data sent to the server
	 * @param dialogType dialog type sent to the server when non-zero
	 * @param userReferenceID user reference ID sent to the server
	 * @param campaign campaign sent to the server
	 * @param uBHandler is an externally specified Handler to catch the outcome triggered from this method
	 */
	private static void queryBillOptionsAndReport(Context context, String accessKey, String userData, int dialogType, String userReferenceID, String campaign, Handler uBHandler)
	{
		int resultCode = BillOptionsAvailableResultCodes.CONNECTION_ERROR;
		try{
			String response = fetchBillOptions(context, accessKey,userData,dialogType,userReferenceID,campaign);
			if(null == response)
				resultCode = BillOptionsAvailableResultCodes.CONNECTION_ERROR;
			else{
				resultCode = Integer.decode(FileManagerT5.getAttributeValue(response, ""));
				if(resultCode < 0)
					resultCode = BillOptionsAvailableResultCodes.SERVER_GENERIC_ERROR; //server error
				else
					Purchase.billOptionsAvailable = Boolean.valueOf(FileManagerT5.getAttributeValue(response, ""));
			}
		}
		catch(Exception ex)
		{
			resultCode = BillOptionsAvailableResultCodes.SERVER_GENERIC_ERROR; //server error
		}

		Purchase.returnResultSDK(context, resultCode, 0, false, null, uBHandler,"");
	}

	/**
	 * This method serves as an interface for this core class. It loads the SDK resources and executes a thread for querying the user's bill options available
	 * @param context the calling context
	 * @param accessKey access key sent to the server
	 * @param userData user data sent to the server
	 * @param dialogType dialog type sent to the server when non-zero
	 * @param userReferenceID user reference ID sent to the server
	 * @param campaign campaign sent to the server
	 * @param uBHandler is an externally specified Handler to catch the outcome triggered from this method
	 */
	protected static void initiateBillOptionsAvailable(final Context context, final String accessKey, final String userData, final int dialogType, final String userReferenceID, final String campaign, final Handler uBHandler)
	{
		ActivityDelegate.loadSDKResources(context);
		startBillOptionsThread(context, accessKey,userData,dialogType,userReferenceID,campaign, uBHandler); //send async HTTP call
	}
	
	/**
	 * This method encapsulates the thread execution of the method queryBillOptionsAndReport
	 * @param context the calling context
	 * @param accessKey access key sent to the server
	 * @param userData user data sent to the server
	 * @param dialogType dialog type sent to the server when non-zero
	 * @param userReferenceID user reference ID sent to the server
	 * @param campaign campaign sent to the server
	 * @param uBHandler is an externally specified Handler to catch the outcome triggered from this method
	 */
	private static void startBillOptionsThread(final Context context, final String accessKey, final String userData, final int dialogType, final String userReferenceID, final String campaign, final Handler uBHandler)
	{
		Thread t = new Thread() 
		{
			public void run() 
			{
				Looper.prepare();
				queryBillOptionsAndReport(context, accessKey,userData,dialogType,userReferenceID,campaign, uBHandler);
				Looper.loop();
			}
		};
		t.start();
	}
}
