/*
 * Builds and shows an alert dialog in a fixed order of template calls: a new builder, the
 * subclass's builder setup, creation, the subclass's setup of the created dialog, then show.
 * Builder helpers such as setDisplayButton must be called from initializeDialogBuilder, and text
 * helpers from initializeAlertDialog, because each needs the object made in the step before. Any
 * exception on the way is logged and handed to onDialogCreateError, so the subclass can still
 * return a result.
 */
package t5.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Base of the SDK's alert dialogs: a subclass sets up the builder and the created dialog, and handles
 * a dialog that can't be made.
 */
abstract class DialogBase {
	protected AlertDialog.Builder mBuilder;
	protected AlertDialog mAlertDialog;
	private final Context context;

	DialogBase(Context context) {
		this.context = context;
	}

	Context getContext() {
		return context;
	}

	void show() {
		try {
			mBuilder = new AlertDialog.Builder(context);
			initializeDialogBuilder();
			mAlertDialog = mBuilder.create();
			initializeAlertDialog();
			// the subclass drops the dialog when it goes on without it
			if (mAlertDialog != null) {
				mAlertDialog.show();
			}
		} catch (Exception e) {
			LogHelper.error(DialogBase.class.getSimpleName(), T5Buyer.decodeString(""), e);
			onDialogCreateError();
		}
	}

	/**
	 * The display's first button, or the SDK's own when the server sends none.
	 */
	protected void setDisplayButton(Display display, DialogInterface.OnClickListener listener) {
		boolean fromServer = display != null && display.buttons != null;
		// Only the first button is used. Display never builds an empty array, so index 0 exists
		// whenever buttons isn't null.
		mBuilder.setPositiveButton(fromServer ? display.buttons[0].text : UIText.backToGameText(), listener);
		// Not cancelable, so the back key can't dismiss the dialog and the button's listener is
		// the way out.
		mBuilder.setCancelable(false);
	}

	/**
	 * The display's title and texts, or the application's name and the SDK's own text.
	 */
	protected void setDisplayTexts(Display display, String defaultText) {
		mAlertDialog.setIcon(IconManager.getIcon());
		if (display != null && display.title != null && display.title.length() > 0) {
			mAlertDialog.setTitle(display.title);
		} else {
			mAlertDialog.setTitle(StringHelper.getApplicationName());
		}
		if (display != null && display.displayText1 != null) {
			mAlertDialog.setMessage(display.displayText2 == null ? display.displayText1 : display.displayText1 + "" + display.displayText2);
		} else if (display != null && display.displayText2 != null) {
			mAlertDialog.setMessage(display.displayText2);
		} else {
			mAlertDialog.setMessage(defaultText);
		}
	}

	protected abstract void initializeDialogBuilder();

	protected abstract void initializeAlertDialog();

	protected abstract void onDialogCreateError();
}
