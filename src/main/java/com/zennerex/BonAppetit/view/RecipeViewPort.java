/*
 * Portrait recipe step drawn as a scroll. A top band, a repeated text band and a bottom band span
 * the full width, and the recipe image, header, step label and recipe text are placed on them. All
 * positions come from calcSizes, which scales fixed coordinates by the ratio of the view width to
 * the top band bitmap's width and offsets them by topPadding. After a recompute it stores the
 * scroll's total height in viewHeight and requests layout, and onMeasure makes the view at least
 * that tall, so long text lengthens the view. The constructor wraps the view in a FrameLayout
 * whose vertical overlay holds a spacer image with the progress bar below it.
 */
package com.zennerex.BonAppetit.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.util.Utils;

public class RecipeViewPort extends RecipeView {
	private int topPadding;
	private static Rect topBmpSrcR;
	private Rect topBmpDstR;
	private static Bitmap topBmp;
	private static Rect textBmpSrcR;
	private Rect textBmpDstR;	
	private static Bitmap textBmp;
	private static Rect bottomBmpSrcR;
	private Rect bottomBmpDstR;
	private static Bitmap bottomBmp;
	private static TextPaint headerPaint;
	private static TextPaint stepPaint;
	private StaticLayout headerLayout;
	private StaticLayout stepLayout;
	private static TextPaint textPaint;
	private StaticLayout textLayout;
	private Point headerLayoutP;
	private Point stepLayoutP;
	private Point textLayoutP;
	private static Typeface mTypeFace;
	private ImageView paddingImageView;

	@SuppressWarnings("deprecation")
	public RecipeViewPort(Context context, ViewGroup parentView, int step, String recipe_header, String recipe_text) {
		super(context, parentView, step, recipe_header, recipe_text);
		
		Resources res = mContext.getResources();
		
		// Bitmaps, paints and the typeface are static, loaded once and shared by all portrait
		// views.
		if (topBmp == null) {
			topBmp = ((BitmapDrawable)res.getDrawable(R.drawable.recipe_top)).getBitmap();
		}
		if (topBmpSrcR == null) {
			topBmpSrcR = Utils.createRect(0, 0, topBmp.getWidth(), topBmp.getHeight());
		}
		if (textBmp == null) {
			textBmp = ((BitmapDrawable)res.getDrawable(R.drawable.recipe_text_area)).getBitmap();
		}
		if (textBmpSrcR == null) {
			textBmpSrcR = Utils.createRect(0, 0, textBmp.getWidth(), textBmp.getHeight());
		}
		if (bottomBmp == null) {
			bottomBmp = ((BitmapDrawable)res.getDrawable(R.drawable.recipe_bottom)).getBitmap();
		}
		if (bottomBmpSrcR == null) {
			bottomBmpSrcR = Utils.createRect(0, 0, bottomBmp.getWidth(), bottomBmp.getHeight());
		}
		if (mTypeFace == null) {
			mTypeFace = Typeface.createFromAsset(context.getAssets(), 
	                  "noteworthy.ttf");
		}
		
		// add scroll image and progress bar on top as additional space
		FrameLayout frameLayout = new FrameLayout(mContext);
		frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		frameLayout.addView(this);
		
		LinearLayout linearLayout = new LinearLayout(mContext);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		frameLayout.addView(linearLayout);
		
		paddingImageView = new ImageView(mContext);
		// The spacer's height pushes the progress bar down, and setProgressBarTop replaces this
		// initial 100 px with the image's position.
		paddingImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
		linearLayout.addView(paddingImageView);
		
		progressBar = new ProgressBar(mContext);
		progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The bar starts hidden and is shown by setProgressBarTop once positions are known.
		progressBar.setVisibility(ProgressBar.GONE);	
		
		linearLayout.addView(progressBar);
		parentView.addView(frameLayout);    
	}

	/**
	 * Set additional padding for port image
	 * @param value
	 */
	@Override
	public void setTopPadding(int value) {
		// Resetting viewWidth makes the next calcSizes rebuild every rectangle with the new offset
		// and read viewFirstHeight again from the current height.
		topPadding = value;
		// recalculate scroll & image bounds
		viewWidth = 0;
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		// The larger of the offered height and viewHeight wins, so the view can be taller than its
		// parent offers. Before the first calcSizes, viewHeight is 0 and the offered height is
		// used.
		int heightSize = Math.max(View.MeasureSpec.getSize(heightMeasureSpec), viewHeight);
		
		setMeasuredDimension(widthSize, heightSize);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		calcSizes();
		
		// A copy is tiled so that textBmpDstR keeps the full band bounds for the next frame.
		Rect dstR = new Rect(textBmpDstR);
		// Tiles use the bitmap's unscaled height, stacked up from the band's bottom. The final
		// draw after the loop covers what remains up to the image.
		dstR.top = dstR.bottom - textBmp.getHeight();
		// fill gap between scroll text and screen
		while (dstR.top > imageBmpDstR.bottom) {
			canvas.drawBitmap(textBmp, textBmpSrcR, dstR, null);
			dstR.top -= textBmp.getHeight();
			dstR.bottom -= textBmp.getHeight();
		}
		canvas.drawBitmap(textBmp, textBmpSrcR, dstR, null);
		// The order matters: the image covers the tiled band, the top and bottom bands cover the
		// ends, and the text is drawn last so it stays visible.
		canvas.drawBitmap(imageBmp, imageBmpSrcR, imageBmpDstR, null);
		canvas.drawBitmap(topBmp, topBmpSrcR, topBmpDstR, null);
		canvas.drawBitmap(bottomBmp, bottomBmpSrcR, bottomBmpDstR, null);
		
		drawText(canvas, headerLayout, headerLayoutP);
		drawText(canvas, stepLayout, stepLayoutP);
		drawText(canvas, textLayout, textLayoutP);
	}
	
	/**
	 * Calculate coordinates for images & text layouts
	 * @return is size calculation completed
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected boolean calcSizes() {
		boolean result = true;
		if (super.calcSizes()) {
			result = true;
		}
		else {	
			// For example, a top bitmap 320 px wide in a 640 px view gives a scale of 2, doubling
			// every scaled coordinate and band height.
			float scale = (float)viewWidth / topBmp.getWidth();		

			// create text at header
			int headerTextPadding = Utils.DPtoPixels(mContext, 25);
			// Text wraps inside the same scaled padding on both sides. With 25 dp as 50 px and a
			// scale of 2, a 640 px view gives 640 - 200 = 440 px.
			int textWidth = viewWidth - (int)(headerTextPadding * scale) * 2;
			if (headerPaint == null) {
				headerPaint = createTextPaint(Paint.Align.CENTER, 0xFF76A6AE, 18, mTypeFace);
			}
			// The three text layouts are created only on the first recompute, so they keep the
			// wrap width of that pass.
			if (headerLayout == null) {
				headerLayout = Utils.createStaticLayoutWithEllipsis(
						textHeader, 
						headerPaint, 
						textWidth,
						Layout.Alignment.ALIGN_NORMAL, 0.7f, 0.0f, false, 2);
			}
	
			// create step textLayout			
			if (stepPaint == null) {
				stepPaint = createTextPaint(Paint.Align.CENTER, 0xFF466166, 13, mTypeFace);
			}
			if (stepLayout == null) {
				stepLayout = new StaticLayout(
						textStep, 
						stepPaint, 
						textWidth, 
						Layout.Alignment.ALIGN_NORMAL, 0.7f, 0.0f, false);	
			}
	
			//create recipe textLayout
			if (textPaint == null) {
				textPaint = createTextPaint(Paint.Align.LEFT, 0xFF6B6B6B, 14, Typeface.DEFAULT);
			}
			if (textLayout == null) {
				textLayout = new StaticLayout(
						recipeText, 
						textPaint, 
						textWidth,
						Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);	
			}
	
			// scale top/bottom bitmaps
			int yOffset = Utils.DPtoPixels(mContext, 8);
			topBmpDstR = Utils.createRect(0, topPadding, viewWidth, (int)(topBmp.getHeight() * scale));
			// The text band starts under the top band and is at least as tall as the text plus
			// yOffset. For example, with viewFirstHeight 1000 and a bottom band scaled to 100, a
			// text band ending at 600 is stretched to 900, while one ending at 1200 is kept and
			// the view grows to 1300.
			textBmpDstR = Utils.createRect(0, topBmpDstR.bottom, viewWidth, textLayout.getHeight() + yOffset);

			// stretch text band so that the bottom band reaches the bottom of the first view height; the bottom band should not overlap the text
			textBmpDstR.bottom = Math.max(viewFirstHeight - (int)(bottomBmp.getHeight() * scale), textBmpDstR.bottom);
			
			// position bottom band + space at bottom screen
			bottomBmpDstR = Utils.createRect(0, textBmpDstR.bottom, viewWidth, (int)(bottomBmp.getHeight() * scale));
			
			// scale image
			imageBmpDstR = Utils.createScaledRect(mContext, (int)(30.0f * scale), (int)(94.0f * scale), (int)(261.0f * scale), (int)(179.0f * scale));			
			// set image to its position
			imageBmpDstR.top += topPadding;
			// The image rectangle comes from fixed coordinates times the scale, moved down by
			// topPadding like the top band.
			imageBmpDstR.bottom += topPadding;
			
			// set header textLayout position
			if (headerLayoutP == null) {
				headerLayoutP = new Point();
			}
			// Header and step are drawn centre-aligned, so their x is the middle of the view.
			headerLayoutP.set(viewWidth / 2, Utils.DPtoPixels(mContext, 10) + topPadding);
			
			// set step textLayout position
			if (stepLayoutP == null) {
				stepLayoutP = new Point();
			}
			// The step label sits 10 dp below the header's actual height, so a two-line header
			// pushes it down.
			stepLayoutP.set(viewWidth / 2, headerLayoutP.y + headerLayout.getHeight() + Utils.DPtoPixels(mContext, 10));
			
			// set text textLayout position
			if (textLayoutP == null) {
				textLayoutP = new Point();
			}
			// The recipe text starts yOffset below the top of the text band, at the same left
			// padding used for its wrap width.
			textLayoutP.set((int)(headerTextPadding * scale), textBmpDstR.top + yOffset);
					
			// set Progress Bar position
			setProgressBarTop(Utils.DPtoPixels(mContext, (int)(94.0f * scale)) + topPadding + ((int)(179.0f * scale) - progressBar.getHeight()) / 2);
			
			// onMeasure uses this as the minimum height, and requestLayout measures again with it.
			// The next calcSizes reuses this result as long as the width stays the same.
			viewHeight = bottomBmpDstR.bottom;
			
			requestLayout();
			result = false;			
		}
		return result;
	}

	/**
	 * Set top padding image height, must be called in UI thread
	 * @param value
	 */
	private void setProgressBarTop(int value) {
		// When the bar is hidden, the spacer keeps its last height and only the bar's visibility
		// changes.
		if (isShowProgressBar) {
			paddingImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, value));
			progressBar.setVisibility(ProgressBar.VISIBLE);		
		} else {
			progressBar.setVisibility(ProgressBar.GONE);
		}
	}
}
