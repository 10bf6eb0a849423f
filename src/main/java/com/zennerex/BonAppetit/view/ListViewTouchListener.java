/*
 * Watches a ListView's touch stream to tell swipes from taps on rows. A press records downX and
 * downY, the first move records swipeX, and a release or cancel compares the end point with them.
 * A long enough horizontal move that ends over a row becomes onSwipe; a release near the press
 * point becomes onClick. After each gesture the state is reset, so swipeX and isCancel only ever
 * describe the current one.
 */
package com.zennerex.BonAppetit.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zennerex.BonAppetit.util.Utils;

/**
 * Reports horizontal swipes on the rows of a list, by the rule of TouchFrameLayout: the swipe
 * starts at the first move's X and must travel more than 10 dp by the release. A swipe is taken
 * from the list; every other touch goes on to the list, so its item clicks still work.
 */
public class ListViewTouchListener implements View.OnTouchListener {

  private static final int MIN_SWIPE_X = 10;

  private ListView mListView;
  private OnSwipeListener mListener;
  /**
   * -100 marks that no move has been seen yet.
   */
  private float swipeX = -100f;
  private float downX;
  private float downY;
  /**
   * True after a release, so the next move records the swipe's start X.
   */
  private boolean isCancel = true;

  public ListViewTouchListener(ListView listView, OnSwipeListener listener) {
    mListView = listView;
    mListener = listener;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {

    switch (event.getAction()) {

      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        // Returning false lets the list handle the press, so scrolling and pressed states still
        // work.
        return false;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        boolean isSwipe = swipeDetect(event);
        // A cancel ends the gesture but never counts as a tap.
        if (!isSwipe && event.getAction() == MotionEvent.ACTION_UP) {
          tapDetect(event);
        }
        // Reset for the next gesture, whether or not it ended in a swipe.
        isCancel = true;
        swipeX = -100f;
        if (isSwipe) {
          // The list gets a cancel instead of the release, so the swipe does not also click the
          // row.
          MotionEvent cancel = MotionEvent.obtain(event);
          cancel.setAction(MotionEvent.ACTION_CANCEL);
          mListView.onTouchEvent(cancel);
          cancel.recycle();
        }
        return isSwipe;

      case MotionEvent.ACTION_MOVE:
        // The swipe start is the first move's X, not the press X.
        if (isCancel) {
          swipeX = event.getX();
          isCancel = false;
        }
        return false;
    }
    return false;
  }

  private boolean swipeDetect(MotionEvent e) {

    // A start X of 0 or less, including the -100 marker, never counts as a swipe.
    if (swipeX > 0) {
      float deltaX = Math.abs(swipeX - e.getX());

      // The swipe must travel more than 10 dp horizontally, and end on a row.
      if (deltaX > Utils.DPtoPixels(mListView.getContext(), MIN_SWIPE_X)) {
        int position = mListView.pointToPosition((int) e.getX(), (int) e.getY());
        if (position != AdapterView.INVALID_POSITION) {
          mListener.onSwipe(mListView, getRow(position), position);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A release within the touch slop of the press is a tap on the row under it.
   */
  private void tapDetect(MotionEvent e) {
    int touchSlop = ViewConfiguration.get(mListView.getContext()).getScaledTouchSlop();
    // Both axes must stay within the slop, e.g. a release 5 px right of the press counts only if
    // the slop is at least 5 px.
    if (Math.abs(e.getX() - downX) <= touchSlop && Math.abs(e.getY() - downY) <= touchSlop) {
      int position = mListView.pointToPosition((int) e.getX(), (int) e.getY());
      if (position != AdapterView.INVALID_POSITION) {
        mListener.onClick(mListView, getRow(position), position);
      }
    }
  }

  private View getRow(int position) {
    // Converts an adapter position to a child index: with row 12 first on screen, position 14 is
    // child 2.
    return mListView.getChildAt(position - mListView.getFirstVisiblePosition());
  }

  /**
   * Receives the row view and its adapter position.
   */
  public interface OnSwipeListener {

    public void onClick(ListView listView, View rowView, int position);

    public void onSwipe(ListView listView, View rowView, int position);
  }
}
