/*
 * Paints a menu category tile. A picture is drawn inside a nine-patch frame, with an optional
 * caption near the bottom and a numeric counter badge at the top right. In shop mode, fixed
 * resources replace both the frame and the picture, and a board is drawn behind the caption.
 * onDraw works out the frame rectangle and the content rectangle inside its padding, then hands
 * their edges to drawText and drawCounter. Both text paints are static, so the first instance that
 * draws creates them and every instance shares them. The image-loading progress callbacks do
 * nothing.
 */
package com.zennerex.BonAppetit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.imagecache_lite.ImageLoader;
import com.zennerex.BonAppetit.util.Utils;

public class CategoryMenuImageView extends ImageView implements ImageLoader.ImageWorkInterface {
    /**
     * Reused on every draw; getPadding overwrites it before it is adjusted to absolute
     * coordinates.
     */
    private Rect contentRect = new Rect();
    private static TextPaint mTextPaint;
    private static TextPaint mCounterTextPaint;
    private boolean isShop = false;
    private String mCaption;
    private int mCounter = 0;


    public CategoryMenuImageView(Context context) {
        super(context);
    }

    public CategoryMenuImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryMenuImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCaption(String caption) {
        mCaption = caption;
        invalidate();
    }

    public void setCounter(int counter) {
        mCounter = counter;
        invalidate();
    }

    public boolean getIsShop() {
        return isShop;
    }

    public void setIsShop(boolean value) {
        isShop = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Horizontal inset of the frame. Example: width 200, height 150 and 10dp as 20px give |200
        // − 150 + 20| / 2 = 35, so the frame spans x 35 to 165.
        int shift_x = Math.abs(getWidth() - getHeight() + Utils.DPtoPixels(getContext(), 10)) / 2;
        int left = shift_x;
        int top = 0;
        int right = getWidth() - shift_x;
        int bottom = getHeight();
        NinePatchDrawable nineBmp = (NinePatchDrawable) getContext().getResources().getDrawable(isShop ? R.drawable.menu_category_item_shop_new : R.drawable.menu_category_item_new);
        // The padding is turned into absolute edges: left and top are offset by the frame origin,
        // and right and bottom become the frame edges minus their padding. With 10px padding and a
        // 35–165 × 0–150 frame, the content rectangle is 45–155 × 10–140.
        nineBmp.getPadding(contentRect);
        contentRect.left += left;
        contentRect.top += top;
        contentRect.right = (right - contentRect.right);
        contentRect.bottom = (bottom - contentRect.bottom);

        Drawable drawable = null;

        if (isShop) {
            drawable = getContext().getResources().getDrawable(R.drawable.menu_category_item0);
        } else {
            drawable = getDrawable();
        }

        // Without a picture, only ImageView's own drawing runs; the frame, caption and counter are
        // not drawn.
        if (drawable == null) {
            super.onDraw(canvas);
        } else{

            int imgWidth = drawable.getIntrinsicWidth();
            int imgHeight = drawable.getIntrinsicHeight();
            // The larger ratio is the factor at which the image would cover the content area.
            // Example: a 110×130 area and a 100×100 image give 1.3.
            float scale = Math.max(((float)contentRect.width()) / imgWidth, ((float)contentRect.height()) / imgHeight);
            imgWidth = Math.round(imgWidth * scale);
            imgHeight = Math.round(imgHeight * scale);

            int x = (contentRect.width() - imgWidth) / 2;
            int y = (contentRect.height() - imgHeight) / 2;


            // The picture is stretched to exactly the content rectangle and drawn before the
            // frame, so the frame paints over its edges.
            drawable.setBounds(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
            drawable.draw(canvas);
            nineBmp.setBounds(left, top, right, bottom);
            nineBmp.draw(canvas);

            // The caption baseline is measured up from the content bottom, not the view bottom.
            if(mCaption!=null&&!mCaption.isEmpty())
            {
                drawText(canvas, contentRect.bottom);
            }
            if(mCounter>0)
            {
                // The badge is anchored to the content rectangle's top-right corner.
                drawCounter(canvas, contentRect.right,contentRect.top);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The sizes offered by the parent are taken as they are, whatever the spec mode or image
        // size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private void drawText(Canvas canvas, int bottom) {
        if (mTextPaint == null) {
            mTextPaint = new TextPaint();
            mTextPaint.setAlpha(255);
            mTextPaint.setSubpixelText(true);
            mTextPaint.setAntiAlias(true);
            mTextPaint.setDither(true);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setColor(0xFF505050);
            mTextPaint.setTextSize(Utils.SPtoPixels(getContext(), 12));
        }

        // The initial values are replaced by getTextBounds, which writes the caption's bounds
        // relative to its baseline.
        Rect bounds = new Rect(0, 0, getWidth(), getHeight());
        mTextPaint.getTextBounds(mCaption, 0, mCaption.length(), bounds);

        if (isShop) {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.menu_board);
            // The board is the text width plus 16dp on each side and spans from 20dp to 2dp above
            // the content bottom; the text baseline sits 8dp above it.
            drawable.setBounds((getWidth() - bounds.width()) / 2 - Utils.DPtoPixels(getContext(), 16), bottom - Utils.DPtoPixels(getContext(), 20), (getWidth() + bounds.width()) / 2 + Utils.DPtoPixels(getContext(), 16), bottom - Utils.DPtoPixels(getContext(), 2));
            drawable.draw(canvas);
        }
        canvas.drawText(mCaption, getWidth() / 2, bottom - Utils.DPtoPixels(getContext(), 8), mTextPaint);
    }

    private void drawCounter(Canvas canvas, int right,int top) {
        // The badge's right edge is 6dp right of the content and its top is 5dp above it, so the
        // badge overlaps the frame corner.
        int X = right + Utils.DPtoPixels(getContext(), 6);
        int Y = top - Utils.DPtoPixels(getContext(), 5);

        if (mCounterTextPaint == null) {
            mCounterTextPaint = new TextPaint();
            mCounterTextPaint.setAlpha(255);
            mCounterTextPaint.setSubpixelText(true);
            mCounterTextPaint.setAntiAlias(true);
            mCounterTextPaint.setDither(true);
            mCounterTextPaint.setTextAlign(Paint.Align.CENTER);
            mCounterTextPaint.setColor(0xFFFFFFFF);
            mCounterTextPaint.setTextSize(Utils.SPtoPixels(getContext(), 12));
        }



        String sCounter=Integer.valueOf(mCounter).toString();
        Rect r = new Rect();
        mCounterTextPaint.getTextBounds(sCounter, 0, sCounter.length(), r);
        Drawable counterBg = getResources().getDrawable(R.drawable.new_packages);
        // The badge keeps its intrinsic width, growing to the text width plus 14dp when the number
        // is wider.
        int counterBgWidth = Math.max(counterBg.getIntrinsicWidth(),r.width()+Utils.DPtoPixels(getContext(), 14));
        int counterBgHeight=counterBg.getIntrinsicHeight();
        counterBg.setBounds(X-counterBgWidth,Y,X,Y+counterBgHeight);
        counterBg.draw(canvas);
        // Half the space left after the text height. Used as a gap below the baseline, it centres
        // the digits vertically, while x is the badge's horizontal centre.
        int deltaY=(counterBgHeight-r.height())/2;

        canvas.drawText(sCounter,X-counterBgWidth/2,Y+counterBgHeight-deltaY, mCounterTextPaint);
    }

    /**
     * The ImageWorkInterface progress callbacks are left empty, so no progress indicator is shown.
     */
    @Override
    public void startProgressBar() {
    }

    @Override
    public void stopProgressBar() {
    }
}
