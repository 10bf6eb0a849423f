/*
 * Base view for a single recipe step. It holds the trimmed header and text, an optional step
 * label, the recipe image with its source and destination rectangles, and a progress bar that
 * subclasses create and place. Subclasses call calcSizes from onDraw and redo their layout only
 * when it returns false. That happens when the width changes or when viewWidth is reset to 0, as
 * setRecipeImage does. Until a real image arrives, every instance shows one shared placeholder
 * bitmap.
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
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.util.Utils;

public class RecipeView extends View {
	protected static final String TAG = RecipeView.class.getSimpleName();
	
	protected int viewWidth, viewHeight, viewFirstHeight;
	protected Rect imageBmpSrcR;
	protected Rect imageBmpDstR;
	protected Bitmap imageBmp;
	protected static Bitmap defaultImage;
	protected final Context mContext;
	protected final String textHeader;
	protected final String recipeText;
	protected final String textStep;
	protected ProgressBar progressBar;
	
	// default is true - for the very first time rendering
	protected boolean isShowProgressBar = true;
	
	public RecipeView(Context context, ViewGroup parentView, int step, String recipe_header, String recipe_text) {
		super(context);
			
		mContext = context;
		Resources res = mContext.getResources();
		
		textHeader = recipe_header != null ? recipe_header.trim() : "";
		recipeText = recipe_text != null ? recipe_text.trim() : "";
		// A step of 0 or less yields an empty label; step 3 gives the recipe_step string, a space
		// and 3.
		textStep = step > 0 ? res.getString(R.string.recipe_step) + " " + step : "";
		
		// The placeholder is created once, sized from 261 by 179 dp, and shared by every instance.
		if (defaultImage == null) {
			defaultImage = Utils.createBitmapBySize("empty_img", mContext, Utils.DPtoPixels(mContext, 261), Utils.DPtoPixels(mContext, 179));
		}
		imageBmp = defaultImage;
		imageBmpSrcR = Utils.createRect(0, 0, imageBmp.getWidth(), imageBmp.getHeight());
	}
	
	/**
	 * Set additional padding for port image
	 * @param value
	 */
	public void setTopPadding(int value) {	
	}
	
	public void stopProgressBar() {
		isShowProgressBar = false;
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Set recipe image into image view
	 * @param bitmap
	 */
	public void setRecipeImage(Bitmap bitmap) {
		// Resetting viewWidth to 0 makes the next calcSizes report a change, so subclasses rebuild
		// their rectangles for the new image's size and aspect.
		imageBmp = bitmap;
		imageBmpSrcR = Utils.createRect(0, 0, imageBmp.getWidth(), imageBmp.getHeight());
		isShowProgressBar = false;
		viewWidth = 0;
		invalidate();
	}

	/**
	 * Clean up recipes view before changing them in order to avoid memory leaks
	 */
	public void destroy() {
		imageBmp = null;
	}
	
	protected TextPaint createTextPaint(Paint.Align align, int color, int size, Typeface typeFace) {
		TextPaint result = new TextPaint();
		result.setAlpha(255);
		result.setSubpixelText(true);
		result.setAntiAlias(true);
		result.setDither(true);
		result.setTextAlign(align);
		result.setColor(color);
		// The size is given in sp and converted to pixels here.
		result.setTextSize(Utils.SPtoPixels(mContext, size));
		result.setTypeface(typeFace);
		return result;
	}
	
	/**
	 * Draw multiline text on canvas
	 * @param canvas
	 * @param staticLayout
	 * @param p
	 */
	protected static void drawText(Canvas canvas, StaticLayout staticLayout, Point p) {
		// The layout is drawn with its top-left corner at p. Save and restore keep the translation
		// from shifting anything drawn afterwards.
		canvas.save();
		canvas.translate(p.x, p.y);
		staticLayout.draw(canvas);
		canvas.restore();
	}
	
	/**
	 * @return boolean is size already calculated
	 */
	protected boolean calcSizes() {
		boolean result = true;
		// When the width is unchanged, the cached layout stays valid and true is returned.
		// viewFirstHeight is captured only when viewWidth was 0, that is, on the first pass or
		// after a reset, so later growth of the view does not change it.
		if (getWidth() != viewWidth) {
			result = false;
			if (viewWidth == 0) {
				viewFirstHeight = getHeight();
			}
			viewWidth = getWidth();			
		}
		return result;
	}
	
	/**
	 * Scale recipe image bitmap down to the destination rectangle size
	 */
	protected void setImageBmpToDstR() {
		// Only shrinks. A destination narrower than the source replaces imageBmp with a scaled
		// copy and updates the source rectangle in place, so later draws copy one to one; a wider
		// destination leaves the bitmap as it is.
		if (imageBmpDstR.width() < imageBmpSrcR.width()) {
			Bitmap bmp = Bitmap.createScaledBitmap(imageBmp, imageBmpDstR.width(), imageBmpDstR.height(), true);
			imageBmp = bmp;
		
			imageBmpSrcR.set(0, 0, imageBmp.getWidth(), imageBmp.getHeight());
		}
	}
}
