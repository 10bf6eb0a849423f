/*
 * Landscape recipe step. The image is fitted inside the view at its own aspect ratio and centred,
 * framed on two opposite sides by tiled border strips, with the recipe text over its lower part on
 * a half-transparent dark band. The constructor wraps the view in a FrameLayout with a centred
 * progress bar overlay and adds that frame to the parent. onDraw calls calcSizes first, which
 * recomputes the image rectangle, text layout, text band and progress bar visibility only when the
 * base class reports a width change. Border bitmaps, the text paint, the text offsets and the text
 * visibility flag are static and shared by all instances.
 */
package com.zennerex.BonAppetit.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.util.Utils;

/**
 * Draw single landscape recipe view with text on image
 */
public class RecipeViewLand extends RecipeView {
	private static Bitmap borderLeft, borderRight, borderTop, borderBottom;
	private static TextPaint textPaint;
	private StaticLayout textLayout;
	private static int TEXT_SHIFT_X;
	private static int TEXT_SHIFT_Y;
	private Point textLayoutP;
	private RectF textR;
	private Paint rectP;
	private boolean isTopBottom;
	private static boolean isShowText = true;

	public RecipeViewLand(Context context, ViewGroup parentView, int step, String recipe_header, String recipe_text) {
		super(context, parentView, step, recipe_header, recipe_text);
		
		Resources res = mContext.getResources();
		
		// These static offsets are reassigned on every construction; each is 4 dp in pixels.
		TEXT_SHIFT_X = Utils.DPtoPixels(mContext, 4);
		TEXT_SHIFT_Y = Utils.DPtoPixels(mContext, 4);
		
		// Only the right border is loaded from resources; the other three are rotated copies of
		// it, each made once.
		if (borderRight == null) {
			borderRight = ((BitmapDrawable)res.getDrawable(R.drawable.recipe_image_border)).getBitmap();
		}
		if (borderLeft == null) {
			borderLeft = Utils.createBitmapRotated180(borderRight);
		}
		if (borderTop == null) {
			borderTop = Utils.createBitmapRotated270(borderRight);
		}
		if (borderBottom == null) {
			borderBottom = Utils.createBitmapRotated90(borderRight);
		}
		
		// add Frame layout for Progress bar
		FrameLayout frameLayout = new FrameLayout(mContext);
		frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// The view and the overlay both fill the frame, so the RelativeLayout's centring rules put
		// the progress bar over the middle of the view.
		frameLayout.addView(this);
		
		RelativeLayout relativeLayout = new RelativeLayout(mContext);
		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		frameLayout.addView(relativeLayout);
		
		progressBar = new ProgressBar(mContext);
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rllp.addRule(RelativeLayout.CENTER_VERTICAL);
        progressBar.setLayoutParams(rllp);        
		progressBar.setVisibility(ProgressBar.VISIBLE);		
		
		relativeLayout.addView(progressBar);
		parentView.addView(frameLayout);    
	}
	
	public void toggleText() {
		// isShowText is static, so this flips text visibility for every landscape view, though
		// only this one is invalidated here.
		isShowText = !isShowText;
		invalidate();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		calcSizes();
		
		canvas.drawBitmap(imageBmp, imageBmpSrcR, imageBmpDstR, null);
		
		// draw border around picture
		if (isTopBottom) {
			// With space above and below, strips are tiled along the top and bottom edges just
			// outside the image, and the last strip may run past the right edge.
			int left = imageBmpDstR.left;
			int top = imageBmpDstR.top - borderTop.getHeight();
			int bottom = imageBmpDstR.bottom;
			while (left < imageBmpDstR.right) {
				canvas.drawBitmap(borderTop, left, top, null);
				canvas.drawBitmap(borderBottom, left, bottom, null);
				left += borderTop.getWidth();
			}
		}
		else {
			// Otherwise strips are tiled down the left and right edges just outside the image.
			int top = imageBmpDstR.top;
			int left = imageBmpDstR.left - borderLeft.getWidth();
			int right = imageBmpDstR.right;
			while (top < imageBmpDstR.bottom) {
				canvas.drawBitmap(borderLeft, left, top, null);
				canvas.drawBitmap(borderRight, right, top, null);
				top += borderLeft.getHeight();
			}	
		}
		
		if (isShowText) {
			// draw darkened rectangle near by text
			canvas.drawRect(textR, rectP);
			// draw text
			drawText(canvas, textLayout, textLayoutP);
		}
	}
	
	@Override
	protected boolean calcSizes() {
		boolean result = true;
		// A true result means the width is unchanged, so all rectangles and layouts from the last
		// pass are reused.
		if (super.calcSizes()) {
			result = true;
		}
		else {
			float imageAR = (float)imageBmpSrcR.width() / imageBmpSrcR.height();
			float viewAR = (float)getWidth() / getHeight();
			// An image proportionally wider than the view fills the width and leaves space above
			// and below. For example, a 261x179 image (ratio about 1.46) in an 800x480 view (about
			// 1.67) is fitted to height: 480 high, round(480*1.46)=700 wide, and placed 50 px from
			// the left.
			isTopBottom = imageAR > viewAR;		
			
			int imageWidth, imageHeight;
			if (isTopBottom) {
				// fit to big picture to width
				imageWidth = getWidth();
				imageHeight = Math.round(imageWidth / imageAR);
			}
			else {
				// fit to big picture to height
				imageHeight = getHeight();
				imageWidth = Math.round(imageHeight * imageAR);
			}
	
			imageBmpDstR = Utils.createRect((getWidth() - imageWidth) / 2, (getHeight() - imageHeight) / 2, imageWidth, imageHeight);
			
			if (textPaint == null) {
				textPaint = createTextPaint(Paint.Align.LEFT, Color.WHITE, 12, Typeface.DEFAULT);
			}
			
			// Rebuilt whenever the destination width changes, so the text wraps within the image
			// shown, be it the placeholder or the recipe's own picture.
			if (textLayout == null || textLayout.getWidth() != imageBmpDstR.width() - TEXT_SHIFT_X*2) {
				textLayout = new StaticLayout(recipeText, 
						textPaint, imageBmpDstR.width() - TEXT_SHIFT_X*2,
						Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			}
			if (textLayoutP == null) {
				textLayoutP = new Point();
			}
			// The text is anchored to the image's bottom-left corner, inset by the shift values,
			// so longer text grows upward over the image.
			textLayoutP.set(imageBmpDstR.left + TEXT_SHIFT_X, imageBmpDstR.bottom - textLayout.getHeight() - TEXT_SHIFT_Y);
			
			if (textR == null) {
				textR = new RectF();
			}
			textR.set(imageBmpDstR);
			// The dark band spans the image width and reaches one shift above the text top. With
			// text 60 px high and a 4 px shift, it starts 68 px above the image bottom.
			textR.top = imageBmpDstR.bottom - textLayout.getHeight() - TEXT_SHIFT_Y*2;
			
			if (rectP == null) {
				rectP = new Paint();
				// Alpha 0x80 on black gives a half-transparent darkening behind the white text.
				rectP.setColor(0x80000000);
			}
			
			// Visibility is refreshed on each recompute, so after setRecipeImage the bar is hidden
			// once the real image is laid out.
			progressBar.setVisibility(isShowProgressBar ? ProgressBar.VISIBLE : ProgressBar.GONE);

			result = false;
		}

		return result;
	}

}
