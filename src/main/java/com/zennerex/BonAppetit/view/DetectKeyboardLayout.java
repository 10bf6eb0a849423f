/*
 * Guesses soft keyboard visibility from height changes, checked on every measure before the normal
 * RelativeLayout measuring runs. The listener is called only when the proposed height differs from
 * the current one. It reports visible when the layout shrinks below 80% of the display height: on
 * a 1920px display, a shrink to 1200 reports true, while a shrink to 1700 or any growth reports
 * false. On the first measure the current height is 0, so false is reported.
 */
package com.zennerex.BonAppetit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.zennerex.BonAppetit.util.Utils;

/**
 * RelativeLayout which detects keyboard visibility
 *
 */
public class DetectKeyboardLayout extends RelativeLayout {
	public interface OnChangeListener {
		public void onChange(boolean visible);
	}
	
	private OnChangeListener onChangeListener;
	
	public DetectKeyboardLayout(Context context) {
		super(context);
	}

	public DetectKeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetectKeyboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (onChangeListener != null) {
			int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
	        final int actualHeight = getHeight();
	        if (actualHeight != proposedheight) {
	        	onChangeListener.onChange((actualHeight > proposedheight) && 
	        			(proposedheight < Utils.getDisplayHeight(getContext()) * 0.8));
	        }
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
