/*
 * Turns a vertical drag on a view into a pull-to-refresh gesture that is shown on a TopBar. The
 * constructor installs a touch listener that sends every MotionEvent to onTouch. onTouch keeps a
 * small state machine in isPull and isCancel, plus the start, last and reversal Y positions. A
 * pull starts only when the view is at its top and feeds a progress fraction to the bar. It ends
 * either by cancelling (finger lifted, dragged above the start point, or moved back up) or by
 * completing, which also notifies the OnPullListener.
 */
package com.zennerex.BonAppetit.util;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zennerex.BonAppetit.component.TopBar;

public class Pull2RefreshDetector {
    /**
     * Pull length in dp that completes the gesture. It is converted to pixels on every move, so at
     * density 2 the drag must exceed 480 px.
     */
    private static final int GESTURE_DISTANCE = 240;
    /**
     * Upward travel in dp, measured from where downward motion stopped, that cancels an active
     * pull.
     */
    private static final int MIN_REVERSE_DISTANCE = 8;
    /**
     * Any negative value means no reversal point is recorded, as tested by reverseY < 0.
     */
    private float reverseY = -100;
    private float firstY;
    private float lastY;
    /**
     * True once the finger has lifted. A new pull may start only then, so a pull that completed or
     * cancelled mid-drag does not restart until the next touch.
     */
    private boolean isCancel = true;
    private boolean isPull;
    private View rootView;
    private TopBar topBar;
    private OnPullListener listener;

    public Pull2RefreshDetector(View rootView, TopBar topBar) {
        this.rootView = rootView;
        this.topBar = topBar;
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so the view does not scroll while a pull is
                // active.
                return Pull2RefreshDetector.this.onTouch(v, event);
            }
        });
    }

    public void setOnPullListener(OnPullListener listener) {
        this.listener = listener;
    }

    private boolean onTouch(View v, MotionEvent event) {
        float currentY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            // Lifting the finger during a pull cancels it. If the pull already completed, isPull
            // is false and the event passes through.
            case MotionEvent.ACTION_UP:
                isCancel = true;
                if (isPull) {
                    isPull = false;
                    onGestureCancel();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isCanGesture(rootView)) {
                    if (!isPull && isCancel) {
                        isPull = true;
                        isCancel = false;
                        firstY = currentY;
                        lastY = currentY;
                        reverseY = -100;
                        onGestureBegin();
                        return true;
                    } else if (isPull) {
                        // Dragging above the start point cancels the pull. The break makes the
                        // event return false.
                        if (currentY < firstY) {
                            isPull = false;
                            onGestureCancel();
                            break;
                        } else if (currentY - lastY < 0.1) {
                            if (reverseY < 0) {
                                reverseY = currentY;
                            } else if (reverseY - currentY > Utils.DPtoPixels(v.getContext(), MIN_REVERSE_DISTANCE)) {
                                isPull = false;
                                onGestureCancel();
                                break;
                            }
                        } else if (currentY - lastY > 0.1) {
                            reverseY = -100;
                        }
                        // At density 2 with firstY 100: currentY 590 gives 490 > 480, which
                        // completes. currentY 340 reports progress 240/480 = 0.5.
                        if (currentY - firstY > Utils.DPtoPixels(v.getContext(), GESTURE_DISTANCE)) {
                            isPull = false;
                            onGestureComplete();
                        } else {
                            onGestureProgress((currentY - firstY) / (float) Utils.DPtoPixels(v.getContext(), GESTURE_DISTANCE));
                        }
                        lastY = currentY;
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    private boolean isCanGesture(View rootView) {
        // For a ListView, the first item must be visible with its top flush at 0. An empty list
        // has no child, so no pull starts. Any other view always allows one.
        if (rootView instanceof ListView) {
            ListView listView = (ListView) rootView;
            View v = listView.getChildAt(0);
            return (listView.getFirstVisiblePosition() == 0) && (v != null) && (v.getTop() == 0);
        }
        return true;
    }

    private void onGestureBegin() {
        topBar.beginPull2Refresh();
    }

    private void onGestureCancel() {
        topBar.endPull2Refresh();
    }

    private void onGestureComplete() {
        topBar.endPull2Refresh();
        if (listener != null) {
            listener.onPull();
        }
    }

    private void onGestureProgress(float progress) {
        topBar.setPull2RefreshProgress(progress);
    }

    public static interface OnPullListener {
        void onPull();
    }
}
