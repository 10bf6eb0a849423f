/*
 * Shows one of three recipe lists at a time inside a TouchFrameLayout: favorites at tab 0, history
 * at tab 1 and best recipes at tab 2, switched by a tab bar. Three loaders query the same recipes
 * URI with different selections. onLoadFinished puts each cursor into a RecipeCursorListAdapter on
 * the matching ListView. Favorites has a remove mode, entered with the pencil button or the
 * frame's delete gesture. Its ready button writes the favorite status of the checked models on a
 * background thread. Row clicks open a RecipeFragment, and the tab index and each list's first
 * visible position are saved into a Bundle.
 */
package com.zennerex.BonAppetit.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.adapter.RecipeCursorListAdapter;
import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.component.TabBar;
import com.zennerex.BonAppetit.component.TopBar;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.database.cursor_tools.ModelCursor;
import com.zennerex.BonAppetit.database.cursor_tools.ModelCursorLoader;
import com.zennerex.BonAppetit.database.cursor_tools.RecipeModelCreator;
import com.zennerex.BonAppetit.util.Utils;
import com.zennerex.BonAppetit.view.TouchFrameLayout;

public class BestRecipesFragment extends MainFragment implements TabBar.OnTabClickListener, FragmentSaver,
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<ModelCursor<RecipeModel>> {

	/**
	 * CategoryFragment passes the tab to open under TAB_POSITION.
	 */
	public static String TAB_POSITION = "tab_position";
	public static String BEST_LIST_POSITION = "best_position";
	public static String HISTORY_LIST_POSITION = "history_position";
	public static String FAVORITE_LIST_POSITION = "favorite_position";

	/**
	 * Appended as a LIMIT to the history sort order.
	 */
	private final int HISTORY_RECIPES_COUNT = 100;

	private ListView mFavoriteListView;
	private ListView mHistoryListView;
	private ListView mBestRecipesListView;
	private TouchFrameLayout mFrameLayout;
	FrameLayout mRootLayout;
	private TopBar mTopBar;

	/**
	 * 0 is favorites, 1 history, 2 best. Any other value shows no list.
	 */
	private int mCurrentIndex = 0;

	public static BestRecipesFragment getInstance(Bundle params) {
		BestRecipesFragment brf=new BestRecipesFragment();
		brf.setArguments(params);
		return brf;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// restartLoader drops any existing loader with the same id, so each new activity gets
		// fresh queries.
		getLoaderManager().restartLoader(MainActivity.FAV_RECIPE_LOADER, null, this);
		getLoaderManager().restartLoader(MainActivity.HISTORY_RECIPE_LOADER, null, this);
		getLoaderManager().restartLoader(MainActivity.BEST_RECIPE_LOADER, null, this);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// restore instance state
		Bundle state = getArguments();
		// The creation arguments stand in for saved state when nothing was saved.
		if (savedInstanceState == null && state != null)
			savedInstanceState = state;
		if (savedInstanceState != null)
			mCurrentIndex = savedInstanceState.getInt(TAB_POSITION);

		// The order matters: setActiveView needs the lists, the top bar and the frame to exist,
		// and it adds the pencil button to the top bar.
		setAllListView();
		initTopBar();
		mRootLayout = buildMainLayout();
		initTabBar(inflater, mRootLayout);
		setActiveView(mCurrentIndex);
		return mRootLayout;
	}

	private void initTopBar()
	{
		mTopBar = ((MainActivity) getActivity()).getTopBar();
		mTopBar.clearAll();
		setHomeBtn();
	}

	private void setHomeBtn()
	{
		ImageButton leftButton = mTopBar.addImageButton(true);
		leftButton.setImageResource(R.drawable.icon_home);
		leftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainActivity) getActivity()).setActiveFragment(CategoryFragment.class
						.getName(), false);
			}
		});
		leftButton.setEnabled(true);
	}

	private void initTabBar(LayoutInflater inflater, ViewGroup view)
	{
		TabBar tabBar = new TabBar(inflater, view);
		// The tab bar shows the restored tab as selected.
		tabBar.setSelectedIndex(mCurrentIndex);
		tabBar.setOnTabClickListener(this);
	}

	private FrameLayout buildMainLayout()
	{
		mFrameLayout = new TouchFrameLayout(getActivity());
		mFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mFrameLayout.setOnDeleteListener(new TouchFrameLayout.OnDeleteGestureListener()
		{

			@Override
			public void onDelete(float y, boolean vertical)
			{
				// disable long touch in another Views
				if (mCurrentIndex != 0 || getAdapter(mFavoriteListView) == null || !getAdapter(
						mFavoriteListView).isClickable())
					return;

				// Walks the visible rows. Child index is the list position minus the first visible
				// position. For example, with first visible 3 and y inside child 2, position 5 is
				// checked. Positions count the header row.
				int start = mFavoriteListView.getFirstVisiblePosition();
				for (int i = start; i <= mFavoriteListView.getLastVisiblePosition(); i++)
				{
					View view = mFavoriteListView.getChildAt(i - start);
					if (view != null && y >= view.getTop() && y < view.getBottom())
					{
						RecipeCursorListAdapter adapter = showRemoveSet();
						adapter.setCheckedForRemoveItem(i, mFavoriteListView);
						break;
					}
				}
			}
		});
		return mFrameLayout;
	}

	private void setAllListView()
	{
		mFavoriteListView = buildListView();
		mHistoryListView = buildListView();
		mBestRecipesListView = buildListView();
	}

	private ListView buildListView()
	{
		ListView listView = new ListView(getActivity());
		listView.setOnItemClickListener(this);
		listView.setDividerHeight(Utils.DPtoPixels(getActivity(), -1));
		listView.setCacheColorHint(0);
		// A spacer header of padding_top_recipe_fragment height sits on every list. It makes each
		// adapter count one more than its recipes and wraps the adapter in a
		// HeaderViewListAdapter.
		FrameLayout empty1 = new FrameLayout(getActivity());
		AbsListView.LayoutParams lp=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
				(int)getResources().getDimension(R.dimen.padding_top_recipe_fragment));
		empty1.setLayoutParams(lp);
		listView.addHeaderView(empty1);
		listView.setHeaderDividersEnabled(false);
		return listView;
	}

	@Override
	public void onTabClick(TabBar tabBar, int index)
	{
		// Tapping the current tab again does nothing.
		if (index != mCurrentIndex)
		{
			mCurrentIndex = index;
			setActiveView(mCurrentIndex);
		}
	}

	private void setActiveView(int viewIndex)
	{
		switch (viewIndex)
		{
			case 0:
				setActiveView(mFavoriteListView);
				// Only favorites gets a right-hand pencil button. The other tabs clear that slot.
				ImageButton btn = mTopBar.addImageButton(false);
				btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_pencil));
				btn.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View arg0)
					{
						// There is nothing to remove before the favorites have loaded.
						if (getAdapter(mFavoriteListView) != null)
							showRemoveSet();
					}
				});
				break;
			case 1:
				setActiveView(mHistoryListView);
				mTopBar.clearButton(false);
				break;
			case 2:
				setActiveView(mBestRecipesListView);
				mTopBar.clearButton(false);
				break;
			default:
				break;
		}
		// Switching tabs ends any remove mode and rebuilds the empty layout for the newly visible
		// list.
		refreshActionBar();
		updateEmptyView();
	}

	private void setActiveView(View view)
	{
		// The frame's child 0 is removed only when it has two or more children. The new list goes
		// in at index 0 so views added later, such as the empty layout, are drawn above it.
		if(mFrameLayout.getChildCount()>=2)
			mFrameLayout.removeViewAt(0);
		if (view != null)
		{
			mFrameLayout.addView(view, 0);
		}
	}

	/**
	 * Outside remove mode, this puts a ready button in the left slot and enters remove mode.
	 * Inside it, it leaves through refreshActionBar. Callers must make sure the favorites adapter
	 * is loaded, since it is not null-checked here.
	 */
	private RecipeCursorListAdapter showRemoveSet()
	{
		RecipeCursorListAdapter adapter = getAdapter(mFavoriteListView);
		if (!adapter.hasShownRemoveSet())
		{
			Button button = mTopBar.addButton(true);
			button.setText(R.string.shopping_ready);
			button.setOnClickListener(mReadyBtnListener);
			adapter.showRemoveSet(mFavoriteListView);
		}
		else
		{
			refreshActionBar();
		}
		return adapter;
	}

	private void refreshActionBar()
	{
		RecipeCursorListAdapter adapter = getAdapter(mFavoriteListView);
		// As the ready handler shows, calling showRemoveSet while remove mode is on leaves it. The
		// home button then takes back the left slot from the ready button.
		if (adapter != null && adapter.hasShownRemoveSet())
		{
			adapter.showRemoveSet(mFavoriteListView);
			setHomeBtn();
		}
	}

	//here we try to get remove old View and create new, if it needed
	private void updateEmptyView()
	{
		// Any earlier empty layout is removed first, so at most one is present. A new one is
		// inflated only when the visible favorites or history list has loaded and holds just the
		// header (count of 1 or less). The best tab never gets one.
		View emptyView = mFrameLayout.findViewById(R.id.empty_list_layout);
		if (emptyView != null)
			mFrameLayout.removeView(emptyView);

		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		if (mFrameLayout.indexOfChild(mFavoriteListView) >= 0)
		{
			if(mFavoriteListView.getAdapter()!=null && mFavoriteListView.getAdapter().getCount() <= 1)
				layoutInflater.inflate(R.layout.empty_favorites, mFrameLayout, true);
		}
		else
		{
			if (mFrameLayout.indexOfChild(mHistoryListView) >= 0)
			{
				if(mHistoryListView.getAdapter()!=null&&mHistoryListView.getAdapter().getCount() <= 1)
					layoutInflater.inflate(R.layout.empty_history, mFrameLayout, true);
			}
		}
	}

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
		bundle.putInt(TAB_POSITION, mCurrentIndex); // current tab position
		bundle.putInt(FAVORITE_LIST_POSITION, mFavoriteListView.getFirstVisiblePosition());
		bundle.putInt(HISTORY_LIST_POSITION, mHistoryListView.getFirstVisiblePosition());
		bundle.putInt(BEST_LIST_POSITION, mBestRecipesListView.getFirstVisiblePosition());
		return bundle;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long l)
	{
		// Item clicks on every tab are ignored while the favorites adapter is not clickable. Before
		// the favorites have loaded, there is no remove mode to wait for.
		if (getAdapter(mFavoriteListView) == null || getAdapter(mFavoriteListView).isClickable())
		{
			// The header-wrapping adapter returns null for the header row.
			Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
			// the header padding view has no item
			if (cursor == null)
				return;
			RecipeModel model = ((ModelCursor<RecipeModel>) cursor).getModel();

			Bundle args = new Bundle();
			args.putParcelable("recipe_model", model);
			// Tells RecipeFragment that it was opened from this screen.
			args.putInt("parent_fragment", RecipeFragment.BEST_RECIPES);
			((MainActivity) getActivity()).setActiveFragment(RecipeFragment.getInstance(args,
					getActivity()), true);
		}
	}

	private RecipeCursorListAdapter getAdapter(ListView listView)
	{
		// Every list has a header, so its adapter is a HeaderViewListAdapter and the recipe
		// adapter sits inside it. This returns null before the first load.
		return listView.getAdapter() == null ? null : (RecipeCursorListAdapter) ((HeaderViewListAdapter)listView
				.getAdapter()).getWrappedAdapter();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args)
	{
		Uri uri = DbAdapter.buildUri("recipes");
		String selection = "";
		String sortOrder = "purchase_type ASC,name ASC";

		switch (id)
		{
			case MainActivity.FAV_RECIPE_LOADER:
				selection = "is_favorite!=0";
				break;
			case MainActivity.HISTORY_RECIPE_LOADER:
				selection = "watched_at>0";
				// The limit rides inside the sort string, giving "watched_at DESC LIMIT 100".
				sortOrder = "watched_at DESC LIMIT "
						+ HISTORY_RECIPES_COUNT;
				break;
			// Any unknown loader id falls through to the best-recipes query.
			default:
			case MainActivity.BEST_RECIPE_LOADER:
				selection = "is_the_best!=0";
				break;
		}
		return new ModelCursorLoader<RecipeModel>(getActivity(), uri, null, selection, null,
				sortOrder, RecipeModelCreator.FACTORY);
	}		
	
	@Override
	public void onLoadFinished(Loader<ModelCursor<RecipeModel>> loader,
			ModelCursor<RecipeModel> cursor)
	{
		switch (loader.getId())
		{
			case MainActivity.FAV_RECIPE_LOADER:
				setAdapter(mFavoriteListView, cursor, RecipeCursorListAdapter.FAVORITE);
				break;
			case MainActivity.HISTORY_RECIPE_LOADER:
				setAdapter(mHistoryListView, cursor, RecipeCursorListAdapter.HISTORY);
				break;
			case MainActivity.BEST_RECIPE_LOADER:
				setAdapter(mBestRecipesListView, cursor, RecipeCursorListAdapter.DEFAULT);
				break;
		}
	}

	private void setAdapter(ListView listView, Cursor cursor, int adapterType)
	{
		// The first load creates the adapter. Later loads only swap the cursor, which keeps the
		// adapter's remove-mode state.
		RecipeCursorListAdapter la = getAdapter(listView);
		if (la == null)
		{
			la = new RecipeCursorListAdapter(getActivity().getApplicationContext(), cursor, adapterType);
			la.registerDataSetObserver(new DataSetObserver() {
				
				@Override
				public void onChanged() {
					super.onChanged();
				}
			});
			listView.setAdapter(la);
		}
		else
		{
			la.swapCursor(cursor);
		}
		// Rechecked after every load, since the visible list may have gone from empty to filled or
		// back.
		updateEmptyView();
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		switch (loader.getId())
		{
			case MainActivity.FAV_RECIPE_LOADER:
				// Each list is cleared of its cursor when its loader resets.
				getAdapter(mFavoriteListView).changeCursor(null);
				break;
			case MainActivity.HISTORY_RECIPE_LOADER:
				getAdapter(mHistoryListView).changeCursor(null);
				break;
			case MainActivity.BEST_RECIPE_LOADER:
				getAdapter(mBestRecipesListView).changeCursor(null);
				break;
		}
	}

	private View.OnClickListener mReadyBtnListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The Handler is created on the UI thread in onClick, so the runnable posted from the
			// worker thread runs notifyDataSetChanged on the UI thread.
			final Handler handler = new Handler();
			Thread thread = new Thread()
			{
				// This initializer runs on the UI thread when the Thread is constructed. The list
				// leaves remove mode before the database update starts, and the context is taken
				// while the fragment is still attached.
				RecipeCursorListAdapter adapter = getAdapter(mFavoriteListView);
				Context context = getActivity().getApplicationContext();
				{
					adapter.showRemoveSet(mFavoriteListView);
				}

				@Override
				public void run()
				{
					// Runs on the worker thread and passes the models checked for removal to the
					// database update.
					DbAdapter.updateFavStatusRecipeModels(context,
							adapter.getCheckedForRemoveModels());
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							adapter.notifyDataSetChanged();
						}
					});
				}
			};
			thread.start();
			// Puts the home button back in the left slot in place of the ready button.
			setHomeBtn();
		}
	};
}
