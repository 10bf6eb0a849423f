/*
 * Shows a recipe's ingredients as a list of rows that can be toggled, and adds the selected ones
 * to the purchase list. show() loads the recipe and its full ingredient list, sets and reorders
 * the row flags from the given product ids, then starts the activity; onCreate binds the adapter
 * to that shared static state. Tapping a row flips its flag, and selectedChange() keeps the add
 * button enabled only while at least one row is selected. The button saves the selection, shows a
 * count message and closes the screen.
 */
package com.zennerex.BonAppetit.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.api.model.IngredientModel;
import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.model.PurchaseModel;
import com.zennerex.BonAppetit.util.Utils;

import java.util.ArrayList;

/**
 * The list adapter is an inner class of this activity. All row data sits in static fields that show() fills
 * before the activity starts, so onCreate depends on show() having run first.
 */
public class IngredientsActivity extends Activity {
	/**
	 * Rows in display order; mSelected runs parallel to it, so the flag at index i belongs to the
	 * row at index i.
	 */
	private static ArrayList<IngredientModel> mList;
	private static long mRecipeId;
	private static boolean[] mSelected;
	/**
	 * Vertical pixel position passed by the caller, used to place the arrow view.
	 */
	private static int mY;
	private ListView mListView;
	private Button mButton;

	/**
	 * Returns without starting anything if the recipe is missing or has no ingredients, so the
	 * activity is only launched with a non-empty mList. ingIds is a comma-separated list of
	 * product ids.
	 */
	public static void show(final Activity activity, final long recipeId, String ingIds, int topY) {
		mRecipeId = recipeId;
		mY = topY;
		final RecipeModel recipeModel = DbAdapter.getRecipeModelById(activity, mRecipeId);
		if (recipeModel != null) {
			final String ingredients = recipeModel.getFormatIngredientList();
			mList = DbAdapter.getFullIngredientList(activity, ingredients);
			if (mList != null && mList.size() > 0) {
				mSelected = new boolean[mList.size()];
				/*
				 * By default every ingredient is selected. The already checked
				 * products are deselected and moved to the top of the list.
				 */
				for (int i = 0; i < mSelected.length; i++) {
					mSelected[i] = true;
				}
				// Each id is parsed as an integer, and matching stops at the first row with that
				// product id, so a later row with the same product stays selected.
				String[] ingredientsIds = ingIds.split(",");
				for (String s : ingredientsIds) {
					final Integer productId = Integer.parseInt(s);
					for (int i = 0; i < mList.size(); i++) {
						IngredientModel ingredientModel = mList.get(i);
						if (ingredientModel.getProductId() == productId) {
							mSelected[i] = false;
							break;
						}
					}
				}
				// Moves each deselected row to the front while walking the original indexes, and
				// builds the matching flags in indexOrder. Removing at i and inserting at 0 leaves
				// every later row at its old index, so the mSelected lookups stay valid. Example:
				// flags T,F,T,F on rows A,B,C,D give rows D,B,A,C with flags F,F,T,T; deselected
				// rows end up in reverse of their original order.
				final ArrayList<Boolean> indexOrder = new ArrayList<Boolean>(mSelected.length);
				for (int i = 0; i < mSelected.length; i++) {
					if (mSelected[i] == false) {
						final IngredientModel ingredientModel = mList.get(i);
						mList.remove(i);
						mList.add(0, ingredientModel);
						indexOrder.add(0, false);
					} else {
						// At step i indexOrder already holds i entries, so this appends to the
						// end.
						indexOrder.add(i, true);
					}
				}
				for (int i = 0; i < indexOrder.size(); i++) {
					mSelected[i] = indexOrder.get(i);
				}
				Intent intent = new Intent(activity.getApplicationContext(), IngredientsActivity.class);
				activity.startActivityForResult(intent, 0);
				activity.overridePendingTransition(0, 0);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ingredient_activity_layout);
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		View arrowView = findViewById(R.id.arrow_view);
		arrowView.bringToFront();
		// The arrow's top padding is the caller's y minus 6dp, which lines the arrow up with the
		// caller's vertical position.
		arrowView.setPadding(arrowView.getPaddingLeft(), mY - Utils.DPtoPixels(this, 6), arrowView.getPaddingRight(), arrowView.getPaddingBottom());

		mListView = (ListView) findViewById(R.id.list_view);
		// mAdapter is a field initializer, so it exists before onCreate runs; it reads the static
		// mList and mSelected.
		mListView.setAdapter(mAdapter);
		mListView.setDividerHeight(0);

		mButton = (Button) findViewById(R.id.bottom_view);
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final int countAll = saveIngredients();
				final String toastString = IngredientsActivity.this.getResources().getString(
						countAll > 1 ? R.string.ingredients_added : R.string.one_ingredient_added);
				Toast toast = Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_SHORT);
				toast.show();
				finish();
			}

		});
		// Must run after mButton is assigned; sets the button's starting state from the flags
		// show() prepared.
		selectedChange();
	}

	/**
	 * Hand-written ListAdapter over the static rows. Observer registration is ignored, so the list
	 * is never told of changes; a toggle repaints the tapped view directly instead of refreshing
	 * the adapter.
	 */
	private final ListAdapter mAdapter = new ListAdapter() {
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused as they are; background, click listener and both texts are
		// reset on every call so nothing from the previous row carries over.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.ings_listview_item, parent, false);
		}
		convertView.setBackgroundColor(mSelected[position] == true ? 0xA0E0E0E0 : 0xA090DBDB);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The position is looked up at click time because a recycled view serves different
				// rows; the position captured when the view was bound could toggle the wrong flag.
				final int index = mListView.getPositionForView(view);
				mSelected[index] = !mSelected[index];
				view.setBackgroundColor(mSelected[index] == true ? 0xA0E0E0E0 : 0xA090DBDB);
				selectedChange();
			}
		});

		final IngredientModel ingredientModel = mList.get(position);

		TextView textView;
		textView = (TextView) convertView.findViewById(R.id.text1);
		textView.setText(ingredientModel.getProductName());

		textView = (TextView) convertView.findViewById(R.id.text2);
		textView.setText("" + ingredientModel.getCount() + " " + ingredientModel.getDimensionName());

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	// Rows report as disabled to the ListView, so list-level selection is off and toggling comes
	// only from each row's own click listener.
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	};

	/**
	 * Enables the add button when any row is selected; an array of all false disables it and greys
	 * its text.
	 */
	private void selectedChange() {
		boolean isEnabled = false;
		for (boolean checked : mSelected) {
			if (checked == true) {
				isEnabled = true;
				break;
			}
		}
		mButton.setEnabled(isEnabled);
		mButton.setTextColor(isEnabled == true ? 0xFF707070 : 0xFF808080);
	}

	/**
	 * Builds one PurchaseModel per selected ingredient and loads the recipe once. If the recipe
	 * cannot be loaded, nothing is inserted and 0 is returned.
	 */
	private int saveIngredients() {
		RecipeModel recipeModel = null;
		ArrayList<PurchaseModel> list = new ArrayList<PurchaseModel>();
		for (int i = 0; i < mList.size(); i++) {
			if (!mSelected[i]) {
				continue;
			}
			final IngredientModel ingredientModel = mList.get(i);
			// The recipe is loaded once, at the first selected row; if nothing is selected no
			// lookup is made and 0 is returned.
			if (recipeModel == null) {
				recipeModel = DbAdapter.getRecipeModelById(this, mRecipeId);
			}
			if (recipeModel == null) {
				break;
			}
			list.add(new PurchaseModel(recipeModel, ingredientModel));
		}
		// The insert runs only when at least one purchase was built, so an empty list is never
		// written.
		final int countAll = list.size();
		if (countAll > 0) {
			DbAdapter.insertPurchaseList(this, list);
		}
		return countAll;
	}
}
