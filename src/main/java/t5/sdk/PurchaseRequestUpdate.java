/*
 * Reports to the billing server how an open purchase ended. The constructor only stores the
 * status, up to five details, an optional bill option and the purchase id; execute then builds the
 * request on a new thread. The query text is RSA-encrypted with Protector.rsaEncrypt and added to
 * the PurchaseRequestUpdate service URL, which HTTPHelper.callURL requests once. The answer is
 * ignored, and any failure is only logged, so the caller never learns whether the update arrived.
 */
package t5.sdk;

import android.content.Context;

/**
 * Tells the billing server how an open purchase request ended (e.g. -902 cancelled by the user,
 * -903 no display could be shown).
 */
final class PurchaseRequestUpdate {
	private static final String LOG_TAG = "PurchaseRequestUpdate";
	private final Context context;
	private final int status;
	/**
	 * Always five slots, detail1 to detail5 in order; a null slot adds nothing to the query, so
	 * only the details given are sent, in their order.
	 */
	private final String[] details;
	/**
	 * Optional: when null, the query gets no bill option part at all.
	 */
	private final Integer billOptionID;
	private final int purchaseID;

	PurchaseRequestUpdate(Context context, int status, String detail1, String detail2, String detail3, String detail4, String detail5, Integer billOptionID, int purchaseID) {
		this.context = context;
		this.status = status;
		this.details = new String[] { detail1, detail2, detail3, detail4, detail5 };
		this.billOptionID = billOptionID;
		this.purchaseID = purchaseID;
	}

	/**
	 * Sends the update off the main thread.
	 */
	void execute() {
		new Thread() {
			public void run() {
				try {
					String operation = Deployment.serverURI + Deployment.purchaseRequestUpdateWS + QueuedPurchaseRequestUpdate.decodeString("") + Deployment.UBAppID;
					StringBuilder queryStr = new StringBuilder(JavaScriptInterface.xorString("")).append(Deployment.SAK)
						.append(QueuedPurchaseRequestUpdate.decodeString("")).append(purchaseID)
						.append(JavaScriptInterface.xorString("")).append(status)
						.append(billOptionID != null ? QueuedPurchaseRequestUpdate.decodeString("") + billOptionID : "");
					for (String detail : details) {
						queryStr.append(detail != null ? JavaScriptInterface.xorString("") + detail : "");
					}

					String finalString = operation + QueuedPurchaseRequestUpdate.decodeString("") + Protector.rsaEncrypt(queryStr.toString());
					HTTPHelper.callURL(context, finalString);
				} catch (Exception e) {
					LogHelper.error(LOG_TAG, T5Buyer.decodeString(""), e);
				}
			}
		}.start();
	}
}
