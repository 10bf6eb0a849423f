/*
 * Builds a recipe's ingredient checklist straight into a LinearLayout: a header row that toggles
 * all items, one row per ingredient and an "add to cart" footer row. Check state lives in
 * mIngredientsChecked, which is indexed like mIngredientModels and like the rows in
 * mViewArrayList. It is seeded from an index list and exported again through getCheckedIndexes.
 * Whenever the all-checked state changes, the header plays a two-stage flip that swaps its icon
 * and text halfway through. Callers read selections as PurchaseModel lists and attach the footer's
 * action, which the header click reuses once every item is checked.
 */
package com.zennerex.BonAppetit.adapter;

import android.content.Context;
import android.text.Spannable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.api.model.IngredientModel;
import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.model.PurchaseModel;
import com.zennerex.BonAppetit.util.Utils;

import java.util.ArrayList;

public class IngredientListAdapter {

    private RecipeModel mRecipeModel;
    private LinearLayout mLinearLayout;
    private Context mContext;
    private ArrayList<IngredientModel> mIngredientModels;
    /**
     * One flag per ingredient, at the same index as mIngredientModels.
     */
    private boolean[] mIngredientsChecked;

    private RelativeLayout mAllItemsView;
    private View mFooter;

    public IngredientListAdapter(RecipeModel recipeModel, ArrayList<IngredientModel> ingredientModels, LinearLayout linearLayout, ArrayList<Integer> indexes) {
        mContext = linearLayout.getContext();
        mLinearLayout = linearLayout;
        mIngredientModels = ingredientModels;
        // Must exist before fillList, because getView appends each row here.
        mViewArrayList = new ArrayList<View>(mIngredientModels.size());

        mRecipeModel = recipeModel;
        mIngredientsChecked = new boolean[mIngredientModels.size()];

        // Flags must be filled before the views are built, since the rows and the header read
        // them.
        fillChecked(indexes);
        fillList();
    }

    private void fillChecked(ArrayList<Integer> indexes) {
        for (int i = 0; i < mIngredientModels.size(); i++) mIngredientsChecked[i] = false;

        if (indexes != null) {
            for (Integer index : indexes){
                // Negative or out-of-range indexes are ignored, and a duplicate simply sets the
                // same flag again.
                if (index >= 0 && index < mIngredientsChecked.length) {
                    mIngredientsChecked[index.intValue()] = true;
                }
            }
        }
    }

    public ArrayList<IngredientModel> getIngredientModels() {
        return mIngredientModels;
    }

    private void fillList() {
        // The child order is header, then rows in ingredient order, then footer.
        mLinearLayout.addView(buildHeader());

        for (int i = 0; i < mIngredientModels.size(); i++) {
            mLinearLayout.addView(getView(i));
        }

        mFooter = buildFooter();
        mLinearLayout.addView(mFooter);
    }

    /**
     * Each getView call appends, so index i matches ingredient i only while getView runs once per
     * position, in order, as fillList does.
     */
    private ArrayList<View> mViewArrayList;

    /**
     * Sets every flag and updates the icons of existing rows. It does not touch the header;
     * callers follow it with flipAnimation.
     */
    private void checkAll(boolean isCheck) {

        for (int i = 0; i < mIngredientsChecked.length; i++) {
            mIngredientsChecked[i] = isCheck;
            if (i < mViewArrayList.size()) {
                View childItemView = mViewArrayList.get(i);
                ImageView imageView = (ImageView) childItemView.findViewById(R.id.ingredient_check_iv);
                imageView.setImageResource(isCheck ? R.drawable.ingrediet_check : R.drawable.ingrediet_uncheck);
            }
        }
    }

    /**
     * Plays the first half of the flip and, when it ends, reads the current all-checked state,
     * sets the header's icon and text, then plays the second half. Because the state is read at
     * the end, toggles made during the first half show up in the result.
     */
    private void flipAnimation() {

        Animation firstAnimation = AnimationUtils.loadAnimation(mContext, R.anim.ingredients_rot_first);
        assert firstAnimation != null;
        firstAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                boolean isAll = isAllItemsChecked();
                ImageView allItemImageView = (ImageView) mAllItemsView.findViewById(R.id.ingredient_check_iv);
                allItemImageView.setImageResource(isAll ? R.drawable.ingrediet_check : R.drawable.ingrediet_uncheck);
                TextView textHeader = (TextView) mAllItemsView.findViewById(R.id.ingredient_item_name);
                // When all items are checked the header offers "add to cart"; otherwise it shows
                // the recipe name.
                textHeader.setText(isAll ? mContext.getText(R.string.add_to_cart) : mRecipeModel.getName());
                Animation secondAnimation = AnimationUtils.loadAnimation(mContext, R.anim.ingredients_rot_second);
                assert secondAnimation != null;
                mAllItemsView.startAnimation(secondAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mAllItemsView.startAnimation(firstAnimation);
    }

    private View buildHeader() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAllItemsView=  (RelativeLayout) inflater.inflate(R.layout.ingredient_list_header, mLinearLayout, false);
        mAllItemsView.setBackgroundResource(R.drawable.ingredient_bkgnd_top);
        ImageView allItemImageView = (ImageView) mAllItemsView.findViewById(R.id.ingredient_check_iv);
        TextView headerText = (TextView) mAllItemsView.findViewById(R.id.ingredient_item_name);

        // Restored checks may cover every item; the header then starts as a flip to all checked
        // leaves it.
        boolean isAll = mIngredientsChecked.length > 0 && isAllItemsChecked();
        headerText.setText(isAll ? mContext.getText(R.string.add_to_cart) : mRecipeModel.getName());
        allItemImageView.setImageResource(isAll ? R.drawable.ingrediet_check : R.drawable.ingrediet_uncheck);

        allItemImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks all items unless all are already checked, in which case it unchecks them
                // all; with 2 of 3 checked, all 3 become checked.
                checkAll(!isAllItemsChecked());
                flipAnimation();
            }
        });

        mAllItemsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole header acts as the footer only when every item is checked; nothing
                // visible happens if no footer listener has been set.
                if (isAllItemsChecked() && mFooter != null) mFooter.callOnClick();
            }
        });

        return mAllItemsView;
    }

    public View getView(final int pos) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.ingredient_list_item, mLinearLayout, false);
        convertView.setBackgroundResource(R.drawable.ingredient_bkgnd_middle);

        TextView textView = (TextView) convertView.findViewById(R.id.ingredient_item_name);
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.ingredient_check_iv);
        // Two styled parts: the product name, then count, a space and the dimension, such as "2
        // kg".
        Spannable text = Utils.getSpannableForTextView(mContext, new String[]{
                        mIngredientModels.get(pos).getProductName(),
                        mIngredientModels.get(pos).getCount() + " " + mIngredientModels.get(pos).getDimensionName()
                },
                new int[]{R.style.ListItemMainText, R.style.ListItemSecondText});
        textView.setText(text);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The all-checked state is captured before the toggle, so the header flips only on
                // a change. Unchecking one of 3 checked items flips it; checking a second of 3
                // does not.
                boolean isAll = isAllItemsChecked();
                boolean value = !mIngredientsChecked[pos];
                mIngredientsChecked[pos] = value;
                ImageView imageView = (ImageView) v;
                imageView.setImageResource(value ? R.drawable.ingrediet_check : R.drawable.ingrediet_uncheck);
                if (isAll != isAllItemsChecked()) {
                    flipAnimation();
                }
            }
        });

        // The initial icon comes from the restored flag.
        imageView.setImageResource(mIngredientsChecked[pos] ? R.drawable.ingrediet_check : R.drawable.ingrediet_uncheck);

        mViewArrayList.add(convertView);
        return convertView;
    }

    private View buildFooter() {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reuses the item layout, with the check image replaced by a cart icon; it has no listener
        // until setFooterOnClickListener is called.
        View root = inflater.inflate(R.layout.ingredient_list_item, mLinearLayout, false);
        root.setBackgroundResource(R.drawable.ingredient_bkgnd_bottom);
        ImageView cartIcon = (ImageView)root.findViewById(R.id.ingredient_check_iv);
        TextView textView = (TextView) root.findViewById(R.id.ingredient_item_name);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        textView.setPadding(0, 0, 0, Utils.DPtoPixels(mContext, 6 ));
        textView.setText(R.string.add_to_cart);
        cartIcon.setImageResource(R.drawable.ingredient_ckeck_all);
        return root;
    }

    /**
     * Builds purchases for the checked ingredients only, in ingredient order.
     */
    public ArrayList<PurchaseModel> getCheckedPurchases() {

        ArrayList<PurchaseModel> models = new ArrayList<PurchaseModel>();

        for (int i = 0; i < mIngredientsChecked.length; i++) {
            if (mIngredientsChecked[i]) {
                IngredientModel ingredientModel = mIngredientModels.get(i);
                PurchaseModel purchaseModel = new PurchaseModel(mRecipeModel, ingredientModel);
                models.add(purchaseModel);
            }
        }
        return models;
    }

    /**
     * The result has the shape the constructor's indexes argument takes, so the checks can be
     * restored later.
     */
    public ArrayList<Integer> getCheckedIndexes() {

        ArrayList<Integer> indexes = new ArrayList<Integer>();

        for (int i = 0; i < mIngredientsChecked.length; i++) {
            if (mIngredientsChecked[i]) {
                indexes.add(new Integer(i));
            }
        }
        return indexes;
    }


    /**
     * Includes every ingredient, whether checked or not.
     */
    public ArrayList<PurchaseModel> getAllPurchases() {

        ArrayList<PurchaseModel> models = new ArrayList<PurchaseModel>();

        for (IngredientModel ingredientModel : mIngredientModels) {
            PurchaseModel purchaseModel = new PurchaseModel(mRecipeModel, ingredientModel);
            models.add(purchaseModel);
        }
        return models;
    }

    public void uncheckAll() {
        checkAll(false);
        // The flip plays even if no item was checked before.
        flipAnimation();
    }

    public void setFooterOnClickListener(View.OnClickListener listener) {
        // mFooter is set by fillList during construction, so this can be called any time after the
        // constructor.
        mFooter.setOnClickListener(listener);
    }

    /**
     * Returns true for an empty list, because the loop never finds an unchecked flag.
     */
    private boolean isAllItemsChecked() {
        boolean isAll = true;
        for (boolean value : mIngredientsChecked) {
            if (!value) {
                isAll = false;
                break;
            }
        }
        return isAll;
    }
}
