/*
 * FrameLayout that draws a horizontal progress line along its bottom edge, growing outward from
 * the centre as setProgress rises. Example: width 400 and progress 0.5 give a line from 100 to
 * 300; progress 1 spans the full width; progress 0 or less draws nothing.
 */
package com.zennerex.BonAppetit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zennerex.BonAppetit.util.Utils;

/**
 * Pull2Refresh layout
 *
 */
public class Pull2RefreshLayout extends FrameLayout {
	private Paint paint;	
	private float progress;
	
	public Pull2RefreshLayout(Context context) {
		super(context);
		init();
	}

	public Pull2RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Pull2RefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (progress > 0) {
			float x_left = getWidth() / 2;
			float x_right = x_left;
			// The line's y sits one stroke width above the bottom, so the stroke, which is centred
			// on that line, stays inside the view.
			float y = getHeight() -	paint.getStrokeWidth();
			
			x_left -= x_left * progress;
			x_right += x_right * progress;
			
			canvas.drawLine(x_left, y, x_right, y, paint);
		}
	}
	
	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}
	
	private void init() {
		// Clears FrameLayout's default skip-drawing flag, which would otherwise stop onDraw from
		// being called.
		setWillNotDraw(false);
		
		paint = new Paint();
		paint.setColor(0xFF008CBA);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(Utils.DPtoPixels(getContext(), 3));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);   
	}
}
