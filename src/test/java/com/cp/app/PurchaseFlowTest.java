/*
 * Drives whole purchases through MainActivity.buyItem and checks the dialogs shown, the native
 * purchase responses, the state files and the request counts at BillingServer. The last two tests
 * call the SDK's Billing and InstructionSetStepHandler directly, by reflection, with a fixed JSON
 * answer.
 */
package com.cp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BillingServer;

/** The purchase flow from MainActivity.buyItem, against the billing stand-in. */
public class PurchaseFlowTest extends GameTestBase {

	@Test
	public void buyUnpaidGivesCredentialsPollsAndReturnsPendingWhenProcessingTimeIsOver() throws Exception {
		buy(1);
		AlertDialog offer = dialogTitled("Carrier billing");
		assertEquals("Charge it to your phone bill?", ((TextView) shadowOf(offer).getView()).getText().toString());
		assertEquals("Buy", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Other option", offer.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Cancel", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		click(offer, AlertDialog.BUTTON_POSITIVE);
		// This measures looper time, which waitFor advances by 10 ms per round; the processing
		// time check below relies on it.
		long start = SystemClock.uptimeMillis();
		int id = BillingServer.lastPurchaseId();
		// Right after Buy, the pending purchase id is saved in t5sdk.txt.
		assertEquals("0:" + id, file("t5sdk.txt"));
		AlertDialog pending = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(pending instanceof ProgressDialog && pending.isShowing());
		assertEquals("Waiting for the payment", shadowOf(pending).getMessage().toString());

		assertEquals("nativePurchaseResponse 1", waitForCall("nativePurchaseResponse "));
		// processingTime in deployment.properties: polling stops only once it has passed
		assertTrue(SystemClock.uptimeMillis() - start >= 3000);
		// At least two AuthenticatePurchase polls were made before the SDK gave up.
		assertTrue(count("/AuthenticatePurchase/") >= 2);
		assertFalse(pending.isShowing());
		// An unpaid purchase stays recorded, unlike the paid case, where the file goes back to
		// -1:-1.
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

		assertEquals("nativePurchaseResponse 2", waitForCall("nativePurchaseResponse "));
		// Item 2 owns the second six-character slot, characters 6 to 12, which now holds a
		// different code.
		assertEquals("16e4ac", file("pvz.txt").substring(6, 12));
		assertEquals("-1:-1", file("t5sdk.txt"));
	}

	@Test
	public void cancelSendsUpdateAndReturnsMinus902AfterCyclingBillOptions() throws Exception {
		buy(1);
		AlertDialog first = dialogTitled("Carrier billing");
		// Other option moves to the next bill option; from the last one it wraps back to the
		// first, shown as a new dialog.
		click(first, AlertDialog.BUTTON_NEUTRAL);
		AlertDialog second = dialogTitled("Prepaid credit");
		assertEquals("Terms", second.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(second, AlertDialog.BUTTON_NEUTRAL);

		AlertDialog again = dialogTitled("Carrier billing");
		assertTrue(again != first);
		// Cancel ends the purchase with -902, the cancelled-by-user status. The
		// PurchaseRequestUpdate it sends runs on its own thread, so that request is awaited below.
		click(again, AlertDialog.BUTTON_NEGATIVE);

		assertEquals("nativePurchaseResponse -902", waitForCall("nativePurchaseResponse "));
		waitFor(new Check() { public boolean done() { return count("/PurchaseRequestUpdate/") == 1; } });
	}

	@Test
	public void noBillOptionRetriesAndCancelReturnsTheBillingResult() throws Exception {
		BillingServer.setNoBillOption(true);
		buy(1);
		AlertDialog none = dialogTitled("No payment method");
		// OK asks again: a second PurchaseRequest is made and a new No payment method dialog
		// appears.
		click(none, AlertDialog.BUTTON_POSITIVE);
		waitFor(new Check() { public boolean done() { return count("/PurchaseRequest/") == 2; } });

		AlertDialog retried = dialogTitled("No payment method");
		assertTrue(retried != none);
		// Cancel now returns the billing answer's own result to the game.
		click(retried, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("nativePurchaseResponse -4", waitForCall("nativePurchaseResponse "));
	}

	/**
	 * Each repeating child (BillOption, Button, InstructionSetStep) is a single object instead of
	 * an array. The bill option's display has an ftp LoadURL and the step's display an https one.
	 */
	private static final String ONE_OF_EACH = "{\"Billing\":{\"@ResultID\":1,\"@PurchaseID\":77,\"BillOption\":{\"@BillOptionID\":5,"
			+ "\"Display\":{\"@Title\":\"T\",\"@LoadURL\":\"ftp://127.0.0.1/x\",\"Button\":{\"@ID\":1,\"@Type\":\"Execute\",\"@Text\":\"Buy\"}},"
			+ "\"InstructionSet\":{\"@ISID\":9,\"InstructionSetStep\":{\"@Method\":\"APIRequestTimer\",\"@Function\":\"AuthenticatePurchase\","
			+ "\"Display\":{\"@LoadURL\":\"https://127.0.0.1/step\",\"Button\":{\"@ID\":1,\"@Type\":\"ContinueButton\",\"@Text\":\"Go\"}}}}}}}";

	@Test
	public void billingTakesRepeatingChildrenAsOneObjectAndResetsOnAnotherAnswer() throws Exception {
		// Parsing fills the static Billing and Purchase state that the reads below check.
		sdk("Billing", "parseJSON", ONE_OF_EACH);
		assertEquals(1, sdk("Billing", "numberOfBillOptions"));
		assertEquals(77, field(null, "Purchase", "PurchaseID"));
		Object option = sdk("Billing", "getCurrentBillOption");
		Object display = field(option, "BillOption", "display");
		assertEquals("Buy", field(((Object[]) field(display, "Display", "buttons"))[0], "BillingDisplayButton", "text"));
		// The ftp LoadURL fails checkLoadUrl, while the https one below passes.
		assertEquals(false, call(display, "checkLoadUrl"));
		List<?> steps = (List<?>) field(option, "BillOption", "instructionSetSteps");
		assertEquals(1, steps.size());
		assertEquals(true, call(field(steps.get(0), "InstructionSetStep", "display"), "checkLoadUrl"));

		// A different answer type clears the previous billing: resultID goes back to -1 and no
		// bill options remain.
		sdk("Billing", "parseJSON", "{\"AuthenticatePurchase\":{\"@ResultID\":2}}");
		assertEquals(-1, field(null, "Billing", "resultID"));
		assertEquals(false, sdk("Billing", "hasBillOptions"));
	}

	@Test
	public void stepHandlerTravelsInAnIntentWithItsSteps() throws Exception {
		Class<?> type = Class.forName("t5.sdk.InstructionSetStepHandler");
		Field current = Class.forName("t5.sdk.Billing").getDeclaredField("currentBillOption");
		current.setAccessible(true);
		// currentBillOption is static SDK state; it is set to 0 before the handler is built so the
		// test does not depend on what ran before it.
		current.setInt(null, 0);
		Object handler = ctor(type, String.class).newInstance(ONE_OF_EACH);
		Intent intent = new Intent().putExtra("t5.sdk.InstructionSetStepHandler", (android.os.Parcelable) handler);

		// Writing the extras to a Parcel and reading them back with the SDK's class loader forces
		// the handler through its Parcelable code, as when the Intent reaches T5Activity.
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(intent.getExtras());
		parcel.setDataPosition(0);
		Bundle extras = parcel.readBundle(type.getClassLoader());
		Object step = call(extras.getParcelable("t5.sdk.InstructionSetStepHandler"), "getInstructionSetStep");
		assertEquals("APIRequestTimer", field(step, "InstructionSetStep", "method"));
		Object display = field(step, "InstructionSetStep", "display");
		assertEquals("Go", field(((Object[]) field(display, "Display", "buttons"))[0], "BillingDisplayButton", "text"));
	}

	private static Object call(Object target, String method) throws Exception {
		// Only zero-argument methods declared on the target's runtime class can be reached this
		// way.
		return call(target.getClass(), target, method);
	}

	private static java.lang.reflect.Constructor<?> ctor(Class<?> type, Class<?> param) throws Exception {
		java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor(param);
		c.setAccessible(true);
		return c;
	}
}
