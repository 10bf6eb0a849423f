package com.zennerex.BonAppetit.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zennerex.BonAppetit.util.Utils;

/**
 * Watches touches without taking them: every branch returns false, so children still receive the
 * events.
 */
public class TouchFrameLayout extends FrameLayout {

  private static final int MIN_DELETE_X = 10;

  private OnDeleteGestureListener deleteListener;
  private OnLongTouchListener longTouchListener;
  private Handler mHandler;
  private float deleteX;
  private float longTouchX;
  private float longTouchY;
  /**
   * True after a release, so the next move records the swipe's start X.
   */
  private boolean isCancel = true;
  private boolean isOnLongTouch = false;

  public TouchFrameLayout(Context context) {
    super(context);
  }

  public TouchFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TouchFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {

    switch (event.getAction()) {

      case MotionEvent.ACTION_DOWN:
        // The long touch is armed on press and disarmed by release, cancel, a move of more than 5
        // px, or resetOnLongTouchFlag.
        isOnLongTouch = true;
        longTouchX = event.getX();
        longTouchY = event.getY();
        if (mHandler == null) {
          mHandler = new Handler();
        }
        // An earlier press's callback is dropped, so only this press can fire, a full second on.
        mHandler.removeCallbacksAndMessages(null);
        // The long-touch callback reports the Y of the press, not the Y at the moment it fires.
        final float y = event.getY();
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (isOnLongTouch) {
              if (longTouchListener != null) {
                // A negative deleteX makes deleteDetect ignore this gesture's release, so a long
                // touch never also counts as a delete; isCancel keeps a later move from
                // replacing it.
                deleteX = -100f;
                isCancel = false;
                longTouchListener.onLongTouch(y);
              }
            }
            isOnLongTouch = false;
          }
        }, 1000);
        return false;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // Must run before deleteX is reset below, because it reads the start X.
        deleteDetect(event);
        isOnLongTouch = false;
        isCancel = true;
        deleteX = -100f;
        return false;

      case MotionEvent.ACTION_MOVE:
        // 5 px is raw pixels, not dp.
        if ((Math.abs(event.getX() - longTouchX) > 5)
            || (Math.abs(event.getY() - longTouchY) > 5)) {
          isOnLongTouch = false;
        }

        // The swipe start is the first move's X, not the press X.
        if (isCancel) {
          deleteX = event.getX();
          isCancel = false;
        }
        return false;
    }
    return false;
  }

  public void setOnDeleteListener(OnDeleteGestureListener l) {
    this.deleteListener = l;
  }

  public void setOnLongTouchListener(OnLongTouchListener l) {
    this.longTouchListener = l;
  }

  public void resetOnLongTouchFlag() {
    isOnLongTouch = false;
  }

  private boolean deleteDetect(MotionEvent e) {

    boolean result = false;

    // A start X of 0 or less, including the -100 marker, never counts as a delete.
    if (deleteX > 0) {
      float deltaX = Math.abs(deleteX - e.getX());

      // The swipe must travel more than 10 dp horizontally.
      if ((deltaX > Utils.DPtoPixels(getContext(), MIN_DELETE_X)) && deleteListener != null) {

        deleteListener.onDelete(e.getY(), (e.getX() > deleteX));

        result = true;
      }
    }
    return result;
  }

  /**
   * Interface for receiving the delete gesture callback.
   */
  public interface OnDeleteGestureListener {

    /**
     * Notify that user has made a delete gesture.
     *
     * @param y position y of event delete
     * @param isRightward is leftward or rightward
     */
    public void onDelete(float y, boolean isRightward);
  }

  /**
   * Receives the Y of the press that was held for one second.
   */
  public interface OnLongTouchListener {

    public void onLongTouch(float eventY);
  }
}
