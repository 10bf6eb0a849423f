/*
 * Keeps a name-ordered product list for a ListView whose row 0 is a header holding an
 * IngredientSet of the checked products. A click on a product row slides it out, records it in
 * mCheckedProducts and mCheckedPositions, removes it from mProductModels and animates the
 * remaining rows into place. Deleting a name from the set puts its model back at its name-ordered
 * index with a fade-in. List position p > 0 maps to mProductModels index p - 1, and rows are
 * matched across a change by item id through mItemIdTopMap. The list is disabled from a click
 * until the move animation ends, and subclasses supply showDialog and onItemClick.
 */
package com.zennerex.BonAppetit.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.api.model.ProductModel;
import com.zennerex.BonAppetit.component.IngredientSet;
import com.zennerex.BonAppetit.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

// List of products with a header row (position 0) that shows the checked
// products as an IngredientSet. Clicking a product moves it into the set,
// deleting it from the set puts it back into the list.

public abstract class ProductListAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener
{
    /**
     * view types of the list rows
     */
    private final static int CONTAINER_TYPE = 0;
    /**
     * DEFAULT_TYPE is a product row and EMPTY_TYPE is the single row shown at position 1 when the
     * product list is empty; getViewTypeCount must stay at 3 to cover all three values.
     */
    private final static int DEFAULT_TYPE = 1;
    private final static int EMPTY_TYPE = 2;

    /**
     * Static, so one lock is shared by every instance; it guards changes to mProductModels in
     * insert, remove and setProductList, while the notifications run outside it.
     */
    private final static Object mLock = new Object();

    /**
     * Null until initIngredientSet first runs, either from building the header row or from a click
     * made while the header is scrolled off; clearCheckedItems and changeAction expect it to
     * exist.
     */
    IngredientSet mIngredientSet;

    /**
     * A linked hash map is used to keep the insertion order
     * insertion order is required to display order of checked productModels in UI regardless of time of check action.
     */
    LinkedHashMap<String, ProductModel> mCheckedProducts = new LinkedHashMap<String, ProductModel>();

    /**
     * Maps a checked product's name to the index in mProductModels it was taken from. Deleting it
     * from the set puts it back at its place in the name order, as the list may have changed since.
     */
    HashMap<String, Integer> mCheckedPositions = new HashMap<String, Integer>();

    /**
     * Kept in name order for animateInsert and getIndexForChar; checked products are taken out of
     * it by the constructor, setProductList and a click, and index i is shown at list position i +
     * 1.
     */
    ArrayList<ProductModel> mProductModels;

    // tops of the visible rows before a change, used for the move animations
    HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();

    Context mContext;

    public ProductListAdapter(Context context, ArrayList<ProductModel> productModels, LinkedHashMap<String, ProductModel> checkedProducts,
            HashMap<String, Integer> checkedPositions)
    {
        // Holds the application context, not the one passed in; it is used to inflate rows and to
        // build the IngredientSet.
        mContext = context.getApplicationContext();
        mProductModels = productModels;

        // A null argument keeps the empty map created at the field.
        if (checkedProducts != null)
        {
            mCheckedProducts = checkedProducts;
        }
        if (checkedPositions != null)
        {
            mCheckedPositions = checkedPositions;
            // Only when positions are passed in are the checked products removed, and they are
            // removed from the given list itself, so the caller's list changes too; containsValue
            // compares with ProductModel.equals.
            Iterator<ProductModel> productModelIterator = mProductModels.iterator();
            while (productModelIterator.hasNext())
            {
                ProductModel model = productModelIterator.next();
                if (mCheckedProducts.containsValue(model))
                {
                    productModelIterator.remove();
                }
            }
        }
    }

    @Override
    public int getCount() {
        // Adds one row for the header, and an empty list still yields 2 so the header and the
        // empty-result row both show. For example, 0 products gives 2 and 5 products gives 6.
        return mProductModels.size() == 0 ? 2 : mProductModels.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Indexes mProductModels directly with no header offset, so callers pass the list position
        // minus one, as animateRemoval does; an out-of-range index gives null.
        if (position >= 0 && position < mProductModels.size())
        {
            return mProductModels.get(position);
        } else
        {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Shifts by one for the header, so position 3 gives the id of mProductModels.get(2). These
        // ids key mItemIdTopMap, so rows need distinct ids for the move animations to match them.
        if (position - 1 >= 0 && position - 1 < mProductModels.size())
        {
            return mProductModels.get(position - 1).getId();
        }
        // for position 0 and positions outside the list
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        // Dispatches on getItemViewType; the container branch also re-syncs the ingredient set and
        // reports its count on every call.
        switch (getItemViewType(position))
        {
        case CONTAINER_TYPE:
            result = inflateContainerView(convertView, parent);
            break;
        case DEFAULT_TYPE:
            result = inflateDefaultView(position, convertView, parent);
            break;
        case EMPTY_TYPE:
            result = inflateEmptyView(parent);
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * Set through setOnChangeListener and may stay null; both call sites check it first.
     */
    OnChangeListener onChangeListener;

    public interface OnChangeListener
    {
        /**
         * Receives the number of products in the ingredient set each time the header row is built
         * and after each change handled by changeAction.
         */
        public void OnChange(int count);
    }

    public void setOnChangeListener(OnChangeListener listener)
    {
        onChangeListener = listener;
    }

    private View inflateDefaultView(int position, View convertView, ViewGroup parent)
    {

        View result;
        ViewHolderDef viewHolder;

        // New rows get a ViewHolderDef in their tag and recycled rows reuse it. This relies on
        // convertView coming from the same DEFAULT_TYPE layout, which the view types arrange.
        if (convertView == null)
        {
            LayoutInflater infl = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            result = infl.inflate(R.layout.search_ing_item, parent, false);

            viewHolder = new ViewHolderDef();

            assert result != null;
            viewHolder.title = (TextView) result.findViewById(R.id.search_ing_item_textview);

            result.setTag(viewHolder);

        } else
        {
            result = convertView;
            viewHolder = (ViewHolderDef) result.getTag();
        }

        // An out-of-range position leaves the recycled row's old text in place.
        if (position - 1 >= 0 && position - 1 < mProductModels.size())
        {
            String name = mProductModels.get(position - 1).getName();
            viewHolder.title.setText(name);
        }

        return result;

    }

    private View inflateContainerView(View convertView, ViewGroup parent)
    {

        View result;
        ViewHolderSet viewHolder;

        // Runs on every header bind, not just the first, so the set is refilled from
        // mCheckedProducts each time the header is redrawn.
        initIngredientSet(parent);

        if (onChangeListener != null)
        {
            onChangeListener.OnChange(mIngredientSet.getCount());
        }

        // A new header takes the set's own view, so there is one header view; a recycled one
        // returns the view stored in its tag.
        if (convertView == null)
        {
            viewHolder = new ViewHolderSet();
            result = mIngredientSet.getView();
            viewHolder.ingredientSet = result;

            result.setTag(viewHolder);

        } else
        {
            result = convertView;
            viewHolder = (ViewHolderSet) result.getTag();
        }

        return viewHolder.ingredientSet;

    }

    /**
     * Creates the ingredient set on first call and fills it with the checked products
     * 
     * @param parent
     */
    private void initIngredientSet(final ViewGroup parent)
    {
        // The set and its listener are built once; parent is captured here and cast to ListView
        // when an item is deleted.
        if (mIngredientSet == null)
        {
            mIngredientSet = new IngredientSet(mContext, parent);
            mIngredientSet.setOnChangeListener(new IngredientSet.OnChangeListener() {

                @Override
                public void onChange(IngredientSet ingredientSet) {
                    // Any change the set reports is passed on to the subclass through showDialog.
                    showDialog();

                }

                @Override
                public void onPreItemDelete(String item) {
                }

                @Override
                public void onItemDelete(String item) {
                    // The model is read from the map before the entries are removed.
                    ProductListAdapter.this.animateInsert((ListView) parent, mCheckedProducts.get(item));
                    mCheckedProducts.remove(item);
                    mCheckedPositions.remove(item);
                    // Re-syncs the header, hides the set if it is now empty and reports the new
                    // count.
                    changeAction((ListView) parent);
                }

            });
        }

        // sync the set with the checked products
        if (mCheckedProducts.size() > 0)
        {
            // toArray follows the LinkedHashMap's insertion order, so the set lists products in
            // the order they were checked; an empty map clears the set instead.
            String[] ings = new String[0];
            String[] names = mCheckedProducts.keySet().toArray(ings);
            mIngredientSet.setProducts(names);
        } else
        {
            mIngredientSet.setProducts(new String[0]);
        }

    }

    public abstract void showDialog();

    public abstract void onItemClick();

    /**
     * Requires mIngredientSet to exist. Both maps are cleared only after the loop, because
     * animateInsert is handed each item's model from them.
     */
    public void clearCheckedItems(ListView parent)
    {
        mIngredientSet.clearProducts();

        // put every checked product back into the list
        for (String item : mCheckedPositions.keySet())
        {
            animateInsert(parent, mCheckedProducts.get(item));
        }

        mCheckedPositions.clear();
        mCheckedProducts.clear();

        // Refreshes the header, hides the emptied set and reports the set's new count to the
        // listener.
        changeAction(parent);

    }

    private void changeAction(ListView parent)
    {
        /**
         * update visible header views as product array changed
         */
        int start = parent.getFirstVisiblePosition();

        // Visits the visible positions up to, but not including, the last one, and rebuilds only
        // position 0. That call's result is dropped, since it runs for its side effects:
        // re-syncing the set from mCheckedProducts and notifying the listener.
        for (int i = start, j = parent.getLastVisiblePosition(); i < j; i++)
        {
            if (i == 0)
                getView(i, null, parent);
        }

        // Counted from the set itself, so the header's visibility and the reported count follow
        // what the set holds after the sync.
        int count = mIngredientSet.getProducts().length;

        if (count == 0)
        {
            // Hidden while empty; onItemClick makes it visible again on the next product click.
            mIngredientSet.getView().setVisibility(View.GONE);
        }

        /**
         * report the new count of checked products
         */
        if (onChangeListener != null)
        {
            onChangeListener.OnChange(count);
        }

    }

    private View inflateEmptyView(ViewGroup parent)
    {
        LayoutInflater infl = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Shown as the only row below the header when the product list is empty.
        return infl.inflate(R.layout.search_ing_not_found, parent, false);
    }

    @Override
    public int getItemViewType(int position) {
        int result;

        // The empty check comes first but only matches position 1, so position 0 is always the
        // container. For example, with no products getCount is 2 and the rows are CONTAINER then
        // EMPTY.
        if (position == 1 && mProductModels.size() == 0)
        {
            result = EMPTY_TYPE;
        } else if (position == 0)
        {
            result = CONTAINER_TYPE;
        } else
        {
            result = DEFAULT_TYPE;
        }

        return result;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    class ViewHolderSet
    {
        View ingredientSet;
    }

    /**
     * Caches the product row's title view so recycled rows skip findViewById.
     */
    class ViewHolderDef
    {
        TextView title;
    }

    /**
     * Adds the model at an index of mProductModels, which has no header offset. An index below 0
     * or above the size makes ArrayList.add throw, and the method then returns false without
     * notifying: on a 3-item list index 4 fails while index 3 appends.
     */
    public boolean insert(ProductModel model, int position)
    {
        synchronized (mLock)
        {
            try
            {
                mProductModels.add(position, model);
            } catch (IndexOutOfBoundsException e)
            {
                return false;
            }
        }

        notifyDataSetChanged();
        return true;
    }

    /**
     * Removes the first element equal to model; a null model, or one not in the list, still
     * triggers a notification.
     */
    public void remove(ProductModel model)
    {
        synchronized (mLock)
        {
            if (model != null)
            {
                mProductModels.remove(model);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Replaces the product list
     * 
     * @param productModels
     */
    public void setProductList(ArrayList<ProductModel> productModels)
    {
        synchronized (mLock)
        {
            // The given list is kept and changed in place, not copied.
            mProductModels = productModels;
            // the checked products stay out of the list, as in the constructor
            mProductModels.removeAll(mCheckedProducts.values());
        }

        // Invalidated rather than changed, since the whole backing list was replaced.
        notifyDataSetInvalidated();
    }

    /**
     * Positions count the header as 0, so position p picks product p - 1 in onItemClickEnd; a
     * click on the header itself does nothing.
     */
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id)
    {

        // If the header scrolled off before it was ever built, the set is created here, because
        // the code below reads its view.
        if (parent.getFirstVisiblePosition() > 0 && mIngredientSet == null)
        {
            initIngredientSet(parent);
        }

        if (position != 0)
        {

            // The subclass hook runs at the start of every product click, before any animation.
            onItemClick();

            // show the container view if it was hidden
            if (mIngredientSet.getView().getVisibility() == View.GONE)
            {
                mIngredientSet.getView().setVisibility(View.VISIBLE);
            }

            // block further clicks until the animation is done
            parent.setEnabled(false);

            // On 3.0 and later, the row slides right by its own width over 200 ms before the
            // product moves into the set. The list stays disabled until the removal re-enables it,
            // after the rows that move have slid into place.
            if (Utils.isAndroid3_0())
            {
                view.animate().setDuration(200).translationX(view.getWidth())
                        .setListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator arg0) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator arg0) {

                            }

                            @Override
                            public void onAnimationEnd(Animator arg0) {
                                // the row view is recycled, so its later slides must not click it again
                                view.animate().setListener(null);

                                // update the list after the animation has finished
                                new Handler().post(new Runnable() {
                                    public void run() {
                                        // The recycled row is moved back to its normal place
                                        // before the list changes under it.
                                        view.setTranslationX(0);
                                        onItemClickEnd(parent, view, position);
                                    }
                                });

                            }

                            @Override
                            public void onAnimationCancel(Animator arg0) {
                            }
                        });
            } else
            {
                // Below 3.0 the product moves into the set at once, with no slide.
                onItemClickEnd(parent, view, position);
            }
        }

    }

    private void onItemClickEnd(AdapterView<?> parent, View view, int position)
    {

        // A position past the end of the current list is ignored.
        if (position - 1 >= 0 && position - 1 < mProductModels.size())
        {

            ProductModel model = mProductModels.get(position - 1);

            // Keyed by name, so a second product with the same name overwrites the first in both
            // maps.
            mCheckedProducts.put(model.getName(), model);
            // Records the index the product had in mProductModels before animateRemoval takes it
            // out.
            mCheckedPositions.put(model.getName(), position - 1);

            /**
             * update visible header views as product array changed
             */
            int start = parent.getFirstVisiblePosition();

            // Uses the same header refresh as changeAction: rebuilding position 0 re-syncs the set
            // so it shows the new product.
            for (int i = start, j = parent.getLastVisiblePosition(); i < j; i++)
            {
                if (i == 0)
                    getView(i, null, parent);
            }

            // It does an animation and remove item from list
            animateRemoval((ListView) parent, view);

            // set to initial position
            parent.scrollTo(0, 0);
        }
    }

    /**
     * It does an animation of element that returning to existing list
     * 
     * @param listview
     * @param model
     */
    private void animateInsert(final ListView listview, ProductModel model)
    {
        // the product goes back at its place in the list, which is ordered by name
        int index = 0;
        // Scans linearly for the first product whose name is not below the model's. With Apple,
        // Egg, Milk and model Butter, Apple compares lower and Egg does not, so index is 1 and the
        // product shows at list position 2. The list must be in name order for this to hold, and a
        // model above every name is appended.
        while (index < mProductModels.size() && mProductModels.get(index).getName().compareTo(model.getName()) < 0)
        {
            index++;
        }
        final int itemPosition = index;

        // Below 3.0 the product is inserted without animation.
        if (!Utils.isAndroid3_0())
        {
            insert(model, itemPosition);
        } else {

            int firstVisiblePosition = listview.getFirstVisiblePosition();
            for (int i = 0; i < listview.getChildCount(); i++)
            {
                View child = listview.getChildAt(i);

                int position = firstVisiblePosition + i;

                // Only rows from list position itemPosition + 1 onward shift down, so only their
                // tops are recorded, keyed by item id; the size check skips recording when the
                // list is empty.
                if (position >= itemPosition + 1 && mProductModels.size() > 0)
                {
                    mItemIdTopMap.put(getItemId(position), child.getTop());
                }
            }

            if (insert(model, itemPosition))
            {
                final ViewTreeObserver observer = listview.getViewTreeObserver();
                assert observer != null;

                // The pre-draw listener runs after the new layout is computed but before it is
                // drawn, so rows can be put back at start offsets and animated in. It removes
                // itself first so it fires only for this frame.
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        observer.removeOnPreDrawListener(this);

                        boolean firstAnimation = true;

                        int firstVisiblePosition = listview.getFirstVisiblePosition();
                        for (int i = 0; i < listview.getChildCount(); i++)
                        {
                            final View child = listview.getChildAt(i);

                            int position = firstVisiblePosition + i;

                            // The new row sits at list position itemPosition + 1. It starts one
                            // row height above its place, fully transparent, and slides and fades
                            // in over 300 ms.
                            if (position == itemPosition + 1)
                            {
                                assert child != null;

                                int delta = -child.getHeight();
                                child.setTranslationY(delta);
                                child.setAlpha(0);
                                child.animate().setDuration(300).translationY(0).alpha(1);

                                if (firstAnimation)
                                {
                                    // The end of this first animation enables the list again.
                                    child.animate().setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            listview.setEnabled(true);
                                        }
                                    });

                                    firstAnimation = false;
                                }
                            } else
                            {
                                long itemId = getItemId(position);
                                Integer startTop = mItemIdTopMap.get(itemId);
                                int top = child.getTop();
                                // A recorded row whose top moved slides down from one row height
                                // above over 300 ms, not from its recorded top.
                                if (startTop != null)
                                {
                                    if (startTop != top)
                                    {
                                        int delta = -child.getHeight();
                                        child.setTranslationY(delta);
                                        child.animate().setDuration(300).translationY(0);
                                    }
                                }
                            }
                        }

                        // Cleared so the next insert or removal starts with no stale tops.
                        mItemIdTopMap.clear();
                        // Returning true lets the frame draw with the start offsets applied.
                        return true;
                    }
                });
            }

        }
    }

    /**
     * it does an animation of removing element from list
     * 
     * @param listview
     * @param viewToRemove
     */
    private void animateRemoval(final ListView listview, View viewToRemove)
    {
        // Records the current top of every visible row except the clicked one, keyed by item id;
        // the header is stored under -1.
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        for (int i = 0; i < listview.getChildCount(); i++)
        {
            View child = listview.getChildAt(i);
            if (child != viewToRemove)
            {
                int position = firstVisiblePosition + i;
                long itemId = getItemId(position);
                mItemIdTopMap.put(itemId, child.getTop());
            }
        }

        // Delete the item from the adapter
        int position = listview.getPositionForView(viewToRemove);
        // getItem takes a model index, so the list position is shifted by one for the header.
        // remove then notifies the ListView, which lays out again before the next draw.
        remove((ProductModel) getItem(position - 1));

        // nothing left to animate
        if (mProductModels.size() == 0)
        {
            listview.setEnabled(true);
            return;
        }

        // Below 3.0 there is no animation; the list is enabled at once and scrolled to its first
        // row.
        if (!Utils.isAndroid3_0())
        {
            listview.setEnabled(true);
            listview.setSelection(0);
        } else
        {
            final ViewTreeObserver observer = listview.getViewTreeObserver();
            assert observer != null;

            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    boolean firstAnimation = true;
                    int firstVisiblePosition = listview.getFirstVisiblePosition();

                    for (int i = 0; i < listview.getChildCount(); i++)
                    {
                        final View child = listview.getChildAt(i);
                        int position = firstVisiblePosition + i;
                        long itemId = getItemId(position);
                        Integer startTop = mItemIdTopMap.get(itemId);
                        int top = child.getTop();
                        if (startTop != null)
                        {
                            if (startTop != top)
                            {
                                // Moves the row back to where it was drawn and lets it slide to
                                // its new top. For example, a row that was at 300 and is now at
                                // 200 starts 100 pixels lower and rises over 150 ms.
                                int delta = startTop - top;
                                child.setTranslationY(delta);
                                child.animate().setDuration(150).translationY(0);
                                // Only the first moving row carries the end listener that enables
                                // the list and selects position 0.
                                if (firstAnimation)
                                {
                                    child.animate().setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            listview.setEnabled(true);
                                            listview.setSelection(0);
                                        }
                                    });
                                    firstAnimation = false;
                                }
                            }
                        } else
                        {
                            // Animate new views along with the others. The catch is that they did not
                            // exist in the start state, so we must calculate their starting position based on
                            // neighboring views.
                            int childHeight = child.getHeight() + listview.getDividerHeight();
                            // A row that was not recorded has just scrolled in. It starts one row
                            // plus divider below its new top, or above it when it is the first
                            // child; a height of 100 and a divider of 2 give an offset of 102.
                            startTop = top + (i > 0 ? childHeight : -childHeight);
                            int delta = startTop - top;
                            child.setTranslationY(delta);
                            child.animate().setDuration(150).translationY(0);
                            if (firstAnimation)
                            {
                                child.animate().setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        listview.setEnabled(true);
                                        listview.setSelection(0);
                                    }
                                });
                                firstAnimation = false;
                            }
                        }
                    }

                    // no row moved, so no animation ends to enable the list again
                    if (firstAnimation)
                    {
                        listview.setEnabled(true);
                        listview.setSelection(0);
                    }

                    // Cleared so these tops do not carry over to the next change.
                    mItemIdTopMap.clear();
                    return true;
                }
            });
        }
    }

    /**
     * Returns the adapter's own map, not a copy, so a caller that changes it changes which
     * products the adapter treats as checked.
     */
    public HashMap<String, ProductModel> getCheckedModels()
    {
        return mCheckedProducts;
    }

    public HashMap<String, Integer> getCheckedPositions() {
        return mCheckedPositions;
    }

    /**
     * Returns the live backing list, so changes made by a caller bypass the lock and the
     * notifications.
     */
    public ArrayList<ProductModel> getProductModels()
    {
        return mProductModels;
    }

    /**
     * Builds a fresh list of names in list order on each call; the header is not included.
     */
    public ArrayList<String> getNames()
    {
        ArrayList<String> result = new ArrayList<String>();
        for (ProductModel model : mProductModels)
        {
            result.add(model.getName());
        }

        return result;
    }

    /**
     * Return a position of item[position].getName().charAt[0] == c
     * 
     * @param c
     * @return section for given character.
     */
    public int getIndexForChar(char c)
    {
        // Binary search on first letters, valid only while mProductModels is in name order; the
        // returned index is into mProductModels, with no header offset.
        int start = 0;
        int finish = mProductModels.size() - 1;
        int position = (start + finish) / 2;

        // On a match the loop stops at some product starting with c, not necessarily the first
        // one; with no match it returns the last midpoint tried. Searching C among first letters
        // A, B, D, E probes index 1 (B), then 2 (D), and returns 2. An empty list gives (0 - 1) /
        // 2, which Java truncates to 0.
        while (start <= finish)
        {
            position = (start + finish) / 2;
            char first = mProductModels.get(position).getName().charAt(0);

            if (c > first)
            {
                start = position + 1;
            } else if (c < first)
            {
                finish = position - 1;
            } else
            {
                break;
            }
        }

        return position;

    }
}
