package com.zennerex.BonAppetit.widget;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Places the label so its right edge meets the right edge of the scaled bitmap centred in the
 * item. Example: item 200x200, bitmap 100x50, scale 2, x = (200 + 200) / 2 - label width.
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
		float minKofScale = Math.min((float)itemView.getWidth() / adapter.bmpWidth, (float)itemView.getHeight() / adapter.bmpHeight);

		int x = (itemView.getWidth() + (int)Math.round(adapter.bmpWidth * minKofScale)) / 2 - textView.getWidth();

		RelativeLayout.LayoutParams textViewLayoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();

		textViewLayoutParams.setMargins(x, textViewLayoutParams.topMargin, textViewLayoutParams.rightMargin, textViewLayoutParams.bottomMargin);
		textView.setLayoutParams(textViewLayoutParams);
		textView.setVisibility(View.VISIBLE);
	}
}
