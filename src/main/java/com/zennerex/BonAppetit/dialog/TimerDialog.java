/*
 * Dialog fragment with a fixed message and one button, both taken from string resources; it needs
 * no arguments.
 */
package com.zennerex.BonAppetit.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zennerex.BonAppetit.R;

/**
 * Tells that the kitchen timer ran out. The button only closes it.
 */
public class TimerDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getResources().getString(R.string.timer_notify))
				.setPositiveButton(getResources().getString(R.string.timer_dialog_ok), null);
		return builder.create();
	}
}
