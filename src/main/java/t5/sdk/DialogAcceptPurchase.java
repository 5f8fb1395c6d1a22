package t5.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/***
 * Class which takes care of handling all the processes, in terms of UI, which
 * the user goes through before the purchase happens. This dialog is prompted
 * before executing an instruction set.
 * 
 * 
 */
final class DialogAcceptPurchase extends DialogBase {

	// Button Variables
	private static BillingDisplayButton positiveButton = null;
	private static BillingDisplayButton neutralButton = null;
	private static BillingDisplayButton negativeButton = null;

	DialogAcceptPurchase(Context context) {
		super(context);
		positiveButton = null;
		neutralButton = null;
		negativeButton = null;
	}

	protected void initializeDialogBuilder() {
		// get all the display values related to this bill option
		BillOption bop = Billing.getCurrentBillOption();

		if (!bop.display.autoExecute) {
			int numButtons = bop.display.buttons.length;
			positiveButton = Billing.getCurrentBillOption().display.buttons[0];
			neutralButton = Billing.getCurrentBillOption().display.buttons[1];

			positiveButton = localizeButton(positiveButton);
			neutralButton = localizeButton(neutralButton);

			if(numButtons > 2){
				negativeButton = localizeButton(Billing.getCurrentBillOption().display.buttons[2]);
			} else {
				negativeButton = null;
			}

			// Add Positive Button
			mBuilder.setPositiveButton(positiveButton.text,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							handleButtonClick(positiveButton);
						}
					});

			// Add Neutral Button
			mBuilder.setNeutralButton(neutralButton.text,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							handleButtonClick(neutralButton);
						}
					});

			if (negativeButton != null) {
				// Add Negative Button
				mBuilder.setNegativeButton(negativeButton.text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								handleButtonClick(negativeButton);
							}
						});
			}

			mBuilder.setCancelable(false);

		} // end of if not autoExecute
		
	}


	private BillingDisplayButton localizeButton(BillingDisplayButton button) {
		if (StringHelper.isNullOrEmpty(button.text)) { // force localization
			if (button.type.equalsIgnoreCase("Execute")) {
				button.text = UIText.buyText();
			} else if (button.type.equalsIgnoreCase("Cancel")) {
				button.text = UIText.cancelText();
			} else if (button.type.equalsIgnoreCase("BillOption")) {
				button.text = UIText.planBillsNextMonthText();
			} else if (button.type.equalsIgnoreCase("URI")) { // terms and conditions
				button.text = UIText.getTermsAndConditionsText();
			}
		}
		return button;
	}
	
	
	@Override
	protected void initializeAlertDialog() {
		// get all the display values related to this bill option
		if (!Billing.getCurrentBillOption().display.autoExecute) {

			String s = joinDisplayText(
					Billing.getCurrentBillOption().display.displayText1,
					Billing.getCurrentBillOption().display.displayText2);

			TextView tv = new TextView(getContext());
			tv.setText(Html.fromHtml(s));
			mAlertDialog.setView(tv);

			// if the display wants to show a banner image as its icon
			if (Billing.getCurrentBillOption().display.bannerImageID == 1) {

				// load the icon
				mAlertDialog.setIcon(Billing.getCurrentBillOption().display.bannerImageDrawable);

				if (Billing.getCurrentBillOption().display.title != null) {
					if (Billing.getCurrentBillOption().display.title.length() > 0) {
						mAlertDialog
								.setTitle(Billing.getCurrentBillOption().display.title);
					} else {
						mAlertDialog.setTitle(StringHelper.getApplicationName());// in case of empty Title
					}
				} else {
					mAlertDialog.setTitle(TierInfoRequestResultCodes.decodeText(""));
				}

			} else {
				// if the display requests its own title
				if (Billing.getCurrentBillOption().display.title != null) {
					if (Billing.getCurrentBillOption().display.title.length() > 1) {
						mAlertDialog
								.setTitle(Billing.getCurrentBillOption().display.title);
					} else {
						mAlertDialog.setTitle(StringHelper.getApplicationName());// in case of space Title
					}
				}

			}

			tv.setMovementMethod(LinkMovementMethod.getInstance());

		} else {
			continueToInstructionSet();
		}// end if not auto execute
		
	}


	private static String joinDisplayText(String text1, String text2) {
		if(text1 == null && text2 == null){
			return UIText.emptyText(); // in case the server sends no message for the end user
		} else if (text1 == null) { // the text fields are optional
			return text2;
		} else if (text2 == null) {
			return text1;
		} else {
			return text1 + "" + text2;
		}
	}

	@Override
	protected void onDialogCreateError() {
		// close the unfinished Purchase Request
		try {
			new PurchaseRequestUpdate(
					getContext(), -903, null, null, null,
					null, null, Billing.getCurrentBillOption().billOptionID,
					Purchase.PurchaseID).execute();

		} catch (Exception e) {
		}

		// show the no bill option dialog instead
		new DialogNoBillOption(getContext()).show();
	}

	private void handleButtonClick(BillingDisplayButton button) {
		if (button.type.equalsIgnoreCase("Execute")) {
			continueToInstructionSet();
		} else if (button.type.equalsIgnoreCase("Cancel")) {
			cancelPurchase();
		} else if (button.type.equalsIgnoreCase("BillOption")) {
			nextBillOption();
		} else if (button.type.equalsIgnoreCase("URI")) {
			this.openTnC(button.href);
		}
	}// end of handleButtonClick


	private void continueToInstructionSet() {
		try {
			PurchaseRequestAsyncTask.returnPurchaseRequestCredentials();

			mAlertDialog.dismiss();
			mAlertDialog = null;
		} catch (Exception e) {
		}

		new InstructionSetStepHandler(Billing.localJSON).showDisplayAndExecuteInstructionSetStep(getContext());

	}// end of continueToInstructionSet


	private void openTnC(String TnCURL) {
		WebUIManager.launchTnC(getContext(), TnCURL);
	}// end of openTnC


	// Method which closes the dialog, sends the purchase request update and returns the cancel result
	private void cancelPurchase() {
		// close the unfinished Purchase Request
		try {
			PurchaseRequestAsyncTask.returnPurchaseRequestCredentials();

			mAlertDialog.dismiss();
		} catch (Exception e) {
		}

		Integer billOptId = null;
		try {
			billOptId = Billing.getCurrentBillOption().billOptionID;
		} catch (Exception e) {
		}

		try {
			new PurchaseRequestUpdate(
					getContext(), -902, null, null, null,
					null, null, billOptId,
					Purchase.PurchaseID).execute();

		} catch (Exception e) {
		}

		Purchase.returnResult(getContext(), -902);

	}// end of cancelPurchase


	// method which changes the current bill option
	private void nextBillOption() {
		try {
			mAlertDialog.dismiss();
		} catch (Exception e) {
		}
		if (Billing.currentBillOption < Billing.numberOfBillOptions() - 1) { // if current bill option is NOT last bill option move to the next
			Billing.currentBillOption++;
		}
		else if (Billing.currentBillOption == Billing.numberOfBillOptions() - 1) { // if current bill option is last bill option start from 0
			Billing.currentBillOption = 0;
		}
		show();
	}// end of nextBillOption

} // end of class
