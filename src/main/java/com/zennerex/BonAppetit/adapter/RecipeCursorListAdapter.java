/*
 * Binds recipe rows from a ModelCursor, whose cursor position gives the RecipeModel for each row,
 * and varies each row by the type passed in: HISTORY shows a date, the other types a purchase
 * icon, and TIME_FIND also a cooking time. showRemoveSet toggles a remove mode in which each row
 * shows a button whose checked state sits in mCheckedForRemove at the model's index. Button clicks
 * and setCheckedForRemoveItem update that state, and getCheckedForRemoveModels reads it back. In
 * showRemoveSet and setCheckedForRemoveItem, ListView positions assume a header at 0, so position
 * p maps to model index p - 1.
 */
package com.zennerex.BonAppetit.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.database.cursor_tools.ModelCursor;
import com.zennerex.BonAppetit.imagecache_lite.ImageLoader;
import com.zennerex.BonAppetit.view.SpinnerImageView;

import java.util.ArrayList;

public class RecipeCursorListAdapter extends CursorAdapter {
	
	/**
	 * Row types passed to the constructor; FAVORITE is the only one that creates mCheckedForRemove
	 * up front.
	 */
	public final static int DEFAULT = 0;
	public final static int HISTORY = 1;
	public final static int TIME_FIND = 2;
	public final static int FAVORITE = 3;
	
	/**
	 * Static, so one lock guards mCheckedForRemove for every instance.
	 */
	private final static Object mLock = new Object();
	
	private int mType;
	/**
	 * True while remove mode is on; bindView and isClickable read it.
	 */
	private boolean hasRemoveSet = false;
	
	/**
	 * Holds one flag per cursor row, indexed like the models. The constructor only reserves
	 * capacity, so the list has no elements until resetCheckedList fills it when remove mode is
	 * switched on.
	 */
	private ArrayList<Boolean> mCheckedForRemove;
	
	private ImageLoader mImageLoader;

	public RecipeCursorListAdapter(Context context, Cursor c, int type) {
		super(context, c, 0);
		mImageLoader = ImageLoader.getInstance(context);
		mType = type;
		if (mType == FAVORITE) {
			mCheckedForRemove = new ArrayList<Boolean>(c.getCount());
		}
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		return LayoutInflater.from(context).inflate(R.layout.recipe_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder)view.getTag();
		// A holder is built once per view and kept in its tag; a tag without mainImage is rebuilt.
		if (viewHolder == null || viewHolder.mainImage == null) {
			viewHolder = new ViewHolder();
			viewHolder.mainImage = (SpinnerImageView) view.findViewById(R.id.recipe_list_image);
			viewHolder.title = (TextView) view.findViewById(R.id.recipe_list_title);
			viewHolder.date = (TextView) view.findViewById(R.id.recipe_list_date);
			viewHolder.optionalImage = (ImageView) view.findViewById(R.id.recipe_list_option);
			viewHolder.time = (TextView) view.findViewById(R.id.cooking_time);
			viewHolder.removeImage = (ImageView) view.findViewById(R.id.recipe_list_remove);
			view.setTag(viewHolder);
		}
		
		// The cursor position is the model index, with no header offset, and is also the index
		// into mCheckedForRemove used below.
		int currentPosition = cursor.getPosition();
		RecipeModel model = (RecipeModel) ((ModelCursor)cursor).getModel(currentPosition);
		viewHolder.title.setText(model.getName());
		if (mType == HISTORY) {
			viewHolder.date.setText(model.getFormattedDate(mContext));
		} else {
			Drawable optionalDrawable = getOptionalDrawable(model.getPurchaseType());
			viewHolder.optionalImage.setImageDrawable(optionalDrawable);
		}
		
		if (mType == TIME_FIND) {
			// The minutes label comes from resources, so a cooking time of 30 shows as 30 followed
			// by that string.
			viewHolder.time.setText(model.getCooking_time()+" "+mContext.getResources().getString(R.string.minutes));
		}
		
		if (hasRemoveSet) {
			viewHolder.removeImage.setVisibility(View.VISIBLE);
			// Each bind creates a new listener tied to this row's current cursor position, since
			// views are recycled across rows.
			viewHolder.removeImage.setOnClickListener(new RemoveBtnListener(currentPosition));
			viewHolder.removeImage.setImageDrawable(getRemoveDrawable(currentPosition));
		} else {
			viewHolder.removeImage.setVisibility(View.GONE);
		}
		
		String thumbnail = model.getImageUrl();
		// Null or empty URLs get the placeholder image. Other URLs go to the image loader, with
		// the last argument true when the content type is 1.
		if (thumbnail == null || "".equals(thumbnail)) {
			viewHolder.mainImage.setImageDrawable(mContext.getResources().getDrawable (R.drawable.empty_img));
		} else {
			SpinnerImageView imageView = viewHolder.mainImage;
			mImageLoader.loadBitmap(thumbnail, imageView, 0, model.getContent_type() == 1);			
		}

	}
	
	public ArrayList<RecipeModel> getRecipeModels() {
		return ((ModelCursor)getCursor()).getListModel();
	}

	private Drawable getOptionalDrawable(int purchaseType) {
		Drawable result = null;
		// Purchase types 1 and 2 share one icon and type 0 has another; any other value gives
		// null, which clears the image.
		if (purchaseType == 1 || purchaseType == 2) {
			result = mContext.getResources().getDrawable(R.drawable.recipe_list_tweet);
		} else if (purchaseType == 0) {
			result = mContext.getResources().getDrawable(R.drawable.recipe_list_buy);
		}
		
		return result;
	}
	

	class ViewHolder {
		SpinnerImageView mainImage;
		TextView title;
		TextView date;
		ImageView optionalImage;
		TextView time;
		ImageView removeImage;
	}
	
	public void showRemoveSet(ListView listView) {
		// Visibility is taken from the state before the toggle, so turning the mode on makes the
		// buttons VISIBLE.
		int visibility = hasRemoveSet ? View.GONE : View.VISIBLE;
		hasRemoveSet = !hasRemoveSet;
		if (hasRemoveSet) {
			// Each time the mode turns on, every flag is reset to unchecked.
			resetCheckedList();
		}
		// The loop goes one past the last child; getChildAt returns null there, which the check
		// below skips.
		for(int i = 0; i <= listView.getChildCount(); i++) {
			View view = listView.getChildAt(i);
			if (view != null) {
				View removeButton = view.findViewById(R.id.recipe_list_remove);
				if (removeButton != null) {
					removeButton.setVisibility(visibility);
					TextView title = (TextView)view.findViewById(R.id.recipe_list_title);
					// The row is found by matching its title from its own position on, so recipes
					// with equal names each keep their own row. When no visible row matches, the
					// button keeps its previous listener and icon.
					int pos = findClickedItemPosition(listView, title.getText().toString(), listView.getFirstVisiblePosition() + i);
					if (pos >= 0) {
						removeButton.setOnClickListener(new RemoveBtnListener(pos));
						((ImageView) removeButton).setImageDrawable(getRemoveDrawable(pos));
					}
				}
	
			}
		}
	}

	
	class RemoveBtnListener implements android.view.View.OnClickListener {
		private int mPosition;
		
		RemoveBtnListener(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			synchronized(mLock) {
				// Flips the stored flag for this row's model index and redraws the icon.
				boolean status = mCheckedForRemove.get(mPosition);
				setRemoveImageToView(mPosition, (ImageView) v, !status);
			}
			
		}
		
	}
	
	/**
	 * position is a ListView position with a header at 0: the child index subtracts the first
	 * visible position and the flag index subtracts one. For example, first visible 3 and position
	 * 5 give child 2 and flag 4. The row must be visible.
	 */
	public void setCheckedForRemoveItem(int position, ListView listView) {
		int pos = position - listView.getFirstVisiblePosition();
		View v = listView.getChildAt(pos).findViewById(R.id.recipe_list_remove);
		setRemoveImageToView(position - 1, (ImageView) v, true);
	}
	
	
	private void setRemoveImageToView(int position, ImageView v, boolean status) {
		synchronized(mLock) {
			if (position >= 0) {
				// Replacing by remove and add keeps the list size; a negative index, as from the
				// header, is ignored.
				mCheckedForRemove.remove(position);
				mCheckedForRemove.add(position, status);
	
				v.setImageDrawable(getRemoveDrawable(position));
			}
		}
	}
	
	private Drawable getRemoveDrawable(int position) {
		Drawable result = null;
		boolean status;
		synchronized(mLock) {
			// The flag must exist at position, so remove mode must have been switched on to fill
			// the list.
			status = mCheckedForRemove.get(position);
		}
		if (status) {
			result = mContext.getResources().getDrawable(R.drawable.shopping_remove_icon);
		} else {
			result = mContext.getResources().getDrawable(R.drawable.shopping_unremove_icon);
		}
		
		return result;
	}

	
	/**
	 * Skips position 0 as a header and maps position i to model i - 1. The first title match from
	 * position first on wins.
	 */
	private int findClickedItemPosition(ListView listView, String title, int first) {
		int result = -1;
		ArrayList<RecipeModel> models = ((ModelCursor)mCursor).getListModel();
		// Scans up to and including the last visible position.
		for (int i = first; i <= listView.getLastVisiblePosition(); i++) {
			if (i == 0) { 
			} else {
				RecipeModel model = models.get(i - 1);
				if (model != null && model.getName().equals(title)) {
					result = i - 1;
					break;
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * startPosition is a model index; the method returns the first model from there whose name
	 * equals the row's title, or null if none does.
	 */
	public RecipeModel getItemByView(View view, int startPosition) {
		RecipeModel result = null;
		TextView title = (TextView)view.findViewById(R.id.recipe_list_title);
		assert(title != null);
		String titleText = title.getText().toString();
		ArrayList<RecipeModel> models = ((ModelCursor)mCursor).getListModel();
		for (int i = startPosition; i < models.size() ; i++) {
			if (models.get(i).getName().equals(titleText)) {
				result = models.get(i);
				break;
			} 
		}
		
		return result;
	
	}
	
	// Items are not clickable while the remove controls are shown
	public boolean isClickable() {
		return !hasRemoveSet;
	}
	
	public boolean hasShownRemoveSet() {
		return hasRemoveSet;
	}
	
	/**
	 * Collects the checked models and sets each one's favorite value to 0 on the model object
	 * itself before returning it.
	 */
	public ArrayList<RecipeModel> getCheckedForRemoveModels() {
		ArrayList<RecipeModel> models = new ArrayList<RecipeModel>();
		
		synchronized(mLock) {
			for (int i = 0; i < mCheckedForRemove.size(); i++) {
				if (mCheckedForRemove.get(i)) {
					RecipeModel model = (RecipeModel) ((ModelCursor)getCursor()).getModel(i);
					model.setFavorite(0);
					models.add(model);
				}
			}
		}
		
		return models;
	}
	
	// Rebuilds the remove flags with one unchecked flag per cursor row
	private void resetCheckedList() {
		synchronized(mLock) {
			// Sized from the cursor's current row count.
			int size = getCursor().getCount();
			mCheckedForRemove = new ArrayList<Boolean>(size);
			for (int i = 0; i < size; i++) {
				mCheckedForRemove.add(i, false);
			}
		}
	}

}
