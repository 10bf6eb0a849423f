/*
 * An ImageView that draws through its own Matrix so the image can be zoomed and panned. fitImage
 * resets the matrix to fit and centre the drawable whenever the image or the view size changes.
 * Pinch and drag gestures add scale and translation to the matrix, and applyMatrix then shifts it
 * so the image edges follow the rules of fixDelta. mZoom tracks the total scale, so pinching stops
 * at 1 and at MAX_ZOOM.
 */
package com.zennerex.BonAppetit.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows its image fitted and centred; two fingers zoom it up to four times, one finger pans it.
 * The image never leaves a gap at an edge it covers, and a side smaller than the view stays
 * centred. A tap clicks the view.
 */
public class TouchImageView extends ImageView {

  private static final float MAX_ZOOM = 4f;

  private Matrix mMatrix = new Matrix();
  /**
   * Zoom relative to the fitted image.
   */
  private float mZoom = 1f;
  private ScaleGestureDetector mScaleDetector;
  private GestureDetector mGestureDetector;

  public TouchImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // MATRIX scale type makes ImageView draw with the matrix given to setImageMatrix.
    setScaleType(ScaleType.MATRIX);

    mScaleDetector = new ScaleGestureDetector(context,
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override
          public boolean onScale(ScaleGestureDetector detector) {
            // Clamp the total, then scale by what remains: at mZoom 3.5 a factor of 1.5 would give
            // 5.25, so zoom becomes 4 and the image grows by 4 / 3.5, about 1.14, around the
            // fingers.
            float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
            float factor = zoom / mZoom;
            mZoom = zoom;
            mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            applyMatrix();
            return true;
          }
        });

    mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        performClick();
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scroll distances point opposite to the finger, hence the negated move.
        mMatrix.postTranslate(-distanceX, -distanceY);
        applyMatrix();
        return true;
      }
    });
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    fitImage();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    fitImage();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    mScaleDetector.onTouchEvent(event);
    mGestureDetector.onTouchEvent(event);
    // Always true, so the view keeps getting the rest of each gesture.
    return true;
  }

  /**
   * Resets the zoom. ImageView's constructor may set an image before this class's fields exist,
   * but the view has no size then, so the size check returns first.
   */
  private void fitImage() {
    Drawable drawable = getDrawable();
    if (getWidth() == 0 || getHeight() == 0 || drawable == null) {
      return;
    }
    RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    RectF dst = new RectF(0, 0, getWidth(), getHeight());
    mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
    mZoom = 1f;
    setImageMatrix(mMatrix);
  }

  /**
   * Moves the image back into place and shows it. Without an image there is nothing to place:
   * the next image is fitted afresh.
   */
  private void applyMatrix() {
    Drawable drawable = getDrawable();
    if (drawable != null) {
      RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
      // The drawable's rectangle on screen after all scaling and moves so far.
      mMatrix.mapRect(rect);
      mMatrix.postTranslate(fixDelta(rect.left, rect.right, getWidth()),
          fixDelta(rect.top, rect.bottom, getHeight()));
    }
    setImageMatrix(mMatrix);
  }

  private static float fixDelta(float start, float end, float viewSize) {
    // A side no larger than the view is centred: with a view 100 wide, an image at 10..70 gives
    // (100 - 60) / 2 - 10 = 10, placing it at 20..80.
    if (end - start <= viewSize) {
      return (viewSize - (end - start)) / 2 - start;
    }
    // A larger side is pulled back against the edge it left: 30..230 moves by -30, and -150..50 in
    // a view 100 wide moves by 50 to -100..100.
    if (start > 0) {
      return -start;
    }
    if (end < viewSize) {
      return viewSize - end;
    }
    return 0;
  }
}
