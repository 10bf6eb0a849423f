package com.zennerex.BonAppetit.widget;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Places the label so its right edge meets the right edge of the scaled bitmap centred in the
 * item. Example: item 200x200, bitmap 100x50, scale 0.25, x = (200 + 25) / 2 - label width.
 */
class TextPositionRunnable implements Runnable {
	final GridPagerAdapter adapter;
	final View itemView;
	final TextView textView;

	TextPositionRunnable(GridPagerAdapter adapter, View itemView, TextView textView) {
		this.adapter = adapter;
		this.itemView = itemView;
		this.textView = textView;
	}

	@Override
	public void run() {
		float minKofScale = Math.min((float)adapter.bmpWidth / itemView.getWidth(), (float)adapter.bmpHeight / itemView.getHeight());

		int x = (itemView.getWidth() + (int)Math.round(adapter.bmpWidth * minKofScale)) / 2 - textView.getWidth();

		RelativeLayout.LayoutParams textViewLayoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();

		textViewLayoutParams.setMargins(x, textViewLayoutParams.topMargin, textViewLayoutParams.rightMargin, textViewLayoutParams.bottomMargin);
		textView.setLayoutParams(textViewLayoutParams);
		textView.setVisibility(View.VISIBLE);
	}
}
