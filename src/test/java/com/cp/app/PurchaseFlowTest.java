package com.cp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.widget.TextView;

import com.valvizo.pvz_embed_latam.Main;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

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
import t5.sdk.HostFiles;

/** Issue 5: the purchase flow from MainActivity.buyItem, against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {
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
	}

	@Test
	public void buyUnpaidGivesCredentialsPollsAndReturnsPendingWhenProcessingTimeIsOver() throws Exception {
		buy(1);
		AlertDialog offer = dialogTitled("Carrier billing");
		assertEquals("Charge it to your phone bill?", ((TextView) shadowOf(offer).getView()).getText().toString());
		assertEquals("Buy", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Other option", offer.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Cancel", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		click(offer, AlertDialog.BUTTON_POSITIVE);
		long start = SystemClock.uptimeMillis();
		int id = BillingServer.lastPurchaseId();
		assertEquals("0:" + id, file("t5sdk.txt"));
		AlertDialog pending = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(pending instanceof ProgressDialog && pending.isShowing());
		assertEquals("Waiting for the payment", shadowOf(pending).getMessage().toString());

		waitForCall("nativePurchaseResponse 1");
		// processingTime in deployment.properties: polling stops only once it has passed
		assertTrue(SystemClock.uptimeMillis() - start >= 3000);
		assertTrue(count("/AuthenticatePurchase/") >= 2);
		assertFalse(pending.isShowing());
		assertEquals("0:" + id, file("t5sdk.txt"));
	}

	@Test
	public void buyPaidShowsSuccessAndUnlocksTheItem() throws Exception {
		BillingServer.setPaid(true);
		buy(2);
		click(dialogTitled("Carrier billing"), AlertDialog.BUTTON_POSITIVE);

		AlertDialog success = dialogTitled("Purchase complete");
		assertEquals("OK", success.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(success, AlertDialog.BUTTON_POSITIVE);

		waitForCall("nativePurchaseResponse 2");
		assertEquals("16e4ac", file("pvz.txt").substring(6, 12));
		assertEquals("-1:-1", file("t5sdk.txt"));
	}

	@Test
	public void cancelSendsUpdateAndReturnsMinus902AfterCyclingBillOptions() throws Exception {
		buy(1);
		AlertDialog first = dialogTitled("Carrier billing");
		click(first, AlertDialog.BUTTON_NEUTRAL);
		AlertDialog second = dialogTitled("Prepaid credit");
		assertEquals("Terms", second.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(second, AlertDialog.BUTTON_NEUTRAL);

		AlertDialog again = dialogTitled("Carrier billing");
		assertTrue(again != first);
		click(again, AlertDialog.BUTTON_NEGATIVE);

		waitForCall("nativePurchaseResponse -902");
		waitFor(new Check() { public boolean done() { return count("/PurchaseRequestUpdate/") == 1; } });
	}

	@Test
	public void noBillOptionRetriesAndCancelReturnsTheBillingResult() throws Exception {
		BillingServer.setNoBillOption(true);
		buy(1);
		AlertDialog none = dialogTitled("No payment method");
		click(none, AlertDialog.BUTTON_POSITIVE);
		waitFor(new Check() { public boolean done() { return count("/PurchaseRequest/") == 2; } });

		AlertDialog retried = dialogTitled("No payment method");
		assertTrue(retried != none);
		click(retried, AlertDialog.BUTTON_NEGATIVE);
		waitForCall("nativePurchaseResponse -4");
	}

	private static final String ONE_OF_EACH = "{\"Billing\":{\"@ResultID\":1,\"@PurchaseID\":77,\"BillOption\":{\"@BillOptionID\":5,"
			+ "\"Display\":{\"@Title\":\"T\",\"@LoadURL\":\"ftp://127.0.0.1/x\",\"Button\":{\"@ID\":1,\"@Type\":\"Execute\",\"@Text\":\"Buy\"}},"
			+ "\"InstructionSet\":{\"@ISID\":9,\"InstructionSetStep\":{\"@Method\":\"APIRequestTimer\",\"@Function\":\"AuthenticatePurchase\","
			+ "\"Display\":{\"@LoadURL\":\"https://127.0.0.1/step\",\"Button\":{\"@ID\":1,\"@Type\":\"ContinueButton\",\"@Text\":\"Go\"}}}}}}}";

	@Test
	public void billingTakesRepeatingChildrenAsOneObjectAndResetsOnAnotherAnswer() throws Exception {
		sdk("Billing", "parseJSON", ONE_OF_EACH);
		assertEquals(1, sdk("Billing", "numberOfBillOptions"));
		assertEquals(77, field(null, "Purchase", "PurchaseID"));
		Object option = sdk("Billing", "getCurrentBillOption");
		Object display = field(option, "BillOption", "display");
		assertEquals("Buy", field(((Object[]) field(display, "Display", "buttons"))[0], "BillingDisplayButton", "text"));
		assertEquals(false, call(display, "checkLoadUrl"));
		List<?> steps = (List<?>) field(option, "BillOption", "instructionSetSteps");
		assertEquals(1, steps.size());
		assertEquals(true, call(field(steps.get(0), "InstructionSetStep", "display"), "checkLoadUrl"));

		sdk("Billing", "parseJSON", "{\"AuthenticatePurchase\":{\"@ResultID\":2}}");
		assertEquals(-1, field(null, "Billing", "resultID"));
		assertEquals(false, sdk("Billing", "hasBillOptions"));
	}

	@Test
	public void stepHandlerTravelsInAnIntentWithItsSteps() throws Exception {
		Class<?> type = Class.forName("t5.sdk.InstructionSetStepHandler");
		Field current = Class.forName("t5.sdk.Billing").getDeclaredField("currentBillOption");
		current.setAccessible(true);
		current.setInt(null, 0);
		Object handler = ctor(type, String.class).newInstance(ONE_OF_EACH);
		Intent intent = new Intent().putExtra("t5.sdk.InstructionSetStepHandler", (android.os.Parcelable) handler);

		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(intent.getExtras());
		parcel.setDataPosition(0);
		Bundle extras = parcel.readBundle(type.getClassLoader());
		Object step = call(extras.getParcelable("t5.sdk.InstructionSetStepHandler"), "getInstructionSetStep");
		assertEquals("APIRequestTimer", field(step, "InstructionSetStep", "method"));
		Object display = field(step, "InstructionSetStep", "display");
		assertEquals("Go", field(((Object[]) field(display, "Display", "buttons"))[0], "BillingDisplayButton", "text"));
	}

	// --- helpers ---

	private interface Check {
		boolean done();
	}

	/** A dialog button's click reaches its listener through the main looper. */
	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void buy(int itemID) {
		activity.buyItem(1, itemID, "app", "Item", "USD", "en_US", "default", 0);
	}

	/** Runs the main looper (its clock advancing with real time) until the check holds; at most ~10 s. */
	private static void waitFor(Check check) throws InterruptedException {
		for (int i = 0; i < 1000 && !check.done(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue(check.done());
	}

	private static void waitForCall(final String call) throws InterruptedException {
		waitFor(new Check() { public boolean done() { return ShadowMainActivity.calls().contains(call); } });
	}

	private static AlertDialog dialogTitled(final String title) throws InterruptedException {
		waitFor(new Check() {
			public boolean done() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static int count(String prefix) {
		int n = 0;
		for (String path : BillingServer.requests()) {
			if (path.startsWith(prefix)) n++;
		}
		return n;
	}

	private String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(activity.getFilesDir(), name).toPath()), "UTF-8");
	}

	// the SDK's classes are package-private: the rule tests reach them by name
	private static Object sdk(String className, String method, Object... args) throws Exception {
		return call(Class.forName("t5.sdk." + className), null, method, args);
	}

	private static Object call(Object target, String method) throws Exception {
		return call(target.getClass(), target, method);
	}

	private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Object field(Object target, String className, String name) throws Exception {
		Field f = Class.forName("t5.sdk." + className).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	private static java.lang.reflect.Constructor<?> ctor(Class<?> type, Class<?> param) throws Exception {
		java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor(param);
		c.setAccessible(true);
		return c;
	}
}
