package t5.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Shows the game's authenticate result (paid, or failed) with the server's display; its button hands the
 * result to the game.
 */
final class DialogPurchaseSuccessSDK extends DialogBase {
	private final Display display;
	private final int resultId;
	private final int purchaseId;
	private final boolean goodUser;
	private final String clientDisplayText;
	private final Handler handler;

	DialogPurchaseSuccessSDK(Context context, Display display, int resultId, int purchaseId, boolean goodUser, String clientDisplayText, Handler handler) {
		super(context);
		this.display = display;
		this.resultId = resultId;
		this.purchaseId = purchaseId;
		this.goodUser = goodUser;
		this.clientDisplayText = clientDisplayText;
		this.handler = handler;
	}

	@Override
	protected void initializeDialogBuilder() {
		boolean fromServer = display != null && display.buttons != null;
		mBuilder.setPositiveButton(fromServer ? display.buttons[0].text : UIText.backToGameText(),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						returnResult();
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
			mAlertDialog.setMessage(resultId == 2 ? UIText.purchaseSuccessText() : UIText.purchaseFailureText());
		}
	}

	@Override
	protected void onDialogCreateError() {
		returnResult();
	}

	private void returnResult() {
		Purchase.returnResultSDK(getContext(), resultId, purchaseId, goodUser, clientDisplayText, handler, "AuthenticatePurchase");
	}
}
