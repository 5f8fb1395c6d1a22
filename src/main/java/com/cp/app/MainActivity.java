/*
 * Hosts a native game behind a content download screen, then bridges in-app purchases between
 * native code and the T5Buyer SDK. onCreate loads or creates four private files: t5sdk.txt holds
 * one pending "item:purchaseId" pair, t5sdk2.txt holds one "index:purchaseId" line per update
 * slot, and pvz.txt and pvz2.txt each hold one line of six-character codes per item. buyItem
 * records the current slot and starts a purchase, and PurchaseResponseCallback then stores
 * purchase ids, asks for authentication, rewrites the codes and reports each result to the native
 * methods. Lifecycle events are forwarded to ApplicationLifecycle, and the handler swaps in the
 * game view once the download finishes.
 */
package com.cp.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.ea.nimble.ApplicationLifecycle;
import com.ea.nimble.tracking.Tracking;
import com.eamobile.download.DownloadActivity;
import com.eamobile.download.IDownloadActivity;
import com.eamobile.download.Logging;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import t5.sdk.ResponseCallback;
import t5.sdk.T5Buyer;

public class MainActivity extends LoaderActivity implements IDownloadActivity{
	/**
	 * Static handle that the handler uses to reach the activity; it is set to null when a download
	 * ends with a non-success code.
	 */
	public static MainActivity m_Activity = null;
	private static Context m_Context;
	private static ContentDownloadRenderer renderer;
	private static PurchaseResponseCallback m_Callback;
	/**
	 * Set true in onCreate and false in onDestroy; the purchase callbacks return early while it is
	 * false, so responses that arrive after destruction change nothing.
	 */
	private static boolean isRunning = false;
	public static String TAG = "marmalade";
	public static String TAG_NIMBLE = "Nimble";
	
	
	private GLSurfaceView glSurfaceView;
	private DownloadActivity downloadActivity;
	/**
	 * focus mirrors the window focus; setViewInResume records a finished download whose view swap
	 * has to wait until focus returns.
	 */
	private boolean focus = false;
	private boolean setViewInResume = false;
	/**
	 * Slot index derived in buyItem; it indexes m_PendingIds on the update path and is stored as
	 * m_PendingItem otherwise.
	 */
	private int m_CurrentItem;
	private int m_CurrentItemId;
	/**
	 * Chooses between the single pending pair (m_PendingItem/m_PendingId) and the per-slot
	 * m_PendingIds array in every callback.
	 */
	private boolean m_Updated;
	/**
	 * pvz.txt has MTX_NUM codes, while pvz2.txt and the per-slot arrays have UPDATE_MTX_NUM (7)
	 * entries; each code is CODE_NUM characters, so slot i occupies characters i*6 to i*6+6, for
	 * example slot 2 is characters 12 to 18.
	 */
	private final int MTX_NUM = 6;
	private final int UPDATE_MTX_NUM = MTX_NUM + 1;
	private final int CODE_NUM = 6;
	/**
	 * The three codes are only compared for equality in isLocked and isWaiting and spliced into
	 * the code files.
	 */
	private String m_CodeLocked = "3db5f8";
	private String m_CodeUnlocked = "16e4ac";
	private String m_CodeWaiting = "b82c06";
	/**
	 * Static; set by buyItem and checked in erasePurchaseState.
	 */
	private static int m_DeploymentId;
	
	/**
	 * Integers kept as strings and read back with Integer.parseInt; "-1" means no pending
	 * purchase.
	 */
	private String m_PendingItem;
	private String m_PendingId;
	private String []m_PendingIds = null;
	/**
	 * Filled by extractItemsInfo; m_Valid marks which slots the getters may read.
	 */
	private String m_Currency[];
	private String m_Id[];
	private String m_Price[];
	private boolean m_Valid[];
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ApplicationLifecycle.onActivityCreate(savedInstanceState, this);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		m_Activity = this;
		m_Context = this;
		
		// Instantiate PurchaseResponseCallback
		m_Callback = new PurchaseResponseCallback();
		m_Currency = new String[UPDATE_MTX_NUM];
		m_Id = new String[UPDATE_MTX_NUM];
		m_PendingIds = new String[UPDATE_MTX_NUM];
		m_Price = new String[UPDATE_MTX_NUM];
		m_Valid = new boolean[UPDATE_MTX_NUM];
		for(int i=0; i<UPDATE_MTX_NUM; i++){
			m_Valid[i] = false;
		}
		isRunning = true;
		
		// Purchase state must exist before any callback runs, because every later path parses
		// these strings; a missing file is seeded with "-1:-1".
		try{
			// purchase information
			if (!getBaseContext().getFileStreamPath("t5sdk.txt").exists()){
				FileOutputStream fos = openFileOutput("t5sdk.txt", Context.MODE_APPEND);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos),8192);
				bw.write("-1:-1");
				bw.flush();bw.close();
				
				m_PendingItem = Integer.toString(-1);
				m_PendingId = Integer.toString(-1);
			}else {
				FileInputStream fis = openFileInput("t5sdk.txt" );
				DataInputStream dis = new DataInputStream(fis);
				BufferedReader br = new BufferedReader(new InputStreamReader(dis),8192);

				String tempString = br.readLine();

				if(tempString!=null)
				{	
					String[] sArray = tempString.split(":");
					// A line without a colon resets both values to "-1".
					if(sArray.length > 1)
					{
						m_PendingItem = sArray[0];
						m_PendingId = sArray[1];
					}else {
						m_PendingItem = Integer.toString(-1);
						m_PendingId = Integer.toString(-1);
					}
				}else {
					m_PendingItem = Integer.toString(-1);
					m_PendingId = Integer.toString(-1);
				}

				if(br != null)br.close();
			}
		}catch (IOException ex) {
			ex.printStackTrace();
		}
		
		try{
			// update information
			if (!getBaseContext().getFileStreamPath("t5sdk2.txt").exists()){
				FileOutputStream fos = openFileOutput("t5sdk2.txt", Context.MODE_APPEND);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos),8192);
				
				// Seeds seven lines "0:-1" through "6:-1", with no newline after the last.
				for(int i = 0; i < UPDATE_MTX_NUM; i++){
					bw.write(Integer.toString(i));
					bw.write(":");
					bw.write("-1");
					if(i!=(UPDATE_MTX_NUM-1)){
						bw.newLine();
					}
				}
				bw.flush();bw.close();
				
				for(int i = 0; i<m_PendingIds.length; i++){
					m_PendingIds[i] = Integer.toString(-1);
				}
				
			}else {
				FileInputStream fis = openFileInput("t5sdk2.txt" );
				DataInputStream dis = new DataInputStream(fis);
				BufferedReader br = new BufferedReader(new InputStreamReader(dis),8192);
				
				String tempString;
				String[] sArray;
				
				for(int i=0; i<m_PendingIds.length; i++){
					tempString = br.readLine();
					if(tempString!=null){
						sArray = tempString.split(":");
						// A line is accepted only when its leading number equals its position;
						// otherwise that slot falls back to "-1".
						if(sArray.length > 1 && Integer.parseInt(sArray[0]) == i){
							m_PendingIds[i] = sArray[1];
						}else {
							m_PendingIds[i] = Integer.toString(-1);
						}	
					}else {
						m_PendingIds[i] = Integer.toString(-1);
					}
				}
				if(br != null)br.close();
			}
		}catch (IOException ex) {
			ex.printStackTrace();
		}
		
		try{
			// item lock state
			if (!getBaseContext().getFileStreamPath("pvz.txt").exists()){
				FileOutputStream fos = openFileOutput("pvz.txt", Context.MODE_APPEND);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos),8192);

				for(int i = 0; i < MTX_NUM; i++){
					bw.write(m_CodeLocked);
				}
				bw.flush();bw.close();
			}
		}catch (IOException ex) {
			ex.printStackTrace();
		}
		
		try{
			// update information
			if (!getBaseContext().getFileStreamPath("pvz2.txt").exists()){
				FileOutputStream fos = openFileOutput("pvz2.txt", Context.MODE_APPEND);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos),8192);

				// pvz2.txt starts as seven locked codes, 42 characters.
				for(int i = 0; i < UPDATE_MTX_NUM; i++){
					bw.write(m_CodeLocked);
				}
				bw.flush();bw.close();
			}
		}catch (IOException ex) {
			ex.printStackTrace();
		}
		
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Create the GL view
		glSurfaceView = new GLSurfaceView(this);
		// The first view is the GL surface for the download screen; downloadComplete later
		// replaces it with the game view.
		renderer = new ContentDownloadRenderer(this);
		glSurfaceView.setRenderer(renderer);
		setContentView(glSurfaceView);
		downloadActivity = new DownloadActivity(this);	
		String assetPath = "/Android/data/" + getPackageName() + "/files";
		downloadActivity.setAssetPath(assetPath,true);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		ApplicationLifecycle.onActivityStart(this);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		ApplicationLifecycle.onActivityRestoreInstanceState(savedInstanceState, this);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		try
		{
			// An UnsatisfiedLinkError raised while handling the key is logged, and the event is
			// reported as consumed.
			return super.dispatchKeyEvent(event);
		}
		catch (java.lang.UnsatisfiedLinkError e)
		{
			Logging.DEBUG_OUT("MainActivity: exception occured: "+e);
			return true;
		}
	}
	@Override
	public void onResume(){
		super.onResume();	
		if (downloadActivity != null){
			downloadActivity.onResume();
		}
		if (glSurfaceView != null){
			glSurfaceView.onResume();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		ApplicationLifecycle.onActivityRestart(this);
	}	
	
	@Override
	public void onPause(){
		super.onPause();
		if (glSurfaceView != null){
			glSurfaceView.onPause();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	 	ApplicationLifecycle.onActivityStop(this);
	}

	@Override
	public void onDestroy(){
		if (downloadActivity != null){
			downloadActivity.onDestroy();
		}
		if(m_Callback != null)
		{
			m_Callback = null;
		}
		isRunning = false;
		super.onDestroy();
		ApplicationLifecycle.onActivityDestroy(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState ){ 
	    super.onSaveInstanceState(outState ); 
	    ApplicationLifecycle.onActivitySaveInstanceState(outState, this);
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ApplicationLifecycle.onActivityResult(requestCode, resultCode, data, this);
	}
	
	@Override 
	public void onBackPressed() { 
	    if(ApplicationLifecycle.onBackPressed()){
	    	super.onBackPressed();
	    	this.finish();
	    } 
	}

	@Override
	public void onResult(String file,int result) {
		// Forwards the download result to the handler, so the view swap or the exit runs on the
		// handler's thread.
		handler.sendEmptyMessage(result);
	}
	
	/**
	 * Created in a field initializer with the no-argument constructor, so it is bound to the
	 * looper of the thread that builds the activity.
	 */
	private Handler handler =  new Handler(){
		public void handleMessage (Message msg) {
			// -1 signals a finished download
			if (msg.what == -1){
				m_Activity.downloadComplete();
			}
			else{
				m_Activity.finish();
				m_Activity = null;
				downloadActivity.destroyDownloadActvity();
				downloadActivity = null;
				System.exit(0);
			}
	    }
	};
	
	public void downloadComplete(){
		// The view is swapped only while the window has focus; otherwise setViewInResume defers
		// the swap to onWindowFocusChanged.
		if(focus){			
			setViewInResume = false;
			// The new content is the parent of the inherited m_FrameLayout.
			setContentView((View)m_FrameLayout.getParent());
			downloadActivity.destroyDownloadActvity();
			downloadActivity = null;
		}else{
			setViewInResume = true;
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ApplicationLifecycle.onActivityWindowFocusChanged(hasFocus, this);
		
		focus = hasFocus;
		// On regaining focus during a download, the download activity resumes and any deferred
		// view swap is done.
		if (focus && downloadActivity != null){
			downloadActivity.onResume();
			if (setViewInResume){
				setViewInResume = false;
				setContentView((View)m_FrameLayout.getParent());
				downloadActivity.destroyDownloadActvity();
				downloadActivity = null;
			}
		}
		// Once the download activity is gone, on Honeycomb and later, focus gain calls onResume
		// and focus loss calls onPause.
		if (downloadActivity == null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ){
			if( hasFocus ) { onResume(); } else { onPause(); }
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainNonConfigurationInstance() {
	   ApplicationLifecycle.onActivityRetainNonConfigurationInstance();
		   // Returns null, so nothing is kept across a configuration change.
		   return null;
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void startDownloadActivity(GL10 gl) {
		// Passes this activity in three roles together with the caller's GL context.
		downloadActivity.init(this,this,this,gl);
	}

	// Native methods
	public native void nativeTierInfoResponse(int responseCode, String pricePointJSON);
	public native void nativePurchaseResponse(int responseCode);
	public native void nativeAuthenticateResponse(int purchaseId, int responseCode);
	
	public void buyItem(int deployment, final int itemID, final String applicationID ,final String itemName, final String itemCurrency, final String itemLocale, final String campaignID, int updated)
	{
		m_DeploymentId = deployment;
		// Only updated == 1 selects the update path.
		if(updated == 1)
		{
			m_Updated = true;
		}else {
			m_Updated = false;
		}
		
		// Update items map to itemID - MTX_NUM and others to itemID - 1; for example, updated item
		// 8 gives slot 2, and plain item 3 gives slot 2.
		if(m_Updated)
		{
			m_CurrentItem = itemID - MTX_NUM;
		}else {
			m_CurrentItem = itemID - 1;
		}
		m_CurrentItemId = itemID;
		
		// The SDK call runs on the UI thread, and any Error it throws is swallowed; itemID is
		// passed in both item-id positions.
		runOnUiThread(new Runnable() { public void run() {
			try {
				T5Buyer.purchaseRequest(m_Context, m_Callback, itemID, itemID, itemCurrency, itemName, "", "", m_DeploymentId, campaignID, itemLocale, 0, applicationID);
			} catch (Error e) {
			}
		}});
	}

	private void authenticatePurchase() {
		authenticatePurchase(-1);
	}
	
	private void authenticatePurchase(int PurchaseId) {
		// -1 falls back to the stored m_PendingId; if that is also -1, no request is sent.
		final int id = (PurchaseId != -1) ? PurchaseId : Integer.parseInt(m_PendingId);
		
		runOnUiThread(new Runnable() { public void run() {
			try {
				if(id != -1){					
					T5Buyer.authenticatePurchase(m_Context, m_Callback, id, true);				
				}
			} catch (Error e) {
			}
		}});
	}
	
	public void requestTierPrices(final int deploymentID, final String itemCurrency, final String campaignID)
	{
		runOnUiThread(new Runnable() { public void run() {
			try {
				T5Buyer.tierInfoRequest(m_Context, m_Callback, itemCurrency, "", deploymentID, null, campaignID, false);
			} catch (Error e) {
			}
		}});
	}
	
	public class PurchaseResponseCallback extends ResponseCallback {	
		@Override
		protected void onPurchaseRequestCredentialsReceived(int purchaseId) {
			// Credentials arrive before the result, so the purchase id is stored and persisted at
			// once and can be found again after a restart.
			if(m_Updated){
				m_PendingIds[m_CurrentItem] = Integer.toString(purchaseId);
			}else {
				m_PendingItem = Integer.toString(m_CurrentItem);
				m_PendingId = Integer.toString(purchaseId);
			}
			
			writePendingPurchase();
			
		}

		@Override
		protected void onPurchaseRequestResult(int purchaseId, int result,
				boolean authenticationRequired) {
			if(!isRunning){
				return ;
			}
			if(!m_Updated){	
				// Results 0 and 1 record the id if it changed and lead to authentication; any
				// other result is final for the pending pair, so its code is written and the pair
				// is cleared to "-1".
				if(result == 0 || result == 1){
					if(Integer.parseInt(m_PendingId) != purchaseId){
						m_PendingItem = Integer.toString(m_CurrentItem);
						m_PendingId = Integer.toString(purchaseId);
						writePendingPurchase();
					}
					authenticatePurchase();
				}else {
					if(Integer.parseInt(m_PendingId) == purchaseId){
						writeSavedPurchase(Integer.parseInt(m_PendingItem),result);
						m_PendingItem = Integer.toString(-1);
						m_PendingId = Integer.toString(-1);
						writePendingPurchase();
					}
				}
			}else {
				if(result == 0 || result == 1){
					if(Integer.parseInt(m_PendingIds[m_CurrentItem]) != purchaseId){
						m_PendingIds[m_CurrentItem] = Integer.toString(purchaseId);
						writePendingPurchase();
					}
					authenticatePurchase(purchaseId);
				}else {
					// A final result on the update path writes the code for whichever slot holds
					// this id; that slot's pending id is left in place.
					for(int i = 0; i < m_PendingIds.length; i++){
						if(Integer.parseInt(m_PendingIds[i]) == purchaseId){
							writeSavedPurchase(i, result);
							break;
						}
					}
				}
			}
			
			// The native side hears every result that passes the isRunning check, whichever path
			// ran.
			nativePurchaseResponse(result);
		}

		@Override
		protected void onAuthenticatePurchaseResult(int purchaseId,
				int result, boolean isRefund, String billSourceId) {
			if(!isRunning){
				return ;
			}
			int index = 0;
			
			// Update slots are checked first and reported as slot + MTX_NUM; for example, slot 2
			// is reported as 8.
			for(int i = 0; i < m_PendingIds.length; i++){
				if(Integer.parseInt(m_PendingIds[i]) == purchaseId){
					writeSavedPurchase(i, result);
					index = i;
					nativeAuthenticateResponse(index + MTX_NUM, result);
					break;
				}
			}
			
			// A match on the single pending pair is reported with index, which is still 0 unless
			// an update slot also matched.
			if(Integer.parseInt(m_PendingId) == purchaseId){
				writeSavedPurchase(Integer.parseInt(m_PendingItem),result);
				m_PendingItem = Integer.toString(-1);
				m_PendingId = Integer.toString(-1);
				writePendingPurchase();
				nativeAuthenticateResponse(index, result);
			}
		}

		@Override
		protected void onTierInfoRequestResult(int result, String tierInfo) {
			if(!isRunning){
				return ;
			}
			// A null or unparseable tierInfo turns result 1 into -1; other results are passed on
			// unchanged.
			if(tierInfo == null || !extractItemsInfo(tierInfo)){
				if(result == 1){
					result = -1;
				}
			}
			nativeTierInfoResponse(result, tierInfo);

		}

		@Override
		protected void onBillOptionsAvailableResult(int result, boolean isAvailable) {

		}
	};
	
	/**
	 * Rewrites both pending files in full (MODE_PRIVATE truncates them), in the same formats that
	 * onCreate reads.
	 */
	private void writePendingPurchase(){
		try{
			FileOutputStream fos = openFileOutput("t5sdk.txt", Context.MODE_PRIVATE);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos),8192);
			bw.write(m_PendingItem);bw.write(":");bw.write(m_PendingId);
			bw.flush();
			bw.close();
		}catch (IOException ex) {
			ex.printStackTrace();
		}
		
		try{
			FileOutputStream fos = openFileOutput("t5sdk2.txt", Context.MODE_PRIVATE);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos),8192);
			for(int i=0; i<UPDATE_MTX_NUM; i++){
				bw.write(Integer.toString(i));
				bw.write(":");
				bw.write(m_PendingIds[i]);
				if(i!=(UPDATE_MTX_NUM - 1)){
					bw.newLine();
				}
			}
			bw.flush();
			bw.close();
		}catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	private void writeSavedPurchase(int index, int result){
		// Slots 0 to 5 rewrite pvz.txt, and slots 0 to 6 also rewrite pvz2.txt, so slot 6 touches
		// only pvz2.txt.
		if(index < MTX_NUM){
			try{
				FileInputStream fis = openFileInput("pvz.txt" );
				DataInputStream dis = new DataInputStream(fis);
				BufferedReader br = new BufferedReader(new InputStreamReader(dis),8192);
				String tempString = br.readLine();
				FileOutputStream fos;
				BufferedWriter bw;
				// For the last slot (5), result 2 rewrites all six codes as unlocked; any other
				// result keeps characters 0 to 30 and appends the locked code.
				if(index == MTX_NUM - 1){
					fos = openFileOutput("pvz.txt", Context.MODE_PRIVATE);
					bw = new BufferedWriter(new OutputStreamWriter(fos),8192);
					
					if(result == 2){
						for(int i = 0; i < MTX_NUM; i++){
							bw.write(m_CodeUnlocked);
						}
					}else {
						bw.write(tempString.substring(0,index*CODE_NUM)+m_CodeLocked);
					}
					
					bw.flush();bw.close();
				}else{
					String result_string;
					// Other slots are spliced; for example, slot 1 keeps characters 0 to 6,
					// inserts the new code and keeps characters from 12 on.
					if(result == 2){
						result_string = tempString.substring(0,index*CODE_NUM)+m_CodeUnlocked+tempString.substring((index+1)*CODE_NUM);
					}else {
						result_string =	tempString.substring(0,index*CODE_NUM)+m_CodeLocked+tempString.substring((index+1)*CODE_NUM);
					}
					
					fos = openFileOutput("pvz.txt", Context.MODE_PRIVATE);
					bw = new BufferedWriter(new OutputStreamWriter(fos),8192);
					bw.write(result_string);
					bw.flush();bw.close();
				}
			}catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		if(index < UPDATE_MTX_NUM){
			try{
				FileInputStream fis = openFileInput("pvz2.txt" );
				DataInputStream dis = new DataInputStream(fis);
				BufferedReader br = new BufferedReader(new InputStreamReader(dis),8192);
				String tempString = br.readLine();
				
				// pvz2.txt always receives the waiting code here, whatever the result;
				// erasePurchaseState later writes the final code.
				String result_string =	tempString.substring(0,index*CODE_NUM)+m_CodeWaiting+tempString.substring((index+1)*CODE_NUM);
				FileOutputStream fos = openFileOutput("pvz2.txt", Context.MODE_PRIVATE);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos),8192);
				bw.write(result_string);
				bw.flush();bw.close();
				
			}catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	private void erasePurchaseState(int index, int result){
		try {
			if(index<UPDATE_MTX_NUM){
				FileInputStream fis = openFileInput("pvz2.txt" );
				DataInputStream dis = new DataInputStream(fis);
				BufferedReader br = new BufferedReader(new InputStreamReader(dis),8192);
				String tempString = br.readLine();
				
				// Result 2 gives the unlocked code and anything else gives the locked one, except
				// that deployment 133 with slot 1 is kept locked.
				String result_string = (result == 2)?m_CodeUnlocked:m_CodeLocked;
				if(m_DeploymentId == 133 && result == 2 && index == 1){
					result_string = m_CodeLocked;
				}
				
				result_string =	tempString.substring(0,index*CODE_NUM)+result_string+tempString.substring((index+1)*CODE_NUM);
				FileOutputStream fos = openFileOutput("pvz2.txt", Context.MODE_PRIVATE);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos),8192);
				bw.write(result_string);
				bw.flush();bw.close();
				
				// Clearing the slot's pending id and persisting it stops authenticatePurchases
				// from sending the id again.
				m_PendingIds[index] = Integer.toString(-1);
				writePendingPurchase();
			}
		}catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	private int getPendingId(){
		// These getters parse the stored strings, so "-1" comes back as -1.
		return Integer.parseInt(m_PendingId);
	}
	private int getPendingId(int index){
		return Integer.parseInt(m_PendingIds[index]);
	}
	private int getPendingItem(){
		return Integer.parseInt(m_PendingItem);
	}
	
	private boolean isLocked(int index, boolean update){
		// Starts as locked; only an exact unlocked code returns false, so a waiting code counts as
		// locked, and an IOException leaves it locked.
		boolean result = true;
		try {
			FileInputStream fis;
			if(update)
				fis = openFileInput("pvz2.txt");
			else 
				fis = openFileInput("pvz.txt");;
			
			DataInputStream dis = new DataInputStream(fis);
			BufferedReader br = new BufferedReader(new InputStreamReader(dis),8192);
			
			String tempString = br.readLine();
			String result_string = tempString.substring(index*CODE_NUM,(index+1)*CODE_NUM);
			if(result_string.equals(m_CodeUnlocked))
				result = false;
			
			if(br != null){
				br.close();
			}
		}catch (IOException ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	private boolean isWaiting(int index, boolean update){
		// Starts false; only an exact waiting code returns true.
		boolean result = false;
		try {
			FileInputStream fis;
			if(update)
				fis = openFileInput("pvz2.txt");
			else 
				fis = openFileInput("pvz.txt");;
			
			DataInputStream dis = new DataInputStream(fis);
			BufferedReader br = new BufferedReader(new InputStreamReader(dis),8192);
			
			String tempString = br.readLine();
			String result_string = tempString.substring(index*CODE_NUM,(index+1)*CODE_NUM);
			
			if(result_string.equals(m_CodeWaiting))
				result = true;
			
			if(br != null){
				br.close();
			}
		}catch (IOException ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	// Parses the tier price info into the per-item price arrays
	private boolean extractItemsInfo(String tierInfo)
	{
		// Each entry is read as the quoted number after "RequestPrice", then the quoted value
		// after "BillingPrice", then the quoted value after "Currency"; returns false on empty
		// input, no "RequestPrice" at all, or a non-numeric price point.
		if (tierInfo.equals("")) { return false; }

		int i = tierInfo.indexOf("RequestPrice");
		if(i < 0)
		{ 
			return false; 
		}

		while ((i < tierInfo.length()) && (i >= 0)) {
			int j = 0;
			int k = 0;

			j = i;
			j = tierInfo.indexOf("\"", j);
			k = tierInfo.indexOf("\"", j + 1);
			int pricePointIndex = 0;
			try { pricePointIndex = Integer.parseInt(tierInfo.substring(
						j + 1, k));
			} catch (NumberFormatException e) { return false; }

			// The next "/" marks the end of the current entry.
			int nextRequestIndex = tierInfo.indexOf("/", i);
			
			//get price
			int billingIndex = tierInfo.indexOf("BillingPrice", i);
			// An entry with no "BillingPrice" before its "/" is skipped, and the search resumes
			// after that "/".
			if(billingIndex == -1 || billingIndex >= nextRequestIndex)
			{				
				i = tierInfo.indexOf("RequestPrice", nextRequestIndex);
				continue;
			}
			j = tierInfo.indexOf("\"", billingIndex);
			k = tierInfo.indexOf("\"", j + 1);						
			String price = tierInfo.substring(j + 1, k);												
			
			//get currency
			nextRequestIndex = tierInfo.indexOf("Currency", billingIndex);
			j = tierInfo.indexOf("\"", nextRequestIndex);
			k = tierInfo.indexOf("\"", j + 1);						
			String currency = tierInfo.substring(j + 1, k);			
			

			// Only price points 7 to 12 are stored, at pricePointIndex - 6, so slots 1 to 6 can be
			// filled and slot 0 is never filled here; for example, price point 8 fills slot 2 with
			// m_Id "8".
			if(pricePointIndex > MTX_NUM && pricePointIndex < (UPDATE_MTX_NUM + MTX_NUM))
			{				
				int index = pricePointIndex - MTX_NUM;

				if ((index < m_Currency.length))
				{
					m_Currency[index] = currency;
					m_Price[index] = price;
					m_Valid[index] = true;
					m_Id[index] = Integer.toString(pricePointIndex);
				}
			}
			
			// next item
			i = tierInfo.indexOf("RequestPrice", nextRequestIndex);
		}
		return true;
	}
	
	private void authenticatePurchases() {
		// Sends one authentication request for each update slot whose pending id is not -1.
		for(int i = 0; i<m_PendingIds.length; i++){
			if(Integer.parseInt(m_PendingIds[i])!=-1){
				authenticatePurchase(Integer.parseInt(m_PendingIds[i]));
			}
		}
	}
	
	private String getCurrency(int index)
	{
		String result = "";

		// Out-of-range or unfilled slots give "", and getId gives "-1".
		if ((index < 0) || (index >= UPDATE_MTX_NUM))
		{
			return result;
		}

		if (m_Valid[index])
		{
			result = m_Currency[index];
		}
		return result;
	}
	
	private String getId(int index)
	{
		String result = "-1";

		if ((index < 0) || (index >= UPDATE_MTX_NUM))
		{
			return result;
		}

		if (m_Valid[index])
		{
			result = m_Id[index];
		}
		return result;
	}
	
	private String getPrice(int index)
	{
		String result = "";

		if ((index < 0) || (index >= UPDATE_MTX_NUM))
		{
			return result;
		}

		if (m_Valid[index])
		{
			result = m_Price[index];
		}
		return result;
	}
	
	private boolean isValid(int index)
	{
		boolean result = false;

		// Out-of-range indexes count as not valid.
		if ((index < 0) || (index >= UPDATE_MTX_NUM))
		{
			return result;
		}

		result = m_Valid[index];
		return result;
	}
	
	public void internalLogEAServer(int eventType, int keyType01, String keyValue01, int keyType02, String keyValue02)
	{	
		// Builds a map of the five keys and logs it as a custom event; it does nothing when
		// Tracking.getComponent() returns null.
		Tracking s = Tracking.getComponent();
		if(s!=null)
	   	{
			//logEvent
			HashMap<String,String> event = new HashMap<String,String>();
			event.put("eventType", String.valueOf(eventType));
			event.put("keyType01", String.valueOf(keyType01));
			event.put("keyValue01",	keyValue01);
			event.put("keyType02", String.valueOf(keyType02));
			event.put("keyValue02",	keyValue02);
			s.logEvent("SYNERGYTRACKING::CUSTOM",event);
	   	}
	}
	
	public void enableTracking(boolean enable) {
		// Does nothing when no Tracking component is available.
		Tracking s = Tracking.getComponent();
		if(s!=null)
	   	{
			s.setEnable(enable);
	   	}
	}
}
