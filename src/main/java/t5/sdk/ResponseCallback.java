/*
 * The game subclasses this and hands an instance to T5Buyer, which either keeps it in
 * Purchase.callback or wraps it in a main-looper Handler that picks the method by the call's name.
 */
package t5.sdk;

/** The game's side of the SDK calls: each result of T5Buyer's calls arrives here on the main thread. */
public abstract class ResponseCallback {
	protected abstract void onPurchaseRequestCredentialsReceived(int purchaseId);

	protected abstract void onPurchaseRequestResult(int purchaseId, int result, boolean authenticationRequired);

	protected abstract void onAuthenticatePurchaseResult(int purchaseId, int result, boolean isRefund, String billSourceId);

	protected abstract void onTierInfoRequestResult(int result, String tierInfo);

	protected abstract void onBillOptionsAvailableResult(int result, boolean isAvailable);
}
