/*
 * Table row that draws five one-pixel horizontal lines across its full width near its top before
 * drawing its children, so the cells paint over the lines. The lines start at 4dp rounded minus 2;
 * at density 2 that is y 6, giving lines at 6 through 10. Translucent grey lines come first, then
 * white, then a faint light line.
 */
package com.zennerex.BonAppetit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TableRow;

import com.zennerex.BonAppetit.util.Utils;

/**
 * Extended TableRow.
 *
 */
public class MenuTableRow extends TableRow {
	public MenuTableRow(Context context) {
		super(context);
	}

	public MenuTableRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		int yPos = Math.round(Utils.DPtoPixels(getContext(), 4.0F)) - 2;
		int width = getWidth();		
		Paint linePaint = new Paint();
		int[] colors = new int[] {
					Color.argb(123, 213, 213, 213),
					Color.argb(123, 213, 213, 213),
					Color.argb(255, 255, 255, 255),
					Color.argb(255, 255, 255, 255),
					Color.argb(18, 241, 241, 241)
				};
		
		for (int c : colors) {
			linePaint.setColor(c);			
			canvas.drawLine(0, yPos, width, yPos, linePaint);
			yPos += 1;
		}
		
		super.dispatchDraw(canvas);
	}
}
