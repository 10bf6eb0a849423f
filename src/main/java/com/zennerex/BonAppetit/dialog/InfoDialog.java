/*
 * Dialog fragment that shows a message passed to getInstance and lets one caller learn when it
 * closes. The message lives in the arguments; the listener is set after creation and is called
 * from onDismiss.
 */
package com.zennerex.BonAppetit.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zennerex.BonAppetit.R;

/**
 * Message with an OK button. The close listener is told on every dismissal, whether by OK, back
 * or a touch outside.
 */
public class InfoDialog extends DialogFragment {

	private static final String MESSAGE = "message";

	/**
	 * Not kept in the arguments: a dialog restored after recreation has no listener.
	 */
	private OnDialogCloseListener mCloseListener;

	public static InfoDialog getInstance(String msg) {
		InfoDialog dialog = new InfoDialog();
		Bundle args = new Bundle();
		args.putString(MESSAGE, msg);
		dialog.setArguments(args);
		return dialog;
	}

	public void setDialogCloseListener(OnDialogCloseListener listener) {
		mCloseListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getArguments().getString(MESSAGE))
				.setPositiveButton(getResources().getString(R.string.ok), null);
		return builder.create();
	}

	/**
	 * A cancel also ends in a dismissal, so this one place covers both.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mCloseListener != null) {
			mCloseListener.onClose(this);
		}
	}

	public interface OnDialogCloseListener {

		void onClose(InfoDialog dialog);
	}
}
