/*
 * Draws a decorative background behind its children. One end image is stretched across the full
 * width and pinned to the bottom edge, and a texture tile is repeated upward from it until the top
 * edge is covered. setMode chooses which end image is used and forces onDraw's call to calcSizes
 * to recompute the destination rectangles on the next frame. The three bitmaps and their source
 * rectangles are static: they are loaded once from the first instance's resources and shared by
 * all instances, while the destination rectangles belong to each instance.
 */
package com.zennerex.BonAppetit.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zennerex.BonAppetit.R;

/**
 * Set background for Recipe Details view
 */
public class RecipePackBkgndLayout extends LinearLayout {
	private static Rect inR1, inR2, inR3;
	private static Bitmap bmp1, bmp2, bmp3;
	private Rect outR1, outR2, outR3;
	private boolean isTop = true;
	private int calcWidth, calcHeight;
	private Context context;
	
	public RecipePackBkgndLayout(Context context) {
		super(context);
		init(context);
	}
	
	public RecipePackBkgndLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public RecipePackBkgndLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void init(Context context) {
		this.context = context;
		// ViewGroups skip onDraw by default, so without this the background would never be
		// painted.
		setWillNotDraw(false);
	}
	
	public void setMode(boolean isTop) {
		this.isTop = isTop;
		
		// force resizing
		calcWidth = -1;
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		calcSizes();
		
		int top;
		
		// draw scroll pack band image
		if (isTop) {
			canvas.drawBitmap(bmp1, inR1, outR1, null);
			// The first tile sits directly above the end image. For example, with a height of 800,
			// an end image 200 tall and a tile 150 tall, the end image starts at 600 and the first
			// tile at 450.
			top = outR1.top - bmp2.getHeight();
		}
		else {
			canvas.drawBitmap(bmp3, inR3, outR3, null);
			top = outR3.top - bmp2.getHeight();
		}
		
		// draw texture of scroll pack band
		while (top + bmp2.getHeight() >= 0) {
			// Tiles continue while any part of a tile is on screen. With the numbers above they
			// start at 450, 300, 150, 0 and -150, the last one partly above the view; then top
			// reaches -300 and the loop stops.
			outR2.top = top;
			outR2.bottom = top + bmp2.getHeight();
			canvas.drawBitmap(bmp2, inR2, outR2, null);
			top -= bmp2.getHeight();
		}
	}
	
	/**
	 * Calculate destination rectangles for background elements (split recipe and scroll recipe)
	 */
	private void calcSizes() {
		// Skips the work when the size matches the last computed one, and setMode sets calcWidth
		// to -1 so the next call always recomputes.
		if (this.getWidth() == calcWidth && this.getHeight() == calcHeight) {
			return;
		}
		
		calcWidth = this.getWidth();
		calcHeight = this.getHeight();
		
		Resources res = context.getResources();
		if (bmp1 == null) {
			bmp1 = ((BitmapDrawable)res.getDrawable(R.drawable.recipe_pack_bkgnd1)).getBitmap();
		}
		if (inR1 == null) {
			inR1 = new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight());
		}
		if (bmp2 == null) {
			bmp2 = ((BitmapDrawable)res.getDrawable(R.drawable.recipe_pack_bkgnd2)).getBitmap();
		}
		if (inR2 == null) {
			inR2 = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
		}
		if (bmp3 == null) {
			bmp3 = ((BitmapDrawable)res.getDrawable(R.drawable.recipe_pack_bkgnd3)).getBitmap();
		}
		if (inR3 == null) {
			inR3 = new Rect(0, 0, bmp3.getWidth(), bmp3.getHeight());
		}
		
		// Only the rectangle for the current mode is filled. onDraw reads that same one, which
		// stays consistent because setMode forces a recompute.
		if (isTop) {
			if (outR1 == null) {
				outR1 = new Rect();
			}
			outR1.left = 0;
			outR1.right = calcWidth;
			// stick to the bottom
			outR1.top = calcHeight - bmp1.getHeight();
			outR1.bottom = calcHeight;
		}
		else {
			if (outR3 == null) {
				outR3 = new Rect();
			}
			outR3.left = 0;
			outR3.right = calcWidth;
			outR3.top = calcHeight - bmp3.getHeight();
			outR3.bottom = calcHeight;
		}
		
		if (outR2 == null) {
			outR2 = new Rect();
		}
		// Only the horizontal extent is set here; onDraw sets top and bottom for each tile.
		outR2.left = 0;
		outR2.right = calcWidth;
	}
}
