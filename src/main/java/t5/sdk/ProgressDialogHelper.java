/*
 * Keeps one live instance of each of four non-cancelable ProgressDialog kinds in static fields,
 * created by the show methods and dismissed and nulled by the dismiss methods. The processing and
 * pending flags record which of those two dialogs should be visible, so CheckAndShowHiddenDialogs
 * can show it again later, and removeAllDialogs clears every field and both flags. Most methods
 * catch and log exceptions instead of throwing, so callers never see a failure from the dialog
 * layer.
 */
package t5.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.HttpURLConnection;
import java.net.URL;

final class ProgressDialogHelper {

	private final static String TAG = "ProgressDialogHelper";

	/**
	 * Each field is null when no dialog of that kind is live; a show call replaces the reference
	 * without dismissing an earlier dialog, so a later dismiss reaches only the newest one.
	 */
	private static ProgressDialog pendingPaymentDialog;
	private static ProgressDialog initialDialog;
	private static ProgressDialog paymentProcessingDialog;
	private static ProgressDialog genericDialog;
	/**
	 * Read for Resources when building a banner drawable and cast to Activity for the UI-thread
	 * retry in dismissPaymentProcessingPDialog, so it must be set before either path runs.
	 */
	protected static Context mContext;

	/**
	 * Set true by the matching show methods and false by the dismiss methods and removeAllDialogs;
	 * CheckAndShowHiddenDialogs reads them together with the dialog fields.
	 */
	protected static boolean paymentProcessingShowing = false;
	protected static boolean pendingPaymentShowing = false;
	protected static void dismissPendingPaymentPDialog() {
		try {
			// The flag is cleared before dismissing, so it ends up false even if dismiss throws.
			pendingPaymentShowing = false;
			if(pendingPaymentDialog != null){
				pendingPaymentDialog.dismiss();
				pendingPaymentDialog = null;
			}

			// Unlike dismissPendingPaymentPDialogV2, this variant also resets
			// AuthenticatePurchase.processing.
			AuthenticatePurchase.processing = false;

		} catch (Exception e) {
			LogHelper.error(TAG, QueuedPurchaseRequestUpdate.decodeString(""), e);
		}
	}

	/**
	 * Downloads the image synchronously on the calling thread, decodes it and wraps it with
	 * mContext's resources. A null URL or any exception during connect or decode yields the
	 * default icon instead.
	 */
	private static Drawable loadBannerDrawable(String imageUrlStr) {
		try {
			if (imageUrlStr != null) {
				URL url = new URL(imageUrlStr);
				HttpURLConnection con = (HttpURLConnection) url
						.openConnection();
				try {
					con.connect();
					Bitmap bimage = BitmapFactory.decodeStream(con
							.getInputStream());
					return new BitmapDrawable(mContext.getResources(),
							bimage);
				} finally {
					con.disconnect(); // closes the stream too
				}
			} else {
				return IconManager.getIcon();
			}
		} catch (Exception e) {
			return IconManager.getIcon();
		}
	}

	protected static void dismissPendingPaymentPDialogV2() {
		try {
			pendingPaymentShowing = false;
			if(pendingPaymentDialog != null){
				pendingPaymentDialog.dismiss();
				pendingPaymentDialog = null;
			}
		} catch (Exception e) {
		}

	}

	protected static void showPendingPaymentPDialog(Context context, String message){
		try{
			String msg = UIText.pendingPaymentText();
			// A non-empty caller message wins. Otherwise the current bill option's steps are
			// scanned. Because the loop never breaks, the last step whose method is
			// APIRequestTimer and whose function is AuthenticatePurchase decides the text. Its
			// displayText is preferred over its joined display texts.
			if(message != null && message.length() > 0){
				msg = message;
			} else if(Billing.hasBillOptions() && Billing.getCurrentBillOption().hasInstructionSetSteps()){
				for(InstructionSetStep instruction : Billing.getCurrentBillOption().instructionSetSteps){
					if(instruction.method != null && instruction.method.equalsIgnoreCase("APIRequestTimer") && instruction.function != null && instruction.function.equalsIgnoreCase("AuthenticatePurchase") ){
						if(instruction.displayText != null){
							msg = instruction.displayText;
						} else if(instruction.display != null && (instruction.display.displayText1 != null || instruction.display.displayText2 != null)){
							msg = joinDisplayTexts(instruction.display.displayText1, instruction.display.displayText2);
						}
					}
				}
			}

			// The flag is set before the dialog is built, so if construction throws, the flag
			// stays true while the field may still be null; CheckAndShowHiddenDialogs checks both.
			pendingPaymentShowing = true;
			pendingPaymentDialog = new ProgressDialog(context);
			pendingPaymentDialog.setTitle(StringHelper.getApplicationName());
			pendingPaymentDialog.setIcon(IconManager.getIcon());
			pendingPaymentDialog.setMessage(msg);
			pendingPaymentDialog.setCancelable(false);
			pendingPaymentDialog.show();
		} catch (Exception e) {
			LogHelper.error(TAG, QueuedPurchaseRequestUpdate.decodeString(""), e);
		}
	}

	/**
	 * A null display throws here and is caught and logged, but paymentProcessingShowing is already
	 * true at that point.
	 */
	protected static void showPaymentProcessingPDialog(Context context, Display display){
		try {
			paymentProcessingShowing = true;
			Drawable image = null;
			try {
				image = loadBannerDrawable(display.bannerImageURL);
			} catch (Exception e) {
				LogHelper.error(TAG, T5BillOptionTypes.decodeString(""), e);
				image = IconManager.getIcon();
			}

			String title = display.title == null ? StringHelper.getApplicationName() : display.title;
			String msg = joinDisplayTexts(display.displayText1, display.displayText2);
			// Only a null join falls back to the default text. For example, displayText1 "" and
			// displayText2 null join to "", so the dialog shows an empty message.
			msg = msg == null ? UIText.processingPaymentText() : msg;
			paymentProcessingDialog = new ProgressDialog(context);
			paymentProcessingDialog
					.setTitle(title);
			paymentProcessingDialog.setMessage(msg);
			paymentProcessingDialog
					.setIcon(image);
			paymentProcessingDialog.setCancelable(false);
			paymentProcessingDialog.show();
		} catch (Exception e) {
			LogHelper.error(TAG, QueuedPurchaseRequestUpdate.decodeString(""), e);
		}
	}

	/**
	 * Returns null only when both parts are null. A single non-null part is returned unchanged.
	 * Two parts are concatenated around the decoded separator.
	 */
	private static String joinDisplayTexts(String text1, String text2) {
		if (text1 == null && text2 == null) {
			return null;
		} else if (text1 == null) {
			return text2;
		} else if (text2 == null) {
			return text1;
		} else {
			return text1 + T5BillOptionTypes.decodeString("") + text2;
		}
	}

	/**
	 * The processing dialog takes priority, so when both flags are set, only it is shown again.
	 * The context argument is not read: the same dialog objects are dismissed and shown again.
	 */
	protected static void CheckAndShowHiddenDialogs(Context context) {
		try {
			if (paymentProcessingShowing && paymentProcessingDialog != null) {
				LogHelper.info(QueuedPurchaseRequestUpdate.decodeString(""), T5BillOptionTypes.decodeString(""));
				paymentProcessingDialog.dismiss(); // Remove from context
				paymentProcessingDialog.show(); // Attach to new context
			} else if (pendingPaymentShowing && pendingPaymentDialog != null) {
				LogHelper.info(QueuedPurchaseRequestUpdate.decodeString(""), T5BillOptionTypes.decodeString(""));
				pendingPaymentDialog.dismiss();
				pendingPaymentDialog.show();
			} else {
				LogHelper.info(QueuedPurchaseRequestUpdate.decodeString(""), T5BillOptionTypes.decodeString(""));
			}
		} catch (Exception e) {
			LogHelper.error(QueuedPurchaseRequestUpdate.decodeString(""), T5BillOptionTypes.decodeString(""), e);
		}


	}


	protected static void removeAllDialogs() {
		try {
			// Flags are cleared first so a later CheckAndShowHiddenDialogs shows nothing. An
			// exception from one dismiss skips the dialogs after it.
			paymentProcessingShowing = false;
			pendingPaymentShowing = false;
			if (paymentProcessingDialog != null) {
				paymentProcessingDialog.dismiss();
				paymentProcessingDialog = null;
			}
			if (initialDialog != null) {
				initialDialog.dismiss();
				initialDialog = null;
			}
			if (genericDialog != null) {
				genericDialog.dismiss();
				genericDialog = null;
			}
			if(pendingPaymentDialog!=null){
				pendingPaymentDialog.dismiss();
				pendingPaymentDialog = null;
			}
		} catch (Exception e) {
			LogHelper.error(TAG, T5BillOptionTypes.decodeString(""), e);
		}
	}

	/**
	 * No flag is set, so CheckAndShowHiddenDialogs never shows this dialog again;
	 * dismissInitialPDialog closes it.
	 */
	protected static void showInitialPDialog(Context context) {
		try {
			initialDialog = new ProgressDialog(context);
			initialDialog.setTitle(StringHelper.getApplicationName());
			initialDialog.setMessage(UIText.connectingToBillingServerText());
			initialDialog.setIcon(IconManager.getIcon());
			initialDialog.setCancelable(false);
			initialDialog.show();
		} catch (Exception e) {
			LogHelper.error(TAG, QueuedPurchaseRequestUpdate.decodeString(""), e);
		}
	}

	protected static void dismissPaymentProcessingPDialog() {
		try {
			paymentProcessingShowing = false;
			if (paymentProcessingDialog != null) {
				paymentProcessingDialog.dismiss();
				paymentProcessingDialog = null;
			}
		} catch (Exception e) {
			// If dismissing fails, typically off the UI thread, the dismissal is retried on
			// mContext's UI thread, which requires mContext to be an Activity.
			Runnable runPaymentProcessingDialogDismiss = new Runnable() {
				public void run() {
					if (paymentProcessingDialog != null) {
						paymentProcessingDialog.dismiss();
						paymentProcessingDialog = null;
					}
				}
			};
			((Activity) mContext)
					.runOnUiThread(runPaymentProcessingDialogDismiss);
		}
	}

	protected static void showPaymentProcessingPDialog(Context context) {
		try {
			paymentProcessingShowing = true;
			// ProgressDialog.show displays the dialog at once, so the icon and cancelable setting
			// are applied after it is already visible.
			paymentProcessingDialog = ProgressDialog.show(context,
					StringHelper.getApplicationName(), UIText.processingPaymentText());

			paymentProcessingDialog.setIcon(IconManager.getIcon());
			paymentProcessingDialog.setCancelable(false);
		} catch (Exception e) {
			LogHelper.error(TAG, T5BillOptionTypes.decodeString(""), e);
		}
	}

	protected static void showPaymentProcessingPDialog(Context context, String title, String msg, String imageUrl){
		try {
			paymentProcessingShowing = true;
			Drawable image = null;
			try {
				image = loadBannerDrawable(imageUrl);
			} catch (Exception e) {
				LogHelper.error(TAG, QueuedPurchaseRequestUpdate.decodeString(""), e);
				image = IconManager.getIcon();
			}


			title = title == null ? StringHelper.getApplicationName() : title;

			// Unlike title, where only null falls back, an empty msg also falls back to the
			// default processing text.
			msg = (msg != null && msg.length() > 0) ? msg : UIText.processingPaymentText();
			paymentProcessingDialog = new ProgressDialog(context);
			paymentProcessingDialog
					.setTitle(title);
			paymentProcessingDialog.setMessage(msg);
			paymentProcessingDialog
					.setIcon(image);
			paymentProcessingDialog.setCancelable(false);
			paymentProcessingDialog.show();
		} catch (Exception e) {
			LogHelper.error(TAG, T5BillOptionTypes.decodeString(""), e);
		}
	}

	protected static void dismissInitialPDialog() {
		try {
			if (initialDialog != null) {
				initialDialog.dismiss();
				initialDialog = null;
			}
		} catch (Exception e) {
			LogHelper.error(TAG, T5BillOptionTypes.decodeString(""), e);
		}
	}

}
