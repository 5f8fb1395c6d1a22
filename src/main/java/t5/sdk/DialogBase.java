package t5.sdk;

import android.app.AlertDialog;
import android.content.Context;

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

	protected abstract void initializeDialogBuilder();

	protected abstract void initializeAlertDialog();

	protected abstract void onDialogCreateError();
}
