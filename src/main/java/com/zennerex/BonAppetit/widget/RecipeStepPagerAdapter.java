/*
 * Builds one ViewPager page per recipe step: each page is a ScrollView holding a portrait or
 * landscape RecipeView, chosen by the current orientation and given an ID derived from its
 * position. instantiateItem records each live page in a position-keyed SparseArray, and
 * destroyItem removes it. notifyDataSetChanged invalidates every recorded page before the pager
 * update. The step image loads asynchronously into the page, and an optional PagerProgress follows
 * the primary page.
 */
package com.zennerex.BonAppetit.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.api.model.StepModel;
import com.zennerex.BonAppetit.component.PagerProgress;
import com.zennerex.BonAppetit.imagecache_lite.ImageLoader;
import com.zennerex.BonAppetit.util.Utils;
import com.zennerex.BonAppetit.view.RecipeView;
import com.zennerex.BonAppetit.view.RecipeViewLand;
import com.zennerex.BonAppetit.view.RecipeViewPort;

import java.util.ArrayList;

/**
 * Adapter provides views for {@link android.support.v4.view.ViewPager}.
 */
public class RecipeStepPagerAdapter extends PagerAdapter {

    private static final String TAG = RecipeStepPagerAdapter.class.getSimpleName();

    private static final boolean DEBUG = true;

    /**
     * Base for per-page view IDs; position 2 gives 123402, which lets destroyItem and
     * setPrimaryItem find a page's RecipeView with findViewById.
     */
    private static final int RECIPE_VIEW_ID = 123400;

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    private final ArrayList<StepModel> mStepModels;
    private final Context context;
    private String mRecipeName;
    private PagerProgress pagerProgress;
    private final ImageLoader mImageLoader;

    /**
     * Live pages keyed by position, filled in instantiateItem and emptied in destroyItem, so
     * notifyDataSetChanged only touches pages that exist.
     */
    SparseArray<View> views = new SparseArray<View>();

    public RecipeStepPagerAdapter(Context context, ArrayList<StepModel> stepModels, String name) {
        this.context = context;
        mStepModels = stepModels;
        mRecipeName = name;
        mImageLoader = ImageLoader.getInstance(context);
    }

    @Override
    public int getCount() {
        return mStepModels.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page key object is the ScrollView that instantiateItem returns, so a page matches
        // only its own view.
        return view.equals(o);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        final ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        scrollView.setFillViewport(true);

        final StepModel model = mStepModels.get(position);
        final RecipeView recipeView;
        if (Utils.isPortrait(context)) {
            recipeView = new RecipeViewPort(context, scrollView,
                    position, mRecipeName, model.getDescription());
        } else {
            recipeView = new RecipeViewLand(context, scrollView,
                    position, mRecipeName, model.getDescription());
        }
        recipeView.setId(RECIPE_VIEW_ID + position);

        int paddingTop = (int) context.getResources().getDimension(R.dimen.padding_top_recipe_fragment);
        recipeView.setTopPadding(paddingTop);
        
        // Video steps show their preview image; other steps show the landscape media URL.
        final String imgUrl = model.isVideo()?model.getVideoPreviewImg():model.getMediaLandscapeUrl();
        
        recipeView.setOnClickListener(
            new View.OnClickListener() {				
    				
    				@Override
    				public void onClick(View v) {
    				  // Video steps open the video URL with an ACTION_VIEW intent. Other steps
    				  // react only in landscape, where the text is toggled and every live page is
    				  // redrawn. A portrait click on a non-video step does nothing.
    				  if(model.isVideo()){
    				  	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getVideoUrl()));
    				    context.startActivity(intent);
    			    }else{
			    		if(v instanceof RecipeViewLand){
			    			((RecipeViewLand)v).toggleText();
			    			notifyDataSetChanged();
  						}
    				  }
    				}
    		});

        // The bitmap arrives later through the listener. On error the progress bar stops and no
        // image is set.
        mImageLoader.getBitmap(imgUrl, 1, model.isVideo(), new ImageLoader.ImageLoaderListener() {

            @Override
            public void onBitmapGetted(String url, Bitmap bitmap) {
                recipeView.setRecipeImage(bitmap);
            }

            @Override
            public void onGettingError(String url) {
                recipeView.stopProgressBar();
            }
        });

        views.put(position, scrollView);
        collection.addView(scrollView);
        return scrollView;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The RecipeView is released before its ScrollView leaves the pager; a null lookup skips
        // only that cleanup.
        RecipeView recipeView = (RecipeView) collection.findViewById(RECIPE_VIEW_ID + position);
        if (recipeView != null) {
            recipeView.destroy();
        }
        collection.removeView((View) view);
        views.remove(position);
        log("destroyItem, time: " + System.currentTimeMillis());
    }
    

	@Override
	public void notifyDataSetChanged() {
		for (int i = 0; i < views.size(); i++) {
		    int key = views.keyAt(i);
		    View view = views.get(key);
		    // The casts require each recorded page's ScrollView to have a FrameLayout as its first
		    // child, with the recipe view first inside it; any other layout throws
		    // ClassCastException.
		    View recipeView = ((FrameLayout)((ScrollView) view).getChildAt(0)).getChildAt(0);
		    recipeView.invalidate();
		}
		super.notifyDataSetChanged();
	}

	public ArrayList<StepModel> getStepModels() {
        return mStepModels;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, final int position, Object object) {
        // Runs on every primary-page change, moving the progress indicator to the shown step and
        // redrawing that step's view.
        if (pagerProgress != null) {
            pagerProgress.setActivePage(position);
        }
        RecipeView recipeView = (RecipeView) container.findViewById(RECIPE_VIEW_ID + position);
        if (recipeView != null) {
            recipeView.invalidate();
        }
    }

    /**
     * Sizing the indicator to the step count and resetting it to page 0 assumes the pager starts
     * at the first step; passing null detaches it.
     */
    public void setPagerProgress(PagerProgress pagerProgress) {
        this.pagerProgress = pagerProgress;
        if (pagerProgress != null) {
            pagerProgress.setPageCount(mStepModels.size());
            pagerProgress.setActivePage(0);
        }
    }

}
