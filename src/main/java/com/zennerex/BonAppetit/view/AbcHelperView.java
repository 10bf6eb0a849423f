/*
 * Draws a vertical column of letters taken from the first characters of a list of strings, and
 * reports the letter under the finger as the user presses or drags along it. setStrings builds the
 * letter list and resets the last reported index. onDraw spaces the letters over the view height
 * and skips some when they would overlap. The touch listener maps a y position to an index over
 * the full list and calls the listener only when that index changes. init makes the view a strip
 * on the right that fills the parent's height, with its width taken from a dimension resource.
 */
package com.zennerex.BonAppetit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.util.Utils;

import java.util.ArrayList;

/**
 * Alphabet index bar.
 *
 */
public class AbcHelperView extends View {
	public static interface OnChangeListener {		
		public void onChange(String letter);
	}

	private TextPaint textPaint;
	private float textHeight;
	private float shiftY;
	
	/**
	 * One-letter strings in input order with consecutive repeats removed; null until setStrings
	 * runs, which drawing and touch handling both check.
	 */
	ArrayList<String> abc;
	/**
	 * Index of the letter last passed to the listener, or -1 when none has been passed since the
	 * last setStrings.
	 */
	private int lastIndex = -1;
	
	private OnChangeListener listener;
	
	public AbcHelperView(Context context) {
		super(context);
		init();
	}

	public AbcHelperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AbcHelperView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Only adjacent repeats collapse, so the input must be sorted for each letter to appear once:
	 * "Apple", "Avocado", "Bean", "Apricot" gives A, B, A. Each string must be non-empty, since
	 * charAt(0) is read.
	 */
	public void setStrings(ArrayList<String> strings) {
		char last_letter = '\0';
		
		abc = new ArrayList<String>();
		lastIndex = -1;
		
		for (String s : strings) {
			char letter = s.charAt(0);
			if ((last_letter != '\0') && (letter == last_letter)) {
				continue;
			}
			abc.add(String.valueOf(letter));
			last_letter = letter;
		}
		
		invalidate();
	}
		
	public void setOnChangeListener(OnChangeListener l) {
		listener = l;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if ((abc != null) && (abc.size() > 0)) {
			float xx, yy;
		    int step = 1;
		    // dy is the row spacing over the height left below the shiftY margin.
		    float dy = (getHeight() - shiftY) / abc.size();
		    
		    // When rows would be closer than one letter height, only every step-th letter is drawn
		    // and the spacing grows by the same factor. Example: height 202, shiftY 2, 50 letters
		    // gives dy 4; with textHeight 9, step 2 gives 8 and step 3 gives 12, so letters 0, 3,
		    // 6… are drawn.
		    while (dy < this.textHeight) {
		    	step += 1;
		        dy = ((getHeight() - shiftY) / abc.size()) * step;
		    }
		    
		    xx = getWidth() / 2;
		    // drawText takes a baseline, so the first row starts one letter height plus the margin
		    // down from the top.
		    yy = textHeight + shiftY;
		    for (int i = 0; i < abc.size(); i += step) {
		    	String str = abc.get(i);
		        canvas.drawText(str, xx, yy, this.textPaint);
		        
		        yy += dy;
		    }
		}
	}
	
	private void init() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)getResources().getDimension(R.dimen.abc_helper_width), FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.RIGHT;
		setLayoutParams(params);
		setOnTouchListener(onTouchListener);
		
		textPaint = new TextPaint();
		textPaint.setStrokeWidth(2);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setDither(true);
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(Utils.SPtoPixels(getContext(), 12));
		textPaint.setColor(0xFF808080);
		
		// The height of a bold "A" at this size sets both the first baseline and the minimum row
		// spacing.
		Rect r = new Rect();  
		textPaint.getTextBounds("A", 0, 1, r);		
		textHeight = r.height();
		shiftY = Utils.DPtoPixels(getContext(), 2);
	}	
	
	private OnTouchListener onTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE: {
					if ((abc != null) && (abc.size() > 0)) {
						// Maps the touch position over all letters, including ones skipped in
						// drawing. Example: y 95 of 200 with 10 letters gives 4.75, the row of 4.
						int idx = (int) ((event.getY() / getHeight()) * abc.size());
						if (idx >= abc.size()) {
							// select last elem
							idx = abc.size() - 1;
						}
						if (idx < 0) {
							// select first elem 
							idx = 0;
						}
						// Fires only when the index changes. lastIndex is reset only by new strings,
						// so a new touch on the same letter does not fire again.
						if (idx != lastIndex) {
							if (listener != null) {
								listener.onChange(abc.get(idx));
							}
							lastIndex = idx;
						}
					}
				}	break;
			}
			
			// Returning true keeps this view receiving the rest of the gesture, so move events
			// keep updating the letter.
			return true;
		}
	};
}
