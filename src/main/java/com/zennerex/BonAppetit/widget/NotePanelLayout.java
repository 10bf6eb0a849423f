/*
 * Draws two vertical rule lines, in the note_edit_line colour, over a RelativeLayout's full
 * height, at the same two offsets that NoteLayout uses.
 */
package com.zennerex.BonAppetit.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zennerex.BonAppetit.R;

public class NotePanelLayout extends RelativeLayout {
    private Paint mPaint;
    private float mSideLineOffset;
    private float mSideLineOffsetSec;

    public NotePanelLayout(Context context) {
        super(context);
        initParams();
    }

    public NotePanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initParams();
    }

    public NotePanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initParams();
    }

    private void initParams() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(getContext().getResources().getColor(R.color.note_edit_line));
        Resources res = getResources();
        mSideLineOffset = res.getDimension(R.dimen.side_line_offset);
        mSideLineOffsetSec = res.getDimension(R.dimen.side_line_offset_second);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A ViewGroup draws its children after onDraw, so the lines sit above the background and
        // beneath any child views.
        super.onDraw(canvas);
        canvas.drawLine(mSideLineOffset, 0, mSideLineOffset, getHeight(), mPaint);
        canvas.drawLine(mSideLineOffsetSec, 0, mSideLineOffsetSec, getHeight(), mPaint);
    }
}
