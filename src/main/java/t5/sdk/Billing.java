/*
 * Static state, shared across the package, holding the last parsed Billing reply: parseJSON
 * replaces it and the getters read it.
 */
package t5.sdk;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The answer of the purchase request: its result, its display and the bill options the user can choose.
 */
final class Billing {
	static int resultID = -1;
	static Display display = null;
	static String localJSON = null;
	static int currentBillOption = 0; // the bill option the user looks at; a new purchase request starts at 0
	private static ArrayList<BillOption> billOptions = new ArrayList<BillOption>();

	static void parseJSON(String result) {
		// Everything is reset first, so a null or unparsable reply leaves resultID at -1 with no
		// display and no options, while localJSON still keeps the raw text.
		resultID = -1;
		display = null;
		billOptions = new ArrayList<BillOption>();
		localJSON = result;
		try {
			JSONObject json = result == null ? null : new JSONObject(result).optJSONObject("Billing");
			if (json != null) {
				resultID = json.optInt("@ResultID");
				// Purchase.PurchaseID changes only when the reply carries this attribute.
				if (json.has("@PurchaseID")) Purchase.PurchaseID = json.optInt("@PurchaseID");
				if (json.optJSONObject("Display") != null) display = new Display(json.optJSONObject("Display"));
				for (JSONObject billOption : JSONHelper.getChildren(json, "BillOption")) {
					billOptions.add(new BillOption(billOption));
				}
			}
		} catch (Exception e) {
			LogHelper.error(Billing.class.getSimpleName(), T5Buyer.decodeString(""), e);
		}
	}

	static BillOption getCurrentBillOption() {
		// An index past the end gives null: with two options, index 2 returns null.
		return currentBillOption < billOptions.size() ? billOptions.get(currentBillOption) : null;
	}

	static boolean hasBillOptions() {
		return billOptions.size() > 0;
	}

	static int numberOfBillOptions() {
		return billOptions.size();
	}
}
