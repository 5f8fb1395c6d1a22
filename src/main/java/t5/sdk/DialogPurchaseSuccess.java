package t5.sdk;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Tells the user that the payment arrived; its button ends the purchase with result 2.
 */
final class DialogPurchaseSuccess extends DialogBase {
	private final Display display;

	DialogPurchaseSuccess(Context context, Display display) {
		super(context);
		this.display = display;
	}

	@Override
	protected void initializeDialogBuilder() {
		boolean fromServer = display != null && display.buttons != null;
		mBuilder.setPositiveButton(fromServer ? display.buttons[0].text : UIText.backToGameText(),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						finishPurchase();
					}
				});
		mBuilder.setCancelable(false);
	}

	@Override
	protected void initializeAlertDialog() {
		mAlertDialog.setIcon(IconManager.getIcon());
		if (display != null && display.title != null && display.title.length() > 0) {
			mAlertDialog.setTitle(display.title);
		} else {
			mAlertDialog.setTitle(StringHelper.getApplicationName());
		}
		if (display != null && display.displayText1 != null) {
			mAlertDialog.setMessage(display.displayText2 == null ? display.displayText1 : display.displayText1 + "" + display.displayText2);
		} else {
			mAlertDialog.setMessage(UIText.purchaseSuccessText());
		}
	}

	@Override
	protected void onDialogCreateError() {
		finishPurchase();
	}

	private void finishPurchase() {
		// the purchase is over: its local request file is no longer needed
		FileManagerT5.deleteLocalFile(Purchase.PurchaseID + ".xml");
		Purchase.returnResult(getContext(), 2);
	}
}
