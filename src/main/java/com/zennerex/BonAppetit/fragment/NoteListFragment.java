/*
 * Shows notes in two tabs: general notes whose recipe_id is below 0, and recipe notes whose
 * recipe_id is 0 or more. Each tab is loaded by its own cursor loader into its own ListView. Only
 * one ListView is attached to the layout at a time: changeListViews swaps it in and fills the
 * empty-state text, and tab clicks update currentType, the tab backgrounds and the top bar. A
 * swipe on a row shows that row's remove button, and tapping it deletes the note on a background
 * thread; another swipe, a row tap or a tap on the layout closes it. Tapping a row opens
 * NoteEditFragment with the tab's whole list and the tapped position.
 */
package com.zennerex.BonAppetit.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.adapter.NoteCursorAdapter;
import com.zennerex.BonAppetit.adapter.RecipeNoteCursorAdapter;
import com.zennerex.BonAppetit.component.TopBar;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.database.cursor_tools.ModelCursor;
import com.zennerex.BonAppetit.database.cursor_tools.ModelCursorLoader;
import com.zennerex.BonAppetit.database.cursor_tools.NoteModelCreator;
import com.zennerex.BonAppetit.database.request_tools.NoteCreatorTask;
import com.zennerex.BonAppetit.model.Note;
import com.zennerex.BonAppetit.util.Utils;
import com.zennerex.BonAppetit.view.ListViewTouchListener;

import java.util.ArrayList;

public class NoteListFragment extends MainFragment
	implements AdapterView.OnItemClickListener, View.OnClickListener, FragmentSaver,
	NoteCreatorTask.OnNoteCreateListener, LoaderManager.LoaderCallbacks<ModelCursor<Note>> {

	public static final int MAIN_NOTE_LIST = 0;
	public static final int RECIPE_NOTE_LIST = 1;

	/**
	 * Bundle key for currentType in both the arguments and the saved state.
	 */
	private String NOTE_LIST_TYPE = "type";

	private ListView mMainListView;

	private ListView mRecipeListView;

	/**
	 * True while exactly one row shows its remove button. mRemoveView and mDateView point at that
	 * row's views so hideForRemove can undo the change.
	 */
	private boolean isDeleteMode = false;

	private View mRemoveView;

	private View mDateView;

	private int currentType = MAIN_NOTE_LIST;

	public static NoteListFragment getInstance(Bundle bundle) {
		NoteListFragment noteListFragment = new NoteListFragment();

		noteListFragment.setArguments(bundle);
		return noteListFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Both loaders restart each time the activity is created. Their ids choose the selection
		// in onCreateLoader.
		getLoaderManager().restartLoader(MainActivity.NOTE_LOADER, null, this);
		getLoaderManager().restartLoader(MainActivity.RECIPE_NOTE_LOADER, null, this);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The fragment instance is kept across configuration changes, so fields such as
		// currentType survive, although onCreateView still rebuilds the views.
		setRetainInstance(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// With no saved state, the arguments (for example a bundle from saveCurrentState) choose
		// the tab. getInstance(null) leaves the main tab.
		if (savedInstanceState == null && getArguments()!= null) {
			savedInstanceState = getArguments();
		}

		if (savedInstanceState != null) {
			currentType = savedInstanceState.getInt(NOTE_LIST_TYPE, MAIN_NOTE_LIST);
		}

		initTopBar();

		FrameLayout frameLayout =
			(FrameLayout) inflater.inflate(R.layout.notes_fragment,
										   container, false);
		assert frameLayout != null;

		frameLayout.findViewById(R.id.tab_recipes).setOnClickListener(this);
		frameLayout.findViewById(R.id.tab_main).setOnClickListener(this);

		if (currentType == MAIN_NOTE_LIST) {

			setHasOptionsMenu(true);

			frameLayout.findViewById(R.id.tab_main)
				.setBackgroundResource(R.drawable.tab_button_active_states);
			frameLayout.findViewById(R.id.tab_recipes)
				.setBackgroundResource(R.drawable.tab_button_states);

		} else {

			frameLayout.findViewById(R.id.tab_main)
				.setBackgroundResource(R.drawable.tab_button_states);
			frameLayout.findViewById(R.id.tab_recipes)
				.setBackgroundResource(R.drawable.tab_button_active_states);

		}


		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "noteworthy.ttf");
		TextView tv = (TextView) frameLayout.findViewById(R.id.empty_list_text_view);

		tv.setTypeface(tf);

		Button button = (Button)frameLayout.findViewById(R.id.first_note_button);

		if (button != null) {

			button.setTypeface(tf);

		}

		// The list views are built here but not attached. changeListViews attaches one once a load
		// finishes.
		mMainListView = buildListView();

		mRecipeListView = buildListView();

		mMainListView.setOnTouchListener(new ListViewTouchListener(mMainListView,
																   mSwipeListener));
		mRecipeListView.setOnTouchListener(new ListViewTouchListener(mRecipeListView,
																	 mSwipeListener));

		// A tap on the layout outside the list leaves delete mode.
		frameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				hideForRemove();

			}
		});

		return frameLayout;
	}

	private void initTopBar() {

		TopBar topBar = ((MainActivity)getActivity()).getTopBar();

		topBar.clearAll();

		topBar.setCaption(R.string.notes_caption);

		// Only the main tab gets the plus button for a new note.
		if (currentType != RECIPE_NOTE_LIST) {
			ImageButton plusButton = topBar.addImageButton(false);

			plusButton.setImageResource(R.drawable.icon_plus);

			plusButton.setOnClickListener(onCreateNoteListener);
		}

	}

	private ListView buildListView() {

		ListView listView = new ListView(getActivity());

		listView.setBackgroundResource(android.R.color.transparent);

		listView.setSelector(android.R.color.transparent);

		// A zero cache color hint keeps the list transparent while scrolling.
		listView.setCacheColorHint(0);

		listView.setDivider(null);

		listView.setOnItemClickListener(this);

		return listView;

	}

	/**
	 * Row taps reach onItemClick, so onClick here is empty. A swipe while in delete mode only
	 * closes the open row, so at most one row shows a remove button.
	 */
	ListViewTouchListener.OnSwipeListener mSwipeListener = new ListViewTouchListener.OnSwipeListener() {

		@Override
		public void onClick(ListView listView, View rowView, int position) {}

		@Override
		public void onSwipe(ListView listView, View rowView, int position) {

			if (isDeleteMode) {
				hideForRemove();
			} else {
				checkForRemove(rowView, position);
			}

		}
	};

	private void checkForRemove(View rowView, final int position) {

		mRemoveView = rowView.findViewById(R.id.note_remove_btn);

		mDateView = rowView.findViewById(R.id.main_note_date);

		// Pads the date 27dp on the right to make room for the remove button. hideForRemove sets
		// the padding back to 0.
		mDateView.setPadding(0, 0, Utils.DPtoPixels(getActivity(), 27), 0);

		mRemoveView.setVisibility(View.VISIBLE);

		mRemoveView.requestFocus();
		mRemoveView.requestFocusFromTouch();

		mRemoveView.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				hideForRemove();

				// The delete runs off the UI thread. The row id and the activity are read here, at
				// the tap, so a later tab switch or reload cannot change which note is deleted.
				final int noteId = getCheckedItemId(position);
				final Activity activity = getActivity();
				Thread thread = new Thread() {
					@Override
					public void run() {

						DbAdapter.deleteNote(activity, noteId);

					}
				};

				thread.start();

			}
		});

		isDeleteMode = true;

	}

	private void hideForRemove() {

		if (isDeleteMode) {

			if (mDateView != null) {
				mDateView.setPadding(0, 0, Utils.DPtoPixels(getActivity(), 0), 0);
			}

			if (mRemoveView != null) {
				mRemoveView.setVisibility(View.GONE);
			}

			mDateView = null;
			mRemoveView = null;


			isDeleteMode = false;

		}

	}

	/**
	 * Reads the row from the current tab's adapter. The cursor adapter returns its cursor moved to
	 * that position, and the note model is read from there.
	 */
	private int getCheckedItemId(int position) {

		int itemId;
		ModelCursor<Note> cursor;

		if (currentType == MAIN_NOTE_LIST) {

			cursor = (ModelCursor<Note>)
				mMainListView.getAdapter().getItem(position);

		} else {

			cursor = (ModelCursor<Note>)
				mRecipeListView.getAdapter().getItem(position);

		}

		itemId = cursor.getModel().getId();

		return itemId;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// In delete mode a row tap only closes the remove button.
		if (isDeleteMode) {
			hideForRemove();
		} else {

			ArrayList<Note> noteList = null;

			if (currentType == MAIN_NOTE_LIST) {

				NoteCursorAdapter ca = (NoteCursorAdapter) parent.getAdapter();

				// The whole cursor is turned into a list so the edit fragment can step through it
				// with prev and next, starting at the tapped position.
				noteList = ((ModelCursor<Note>)ca.getCursor()).getListModel();

			} else {

				RecipeNoteCursorAdapter ca = (RecipeNoteCursorAdapter) parent.getAdapter();

				noteList = ((ModelCursor<Note>)ca.getCursor()).getListModel();

			}

			if (noteList != null) {

				Activity activity = getActivity();

				if (activity != null) {

					NoteEditFragment.startNoteEditFragment((MainActivity)activity,
														   noteList, position);

				}

			}

		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()){

				case R.id.tab_main:
					{

						// Acts only on an actual tab change, then swaps the list, top bar and
						// tab-bar background.
						if (currentType != MAIN_NOTE_LIST) {

							currentType = MAIN_NOTE_LIST;

							getView().findViewById(R.id.tab_main).setBackgroundResource(R.drawable.tab_button_active_states);
							getView().findViewById(R.id.tab_recipes).setBackgroundResource(R.drawable.tab_button_states);

							changeListViews(mMainListView);

							initTopBar();

							setTabBarBkg();

						}

						break;

					}
				case R.id.tab_recipes:
					{

						if (currentType != RECIPE_NOTE_LIST) {

							currentType = RECIPE_NOTE_LIST;

							getView().findViewById(R.id.tab_main).setBackgroundResource(R.drawable.tab_button_states);
							getView().findViewById(R.id.tab_recipes).setBackgroundResource(R.drawable.tab_button_active_states);

							changeListViews(mRecipeListView);

							initTopBar();

							setTabBarBkg();

							TopBar topBar = ((MainActivity)getActivity()).getTopBar();

							topBar.clearButtons();

						}

						break;

					}

				default:
					break;

				}

	}

	private void changeListViews(ListView listView) {

		if (getView() != null) {

			hideForRemove();

			// A missing or row-less list shows the empty layout. Otherwise that layout is set to
			// INVISIBLE rather than GONE.
			boolean isEmpty = listView == null || listView.getCount() == 0;

			final View listLayout = getView().findViewById(R.id.empty_list_layout);
			listLayout.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);

			if (isEmpty) {
				TextView tv = (TextView) getView().findViewById(R.id.empty_list_text_view);

				Button button = (Button) getView().findViewById(R.id.first_note_button);

				// An empty main tab shows an underlined button that starts a new note. An empty
				// recipe tab shows HTML text and hides the button.
				if (currentType == MAIN_NOTE_LIST) {
					tv.setText(R.string.notes_empty_text1);
					SpannableString spannableString = new SpannableString(getText(R.string.notes_empty_text2));
					spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
					button.setText(spannableString);
					button.setOnClickListener(onCreateNoteListener);
					button.setVisibility(View.VISIBLE);

				} else {

					String htmlText = getText(R.string.notes_empty_text3).toString();

					tv.setText(Html.fromHtml(htmlText));

					if (button != null) {
						button.setVisibility(View.GONE);
					}

				}

			}

			ViewGroup rootLayout = (ViewGroup)getView().findViewById(R.id.notes_fragment_layout);

			// The root holds one fixed child plus at most one list at index 1. For example,
			// switching tabs with the main list attached gives two children, index 1 is removed,
			// and the recipe list is added back as the second child.
			if (rootLayout.getChildCount() == 2) {
				rootLayout.removeViewAt(1);
			}

			if (listView != null) {
				rootLayout.addView(listView);
			}

		}

	}

	/**
	 * Sets the tab-bar background when the current tab's list has rows and removes it otherwise.
	 * The background is checked first so it is not reapplied on every call.
	 */
	private void setTabBarBkg() {

		View view  = null;

		if(getView() != null) {

			view = getView().findViewById(R.id.tab_layout);

		}

		if (view != null) {

			if (isMainListFilled() || isRecipeListFilled()) {

				if (view.getBackground() == null) {

					view.setBackgroundResource(R.drawable.note_list_tabbar);

				}

			} else {

				if(view.getBackground() != null) {

					Utils.setBackgroundForView(view, null);

				}

			}

		}

	}

	private boolean isMainListFilled() {

		// Counts only when the main tab is selected, so rows in the hidden tab do not affect the
		// tab-bar background.
		return (currentType == MAIN_NOTE_LIST
				&& mMainListView != null
				&& mMainListView.getCount() > 0);

	}

	private boolean isRecipeListFilled() {

		return (currentType == RECIPE_NOTE_LIST
				&& mRecipeListView != null
				&& mRecipeListView.getCount() > 0);
	}

	/**
	 * Shared by the plus button and the empty-state button. Both open a blank NoteEditFragment.
	 */
	private View.OnClickListener onCreateNoteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			final Activity activity = getActivity();

			if (activity != null) {

				NoteEditFragment.startNoteEmptyFragment((MainActivity)activity);

			}

		}
	};

	/**
	 * Keeps only the selected tab, under the same key that onCreateView reads from the arguments.
	 */
	@Override
	public Bundle saveCurrentState() {

		Bundle bundle = new Bundle();

		bundle.putInt(NOTE_LIST_TYPE, currentType);

		return bundle;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putInt(NOTE_LIST_TYPE, currentType);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void OnNoteCreate(ArrayList<Note> list) {

		Activity activity = getActivity();

		if (activity != null) {

			// Opens the first note of the created list.
			NoteEditFragment.startNoteEditFragment((MainActivity)activity, list, 0);

		}

	}

	@Override
	public Loader<ModelCursor<Note>> onCreateLoader(int id, Bundle bundle) {

		ModelCursorLoader loader = null;

		// The general loader selects rows with recipe_id below 0 and the recipe loader selects 0
		// and above, both newest date first. Any other id returns null.
		if (id == MainActivity.NOTE_LOADER || id == MainActivity.RECIPE_NOTE_LOADER) {

			String selection = "";

			switch (id) {

				case MainActivity.NOTE_LOADER:

					selection = "recipe_id <0";

					break;

				case MainActivity.RECIPE_NOTE_LOADER:

					selection = "recipe_id >=0";

					break;

				default:
					break;

			}

			loader = new ModelCursorLoader<Note>(getActivity(),
												 DbAdapter.buildUri("notes"),
												 null,
												 selection,
												 null,
												 "date DESC",
												 NoteModelCreator.FACTORY);

		}

		return loader;

	}

	@Override
	public void onLoadFinished(Loader<ModelCursor<Note>> modelCursorLoader,
							   ModelCursor<Note> noteModelCursor) {

		// Routes the cursor to the matching list, then refreshes the tab bar and reattaches the
		// current tab's list. This runs after every load of either loader.
		switch (modelCursorLoader.getId()) {

			case MainActivity.NOTE_LOADER:

				setMainAdapter(noteModelCursor);

				break;
			case MainActivity.RECIPE_NOTE_LOADER:

				setRecipeAdapter(noteModelCursor);

				break;

			default:
				break;

		}

		setTabBarBkg();

		if (currentType == MAIN_NOTE_LIST) {

			changeListViews(mMainListView);

		} else {

			changeListViews(mRecipeListView);

		}

	}

	@Override
	public void onLoaderReset(Loader<ModelCursor<Note>> modelCursorLoader) {

		switch (modelCursorLoader.getId()) {

			// changeCursor(null) closes the adapter's old cursor and leaves the list with no rows.
			case MainActivity.NOTE_LOADER:
				((NoteCursorAdapter)mMainListView.getAdapter()).changeCursor(null);
				break;
			case MainActivity.RECIPE_NOTE_LOADER:
				((RecipeNoteCursorAdapter)mRecipeListView.getAdapter()).changeCursor(null);
				break;

			default:
				break;

		}

	}

	private void setMainAdapter(ModelCursor<Note> noteModelCursor) {

		// The first load creates the adapter. Later loads swap in the new cursor, which hands back
		// the old one without closing it.
		NoteCursorAdapter adapter = (NoteCursorAdapter) mMainListView.getAdapter();

		if (adapter == null) {

			adapter = new NoteCursorAdapter(getActivity().getApplicationContext(), noteModelCursor);

			mMainListView.setAdapter(adapter);

		} else { adapter.swapCursor(noteModelCursor); }

	}

	private void setRecipeAdapter(ModelCursor<Note> noteModelCursor) {

		RecipeNoteCursorAdapter adapter = (RecipeNoteCursorAdapter) mRecipeListView.getAdapter();

		if (adapter == null) {

			adapter = new RecipeNoteCursorAdapter(getActivity().getApplicationContext(), noteModelCursor);

			mRecipeListView.setAdapter(adapter);

		} else { adapter.swapCursor(noteModelCursor); }

	}
}
