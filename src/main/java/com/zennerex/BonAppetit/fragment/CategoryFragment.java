/*
 * The home screen: a top bar, a tab bar at the top, a page indicator at the bottom and, between
 * them, a ViewPager of category grids built from DbAdapter.getCategories. Tapping a category opens
 * RecipesListFragment, or ShopFragment for id 0. Tapping a tab opens BestRecipesFragment on that
 * tab. A broadcast receiver registered in onCreateView and unregistered in onDestroyView refreshes
 * the new-package counts. The pager page is saved and restored through the arguments or saved
 * state.
 */
package com.zennerex.BonAppetit.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.adapter.GridPagerAdapterNew;
import com.zennerex.BonAppetit.api.model.CategoryModel;
import com.zennerex.BonAppetit.component.PagerProgress;
import com.zennerex.BonAppetit.component.TabBar;
import com.zennerex.BonAppetit.component.TopBar;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.util.Utils;

import java.util.ArrayList;

public class CategoryFragment extends MainFragment implements
		FragmentSaver
{
	private static final String PAGER_POSITION = "pager_position";

	private TabBar tabBar;
	private ImageButton leftButton;
	private ViewPager mViewPager;

	/**
	 * @return CategoryFragment instance
	 */
	public static CategoryFragment getInstance(Bundle state)
	{
		CategoryFragment cf = new CategoryFragment();
		cf.setArguments(state);
		return cf;
	}

	/**
	 * Fires for the action registered in onCreateView, only while the view exists.
	 */
	private BroadcastReceiver mPackageGetted = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			refreshNewPackageCount();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState)
	{
		IntentFilter statusIntentFilter = new IntentFilter("com.zennerex.BonAppetit.ApiManagerReciever");
		getActivity().registerReceiver(mPackageGetted, statusIntentFilter);
		int lastPosition = 0;
		Bundle state = getArguments();
		// Saved state wins over the arguments, and the page defaults to 0 when neither holds it.
		if (state != null && savedInstanceState == null)
			lastPosition = state.getInt(PAGER_POSITION, 0);
		else if (savedInstanceState != null)
			lastPosition = savedInstanceState.getInt(PAGER_POSITION, 0);
		RelativeLayout root = new RelativeLayout(getActivity());
		root.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		// topbar top
		initTopBar();

		// dishes type tabbar top
		tabBar = new TabBar(inflater, root);
		// The fixed ids 21300 and 21301 let the pager's BELOW and ABOVE rules refer to the tab bar
		// and the progress view.
		tabBar.getView().setId(21300);
		RelativeLayout.LayoutParams tabbarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tabbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		tabBar.getView().setLayoutParams(tabbarParams);
		tabBar.setOnTabClickListener(tabbarOnClickListener);

		// progressbar bottom
		final PagerProgress progress = new PagerProgress(getActivity(), root);
		progress.getView().setId(21301);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		progress.getView().setLayoutParams(progressParams);

		// middle pager
		mViewPager = new ViewPager(getActivity());
		RelativeLayout.LayoutParams viewPagerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		viewPagerParams.addRule(RelativeLayout.BELOW, 21300);
		viewPagerParams.addRule(RelativeLayout.ABOVE, 21301);
		mViewPager.setLayoutParams(viewPagerParams);
		ArrayList<CategoryModel> models = DbAdapter.getCategories(getActivity());
		PagerAdapter adapter = new GridPagerAdapterNew(getActivity(), models)
		{
			@Override
			public void onItemClickListener(long categoryId)
			{
				Utils.log("you click on item " + categoryId);
				MainActivity mainActivity = (MainActivity) CategoryFragment.this.getActivity();
				if (mainActivity != null){
					// category id 0 opens the shop
					if (categoryId == 0 )
						mainActivity.setActiveFragment(ShopFragment.getInstance(null), true);
					else
					{
						Bundle b = new Bundle();
						// The category id is passed under the key "recipe_id".
						b.putLong("recipe_id", categoryId);
						mainActivity.setActiveFragment(RecipesListFragment.getInstance(b), true);
					}
				}
			}
		};
		
		mViewPager.setAdapter(adapter);
		// The adapter must be set first, because the pager has no pages to select before that.
		mViewPager.setCurrentItem(lastPosition);
			
		root.addView(mViewPager);
		progress.setPageCount(mViewPager.getAdapter().getCount());
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			// Starts at the restored page and afterwards holds the page where the last scroll
			// settled.
			int oldItemIndex = mViewPager.getCurrentItem();

			@Override
			public void onPageScrolled(int firstVisibleItem, float offset, int arg2)
			{
				// The next page is highlighted once it is more than half in view. For example,
				// page 2 with offset 0.6 shows page 3.
				progress.setActivePage(offset > 0.5 ? firstVisibleItem + 1 : firstVisibleItem);
			}

			@Override
			public void onPageSelected(int arg0)
			{
			}

			@Override
			public void onPageScrollStateChanged(int scrollState)
			{
				if (scrollState == ViewPager.SCROLL_STATE_IDLE)
				{
					int newItemIdx = mViewPager.getCurrentItem();
					boolean reverse = false; 
					// reverse is true after a move forward or when staying on the last page. With
					// 4 pages: 1→2 is true, 3→3 is true, 2→1 is false and 0→0 is false.
					if(newItemIdx > oldItemIndex || 
							(newItemIdx == oldItemIndex &&
							newItemIdx == mViewPager.getAdapter().getCount() - 1))
					{
						reverse = true;
					}
					((GridPagerAdapterNew)mViewPager.getAdapter()).startAnimation(mViewPager, newItemIdx, reverse);
					oldItemIndex = newItemIdx;
				}
			}
		});
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView, so each view creation registers once.
		getActivity().unregisterReceiver(mPackageGetted);
	}
	
	public void refreshNewPackageCount()
	{
		// Called from the broadcast receiver, which is registered only while the view, and so
		// mViewPager, exists.
		GridPagerAdapterNew adapter = (GridPagerAdapterNew) mViewPager.getAdapter();	
		adapter.refreshNewPackageCount(mViewPager);
	}

	private void initTopBar()
	{
		TopBar topBar = ((MainActivity) getActivity()).getTopBar();
		topBar.clearAll();

		leftButton = topBar.addImageButton(true);
		leftButton.setImageResource(R.drawable.icon_home2);
		// The home button starts disabled on this screen.
		leftButton.setEnabled(false);
	}

	private View.OnClickListener leftButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// With a tab selected, the selection is cleared and -1 is forwarded as a tab click.
			// With no tab selected, a broadcast is sent instead.
			if (tabBar.getSelectedIndex() != -1)
			{
				tabBar.setSelectedIndex(-1);
				tabbarOnClickListener.onTabClick(null, -1);
			}
			else
			{
				Intent intent = new Intent("my.action.bla");
				getActivity().sendBroadcast(intent);
			}
		}
	};

	private TabBar.OnTabClickListener tabbarOnClickListener = new TabBar.OnTabClickListener()
	{
		@Override
		public void onTabClick(TabBar tabBar, int index)
		{
			// The icon is icon_home2 for -1 and icon_home otherwise. Every call, -1 included,
			// opens a new BestRecipesFragment with TAB_POSITION set to the index. That fragment
			// shows no list for -1.
			leftButton.setImageResource(index == -1 ? R.drawable.icon_home2 : R.drawable.icon_home);
			Bundle b = new Bundle();
			b.putInt(BestRecipesFragment.TAB_POSITION, index);
			BestRecipesFragment brf = BestRecipesFragment.getInstance(b);
			((MainActivity) getActivity()).setActiveFragment(brf, true);
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putAll(saveCurrentState());
		super.onSaveInstanceState(outState);
	}

	@Override
	public Bundle saveCurrentState()
	{
		Bundle bundle = new Bundle();
		// Uses the same key that onCreateView reads back.
		bundle.putInt(PAGER_POSITION, mViewPager.getCurrentItem());
		return bundle;
	}
}
