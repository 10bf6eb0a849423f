/*
 * Builds a slide-out sharing bar, adds it on top of a FrameLayout parent, and wires five icons to
 * posting actions for the recipe supplied by an OnGetRecipeListener. The bar's horizontal position
 * is its left margin, read and written through getLeft and setLeft, which the toggle button either
 * animates or sets directly. A share click disables its own icon and hands text and an image URL
 * to a posting class. The shared PostingListener shows a toast on success and re-enables the icons
 * when posting ends. The recipe is fetched from the listener at click time, so it can change
 * between shares.
 */
package com.zennerex.BonAppetit.component;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.api.model.StepModel;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.imagecache_lite.ImageLoader;
import com.zennerex.BonAppetit.posting.FacebookPosting;
import com.zennerex.BonAppetit.posting.InstagramPosting;
import com.zennerex.BonAppetit.posting.PostingListener;
import com.zennerex.BonAppetit.posting.TwitterPosting;
import com.zennerex.BonAppetit.posting.VkPosting;
import com.zennerex.BonAppetit.util.Utils;

import java.util.ArrayList;

public class SharingPanel {
    /**
     * Icons are kept as fields so that onEndPosting can re-enable them, while each click handler
     * disables only its own icon.
     */
    View mSharingView0;
    View mSharingView1;
    View mSharingView2;
    View mSharingView3;
    View mSharingView4;

    /**
     * One listener is passed to every posting call; because onEndPosting re-enables all five
     * icons, an icon disabled by one share comes back when any share ends.
     */
    private PostingListener postingListener = new PostingListener() {
        @Override
        public void onSuccess() {
            Toast.makeText(context, context.getText(R.string.publishing_ok), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onEndPosting() {
            mSharingView0.setEnabled(true);
            mSharingView1.setEnabled(true);
            mSharingView2.setEnabled(true);
            mSharingView3.setEnabled(true);
            mSharingView4.setEnabled(true);
        }
    };

    private Context context;
    private View rootView;
    /**
     * Left margin taken from the layout at construction; the toggle slides the bar between this
     * value and 0.
     */
    private int beginShift;

    /**
     * Queried on each share, so the text and image reflect the recipe current at click time.
     */
    OnGetRecipeListener recipeListener;

    public SharingPanel(LayoutInflater inflater, ViewGroup parent, final Activity activity, OnGetRecipeListener recipeListener) {
        context = parent.getContext();
        // Inflating against the parent gives the view the parent's layout params, which getLeft
        // and setLeft cast to FrameLayout.LayoutParams, so the parent must be a FrameLayout;
        // appending at the last index draws the bar above earlier children.
        rootView = inflater.inflate(R.layout.sharing_layout, parent, false);
        parent.addView(rootView, parent.getChildCount());
        this.recipeListener = recipeListener;
        // Stores the closed position, which needs the layout params that the inflate call above
        // supplies.
        beginShift = getLeft();

        View v = rootView.findViewById(R.id.sharing_button);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nextLeft;
                // Picks the end nearer to the current margin; e.g. with beginShift -200 the
                // threshold is -100, so a left of -200 moves the bar to 0, and a left of 0 moves
                // it back to -200.
                if (getLeft() < beginShift/2) {
                    nextLeft = 0;
                } else {
                    nextLeft = beginShift;
                }
                if (Utils.isAndroid3_0()) {
                    // "Left" is animated through getLeft()/setLeft()
                    ObjectAnimator animator = ObjectAnimator.ofInt(SharingPanel.this, "Left", nextLeft);
                    // With only an end value given, the animator reads its start from getLeft, so
                    // it runs from wherever the bar currently is.
                    animator.setDuration(350);
                    animator.start();
                } else {
                    // ObjectAnimator needs Android 3.0, so older systems jump straight to the
                    // target margin.
                    setLeft(nextLeft);
                }
            }
        });

        mSharingView0 = rootView.findViewById(R.id.sharing_icon0);
        mSharingView0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until the posting listener's onEndPosting runs, blocking repeat
                // posts while one is in progress.
                mSharingView0.setEnabled(false);
                FacebookPosting.publicPost(activity, getSharingText(), getSharingImageUrl(), postingListener);
            }
        });

        mSharingView1 = rootView.findViewById(R.id.sharing_icon1);
        mSharingView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSharingView1.setEnabled(false);
                TwitterPosting.publicPost(activity, getSharingText(), postingListener);
            }
        });
        mSharingView2 = rootView.findViewById(R.id.sharing_icon2);
        mSharingView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSharingView2.setEnabled(false);
                VkPosting.publicPost(activity, getSharingText(), getSharingImageUrl(), postingListener);
            }
        });
        mSharingView3 = rootView.findViewById(R.id.sharing_icon3);
        mSharingView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mSharingView4 = rootView.findViewById(R.id.sharing_icon4);
        mSharingView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same image choice as getSharingImageUrl, except that a null step list or a null
                // portrait URL on the first step also falls back to the recipe image.
                RecipeModel recipe = SharingPanel.this.recipeListener.OnGetRecipe();
                String imageUrl = null;
                long[] stepIDs = recipe.getStepListIds();
                if (stepIDs != null) {
                    ArrayList<StepModel> steps = DbAdapter.getStepListByIds(context, stepIDs);
                    if (steps != null && !steps.isEmpty() && steps.get(0) != null) {
                        imageUrl = steps.get(0).getImagePortraitUrl();
                    }
                }
                if (imageUrl == null) {
                    imageUrl = recipe.getImageUrl();
                }

                ImageLoader loader = ImageLoader.getInstance(context);
                // Posting happens only inside the callback, once the bitmap has been delivered;
                // this icon is not disabled meanwhile.
                loader.getBitmap(imageUrl, 0, new ImageLoader.ImageLoaderListener() {
                    @Override
                    public void onBitmapGetted(String url, Bitmap bitmap) {
                        InstagramPosting.publicPost(activity, getSharingText(), bitmap);
                    }

                    @Override
                    public void onGettingError(String url) {
                    }
                });
            }
        });
    }

    /**
     * Returns the bar's left margin; throws ClassCastException if the parent did not supply
     * FrameLayout.LayoutParams.
     */
    public int getLeft() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        return layoutParams.leftMargin;
    }

    /**
     * Setter driven by the ObjectAnimator; reassigning the params makes the view lay out again
     * with the new margin.
     */
    public void setLeft(int value) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        layoutParams.setMargins(value, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
        rootView.setLayoutParams(layoutParams);
    }

    /**
     * Detaches the bar from its parent; a second call finds no parent and does nothing.
     */
    public void destroy() {
        ViewParent p = rootView.getParent();
        if (p instanceof ViewGroup) {
            ((ViewGroup) p).removeView(rootView);
        }
    }

    /**
     * Replaces every underscore in the publishing_text resource with the recipe name in double
     * quotes, e.g. a template Cook _ with the name Soup gives Cook "Soup".
     */
    private String getSharingText() {
        String sharingText = context.getString(R.string.publishing_text);
        return sharingText.replace("_", '"' + recipeListener.OnGetRecipe().getName() + '"');
    }

    /**
     * Prefers the portrait image of the first step, loaded from the database by the recipe's step
     * IDs, and falls back to the recipe's own image when there are no step IDs or the first loaded
     * step is missing; a first step whose portrait URL is null yields null.
     */
    private String getSharingImageUrl() {
        RecipeModel recipeModel = recipeListener.OnGetRecipe();
        long[] stepIDs = recipeModel.getStepListIds();
        if (stepIDs != null && stepIDs.length > 0) {
            ArrayList<StepModel> steps = DbAdapter.getStepListByIds(context, stepIDs);
            if (steps.size() > 0 && steps.get(0) != null) {
                return steps.get(0).getImagePortraitUrl();
            }
        }
        return recipeModel.getImageUrl();
    }

    /**
     * Supplies the recipe at share time and may be called more than once per click.
     */
    public static interface OnGetRecipeListener {
        public RecipeModel OnGetRecipe();
    }
}
