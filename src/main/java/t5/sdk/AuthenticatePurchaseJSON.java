/*
 * Keeps the fields of the latest AuthenticatePurchase JSON response in static state shared across
 * the SDK. parseAuthenticatePurchaseJson overwrites that state from a response and
 * resetAuthenticatePurchaseJson clears it. getResultID, getGoodUser, getClientDisplayText and
 * getDisplay each parse a string they are given without touching the stored fields.
 * applyStepProcessingTimes copies the first instruction step's timing into Deployment.
 */
package t5.sdk;

import org.json.JSONObject;

final class AuthenticatePurchaseJSON {
	protected static Display			display						= null;
	/**
	 * Zero is both the default and the value left after a reset.
	 */
	protected static int				resultID					= 0;
	protected static int				userSuccessProbability		= 0;
	protected static int				ISID						= 0;
	protected static boolean			goodUser					= false;
	protected static String				result						= null;
	protected static boolean			receivedAtLeastOneResponse	= false;
	protected static InstructionSet		instructionSet				= null;

	/**
	 * Returns 0 for a null or malformed string and when the AuthenticatePurchase object is
	 * missing, the same value as a real result ID of 0.
	 */
	protected static int getResultID(String result) {
		int resultID = 0;
		if (result != null) try {
			JSONObject json = new JSONObject(result);
			json = json.optJSONObject("AuthenticatePurchase");
			if (json != null) resultID = json.optInt("@ResultID");
		} catch (Exception e) {
			LogHelper.error(Result.decodeString(""), IconManager.decodeString(""), e);
		}
		return resultID;
	}
	
	/**
	 * A null display throws inside the try and yields false.
	 */
	static boolean isDisplayUrlLoadable(){
		boolean loadable = false;
		try {
			loadable = display.checkLoadUrl();
		} catch (Exception e) {
		}
		return loadable;
	}

	protected static void parseAuthenticatePurchaseJson(String result) {
		try {
			if (result != null) {
				// Set before parsing, so even malformed JSON counts as a received response.
				receivedAtLeastOneResponse = true;
				JSONObject json = new JSONObject(result);
				json = json.optJSONObject("AuthenticatePurchase");
				// Without an AuthenticatePurchase object, every field keeps the value from the
				// previous response.
				if (json != null) {
					resultID = json.optInt("@ResultID");
					userSuccessProbability = json.optInt("@UserSucessProbability");
					goodUser = json.optBoolean("@GoodUser");
					Purchase.goodUser = goodUser;
					JSONObject displayJson = json.optJSONObject("Display");
					if (displayJson != null) {
						// Only a Display that does not auto-execute is parsed in full; an
						// auto-execute one keeps just its flag.
						if (!displayJson.optBoolean("@AutoExecute")) {
							display = new Display(displayJson);
						} else {
							display = new Display();
							display.autoExecute = displayJson.optBoolean("@AutoExecute");
						}
					} else
						display = null;
					JSONObject instructionSetJson = json.optJSONObject("InstructionSet");
					// Cleared first so that a response without an InstructionSet does not keep the
					// previous set.
					instructionSet = null;
					if (instructionSetJson != null) instructionSet = new InstructionSet(instructionSetJson);
				}
			}
		} catch (Exception e) {
			LogHelper.error(Result.decodeString(""), IconManager.decodeString(""), e);
		}
	}

	protected static void resetAuthenticatePurchaseJson() {
		try {
			display = null;
			resultID = 0;
			userSuccessProbability = 0;
			ISID = 0;
			result = null;
			goodUser = false;
			receivedAtLeastOneResponse = false;
			instructionSet = null;
		} catch (Exception e) {
			LogHelper.error(AuthenticatePurchaseJSON.class.getSimpleName(), IconManager.decodeString(""), e);
		}
	}

	protected static boolean getGoodUser(String result) {
		boolean goodUser = false;
		if (result != null) try {
			JSONObject json = new JSONObject(result);
			json = json.optJSONObject("AuthenticatePurchase");
			if (json != null) goodUser = json.optBoolean("@GoodUser");
		} catch (Exception e) {
			LogHelper.error(Result.decodeString(""), IconManager.decodeString(""), e);
		}
		return goodUser;
	}

	protected static String getClientDisplayText(String result) {
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				json = json.optJSONObject("AuthenticatePurchase");
				if (json != null) return json.optString("@ClientDisplayText", null);
			} catch (Exception e) {
				LogHelper.error(AuthenticatePurchaseJSON.class.getSimpleName(), Result.decodeString(""), e);
			}
		}
		return null;
	}

	/**
	 * Returns the first step's displayText1, or null when the text is empty or the set or step
	 * list is missing; in the last case the exception is logged.
	 */
	protected static String getPendingText() {
		try {
			if (instructionSet.instructionSetSteps.get(0).display.displayText1 != null && instructionSet.instructionSetSteps.get(0).display.displayText1.length() > 0)
				return instructionSet.instructionSetSteps.get(0).display.displayText1;
		} catch (Exception e) {
			LogHelper.error(AuthenticatePurchaseJSON.class.getSimpleName(), Result.decodeString(""), e);
		}
		return null;
	}
	
	/**
	 * Each of the two timings takes the first step's value when it is nonzero and the original
	 * otherwise; any exception, such as an empty step list, restores both originals.
	 */
	static void applyStepProcessingTimes(){
		try{
			if(instructionSet != null && instructionSet.instructionSetSteps.get(0).processingTime != 0)
			{
				Deployment.processingTime = instructionSet.instructionSetSteps.get(0).processingTime;
			}else{
				Deployment.processingTime = Deployment.originalProcessingTime;
			}
			
			if(instructionSet != null && instructionSet.instructionSetSteps.get(0).processingTimeInterval != 0){
				Deployment.processingTimeIntervals = instructionSet.instructionSetSteps.get(0).processingTimeInterval;
			}else{
				Deployment.processingTimeIntervals = Deployment.originalProcessingTimeInterval;
			}
		}catch(Exception e){
			Deployment.processingTime = Deployment.originalProcessingTime;
			Deployment.processingTimeIntervals = Deployment.originalProcessingTimeInterval;
		}
	}

	/**
	 * Also returns null for a Display marked auto-execute.
	 */
	protected static Display getDisplay(String result) {
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				json = json.optJSONObject("AuthenticatePurchase");
				if (json != null) {
					json = json.optJSONObject("Display");
					if (json == null) return null;
					if (!json.optBoolean("@AutoExecute")) return new Display(json);
				}
			} catch (Exception e) {
				LogHelper.error(Result.decodeString(""), IconManager.decodeString(""), e);
			}
		}
		return null;
	}

	static boolean hasInstructionSteps() {
		if (instructionSet != null && instructionSet.instructionSetSteps != null && instructionSet.instructionSetSteps.size() > 0) return true;
		return false;
	}
}
