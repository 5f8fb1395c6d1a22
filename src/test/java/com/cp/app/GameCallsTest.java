package com.cp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.valvizo.pvz_embed_latam.Main;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BillingServer;
import standin.ShadowMainActivity;
import t5.sdk.BillOptionsAvailableResultCodes;
import t5.sdk.HostFiles;
import t5.sdk.ResponseCallback;
import t5.sdk.T5Buyer;

/** Issue 4: the game's t5.sdk calls (tier prices, authenticate purchase, bill options available). */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
	private ActivityController<Main> controller;
	private Main activity;

	@Before
	public void setUp() {
		BillingServer.start();
		BillingServer.reset();
		ShadowMainActivity.clear();
		controller = Robolectric.buildActivity(Main.class).setup();
		activity = controller.get();
		HostFiles.useFilesDir(activity);
	}

	@After
	public void tearDown() {
		activity.finish();
		controller.pause().stop().destroy();
		BillingServer.start();
	}

	@Test
	public void tierPricesReachTheGameAndFillTheItems() throws Exception {
		activity.requestTierPrices(133, "USD", "c1");
		String call = waitForCall("nativeTierInfoResponse ");
		assertTrue(call, call.startsWith("nativeTierInfoResponse 1 <TierInfo"));
		assertTrue(BillingServer.requests().contains("/TierInfoRequest/1001null"));
		// price points 7..12 are the items 1..6
		assertEquals("0.99", call("getPrice", 1));
		assertEquals("USD", call("getCurrency", 1));
		assertEquals("7", call("getId", 1));
		assertEquals("4.99", call("getPrice", 6));
		assertEquals("12", call("getId", 6));
		assertEquals(Boolean.FALSE, call("isValid", 0));
		assertEquals("-1", call("getId", 0));
	}

	@Test
	public void tierPricesWithoutServerGiveConnectionError() throws Exception {
		BillingServer.stop();
		activity.requestTierPrices(133, "USD", "c1");
		assertEquals("nativeTierInfoResponse -1 null", waitForCall("nativeTierInfoResponse "));
		assertEquals(Boolean.FALSE, call("isValid", 1));
	}

	@Test
	public void authenticateByTheGameUnlocksOnlyOncePaid() throws Exception {
		Field pending = MainActivity.class.getDeclaredField("m_PendingIds");
		pending.setAccessible(true);
		((String[]) pending.get(activity))[1] = "5";

		call("authenticatePurchases");
		// the pending id of slot 1 is reported as item 1 + MTX_NUM
		assertEquals("nativeAuthenticateResponse 7 1", waitForCall("nativeAuthenticateResponse "));
		assertEquals(Boolean.TRUE, call("isLocked", 1, false));

		ShadowMainActivity.clear();
		BillingServer.setPaid(true);
		call("authenticatePurchases");
		AlertDialog done = waitForDialog("Purchase complete");
		assertEquals("Your item is unlocked.", shadowOf(done).getMessage().toString());
		assertTrue(ShadowMainActivity.calls().isEmpty());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("nativeAuthenticateResponse 7 2", waitForCall("nativeAuthenticateResponse "));
		assertEquals(Boolean.FALSE, call("isLocked", 1, false));
	}

	@Test
	public void billOptionsAvailableReachesTheCallback() throws Exception {
		final int[] result = {0};
		final boolean[] available = {true};
		T5Buyer.billOptionsAvailable(activity, new ResponseCallback() {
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
		for (int i = 0; i < 100 && result[0] == 0; i++) {
			pause();
		}
		// the given code reads the device through hidden service names, so it never reaches the server
		assertEquals(BillOptionsAvailableResultCodes.CONNECTION_ERROR, result[0]);
		assertFalse(available[0]);
	}

	@Test
	public void attributeValueIsTheQuotedTextAfterItsName() throws Exception {
		String text = "<TierInfo ResultID=\"-3\" Available=\"true\"/>";
		assertEquals("-3", sdk("FileManagerT5", "getAttributeValue", text, "ResultID"));
		assertEquals("true", sdk("FileManagerT5", "getAttributeValue", text, "Available"));
		assertNull(sdk("FileManagerT5", "getAttributeValue", text, "Missing"));
		// an empty name (the hidden names) gives the first attribute
		assertEquals("-3", sdk("FileManagerT5", "getAttributeValue", text, ""));
	}

	@Test
	public void callURLGivesNullWhenTheAnswerIsNotOk() throws Exception {
		assertNull(sdk("HTTPHelper", "callURL", activity, "http://127.0.0.1:" + BillingServer.PORT + "/missing"));
	}

	private Object call(String name, Object... args) throws Exception {
		return invoke(MainActivity.class, activity, name, args);
	}

	private static Object sdk(String type, String name, Object... args) throws Exception {
		return invoke(Class.forName("t5.sdk." + type), null, name, args);
	}

	private static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception {
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static void pause() throws InterruptedException {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String waitForCall(String prefix) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (String call : ShadowMainActivity.calls()) {
				if (call.startsWith(prefix)) {
					return call;
				}
			}
			pause();
		}
		fail("no " + prefix + "in " + ShadowMainActivity.calls());
		return null;
	}

	private static AlertDialog waitForDialog(String title) throws Exception {
		for (int i = 0; i < 100; i++) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
				return dialog;
			}
			pause();
		}
		fail("no dialog " + title);
		return null;
	}
}
