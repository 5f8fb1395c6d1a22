/*
 * Robolectric tests that call MainActivity's private game-side methods by reflection, or T5Buyer
 * directly. They check the native calls the game reports and the requests BillingServer receives.
 * Each test starts from the fresh game and server that GameTestBase sets up.
 */
package com.cp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.lang.reflect.Field;

import org.junit.Test;

import standin.BillingServer;
import standin.ShadowMainActivity;
import t5.sdk.BillOptionsAvailableResultCodes;
import t5.sdk.ResponseCallback;
import t5.sdk.T5Buyer;

/** The game's t5.sdk calls (tier prices, authenticate purchase, bill options available). */
public class GameCallsTest extends GameTestBase {

	@Test
	public void tierPricesReachTheGameAndFillTheItems() throws Exception {
		// The SDK answers on its own thread, so the native call is awaited rather than read at
		// once.
		main.requestTierPrices(133, "USD", "c1");
		String call = waitForCall("nativeTierInfoResponse ");
		assertTrue(call, call.startsWith("nativeTierInfoResponse 1 <TierInfo"));
		assertTrue(BillingServer.requests().contains("/TierInfoRequest/1001null"));
		// price points 7..12 are the items 1..6
		assertEquals("0.99", game("getPrice", 1));
		assertEquals("USD", game("getCurrency", 1));
		assertEquals("7", game("getId", 1));
		assertEquals("4.99", game("getPrice", 6));
		assertEquals("12", game("getId", 6));
		// Slot 0 is not filled from any price point, so it stays invalid with id -1.
		assertEquals(Boolean.FALSE, game("isValid", 0));
		assertEquals("-1", game("getId", 0));
	}

	@Test
	public void tierPricesWithoutServerGiveConnectionError() throws Exception {
		// With the server down, T5Buyer gets no answer and reports CONNECTION_ERROR with a null
		// text, which the game passes on as shown below.
		BillingServer.stop();
		main.requestTierPrices(133, "USD", "c1");
		assertEquals("nativeTierInfoResponse -1 null", waitForCall("nativeTierInfoResponse "));
		assertEquals(Boolean.FALSE, game("isValid", 1));
	}

	@Test
	public void authenticateByTheGameUnlocksOnlyOncePaid() throws Exception {
		// m_PendingIds is private, so slot 1 is marked pending with purchase id 5 through
		// reflection before authentication is requested.
		Field pending = MainActivity.class.getDeclaredField("m_PendingIds");
		pending.setAccessible(true);
		((String[]) pending.get(main))[1] = "5";

		game("authenticatePurchases");
		// the pending id of slot 1 is reported as item 1 + MTX_NUM
		assertEquals("nativeAuthenticateResponse 7 1", waitForCall("nativeAuthenticateResponse "));
		// While the purchase is unpaid, the item stays locked.
		assertEquals(Boolean.TRUE, game("isLocked", 1, false));

		// Clearing the recorded calls lets the second waitForCall see only the new response. The
		// paid round first shows a dialog, and no native call is made until its OK is clicked.
		ShadowMainActivity.clear();
		BillingServer.setPaid(true);
		game("authenticatePurchases");
		AlertDialog done = dialogTitled("Purchase complete");
		assertEquals("Your item is unlocked.", shadowOf(done).getMessage().toString());
		assertTrue(ShadowMainActivity.calls().isEmpty());
		click(done, AlertDialog.BUTTON_POSITIVE);
		assertEquals("nativeAuthenticateResponse 7 2", waitForCall("nativeAuthenticateResponse "));
		assertEquals(Boolean.FALSE, game("isLocked", 1, false));
	}

	@Test
	public void billOptionsAvailableReachesTheCallback() throws Exception {
		final int[] result = {0};
		// Single-element arrays let the anonymous callback store its results. available starts
		// true so the false below proves the callback ran, and the wait ends on result's first
		// non-zero code.
		final boolean[] available = {true};
		T5Buyer.billOptionsAvailable(main, new ResponseCallback() {
			protected void onBillOptionsAvailableResult(int code, boolean isAvailable) {
				result[0] = code;
				available[0] = isAvailable;
			}

			protected void onPurchaseRequestCredentialsReceived(int purchaseId) {
			}

			protected void onPurchaseRequestResult(int purchaseId, int code, boolean authenticationRequired) {
			}

			protected void onAuthenticatePurchaseResult(int purchaseId, int code, boolean isRefund, String billSourceId) {
			}

			protected void onTierInfoRequestResult(int code, String tierInfo) {
			}
		}, "key", "", 0, "ref", "");
		waitFor(new Check() {
			public boolean done() {
				return result[0] != 0;
			}
		});
		// the SDK finds no device service here, so it never reaches the server
		assertEquals(BillOptionsAvailableResultCodes.CONNECTION_ERROR, result[0]);
		assertFalse(available[0]);
	}

	private Object game(String name, Object... args) throws Exception {
		return call(MainActivity.class, main, name, args);
	}
}
