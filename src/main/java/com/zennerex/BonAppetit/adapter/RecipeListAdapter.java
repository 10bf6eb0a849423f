/*
 * Drives a ListView of recipes, where one adapter serves several screens picked by a type code
 * that decides whether a row shows a date, a purchase icon, a cooking time or an ingredients
 * button. An optional spacer row can sit above the recipes, so every row position is shifted by
 * one before it is used to index the recipe list. A remove mode, switched by showRemoveSet, adds a
 * checkbox-like icon to each row. Its checked flags live in a Boolean list kept index-aligned with
 * the recipe list and guarded by one lock. getCheckedForRemoveModels and removeChecked read those
 * flags afterwards.
 */
package com.zennerex.BonAppetit.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.imagecache_lite.ImageLoader;
import com.zennerex.BonAppetit.view.SpinnerImageView;

import java.util.ArrayList;

public class RecipeListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<RecipeModel> mRecipeModels;
    ImageLoader mImageLoaderNew;
    /**
     * Type codes for the constructor. With the three-argument constructor, or a negative type,
     * mType stays 0 and matches none of them.
     */
    public static final int HISTORY = 1, TIME_FIND = 2, FAVORITE = 3,
    		INGS_FIND = 4;
    /**
     * Static, so one lock is shared by every adapter instance, not just this one.
     */
    private static final Object mLock = new Object();
    private int mType = 0;
    private boolean hasRemoveSet = false;
    private IngsClickListener mIngsListListener = null;
    private boolean isEmptyTopItem;

    /**
     * One flag per recipe, at the same index as mRecipeModels; it is filled only by
     * resetCheckedList, so it must run before any flag is read.
     */
    private ArrayList<Boolean> mCheckedForRemove;

    public RecipeListAdapter(Context context, boolean isEmptyTopItem, ArrayList<RecipeModel> model) {
        init(context, isEmptyTopItem, model);
    }

    public RecipeListAdapter(Context context, boolean isEmptyTopItem, ArrayList<RecipeModel> model, int type) {
        init(context, isEmptyTopItem, model);

        if (type >= 0) {
            this.mType = type;
            if (this.mType == FAVORITE) {
                mCheckedForRemove = new ArrayList<>(model.size());
            }
        }
    }

    /**
     * Builds a fresh list of false flags sized to the current recipe list, e.g. 4 recipes give
     * [false, false, false, false], dropping any earlier checks.
     */
    private void resetCheckedList() {
        synchronized (mLock) {
            mCheckedForRemove = new ArrayList<Boolean>();
            for (int i = 0; i < mRecipeModels.size(); i++)
                mCheckedForRemove.add(i, false);
        }

    }

    private void init(Context context, boolean isEmptyTopItem, ArrayList<RecipeModel> model) {
        this.mContext = context;
        this.mRecipeModels = model;
        this.isEmptyTopItem = isEmptyTopItem;

        mImageLoaderNew = ImageLoader.getInstance(mContext);
    }

    @Override
    public int getCount() {
        // The spacer adds one row, so 5 recipes with a spacer give 6 rows.
        return isEmptyTopItem ? mRecipeModels.size() + 1 : mRecipeModels.size();
    }

    @Override
    public Object getItem(int position) {
        // With the spacer, position 0 yields null and position 3 yields recipe 2; without it,
        // positions map one to one.
        return isEmptyTopItem ? position == 0 ? null : mRecipeModels.get(position - 1) : mRecipeModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep the spacer's FrameLayout, which has no ViewHolder tag, from being
        // recycled into a recipe row and failing the cast in getView.
        return isEmptyTopItem ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Spacer is type 0 and recipes type 1; with no spacer every row is type 0, matching the
        // single view type.
        return isEmptyTopItem && position != 0 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Spacer row: an empty frame whose height comes from the padding_top_recipe_fragment
        // dimension, holding later rows below it.
        if (position == 0 && isEmptyTopItem) {
            if (convertView == null) {
                FrameLayout frameLayout = new FrameLayout(mContext);
                // ListView children need AbsListView.LayoutParams, so those are used rather than
                // FrameLayout's own.
                frameLayout.setLayoutParams(new AbsListView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) mContext.getResources().getDimension(R.dimen.padding_top_recipe_fragment)));
                convertView = frameLayout;
            }
        } else {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.recipe_list_item, parent, false);
                holder = new ViewHolder();
                assert convertView != null;
                holder.mainImage = (SpinnerImageView) convertView.findViewById(R.id.recipe_list_image);
                holder.title = (TextView) convertView.findViewById(R.id.recipe_list_title);
                holder.date = (TextView) convertView.findViewById(R.id.recipe_list_date);
                holder.optionalImage = (ImageView) convertView.findViewById(R.id.recipe_list_option);
                holder.time = (TextView) convertView.findViewById(R.id.cooking_time);
                holder.removeImage = (ImageView) convertView.findViewById(R.id.recipe_list_remove);
                holder.ingsImage = (ImageView) convertView.findViewById(R.id.recipe_list_ing_icon);
                // The holder is stored in the tag so recycled views skip the findViewById lookups.
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            final RecipeModel model = mRecipeModels.get(isEmptyTopItem ? position - 1 : position);

            holder.title.setText(model.getName());
            // HISTORY rows show the formatted date; every other type shows the purchase icon
            // instead.
            if (mType == HISTORY)
                holder.date.setText(model.getFormattedDate(mContext));
            else {
                Drawable optionalDrawable = getOptionalDrawable(model.getPurchaseType());
                holder.optionalImage.setImageDrawable(optionalDrawable);
            }

            if (mType == TIME_FIND)
                holder.time.setText(model.getCooking_time() + " " + mContext.getResources().getString(R.string.minutes));

            if (mType == INGS_FIND) {
                holder.ingsImage.setVisibility(View.VISIBLE);
                // The listener reads mIngsListListener at click time, so a listener set after
                // binding still receives clicks with this row's recipe id.
                holder.ingsImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mIngsListListener != null)
                            mIngsListListener.onClick(v, model.getId());
                    }
                });
            }

            if (hasRemoveSet) {
                holder.removeImage.setVisibility(View.VISIBLE);
                // A new listener and icon are set on every bind because a recycled view may still
                // carry another recipe's. Both take the recipe index, past the spacer.
                int index = isEmptyTopItem ? position - 1 : position;
                holder.removeImage.setOnClickListener(new RemoveBtnListener(index));
                holder.removeImage.setImageDrawable(getRemoveDrawable(index));
            } else {
                holder.removeImage.setVisibility(View.GONE);
            }

            String thumbnail = model.getImageUrl();
            // Null or empty URLs show the empty_img placeholder rather than calling the loader.
            if (thumbnail != null && !thumbnail.equals("")) {
                SpinnerImageView image = holder.mainImage;
                mImageLoaderNew.loadBitmap(thumbnail, image, 0, model.getContent_type() == 1);
            } else {
                holder.mainImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.empty_img));
            }
        }

        return convertView;
    }

    public void setIngsListListener(IngsClickListener l) {
        this.mIngsListListener = l;
    }


    class ViewHolder {
        SpinnerImageView mainImage;
        TextView title;
        TextView date;
        ImageView optionalImage;
        TextView time;
        ImageView ingsImage;
        ImageView removeImage;
    }

    /**
     * Purchase types 1 and 2 share one icon and 0 has another; any other value returns null, which
     * clears the icon.
     */
    private Drawable getOptionalDrawable(int purchaseType) {
        Drawable drawable = null;
        if (purchaseType == 1 || purchaseType == 2)
            drawable = mContext.getResources().getDrawable(R.drawable.recipe_list_tweet);
        else if (purchaseType == 0)
            drawable = mContext.getResources().getDrawable(R.drawable.recipe_list_buy);

        return drawable;
    }

    /**
     * The new list is used as given; the checked flags are not rebuilt here.
     */
    public void setRecipeList(ArrayList<RecipeModel> recipeList) {
        this.mRecipeModels = recipeList;
        notifyDataSetChanged();
    }

    public ArrayList<RecipeModel> getRecipeModels() {
        return mRecipeModels;
    }

    /**
     * Toggles remove mode and updates the rows now on screen directly instead of rebinding the
     * whole list. The visibility is computed before the flag flips, so turning the mode on yields
     * VISIBLE.
     */
    public void showRemoveSet(ListView mListView) {
        int visibility = hasRemoveSet ? View.GONE : View.VISIBLE;
        hasRemoveSet = !hasRemoveSet;

        // Turning remove mode on always starts with nothing checked.
        if (hasRemoveSet)
            resetCheckedList();

        for (int listElement = 0; listElement <= mListView.getChildCount(); listElement++) {
            // getChildAt gives null for an index with no child, and the check skips it.
            View view = mListView.getChildAt(listElement);
            if (view != null) {
                View removeButton = view.findViewById(R.id.recipe_list_remove);
                if (removeButton != null) {
                    removeButton.setVisibility(visibility);
                    TextView title = (TextView) view.findViewById(R.id.recipe_list_title);
                    // Child views carry no position, so the position is recovered by matching
                    // title text against the visible recipes, from this row's own position on, so
                    // that recipes with equal names each keep their own row.
                    int position = findClickedItemPosition(mListView, title.getText().toString(),
                            mListView.getFirstVisiblePosition() + listElement);
                    // A row whose title matches no visible recipe keeps its current listener and
                    // icon.
                    if (position >= 0) {
                        removeButton.setOnClickListener(new RemoveBtnListener(position));
                        ((ImageView) removeButton).setImageDrawable(getRemoveDrawable(position));
                    }
                }
            }
        }
    }

    /**
     * Tells callers whether remove mode is on.
     */
    public boolean hasShownRemoveSet() {
        return hasRemoveSet;
    }

    /**
     * Holds a recipe index, without the spacer offset, into mCheckedForRemove. Each click flips
     * that flag and redraws the clicked icon.
     */
    class RemoveBtnListener implements View.OnClickListener {
        private int mPosition;

        RemoveBtnListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            synchronized (mLock) {
                boolean isChecked = mCheckedForRemove.get(mPosition);

                // Removing and re-adding at the same index replaces the flag in place, e.g.
                // [false, true] clicked at 0 becomes [true, true].
                mCheckedForRemove.remove(mPosition);
                mCheckedForRemove.add(mPosition, !isChecked);

                ((ImageView) view).setImageDrawable(getRemoveDrawable(mPosition));
            }
        }
    }

    /**
     * The flag is read under the lock, while loading the drawable happens outside it.
     */
    private Drawable getRemoveDrawable(int position) {
        boolean status;
        synchronized (mLock) {
            status = mCheckedForRemove.get(position);
        }

        if (status)
            return mContext.getResources().getDrawable(R.drawable.shopping_remove_icon);
        else
            return mContext.getResources().getDrawable(R.drawable.shopping_unremove_icon);
    }

    /**
     * Scans only visible rows from firstPos on and compares by name. The match is shifted down by
     * one when the spacer row is shown, and -1 means no visible recipe has that name.
     */
    private int findClickedItemPosition(ListView listView, String name, int firstPos) {
        for (int i = firstPos; i <= listView.getLastVisiblePosition(); i++) {
            RecipeModel recipeModel = (RecipeModel) getItem(i);
            if (recipeModel != null && recipeModel.getName().equals(name)) {
                return isEmptyTopItem ? i - 1 : i;
            }
        }
        return -1;
    }

    /**
     * Row clicks are meant to be ignored while remove mode is on.
     */
    public boolean isClickable() {
        return !hasRemoveSet;
    }

    /**
     * Pairs flag i with recipe i, so the result keeps list order. It is empty when nothing is
     * checked.
     */
    public ArrayList<RecipeModel> getCheckedForRemoveModels() {
        ArrayList<RecipeModel> result = new ArrayList<RecipeModel>();
        synchronized (mLock) {
            for (int i = 0; i < mCheckedForRemove.size(); i++)
                if (mCheckedForRemove.get(i)) {
                    result.add(mRecipeModels.get(i));
                }
        }
        return result;
    }

    public void removeChecked() {
        synchronized (mLock) {
            // backwards, so removals don't shift the indices still to be checked
            for (int i = mCheckedForRemove.size() - 1; i >= 0; i--)
                if (mCheckedForRemove.get(i))
                    mRecipeModels.remove(i);
        }

        // Called after the lock is released, so the list rebinds without holding it.
        notifyDataSetChanged();
    }

    /**
     * Receives the clicked ingredients icon and the id of that row's recipe.
     */
    public interface IngsClickListener {
        public void onClick(View v, long recipeId);
    }
}
