/*
 * Walks an instruction set's steps with an index, currentStep, starting at 0.
 * showDisplayAndExecuteInstructionSetStep either asks the user first or runs the step. A step that
 * can't run here calls handleResult, which advances the index and starts over, and the timer step
 * or the end of the list starts the payment check. Across activities the handler is written to a
 * Parcel as each step's JSON followed by the index, so a rebuilt handler resumes at the same step.
 */
package t5.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Runs the steps of an instruction set, one after the other; it travels between the SDK's activities
 * in intents as "t5.sdk.InstructionSetStepHandler".
 */
public final class InstructionSetStepHandler implements Parcelable {
	private static final String TAG = "InstructionSetStepHandler";
	private ArrayList<InstructionSetStep> instructionSetSteps = new ArrayList<InstructionSetStep>();
	private int currentStep = 0;

	/**
	 * @param localJSON the purchase request answer; the steps are those of its current bill option
	 */
	InstructionSetStepHandler(String localJSON) {
		try {
			JSONObject billing = new JSONObject(localJSON).getJSONObject("Billing");
			// The steps come from the bill option at Billing.currentBillOption. An index past the
			// list throws, is logged and leaves no steps, so the first execute goes straight to
			// the payment check.
			JSONObject billOption = JSONHelper.getChildren(billing, "BillOption").get(Billing.currentBillOption);
			instructionSetSteps = new InstructionSet(billOption.getJSONObject("InstructionSet")).instructionSetSteps;
		} catch (Exception e) {
			LogHelper.error(TAG, T5Buyer.decodeString(""), e);
		}
	}

	InstructionSetStepHandler(ArrayList<InstructionSetStep> instructionSetSteps) {
		this.instructionSetSteps = instructionSetSteps;
	}

	private InstructionSetStepHandler(Parcel in) {
		for (String step : in.createStringArrayList()) {
			try {
				// A step whose text won't parse is logged and left out.
				instructionSetSteps.add(new InstructionSetStep(new JSONObject(step)));
			} catch (Exception e) {
				LogHelper.error(TAG, T5Buyer.decodeString(""), e);
			}
		}
		// Read after the list, in the order writeToParcel wrote them.
		currentStep = in.readInt();
	}

	/**
	 * @return the step to run, or null when all steps have run
	 */
	InstructionSetStep getInstructionSetStep() {
		return currentStep < instructionSetSteps.size() ? instructionSetSteps.get(currentStep) : null;
	}

	/**
	 * A step with buttons asks the user first; any other step runs at once.
	 */
	void showDisplayAndExecuteInstructionSetStep(Context context) {
		InstructionSetStep step = getInstructionSetStep();
		if (step != null && step.display != null && step.display.buttons != null) {
			AlertDialog dialog = new DialogAcceptInstructionSetStep(context, this).getDialog();
			// If DialogAcceptInstructionSetStep gives no dialog, the step runs without asking.
			if (dialog != null) {
				dialog.show();
				return;
			}
		}
		executeInstructionSetStep(context);
	}

	void executeInstructionSetStep(Context context) {
		InstructionSetStep step = getInstructionSetStep();
		if (step == null || ("APIRequestTimer".equalsIgnoreCase(step.method) && "AuthenticatePurchase".equalsIgnoreCase(step.function))) {
			// a timer step, or no step left: the payment is checked until it arrives or the processing time is over
			AuthenticatePurchase.startAuthenticatePurchaseV2(context);
		} else {
			// a step this SDK has no means for: go on with the next one
			LogHelper.info(TAG, step.method);
			// Example: steps A and B with non-timer methods and no buttons, then a timer step: A
			// and B each advance the index in turn, and the third step starts
			// startAuthenticatePurchaseV2. Each skipped step nests one more call.
			handleResult(context, true);
		}
	}

	void executeInstructionSetStepWithProgressDialogue(Context context) {
		ProgressDialogHelper.showPaymentProcessingPDialog(context);
		executeInstructionSetStep(context);
	}

	/**
	 * The user cancelled a step: the purchase request is closed and the game gets -902.
	 */
	void userCancel(Context context) {
		Integer billOptId = null;
		try {
			billOptId = Billing.getCurrentBillOption().billOptionID;
		} catch (Exception e) {
		}
		// The server is told of the cancel with the bill option id, or with null when the id can't
		// be read, before the result closes the SDK's screens.
		new PurchaseRequestUpdate(context, -902, null, null, null, null, null, billOptId, Purchase.PurchaseID).execute();
		Purchase.returnResult(context, -902);
	}

	/**
	 * The outcome of a step that ran elsewhere (a web page): on success the next step runs; on failure
	 * the user is back at the bill option.
	 */
	void handleResult(Context context, boolean success) {
		// The processing dialog is dismissed whatever the outcome.
		ProgressDialogHelper.dismissPaymentProcessingPDialog();
		if (success) {
			currentStep++;
			showDisplayAndExecuteInstructionSetStep(context);
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		ArrayList<String> steps = new ArrayList<String>();
		for (InstructionSetStep step : instructionSetSteps) {
			steps.add(step.json);
		}
		dest.writeStringList(steps);
		dest.writeInt(currentStep);
	}

	/**
	 * Android rebuilds the handler from the intent's Parcel through this field.
	 */
	public static final Parcelable.Creator<InstructionSetStepHandler> CREATOR = new Parcelable.Creator<InstructionSetStepHandler>() {
		public InstructionSetStepHandler createFromParcel(Parcel in) {
			return new InstructionSetStepHandler(in);
		}

		public InstructionSetStepHandler[] newArray(int size) {
			return new InstructionSetStepHandler[size];
		}
	};
}
