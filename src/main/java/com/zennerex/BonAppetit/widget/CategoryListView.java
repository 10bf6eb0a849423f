/*
 * Lays out a caption and a stack of overlapping category cards in one frame, placing each card by
 * its top margin. Tapping a card toggles its checked state and animates every card below it down,
 * or back up on uncheck, by a fixed distance; the bottom card shows or hides its option image
 * instead. Callers read the checked state back as card positions or as the joined recipe lists of
 * the checked categories.
 */
package com.zennerex.BonAppetit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.api.model.CategoryModel;
import com.zennerex.BonAppetit.imagecache_lite.ImageLoader;
import com.zennerex.BonAppetit.util.Utils;
import com.zennerex.BonAppetit.view.SpinnerImageView;

import java.util.ArrayList;

public class CategoryListView extends FrameLayout {

  private ArrayList<CategoryModel> mContentList;
  private SparseBooleanArray mCheckedArray;
  private SparseArray<Float> mOffsetArray;
  /**
   * Vertical spacing between stacked cards: card i sits at i * OFFSET + CAPTION_OFFSET.
   */
  private float OFFSET;
  private float MOVE_OFFSET;
  /**
   * Caption height less 10 dp, so the first card overlaps the bottom of the caption by 10 dp.
   */
  private float CAPTION_OFFSET;
  /**
   * Static, so all instances share one caption background, rebuilt only when a caption's size
   * differs from it.
   */
  private static BitmapDrawable bkgndBmp;
  private static final int DURATION_ANIM = 300;
  private ImageLoader mImageLoader;
  private boolean isAnimation = false;
  private ImageView mLastOptionImageView;

  public CategoryListView(Context context) {
    super(context);
  }

  public CategoryListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CategoryListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Only this constructor loads content; the others, or a null list, leave an empty frame with no
   * loader or arrays. Child 0 is the caption and card i becomes child i + 1, an offset that
   * moveChild and setCheckedArray rely on.
   */
  public CategoryListView(Context context, ArrayList<CategoryModel> contentList) {
    super(context);
    mImageLoader = ImageLoader.getInstance(context);
    final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    setLayoutParams(params);
    if (contentList != null) {
      mContentList = contentList;
      mCheckedArray = new SparseBooleanArray(contentList.size());
      mOffsetArray = new SparseArray<Float>(contentList.size());
      init();
      addView(createCaption());
      for (int i = 0; i < mContentList.size(); i++) {
        addView(getView(i));
      }
    }
  }

  private void init() {
    OFFSET = getResources().getDimension(R.dimen.offset_card);
    MOVE_OFFSET = getResources().getDimension(R.dimen.offset_card_);
    CAPTION_OFFSET = getResources().getDimension(R.dimen.caption_height) -
            Utils.DPtoPixels(getContext(), 10);
  }

  private View getView(int position) {
    View view = inflateView(position);

    // Every card starts unchecked, so the sparse arrays hold keys 0 to n - 1 in order, which lets
    // the loops below treat index and key as the same.
    mCheckedArray.put(position, false);
    mOffsetArray.put(position, 0f);

    view.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

        // Clicks are dropped while a slide runs.
        if (isAnimation) {
          return;
        } else {
          isAnimation = true;
        }

        moveChild(position);
      }
    });

    setTranslationY(view, position * OFFSET + CAPTION_OFFSET, position);
    return view;
  }

  private void moveChild(final int position) {
    boolean status = mCheckedArray.get(position);
    mCheckedArray.put(position, !status);
    // Card positions sit one child after the caption, so this holds only for the last card; with 3
    // cards there are 4 children and position 2 matches.
    if (position + 2 == getChildCount()) {
      /* this is last card */
      if (status) {
        mLastOptionImageView.setVisibility(INVISIBLE);
      } else {
        mLastOptionImageView.setVisibility(VISIBLE);
      }
      isAnimation = false;
    } else {
      int multy = (status) ? -1 : 1;
      View view;
      // Cards below the tapped one start at child index position + 2; tapping card 0 of 3 moves
      // children 2 and 3.
      for (int i = position + 2; i < getChildCount(); i++) {
        /* get all of sub-child */
        view = getChildAt(i);
        trans(view, multy, i);
      }
    }
  }

  private void trans(View view, int multy, final int position) {

    final View child = view;
    final int multiplier = multy;
    Animation animation = new Animation() {

      // Captured when the animation object is built, before it starts, so every frame offsets from
      // the same starting margin.
      final float currentTranslationY = getTranslationY(child);

      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The sign picks the direction and interpolatedTime the share of MOVE_OFFSET covered; at
        // 0.5 a downward slide has added half of it.
        float translationY = currentTranslationY + (multiplier * MOVE_OFFSET * interpolatedTime);
        setTranslationY(child, translationY, position);
        child.requestLayout();
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };
    animation.setDuration(DURATION_ANIM);
    animation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Every card below uses the same duration, so the bottom child's end marks the end of the
        // slide and reopens clicks.
        if (position == getChildCount() - 1) {
          isAnimation = false;
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    child.startAnimation(animation);
  }

  /**
   * Despite the name, reads the top margin, which is where this class keeps each card's vertical
   * position.
   */
  private float getTranslationY(View view) {
    LayoutParams params = (LayoutParams) view.getLayoutParams();
    assert params != null;
    return params.topMargin;
  }

  /**
   * Writes the position as a whole-pixel top margin and stores the unrounded value in mOffsetArray
   * under the given key.
   */
  private void setTranslationY(View view, float translationY, int position) {
    LayoutParams params = (LayoutParams) view.getLayoutParams();
    assert params != null;
    params.setMargins(0, (int) translationY, 0, 0);
    view.setLayoutParams(params);
    mOffsetArray.put(position, translationY);
  }

  private View inflateView(int position) {
    assert getContext() != null;
    final LayoutInflater inflater =
        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflating against this frame without attaching yields FrameLayout layout params, which the
    // margin helpers cast to.
    final View convertView = inflater.inflate(R.layout.search_by_time_item, this, false);
    assert convertView != null;

    CategoryModel model = mContentList.get(position);
    // The title joins the category name and its recipe count with the suffix chosen by
    // getRecipeString, each in its own style.
    String content[] = { model.getName(),
                         getRecipeString(model.getRecipeListIds().length) };
    int[] style = {R.style.TitleText, R.style.SubtitleText};
    Spannable string = Utils.getSpannableForTextView(getContext(), content, style);

    TextView desc = (TextView) convertView.findViewById(R.id.search_list_title );
    desc.setText(string);

    SpinnerImageView img = (SpinnerImageView) convertView.findViewById(R.id.search_list_image);
    mImageLoader.loadBitmap(model.getImageUrl(), img, 0);

    // Only the last card keeps a reference to its option image, which starts hidden and is toggled
    // in place of a slide.
    if (position == mContentList.size() - 1) {
      mLastOptionImageView = (ImageView) convertView.findViewById(R.id.search_list_option);
      mLastOptionImageView.setVisibility(INVISIBLE);
    }
    return convertView;
  }

  /**
   * Picks a suffix from the decimal digits, compared as ASCII codes: a second-to-last digit 1, or
   * a last digit 0 or 5 to 9, gives recipe_0; a last 1 gives recipe_1; 2 to 4 gives recipe_2. So
   * 11 and 25 take recipe_0, 21 takes recipe_1 and 3 takes recipe_2.
   */
  private String getRecipeString(int recipeCount) {
    String count = String.valueOf(recipeCount);
    int lastRecipeChar = count.getBytes()[(count.length() - 1)];
    if ((count.length() > 1
        && count.getBytes()[(count.length() - 2)] == 49)
        || lastRecipeChar == 48
        || (lastRecipeChar >= 53 && lastRecipeChar <= 57)) {
      return count.concat(" ").concat(getResources().getString(R.string.recipe_0));
    }
    if (lastRecipeChar == 49) {
      return count.concat(" ").concat(getResources().getString(R.string.recipe_1));
    }
    if (lastRecipeChar >= 50 && lastRecipeChar <= 52) {
      return count.concat(" ").concat(getResources().getString(R.string.recipe_2));
    }
    return "";
  }

  private View createCaption() {
    final LayoutInflater inflater =
            (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View view = inflater.inflate(R.layout.search_by_time_caption, this, false);

    final ViewTreeObserver treeObserver = view.getViewTreeObserver();
    assert treeObserver != null;
    // Runs before each draw, when layout is done, so the caption's real width and height are known
    // here.
    treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      public boolean onPreDraw() {
        boolean isSetBkgnd = false;

        if (bkgndBmp == null
                || bkgndBmp.getBitmap().getWidth() != view.getWidth()
                || bkgndBmp.getBitmap().getHeight() != view.getHeight()) {

          // Renders the nine-piece at the caption's width and twice its height, then crops a
          // caption-sized window starting 6 dp from the top, which needs the caption to be at
          // least 6 dp tall.
          Bitmap bmp = Utils.createNinePieceBitmap( getContext(), R.drawable.rounded_square_9piece,
                  view.getWidth(), view.getHeight() * 2);

          Bitmap bmp2 = Bitmap.createBitmap(bmp, 0,
                  Utils.DPtoPixels(getContext(), 6),
                  view.getWidth(), view.getHeight());
          bkgndBmp = new BitmapDrawable(getResources(), bmp2);

          isSetBkgnd = true;
        }

        // The shared bitmap may have been built by another caption, so it is also applied whenever
        // this view has no background yet.
        if (view.getBackground() == null || isSetBkgnd) {
          Utils.setBackgroundForView(view, bkgndBmp);
        }

        return true;
      }
    });

    return view;
  }

  public ArrayList<CategoryModel> getContentList() {
    return mContentList;
  }

  /**
   * Returns the checked card positions in ascending order; keys equal indices because every
   * position from 0 to n - 1 was put.
   */
  public ArrayList<Integer> getCheckedArray() {
    ArrayList<Integer> result = new ArrayList<Integer>();
    for (int i = 0; i < mCheckedArray.size(); i++) {
      if (mCheckedArray.get(i)) {
        result.add(i);
      }
    }
    return result;
  }

  /**
   * Marks the given positions checked and at once, without animation, shifts the cards below each
   * of them down by MOVE_OFFSET, as taps would have done.
   */
  public void setCheckedArray(ArrayList<Integer> checkedArray) {
    for (Integer i : checkedArray) {
      mCheckedArray.append(i, true);
    }
    for (int i = 0; i < mCheckedArray.size(); i++) {
      if (mCheckedArray.get(i)) {
        if (i + 2 == getChildCount()) {
          /* this is last card */
          mLastOptionImageView.setVisibility(VISIBLE);
          return;
        }
        for (int j = i + 2; j < getChildCount(); j++) {
          View view = getChildAt(j);
          assert view != null;
          float translationY = getTranslationY(view) + 1f * MOVE_OFFSET;
          setTranslationY(view, translationY, j);
          view.requestLayout();
          measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
      }
    }
  }

  /**
   * Joins the formatted recipe lists of the checked categories in position order and drops one
   * trailing comma; checking cards 0 and 2 joins list 0 then list 2.
   */
  public String getCheckedCategoryRecipes() {
    StringBuilder recipeIds = new StringBuilder();
    for (int i = 0; i < mCheckedArray.size(); i++) {
      if (mCheckedArray.get(i)) {
        recipeIds.append(mContentList.get(i).getFormatRecipeList());
      }
    }
    // nothing checked: use the recipes of all categories
    if (recipeIds.toString().equals("")) {
      for (int i = 0; i < mCheckedArray.size(); i++) {
        recipeIds.append(mContentList.get(i).getFormatRecipeList());
      }
    }
    String result = recipeIds.toString();
    if (result.endsWith(",")) {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }
}
