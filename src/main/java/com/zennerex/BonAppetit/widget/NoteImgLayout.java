/*
 * Holds one framed image block inside a NoteLayout: a square image view as child 0 and a close
 * icon as child 1 at the top right. The close icon removes the block from its parent. Tapping the
 * block opens PhotoBrowseActivity with the big image URL. initParams must come before addImgView,
 * since it supplies the width the image is sized from. setBitmapToView queues a margin update, and
 * the next onDraw sets the top margin from the parent NoteLayout's measured heights.
 */
package com.zennerex.BonAppetit.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.activity.PhotoBrowseActivity;
import com.zennerex.BonAppetit.util.BitmapUtils;

public class NoteImgLayout extends FrameLayout {

    public static final int BIG_IMG = 0;
    public static final int CROP_IMG = 1;

    private int mLineHeight;
    private int mLayoutWidth;
    /**
     * Set by updateMargin and cleared in onDraw, so each request recomputes the margin once.
     */
    private boolean isChangeMargin = false;
    private int mMarginLeft = 0;
    private String mCropImgUrl;
    private String mBigImgUrl;


    public NoteImgLayout(Context context) {
        super(context);
        init();
    }

    public NoteImgLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoteImgLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.note_bound);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoBrowseActivity.show(getContext(), mBigImgUrl);
            }
        });
    }

    /**
     * Stores the width used by buildImgView and gives the block LinearLayout params, centred, with
     * zero margins until onDraw applies the computed top margin.
     */
    public void initParams(int layoutSize, int lineHeight) {
        mLayoutWidth = layoutSize;
        mLineHeight = lineHeight;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        mMarginLeft = (int) (getResources().getDimension(R.dimen.side_line_offset_second) - 3 * getResources().getDimension(R.dimen.margin_left_right_note_edit));
        layoutParams.setMargins(0, 0, 0, 0);
        setLayoutParams(layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isChangeMargin) {
            int newMarginTop = calculateMargin();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
            layoutParams.setMargins(0, newMarginTop, 0, 0);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            setLayoutParams(layoutParams);
            isChangeMargin = false;
        }
    }

    public int getLineHeight() {
        return mLineHeight;
    }


    /**
     * The image view is added before the close icon so that it is child 0, which setBitmapToView
     * relies on.
     */
    public void addImgView(Activity activity, Intent data) {
        BitmapUtils.setImageToView(data, NoteImgLayout.this, activity);
        addView(buildImgView());
        addView(buildCloseImageView());
    }

    public void addImgView(String imgUrl) {
        ImageView imageView = buildImgView();
        BitmapUtils.setImageToView(imgUrl, imageView);
        addView(imageView);
        addView(buildCloseImageView());
    }

    /**
     * Square side is the layout width minus the bound offset, e.g. 600 - 40 = 560 px; the
     * empty_img placeholder shows, centre-cropped, until an image is set.
     */
    private ImageView buildImgView() {
        int size = (int) (mLayoutWidth - getResources().getDimension(R.dimen.offset_bound));
        final ImageView imageView = new ImageView(getContext());
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(size, size);
        frameLayoutParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(frameLayoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.empty_img));
        return imageView;
    }


    private View buildCloseImageView() {
        ImageView closeImageView = new ImageView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int topMargin = (int) getResources().getDimension(R.dimen.top_margin_close_img);
        int rightMargin = (int) getResources().getDimension(R.dimen.right_margin_close_img);
        layoutParams.setMargins(0, topMargin, rightMargin, 0);
        layoutParams.gravity = Gravity.RIGHT;
        closeImageView.setLayoutParams(layoutParams);
        closeImageView.setImageDrawable(getResources().getDrawable(R.drawable.close_photo_icon));
        // Removes the whole block from its parent, which must be a LinearLayout; in a NoteLayout
        // that removal also merges the text on either side.
        closeImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinearLayout) NoteImgLayout.this.getParent()).removeView(NoteImgLayout.this);
            }
        });
        return closeImageView;
    }

    /**
     * Needs child 0 to be the image view and a non-null bitmap. The view takes the bitmap's pixel
     * size and shows it unscaled, then a margin update is queued for the next draw.
     */
    public void setBitmapToView(Bitmap bitmap) {

        ImageView imageView = (ImageView) this.getChildAt(0);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageBitmap(bitmap);
        updateMargin();
    }

    public void updateMargin() {
        isChangeMargin = true;
    }

    /**
     * The parent must be a NoteLayout that has already drawn, since both heights are measured in
     * its onDraw. E.g. line height 40, edit text height 60 and offset 25 give 80 - 60 - 25 = -5.
     */
    private int calculateMargin() {

        int editTextHeight = ((NoteLayout) this.getParent()).getEditTextHeight();
        int lineHeight = ((NoteLayout) this.getParent()).getLineHeight();
        return lineHeight * 2 - editTextHeight - getOffset();

    }

    /**
     * Pixels subtracted by screen density: 25 at xhdpi, 13 at mdpi, 10 at ldpi and 20 at any other
     * density.
     */
    private int getOffset() {
        int offset = 20;
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_XHIGH:
                offset = 25;
                break;
            case DisplayMetrics.DENSITY_LOW:
                offset = 10;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                offset = 13;
                break;
        }
        return offset;
    }

    public void setBigImgUrl(String bigImgUrl) {
        mBigImgUrl = bigImgUrl;
    }

    public void setCropImgUrl(String cropImgUrl) {
        mCropImgUrl = cropImgUrl;
    }

    public String getBigUrl() {
        return mBigImgUrl;
    }

    public String getSmallUrl() {
        return mCropImgUrl;
    }
}
