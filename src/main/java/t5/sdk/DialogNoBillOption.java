package t5.sdk;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customized Alert Dialog shown when no bill option is available; lets the
 * user retry the purchase request or cancel it
 * */
final class DialogNoBillOption extends DialogBase {
	private Display display = null;
	private BillingDisplayButton positiveButton, negativeButton;
	private JSONObject billingJson = null;

	public DialogNoBillOption(Context context) {
		super(context);
		positiveButton = null;
		negativeButton = null;
	}

	public DialogNoBillOption(Context context, String resultJSONString) {
		super(context);

		JSONObject resultJSON;

		try {
			resultJSON = new JSONObject(resultJSONString);

			billingJson = resultJSON.optJSONObject("Billing");
		} catch (JSONException e) {
			LogHelper.error(DialogNoBillOption.class.getSimpleName(),
					BillOptionsAvailableResultCodes.decodeString(""), e);

			billingJson = null;
		}
	}

	@Override
	protected void onDialogCreateError() {
	}

	@Override
	protected void initializeAlertDialog() {

		String s = getDisplayText();

		TextView tv = new TextView(getContext());
		tv.setText(Html.fromHtml(s));
		mAlertDialog.setView(tv);

		// if the Billing Result Message has no display details
		if (display == null) {
			mAlertDialog.setTitle(StringHelper.getApplicationName());
			mAlertDialog.setIcon(IconManager.getIcon());
		}

		// if the display wants to show a banner image as its icon
		else if (display.bannerImageID == 1) {
			// load the icon
			mAlertDialog.setIcon(loadBannerDrawable(getContext()));
			if (display.title != null) {
				if (display.title.length() > 0) {
					mAlertDialog.setTitle(display.title);
				} else {
					mAlertDialog.setTitle(StringHelper.getApplicationName());// in case of empty Title
				}
			} else {
				mAlertDialog.setTitle(QueuedPurchaseRequestUpdate.decode(""));
			}
		} else {
			// if the display requests its own title
			if (display.title != null) {
				if (display.title.length() > 1) {
					mAlertDialog
							.setTitle(display.title);
				} else {
					mAlertDialog.setTitle(StringHelper.getApplicationName());// in case of space Title
				}
			}
		}

		tv.setMovementMethod(LinkMovementMethod.getInstance());

	}

	private static final String TAG = "DialogNoBillOption";// name of the class related to the logging

	private void loadButtons() {
		// use the button details from the server when exactly two are sent
		if (display != null && display.buttons != null
				&& display.buttons.length == 2) {
			positiveButton = display.buttons[0];
			negativeButton = display.buttons[1];
		} else {
			// set the buttons type to the default values
			// 1 - int - corresponds to POSITIVE_BUTTON
			positiveButton = new BillingDisplayButton(1, "Execute", UIText.retryText(), null, 0);
			// 2 - int - corresponds to NEGATIVE_BUTTON
			negativeButton = new BillingDisplayButton(2, "Cancel", UIText.cancelText(), null, 0);
		}
	}// end of loadButtons

	private String getDisplayText() {
		String s_display_text = null;
		try {
			// if the Billing Result Message has no display text use the
			// default text, otherwise the server's description is used
			if (display == null
					|| (display.displayText1 == null && display.displayText2 == null)) {
				s_display_text = UIText.noBillOptionText();
			}

			// the server doesn't provide the first text
			else if (display.displayText1 == null) {
				s_display_text = display.displayText2;
			}
			// the server doesn't provide the second text
			else if (display.displayText2 == null) {
				s_display_text = display.displayText1;
			} else {
				s_display_text = display.displayText1 + ""
						+ display.displayText2;
			}
		} catch (Exception e) {
			LogHelper.error(TAG, QueuedPurchaseRequestUpdate.decode(""), e);
		}
		return s_display_text;
	}

	@Override
	protected void initializeDialogBuilder() {
		display = JSONHelper.getISDisplay(getContext(), billingJson);

		loadButtons();

		// set the button text and create the listener
		mBuilder.setPositiveButton(positiveButton.text,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							mAlertDialog.dismiss();
						} catch (Exception e) {
							LogHelper.error(TAG,T5Buyer.decode(""), e);
						}
						onButtonPressed(positiveButton);
					}
				});

		// set the button text and create the listener
		mBuilder.setNegativeButton(negativeButton.text,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							mAlertDialog.dismiss();
						} catch (Exception e) {
							LogHelper.error(TAG,Result.decode(""), e);
						}
						onButtonPressed(negativeButton);
					}
				});

		mBuilder.setCancelable(false);
	}

	private void finishWithResult() {
		PurchaseRequestAsyncTask.returnPurchaseRequestCredentials();
		Purchase.returnResult(getContext(), Billing.resultID);
	}

	private void onButtonPressed(BillingDisplayButton button) {
		if (button != null) {
			if (button.type.equalsIgnoreCase("Execute")) { // retry
				restartPurchaseRequest();

				return;
			}
		}
		finishWithResult();
	}

	private void restartPurchaseRequest() {

		// delete the local purchase request file
		FileManagerT5.deleteLocalFile(Purchase.PurchaseID + ".xml");

		PurchaseRequest.callByGame = false;

		PurchaseRequest.startPurchaseRequest(getContext());
	}

	/***
	 * uses the bannerImageURL from the display to acquire a drawable
	 * 
	 * @return the banner drawable, or the default icon
	 */

	private Drawable loadBannerDrawable(Context context) {

		Drawable d;

		try {

			if (display != null && display.bannerImageURL != null) {

				HttpURLConnection connection = (HttpURLConnection) new URL(
						display.bannerImageURL).openConnection();// create the http connection

				try {
					connection.connect();
					final Bitmap icon = BitmapFactory.decodeStream(connection
							.getInputStream()); // get the bitmap from the connection
					d = new BitmapDrawable(context.getResources(), icon);
				} finally {
					connection.disconnect(); // closes the stream too
				}
			} else {
				d = IconManager.getIcon();// default icon
			}

		}
		// there was an exception in setting the banner icon
		catch (final Exception e) {

			d = IconManager.getIcon();// default icon

		}

		return d;// return the Drawable

	}

}
