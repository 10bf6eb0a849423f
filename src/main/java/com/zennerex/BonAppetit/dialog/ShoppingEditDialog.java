/*
 * A dialog with three text fields whose values go to an OnOkListener when OK is pressed. show(...)
 * stores the starting strings, and onCreate copies them into the fields. It also attaches watchers
 * that keep OK enabled only while the first two fields are non-empty. About 200 ms after creation
 * it focuses the first field and opens the soft keyboard, and hide and dismiss close the keyboard
 * first.
 */
package com.zennerex.BonAppetit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.util.Utils;

public class ShoppingEditDialog extends Dialog {

	private OnOkListener listener;
	private Button mOkButton;

	private String text1;
	private String text2;
	private String text3;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancel always dismisses. Because of the short-circuit, OK calls the listener and
			// dismisses only when it returns true, so the listener can reject input and keep the
			// dialog open.
			if (v.getId() != R.id.ok_button
					|| listener
							.OnOk(getText(R.id.edit1), getText(R.id.edit2), getText(R.id.edit3)))
				dismiss();
		}
	};

	public ShoppingEditDialog(Context context, OnOkListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shopping_edit_dialog);
		mOkButton = (Button) findViewById(R.id.ok_button);
		mOkButton.setOnClickListener(clickListener);
		findViewById(R.id.cancel_button).setOnClickListener(clickListener);
		// Each field is filled before its watcher is added, so the first enable check is done by
		// hand on the next line.
		setText(R.id.edit1, text1);
		setText(R.id.edit2, text2);
		setText(R.id.edit3, text3);
		checkOkEnabled();
		// Open Keyboard with delay
		Handler handler = new Handler();
		// The 200 ms delay gives the window time to appear before focus is requested. The cursor
		// is placed after the existing text of field 1.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				EditText et = (EditText) findViewById(R.id.edit1);
				et.requestFocus();
				et.setSelection(et.getText().length());
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(et, 0);
			}
		}, 200);
	}

	@Override
	public void hide() {
		// The keyboard is closed while the dialog's window is still there.
		Utils.hideKeyboard(this);
		super.hide();
	}

	@Override
	public void dismiss() {
		Utils.hideKeyboard(this);
		super.dismiss();
	}

	public void show(String text1, String text2, String text3) {
		this.text1 = text1;
		this.text2 = text2;
		this.text3 = text3;
		super.show();
	}

	public interface OnOkListener {

		/**
		 * Return true to close the dialog, false to keep it open with the entered text.
		 */
		public boolean OnOk(String text1, String text2, String text3);

	}

	private String getText(int textViewId) {
		EditText et = (EditText) findViewById(textViewId);
		return et.getText().toString();
	}

	private void setText(int textViewId, String text) {
		EditText et = (EditText) findViewById(textViewId);
		et.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "noteworthy.ttf"));
		et.setText(text);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				checkOkEnabled();
			}
		});
	}

	/**
	 * The third field is optional. For example, "milk", "", "2" disables OK, while "milk", "1", ""
	 * enables it.
	 */
	private void checkOkEnabled() {
		String text1 = getText(R.id.edit1);
		String text2 = getText(R.id.edit2);
		boolean enabled = (text1 != null && !text1.isEmpty()
				&& text2 != null && !text2.isEmpty());
		mOkButton.setEnabled(enabled);
	}
}
