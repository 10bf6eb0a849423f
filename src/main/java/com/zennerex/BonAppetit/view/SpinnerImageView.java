/*
 * Wraps an ImageView with a progress spinner centred over it, so an image slot can show a loading
 * indicator and then take the picture. Both children are built in the constructors and added by
 * init, image first, so the frame draws the spinner on top. Image calls pass straight to the inner
 * ImageView, and startProgressBar and stopProgressBar only toggle the spinner's visibility, which
 * starts hidden.
 */
package com.zennerex.BonAppetit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.imagecache_lite.ImageLoader;
import com.zennerex.BonAppetit.util.Utils;

public class SpinnerImageView extends FrameLayout implements ImageLoader.ImageWorkInterface {

  private final ImageView imageView;
  private final ProgressBar progressBar;
  /**
   * Order matters: the integer scaleType attribute is used as an index into this array, so 0
   * selects MATRIX and 7 selects CENTER_INSIDE.
   */
  private static final ImageView.ScaleType[] sScaleTypeArray = {
          ImageView.ScaleType.MATRIX,
          ImageView.ScaleType.FIT_XY,
          ImageView.ScaleType.FIT_START,
          ImageView.ScaleType.FIT_CENTER,
          ImageView.ScaleType.FIT_END,
          ImageView.ScaleType.CENTER,
          ImageView.ScaleType.CENTER_CROP,
          ImageView.ScaleType.CENTER_INSIDE
  };

  /**
   * Builds the children without reading any XML attributes, so the image keeps ImageView's default
   * scale type.
   */
  public SpinnerImageView(Context context) {
    super(context);
    imageView = new ImageView(getContext());
    progressBar = new ProgressBar(getContext());
    init();
  }

  public SpinnerImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SpinnerImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    imageView = new ImageView(getContext());
    progressBar = new ProgressBar(getContext());
    init();
    TypedArray a = context.obtainStyledAttributes(attrs,
            R.styleable.SpinnerImageView, 0, 0);
    // The default of -1 is returned when the attribute is absent, which skips setScaleType and
    // leaves the default.
    int index = a.getInt(R.styleable.SpinnerImageView_scaleType, -1);
    if (index >= 0) {
      setScaleType(sScaleTypeArray[index]);
    }
    a.recycle();
  }

  private void init() {
    FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(
       LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    imageViewParams.gravity = Gravity.LEFT;
    imageView.setLayoutParams(imageViewParams);
    // Gives the spinner a 20 dp square through the overridden setScrollBarSize below.
    setScrollBarSize(20);
    progressBar.setVisibility(View.INVISIBLE);
    addView(imageView);
    addView(progressBar);
  }

  @Override
  public void setScrollBarSize (int dp) {
    int pixels = Utils.DPtoPixels(getContext(), dp);
    FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(
            pixels, pixels);
    progressBarParams.gravity = Gravity.CENTER;
    progressBar.setLayoutParams(progressBarParams);
  }

  public void setScaleType (ImageView.ScaleType scaleType) {
    imageView.setScaleType(scaleType);
  }

  public void setImageDrawable(Drawable drawable) {
    imageView.setImageDrawable(drawable);
  }

  public Drawable getDrawable() {
    return imageView.getDrawable();
  }

  public void setImageBitmap(Bitmap bitmap) {
    imageView.setImageBitmap(bitmap);
  }

  /**
   * Shows the progress spinner.
   */
  public void startProgressBar() {
    progressBar.setVisibility(View.VISIBLE);
  }

  /**
   * Hides the progress spinner.
   */
  public void stopProgressBar() {
    progressBar.setVisibility(View.INVISIBLE);
  }
}
