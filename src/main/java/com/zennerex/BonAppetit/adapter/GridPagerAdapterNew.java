/*
 * Feeds a ViewPager with pages of six category tiles. Slot 0 on page 0 is a shop tile that shows a
 * new-package counter from DbAdapter, and the categories fill the following slots in list order.
 * Each tile's view id is set to its global slot number. The click handler uses that id to map back
 * to a category, startAnimation uses it to find tiles, and refreshNewPackageCount uses it to find
 * the shop tile. Subclasses receive clicks through onItemClickListener.
 */
package com.zennerex.BonAppetit.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.api.model.CategoryModel;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.imagecache_lite.ImageLoader;
import com.zennerex.BonAppetit.util.Utils;
import com.zennerex.BonAppetit.view.CategoryMenuImageView;
import com.zennerex.BonAppetit.widget.AnimUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class GridPagerAdapterNew extends PagerAdapter{

    /**
     * Must match the six menu_group views in the page layout.
     */
    private static final int ITEMS_PER_PAGE = 6;

    /**
     * Both counts are fixed in the constructor, so later changes to the list do not change the
     * page count.
     */
    private final int pages_count;
    private final int last_page_items;

    private final Context context;
    ArrayList<CategoryModel> categoryModels;

    private int mNewPackagesCount = 0;

    public GridPagerAdapterNew(Context context, ArrayList<CategoryModel> categoryModels)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        // Read once here; refreshNewPackageCount reads it again when asked.
        this.mNewPackagesCount = DbAdapter.getNewPackagesCount(context);

        this.context = context;

        this.categoryModels = categoryModels;
        // The first slot is taken by the shop item
        pages_count = (categoryModels.size() + 1) / ITEMS_PER_PAGE;
        // Worked example: 11 categories give 12 slots, so 2 full pages and 0 left over. 12
        // categories give 13 slots, so 2 full pages and 1 on a third.
        last_page_items = (categoryModels.size() + 1) % ITEMS_PER_PAGE;

    }

    @Override
    public int getCount() {
        return pages_count + (last_page_items > 0 ? 1 : 0);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Each page's root view is itself the key returned by instantiateItem.
        return view.equals(o);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        View view;

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(R.layout.image_view_table_new, collection, false);
    if (view != null) {

        List<CategoryMenuImageView> menuImageViews = new ArrayList<CategoryMenuImageView>();
        menuImageViews.add((CategoryMenuImageView)view.findViewById(R.id.menu_group_1));
        menuImageViews.add((CategoryMenuImageView)view.findViewById(R.id.menu_group_2));
        menuImageViews.add((CategoryMenuImageView)view.findViewById(R.id.menu_group_3));
        menuImageViews.add((CategoryMenuImageView)view.findViewById(R.id.menu_group_4));
        menuImageViews.add((CategoryMenuImageView)view.findViewById(R.id.menu_group_5));
        menuImageViews.add((CategoryMenuImageView)view.findViewById(R.id.menu_group_6));

        ImageLoader imageLoader = ImageLoader.getInstance(context);

        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            // Global slot number: on page 1, tile i=2 is slot 8, which shows category index 7.
            int on_screen_id = position * ITEMS_PER_PAGE + i;
            CategoryMenuImageView imageView = menuImageViews.get(i);
            // Ids start at 0, so the shop tile has id 0, which refreshNewPackageCount relies on.
            imageView.setId(on_screen_id);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = v.getId();

                    // The shop tile reports 0; any other slot reports its category's getId().
                    if (pos == 0) {
                        onItemClickListener(0);
                    } else if (pos - 1 < categoryModels.size()) {
                        CategoryModel categoryModel = categoryModels.get(pos - 1);

                        onItemClickListener(categoryModel.getId());

                    }
                }
            });


            if (on_screen_id == 0) {
                    imageView.setIsShop(true);
                    imageView.setCaption(context.getString(R.string.shop_fragment_caption));
                    imageView.setCounter(mNewPackagesCount);
            } else if (on_screen_id > categoryModels.size() ) {
                break;
            }
            else {

                CategoryModel categoryModel = categoryModels.get(on_screen_id - 1);

                imageView.setCaption(categoryModel.getName());
                imageLoader.loadBitmap(categoryModel.getImageUrl(), imageView, 0);

            }
        }
        // The page must be added to the container before it is returned, as PagerAdapter requires.
        collection.addView(view);
    }

        return view;
    }

    @Override
    public void startUpdate(ViewGroup viewPager) {
        super.startUpdate(viewPager);
    }

    /**
     * Animates the tiles of one page, found by global id inside container. The loop stops at the
     * first id that is missing. If a tile already holds an AnimationSet that is still running, the
     * whole call returns and the remaining tiles are left alone; if that set has ended, it is
     * restarted. Otherwise a new balance animation is built with its pivot at the tile's
     * horizontal centre, 2 dp from the top, and its direction is taken from !is_left_screen.
     */
    public void startAnimation(ViewGroup container, int position, boolean is_left_screen){
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            int on_screen_id = position * ITEMS_PER_PAGE + i;
            View imageView = findViewForAnimation(container, on_screen_id);

            if (imageView == null) {
                break;
            } else {
                if (imageView.getAnimation() != null
                        && imageView.getAnimation() instanceof AnimationSet) {
                    if (!imageView.getAnimation().hasEnded()) {
                        return;
                    }
                } else {
                    int rotate_center_x = imageView.getWidth() / 2;
                    int rotate_center_y = Utils.DPtoPixels(context, 2);
                    Animation animation = AnimUtil.createBalanceAnimation(rotate_center_x,
                            rotate_center_y, 0, !is_left_screen);
                    imageView.setAnimation(animation);
                }
                imageView.startAnimation(imageView.getAnimation());
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // Removes the page root, which is also its key object.
        collection.removeView((View) view);
    }

    private View findViewForAnimation(View viewGroup, int on_screen_id) {
        return viewGroup.findViewById(on_screen_id);
    }

    public void refreshNewPackageCount(View viewGroup) {
        // Finds the shop tile by its id 0 only while page 0 is inside viewGroup; the getIsShop
        // check skips any other view that has id 0.
        CategoryMenuImageView imageView = (CategoryMenuImageView) viewGroup.findViewById(0);
        if (imageView != null && imageView.getIsShop()) imageView.setCounter(DbAdapter.getNewPackagesCount(context));
    }

    public abstract void onItemClickListener(long vendorCategoryId);

}
