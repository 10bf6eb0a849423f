/*
 * Draws its text turned a quarter turn counter-clockwise, reading bottom to top, in black and with
 * a typeface loaded from an asset. Measurement swaps the width and height specs and then swaps the
 * measured sizes back, so the view takes the footprint of the rotated text.
 */
package com.zennerex.BonAppetit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextView270 extends TextView {

  /**
   * Static, so every instance shares one typeface, which each construction reloads.
   */
  private static Typeface typeFace;

  public TextView270(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (context.getAssets() != null) {
      typeFace = Typeface.createFromAsset(context.getAssets(), "noteworthy.ttf");
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);

    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
  }

  @Override
  protected void onDraw(Canvas canvas) {

    final TextPaint textPaint = getPaint();
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setColor(Color.BLACK);
    if (typeFace != null) {
      textPaint.setTypeface(typeFace);
    }
    textPaint.drawableState = getDrawableState();

    canvas.save();

    canvas.translate(0, getHeight());
    canvas.rotate(-90);

    // After the rotation the x axis runs up the view, so shifting by half the height, together
    // with centre alignment, centres the line along the view's height.
    canvas.translate(getHeight()/2, 0);

    getLayout().draw(canvas);
    canvas.restore();
  }
}
