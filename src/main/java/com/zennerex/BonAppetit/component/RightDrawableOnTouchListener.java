/*
 * Base touch listener for an EditText that detects a press on its right compound drawable and
 * passes that event to onDrawableTouch. The drawable is read once in the constructor, so a
 * drawable set later is not seen.
 */
package com.zennerex.BonAppetit.component;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zennerex.BonAppetit.R;

abstract public class RightDrawableOnTouchListener implements View.OnTouchListener {

    /**
     * Right drawable from getCompoundDrawables, index 2 of left, top, right, bottom; null turns
     * detection off.
     */
    Drawable drawable;

    abstract public boolean onDrawableTouch(final MotionEvent event);

    public RightDrawableOnTouchListener(EditText keywordEditText) {
        Drawable[] keywordDrawables = keywordEditText.getCompoundDrawables();
        if (keywordDrawables != null && keywordDrawables.length == 4)
            this.drawable = keywordDrawables[2];
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            int offset = (int) v.getResources().getDimension(R.dimen.offset_search_view);

            Rect bounds = drawable.getBounds();
            // Hit box runs from one drawable width left of the right edge to the right padding
            // edge, vertically between the paddings, each widened by offset. Example: width 400,
            // drawable 40, offset 10, right padding 8 gives x from 350 to 402.
            if (x >= (v.getWidth() - bounds.width() - offset) &&
                    x <= (v.getWidth() - v.getPaddingRight() + offset) &&
                    y >= (v.getPaddingTop() - offset) &&
                    y <= ((v.getHeight() - v.getPaddingBottom()) + offset)) {
                return onDrawableTouch(event);
            }
        }
        // Returning false lets the EditText handle the touch as usual.
        return false;
    }
}
