package t5.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Builds the dialog which presents the display of an instruction set step
 * and lets the user continue, cancel or open the terms and conditions.
 */
final class DialogAcceptInstructionSetStep {

	private final Context context;
	private final InstructionSetStepHandler instructionSetStepHandler;
	private final InstructionSetStep instructionSetStep;

	BillingDisplayButton positiveButton;
	BillingDisplayButton neutralButton;
	BillingDisplayButton negativeButton;


	/**
	 * Constructor of the DialogAcceptInstructionSetStep Class
	 * 
	 * takes the instruction set step from the handler and sets the buttons to null
	 * 
	 * @param context
	 * */
	protected DialogAcceptInstructionSetStep(Context context,
			InstructionSetStepHandler instructionSetStepHandler) {
		this.context = context;
		this.instructionSetStepHandler = instructionSetStepHandler;
		this.instructionSetStep = this.instructionSetStepHandler.getInstructionSetStep();
		positiveButton = null;
		neutralButton = null;
		negativeButton = null;
	}
	
	
	private void onButtonPressed(BillingDisplayButton button) {
		if (button.type.equalsIgnoreCase("Execute")
				|| button.type.equalsIgnoreCase("ContinueButton")) {
			instructionSetStepHandler.executeInstructionSetStepWithProgressDialogue(context);
		} else if (button.type.equalsIgnoreCase("Cancel")) {
			instructionSetStepHandler.userCancel(context);
		} else if(button.type.equalsIgnoreCase("URI")) {
			this.openTnC(button.href);
		} else {
			LogHelper.info(BillOptionsAvailableResultCodes.decodeString(""),
					JavaScriptInterface.decode(""));
		}
	}
	

	private void openTnC(String TnCURL) {
		WebUIManager.launchTnC(context, TnCURL);
	}// end of openTnC


	protected AlertDialog getDialog() {
		AlertDialog dialog = null;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			Display display = instructionSetStep.getDisplay();

			int numButtons = display.buttons.length;
			positiveButton = localizeButton(display.buttons[0]);
			if(numButtons > 1){
				neutralButton = localizeButton(display.buttons[1]);
			}
			if(numButtons > 2){
				negativeButton = localizeButton(display.buttons[2]);
			}

			builder.setPositiveButton(positiveButton.text,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							onButtonPressed(positiveButton);
						}
					});

			if (neutralButton != null) {
				builder.setNeutralButton(neutralButton.text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								onButtonPressed(neutralButton);
							}
						});
			}

			if (negativeButton != null) {
				builder.setNegativeButton(negativeButton.text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								onButtonPressed(negativeButton);
							}
						});
			}

			builder.setCancelable(false);

			dialog = builder.create();

			String s = joinDisplayText(display.displayText1, display.displayText2);

			TextView tv = new TextView(context);
			tv.setText(Html.fromHtml(s));
			dialog.setView(tv);

			// if the display wants to show a banner image as its icon
			if (display.bannerImageID == 1) {

				// load the icon
				dialog.setIcon(loadBannerDrawable());

				if (display.title != null) {
					if (display.title.length() > 0) {
						dialog.setTitle(display.title);
					} else {
						dialog.setTitle(StringHelper.getApplicationName());// in case of empty Title
					}
				} else {
					dialog.setTitle(JavaScriptInterface.decode(""));
				}

			} else {
				// if the display requests its own title
				if (display.title != null) {
					if (display.title.length() > 1) {
						dialog.setTitle(display.title);
					} else {
						dialog.setTitle(StringHelper.getApplicationName());// in case of space Title
					}
				}
			}
			tv.setMovementMethod(LinkMovementMethod.getInstance());

		} catch (Exception e) {
			LogHelper.error(
					BillOptionsAvailableResultCodes.decodeString(""),
					JavaScriptInterface.decode(""), e);
		} // end of try catch
		
		return dialog;
	}


	/***
	 * uses the bannerImageURL from the display to acquire a drawable
	 * 
	 * @return the banner drawable, or the default icon
	 */

	private Drawable loadBannerDrawable() {

		Drawable d;

		try {

			if (instructionSetStep.getDisplay().bannerImageURL != null) {

				final HttpURLConnection connection;

				connection = (HttpURLConnection) new URL(
						instructionSetStep.getDisplay().bannerImageURL)
						.openConnection();// create the http connection

				try {
					connection.connect();

					final Bitmap icon = BitmapFactory.decodeStream(connection
							.getInputStream()); // get the bitmap from the connection
					d = new BitmapDrawable(context.getResources(),icon);
				} finally {
					connection.disconnect(); // closes the stream too
				}
			} else {
				d = IconManager.getIcon();// default icon
			}

		} catch (final Exception e) {

			d = IconManager.getIcon();// default icon

		}

		return d;// return the Drawable

	}

	
	private BillingDisplayButton localizeButton(BillingDisplayButton button) {
		if (StringHelper.isNullOrEmpty(button.text)) { // force localization
			if (button.type.equalsIgnoreCase("ContinueButton")) {
				button.text = UIText.continueButtonText(); 
			} else
			if (button.type.equalsIgnoreCase("Cancel")) {
				button.text = UIText.cancelText();
			} else if (button.type.equalsIgnoreCase("URI")) { // terms and conditions
				button.text = UIText.getTermsAndConditionsText();
			}
		}
		return button;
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
	
	
}
