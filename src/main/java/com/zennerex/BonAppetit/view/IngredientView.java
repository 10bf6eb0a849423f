/*
 * Abstract removable chip showing an ingredient name and a close icon. A press near the icon fades
 * the chip out, calls onPreItemRemove as the fade starts, and posts onItemRemove after it ends.
 * calcSizes runs once, in the constructor, and computes the size, text origin, icon and touch
 * rectangles and a pre-rendered border bitmap. onMeasure and onDraw then reuse those values. The
 * text paint and close bitmap are static: the first instance creates them and every chip shares
 * them.
 */
package com.zennerex.BonAppetit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.util.Utils;

public abstract class IngredientView extends View {

	private Bitmap borderBmp;
	/**
	 * Shared by all chips; decoded once by the first constructor.
	 */
	private static Bitmap closeBmp;
	private String text; 
	
	private static TextPaint textPaint;
	Context context;
	
	private Point textP;
	private RectF closeR, touchCloseR;
	
	/**
	 * Stay -1 until calcSizes fills them; onMeasure falls back to the parent's sizes while either
	 * is not positive.
	 */
	private int calcWidth = -1, calcHeight = -1;

	public IngredientView(Context context, String text) {
		super(context);
		
		this.context = context;
		this.text = text;
		
		if (textPaint == null) {
			textPaint = new TextPaint();
			textPaint.setStrokeWidth(2);
			textPaint.setTextAlign(Paint.Align.LEFT);
			textPaint.setDither(true);
			textPaint.setAntiAlias(true);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			textPaint.setTextSize(Utils.SPtoPixels(context, 12));
			textPaint.setColor(0xFF9C9C9C);		
		}
		
		if (closeBmp == null) {
			closeBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ingredient_close); 
		}
		
        // 400ms fade to transparent; fillAfter keeps the chip invisible after the fade until the
        // subclass acts.
        fade = new AlphaAnimation(1.0F, 0.0F);
        fade.setDuration(400);
        fade.setInterpolator(new DecelerateInterpolator());
        fade.setFillAfter(true);
        fade.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {				
				onPreItemRemove(IngredientView.this.text);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Posts onItemRemove as a later message on the current thread instead of running
				// it inside the animation's end callback.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						onItemRemove(IngredientView.this.text);						
					}
				});
			}
		});
        
        calcSizes();
	}
	
	public int getVisibleWidth() {
		Rect textBounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		
		// 5dp left padding, text, 5dp gap, close icon, 4dp right margin. At density 2 with 80px
		// text and a 24px icon: 10 + 10 + 80 + 24 + 8 = 132.
		return Utils.DPtoPixels(context, 5) * 2 + textBounds.width() + closeBmp.getWidth() + Utils.DPtoPixels(context, 4);
	}

	public abstract void onItemRemove(String text);
	public abstract void onPreItemRemove(String text);
	
	private final AlphaAnimation fade;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		// Only a press starting in the enlarged close area triggers removal, once: a press while
		// the fade runs is ignored. touchCloseR exists once the constructor has run calcSizes.
		if ((event.getAction() == MotionEvent.ACTION_DOWN)
				&& (touchCloseR.contains(x, y)) && (getAnimation() != fade)) {
			startAnimation(fade);
		}
		
		return true;
	}	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
		
		if ((calcWidth > 0) && (calcHeight > 0)) {
			setMeasuredDimension(calcWidth, calcHeight);
		} else {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// After the constructor's run this call does nothing, since both sizes are already set.
		calcSizes();
		
		if (borderBmp != null) {
			canvas.drawBitmap(borderBmp, 0, 0, null);			
		}
		
		if (text != null) {			
			canvas.drawText(text, textP.x, textP.y, textPaint);
		}
		
		canvas.drawBitmap(closeBmp, closeR.left, closeR.top, null);
	}
	
	private void calcSizes() {
		// Computes once, in the constructor: the sizes come from the text and the resources alone,
		// so a chip laid out at another size keeps them.
		if ((calcWidth < 0) || (calcHeight < 0)) {					
			NinePatchDrawable nineBmp = (NinePatchDrawable)context.getResources().getDrawable(R.drawable.ingredient_border);   	   		
    		
    		// calculate view and content sizes
    		Rect textBounds = new Rect();
    		textPaint.getTextBounds(text, 0, text.length(), textBounds);
    		    		
    		// The icon height plus 3dp above and below, but at least the border's minimum height.
    		calcHeight = Math.max(closeBmp.getHeight() + Utils.DPtoPixels(context, 3) * 2, nineBmp.getMinimumHeight());
    		calcWidth = getVisibleWidth();
    		
    		// calculate text Point
    		if (textP == null) {
    			textP = new Point();
    		}
    		
    		// Text bounds are relative to the baseline, with top negative, so this centres the
    		// text vertically. Example: height 40, top −12, bottom 0 gives a baseline of 26.
    		textP.set(Utils.DPtoPixels(context, 5), (calcHeight - textBounds.top - textBounds.bottom) / 2);
    		
    		// calculate close RectF
    		if (closeR == null) {
    			closeR = new RectF();
    		}
    		// The icon sits 4dp from the right edge and is centred vertically.
    		int xx = calcWidth - closeBmp.getWidth() - Utils.DPtoPixels(context, 4);
    		int yy = (calcHeight - closeBmp.getHeight()) / 2;
    		closeR.set(xx, yy, xx + closeBmp.getWidth(), yy + closeBmp.getHeight());
    		
    		// calculate touchable close RectF
    		float touchOffset = Utils.DPtoPixels(context, 5);    		
    		if (touchCloseR == null) {
    			touchCloseR = new RectF();
    		}
    		touchCloseR.set(closeR);
    		
    		touchCloseR.left -= touchOffset;
    		touchCloseR.top -= touchOffset;
    		touchCloseR.right += touchOffset;
    		touchCloseR.bottom += touchOffset;

    		nineBmp.setBounds(0, 0, calcWidth, calcHeight);
    		
    		// calc nine-patch		
    		borderBmp = Bitmap.createBitmap(calcWidth, calcHeight, Bitmap.Config.ARGB_8888);
    		Canvas c = new Canvas(borderBmp);
    		nineBmp.draw(c);
    		
    		// Asks for a new layout so onMeasure reports the computed size.
    		requestLayout();    		
		}
	}
}
