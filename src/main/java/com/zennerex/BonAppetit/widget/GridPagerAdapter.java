/*
 * Shows an array of image file paths in a pager, six items to a page, each in a slot of an
 * inflated table layout. instantiateItem decodes each path into its slot and gives the slot a view
 * id equal to the item's global index. Clicks use that id to report the item to the subclass's
 * onItemClickListener, and the animation code uses it to find the slot. A posted one-off rotation
 * tilts the items by angles from a static array that every instance shares. startAnimation later
 * swaps that tilt for a balance animation. The first item of page 0 is the shop and shows a
 * new-package count.
 */
package com.zennerex.BonAppetit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.util.Utils;
import com.zennerex.BonAppetit.view.CategoryMenuImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

abstract public class GridPagerAdapter extends PagerAdapter {
	private static final String TAG = "GridPagerAdapter";
	/**
	 * Angles in degrees, indexed by global item index: nextInt(600) - 300 spans -300..299, so each
	 * angle lies in -3.00..2.99, e.g. 450 gives 1.5.
	 */
	private static float[] shiftAngle;

	private static final int ITEMS_PER_PAGE = 6;

	private final Context context;
	private final int pages_count;
	private final int last_page_items;
	private final String[] mData;
	private Handler handler;

	int bmpWidth, bmpHeight;

	public GridPagerAdapter(Context _context, String[] data) {
		DisplayMetrics metrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

		context = _context;
		mData = data;
		// With 14 paths this gives 2 full pages and 2 items left over, which getCount turns into 3
		// pages; 12 paths give exactly 2.
		pages_count = data.length / ITEMS_PER_PAGE;
		last_page_items = data.length % ITEMS_PER_PAGE;

		// The first adapter built fills the array, sized by its own data length; later adapters
		// reuse it, and one with more items fills it anew at its own length.
		if (shiftAngle == null || shiftAngle.length < data.length) {
			Random random = new Random();
			shiftAngle = new float[data.length];

			for (int i = 0; i < shiftAngle.length; i++)
				shiftAngle[i] = (float)(random.nextInt(600) - 300) / 100;
		}
	}

	@Override
	public int getCount() {
		return pages_count + (last_page_items > 0 ? 1 : 0);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	private static Bitmap createBitmap(Context context, String path_to_file) {
		// decodeFile yields null for a path that does not decode. Giving the bitmap the screen's
		// density keeps it from being rescaled from its default density when drawn.
		Bitmap result = BitmapFactory.decodeFile(path_to_file);

		if (result != null)
			result.setDensity(context.getResources().getDisplayMetrics().densityDpi);

		return result;
	}

	@Override
	public Object instantiateItem(ViewGroup collection, final int position) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.image_view_table_new, collection, false);

		if (view == null)
			return null;

		List<ImageView> imageViews = new ArrayList<ImageView>();

		imageViews.add((ImageView) view.findViewById(R.id.menu_group_1));
		imageViews.add((ImageView) view.findViewById(R.id.menu_group_2));
		imageViews.add((ImageView) view.findViewById(R.id.menu_group_3));
		imageViews.add((ImageView) view.findViewById(R.id.menu_group_4));
		imageViews.add((ImageView) view.findViewById(R.id.menu_group_5));
		imageViews.add((ImageView) view.findViewById(R.id.menu_group_6));

		if (position == 0) { // first page
			CategoryMenuImageView shopImageView = (CategoryMenuImageView) imageViews.get(0);
			shopImageView.setIsShop(true);
		}

		for (int index = 0; index < ITEMS_PER_PAGE; index++) {
			// Global index, e.g. page 1 slot 2 gives 8; it replaces the layout id so that clicks
			// and findViewForAnimation can find the slot by item index.
			final int current_index = position * ITEMS_PER_PAGE + index;
			// A partial last page fills only the slots that have data.
			if (current_index >= mData.length)
				break;
			ImageView imageView = imageViews.get(index);

			imageView.setId(current_index);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int id = view.getId();

					onItemClickListener(id);
				}
			});

			Bitmap bitmap = createBitmap(context, mData[current_index]);

			imageView.setImageBitmap(bitmap);

			// Width and height come from slot 0 of the page instantiated last (kept when its
			// image does not decode); TextPositionRunnable reads them.
			if (index == 0 && bitmap != null) {
				bmpWidth = bitmap.getWidth();
				bmpHeight = bitmap.getHeight();
			}
		}

		collection.addView(view);

		setFirstRotate(view);

		return view;
	}

	@Override
	public void startUpdate(ViewGroup container) {
		super.startUpdate(container);
	}

	/**
	 * Looks up each slot of page currentPosition by its id and stops at the first one that is
	 * missing. A running AnimationSet ends the whole call, so later slots are left alone. Any
	 * other animation, including the fixed tilt from setFirstRotate, is replaced by a balance
	 * animation pivoted at the slot's centre, 4dp down, with bFirst passed inverted.
	 */
	public void startAnimation(ViewGroup container, int currentPosition, boolean bFirst) {
		View view;

		for (int i = 0; i < ITEMS_PER_PAGE; i++) {
			int id = currentPosition * ITEMS_PER_PAGE + i;

			view = findViewForAnimation(container, id);
			if (view == null)
				break;

			if (view.getAnimation() != null && view.getAnimation() instanceof AnimationSet) {
				// a running balance animation is left alone, a finished one is restarted
				if (!view.getAnimation().hasEnded()) {
					return;
				}
			} else {
				int x = view.getWidth() / 2;
				int y = Math.round(Utils.DPtoPixels(context, 4));
				Animation animation = AnimUtil.createBalanceAnimation(x, y, shiftAngle[id], !bFirst);

				view.setAnimation(animation);
			}

			view.startAnimation(view.getAnimation());
		}
	}

	/**
	 * Posting runs the work after instantiateItem has added the page. In the runnable, the inner
	 * break moves on at the first id not in this page's view, so only this page's slots turn.
	 * fillAfter then holds each one at its angle.
	 */
	private void setFirstRotate(final View viewGroup) {
		if (handler == null) {
			handler = new Handler();
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (int page = 0; page < pages_count; ++page)
					for (int index = 0; index < ITEMS_PER_PAGE; ++index) {
						int id = page * ITEMS_PER_PAGE + index;
						View view = findViewForAnimation(viewGroup, id);

						if (view == null)
							break;

						// Id 0 exists only in page 0's view, so the shop counter is refreshed just
						// for that page.
						if (id == 0)
							refreshNewPackageCount(viewGroup);

						int x = view.getWidth() / 2;
						int y = Math.round(Utils.DPtoPixels(context, 4));
						Animation animation = new RotateAnimation(shiftAngle[id], shiftAngle[id], x, y);

						animation.setFillAfter(true);
						animation.setDuration(100);
						view.startAnimation(animation);
					}
			}
		});
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	private View findViewForAnimation(View viewGroup, int id) {
		return viewGroup.findViewById(id);
	}

	/**
	 * Id 0 is the first slot of page 0, which instantiateItem flags as the shop; other views are
	 * left unchanged.
	 */
	public void refreshNewPackageCount(View viewGroup){
		CategoryMenuImageView shopImageView = (CategoryMenuImageView) viewGroup.findViewById(0);

		if (shopImageView != null && shopImageView.getIsShop()) {
			shopImageView.setCounter(DbAdapter.getNewPackagesCount(context));
		}
	}

	public abstract void onItemClickListener(int position);
}
