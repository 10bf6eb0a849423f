/*
 * Lists the recipes of one category that match the search text typed in the activity's top bar.
 * Each search text change cancels the running RecipeRequesterTask and starts a new one with the
 * category id and the text, and onRecipesGetted puts the result into the adapter. State goes out
 * through saveCurrentState and onSaveInstanceState: the category, the search text, the first
 * visible row and, on a system save, the list itself. It comes back from the saved bundle or the
 * arguments, and isSaveState makes the watcher skip the first non-empty change after a restore.
 * Tapping a row opens RecipeFragment for that recipe.
 */
package com.zennerex.BonAppetit.fragment;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.adapter.RecipeListAdapter;
import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.component.RightDrawableOnTouchListener;
import com.zennerex.BonAppetit.component.TopBar;
import com.zennerex.BonAppetit.database.request_tools.RecipeRequesterTask;
import com.zennerex.BonAppetit.util.SWAsyncTask;
import com.zennerex.BonAppetit.util.Utils;

import java.util.ArrayList;

public class RecipesListFragment extends MainFragment implements RecipeRequesterTask.RequesterRecipeCallback,
        FragmentSaver, ListView.OnItemClickListener {
    public static final String RECIPE_LIST = "recipe_list";
    public static final String CATEGORY_ID = "recipe_id";
    public static final String LIST_POSITION = "list_position";
    private static final String SEARCH_STRING = "search_string";

    /**
     * When true, the next text change is consumed: a non-empty one makes no request, while an
     * empty one still does.
     */
    private boolean isSaveState = false;

    private Context mContext;
    private ListView mListView;
    private RecipeListAdapter mAdapter;

    private ViewGroup mRoot;
    /**
     * The single request in flight. It is cancelled before a new one starts and when the view is
     * destroyed.
     */
    private RecipeRequesterTask mRequestTask;

    private EditText mSearchView;
    private TextWatcher mSearchTextWatcher;

    /**
     * 0 when the bundle holds no category, since getLong defaults to 0.
     */
    private long mCategoryId;

    public static RecipesListFragment getInstance(Bundle args) {
        RecipesListFragment fragment = new RecipesListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter, the request task and RecipeFragment get the application context, not the
        // activity.
        mContext = getActivity().getApplicationContext();
        // This runs before the list exists and may already start a request from a search string in
        // the arguments. The requestRecipes call below then replaces that request, unless the
        // state holds a list.
        initTopBar();

        mRoot = (ViewGroup) inflater.inflate(R.layout.list_with_empty, container, false);
        // The empty-search layout goes into the list's empty container. That container stays
        // hidden until the adapter reports a change with no items.
        inflater.inflate(R.layout.empty_search_recipe,
                (ViewGroup) mRoot.findViewById(android.R.id.empty), true);
        final View emptyView = mRoot.findViewById(android.R.id.empty);
        emptyView.setVisibility(View.GONE);
        mAdapter = new RecipeListAdapter(mContext, false, new ArrayList<RecipeModel>());
        mListView = (ListView) mRoot.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (mAdapter.getCount() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });

        // A fragment made by getInstance has no saved state at first, so its arguments serve as
        // the state.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            // Only a state the system saved brings the search text back as a later text change;
            // arguments set it before the watcher is added, so the first typed change counts.
            isSaveState = savedInstanceState != getArguments();
            String value = savedInstanceState.getString(SEARCH_STRING);
            mCategoryId = savedInstanceState.getLong(CATEGORY_ID);
            // A list in the bundle means the rows are restored in onViewCreated. No request is
            // made, and the focus post below is skipped.
            if (savedInstanceState.getParcelableArrayList(RECIPE_LIST) != null) {
                return mRoot;
            }
            requestRecipes(value);
        }

        Handler handler = new Handler();
        // Once the view is attached, focus moves to the root and away from the search input.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mRoot.requestFocusFromTouch();
                mRoot.requestFocus();
            }
        });

        return mRoot;
    }

    private void initTopBar() {
        TopBar topBar = ((MainActivity) getActivity()).getTopBar();
        topBar.clearAll();
        topBar.addBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).setActiveFragment(CategoryFragment.class.getName(), false);
            }
        });
        mSearchView = topBar.addSearchInput(R.string.search_hint2);
        mSearchView.clearFocus();
        final Bundle args = getArguments();
        if (args != null) {
            String searchString = args.getString(SEARCH_STRING);
            // The text is set before the watcher is added below, so it fires no request of its
            // own. The request is made here with the category from the arguments.
            if (searchString != null && !searchString.equals("")) {
                mSearchView.setText(searchString);
                mCategoryId = args.getLong(CATEGORY_ID);
                requestRecipes(searchString);
            } else {
                // The first text change after restoring state is skipped; onCreateView keeps this
                // only for a state the system saved
                isSaveState = true;
            }
        }


        mSearchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isSaveState) {
                    // Skip the first non-empty event after restoring state
                    isSaveState = false;
                    if (s.length() > 0) {
                        return;
                    }
                }
                // Every change, including clearing the text, starts a new request that cancels the
                // one before. Typing "soup" letter by letter starts four requests in turn.
                requestRecipes(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        mSearchView.addTextChangedListener(mSearchTextWatcher);
        mSearchView.setOnTouchListener(new RightDrawableOnTouchListener(mSearchView) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                // A tap on the right drawable of an already empty field takes the focus away and
                // hides the keyboard. The text is then cleared, and clearing a non-empty text
                // reaches the watcher as an empty-text request.
                if (mSearchView.getText().toString().isEmpty()) {
                    mRoot.requestFocusFromTouch();
                    Utils.hideKeyboard(getActivity());
                }
                mSearchView.setText("");

                return true;
            }
        });
    }

    /**
     * Request runs in the background
     *
     * @param snippet search text, null is treated as empty
     */
    private void requestRecipes(String snippet) {
        if (mRequestTask != null) {
            mRequestTask.cancel(true);
        }
        // A null snippet is searched as the empty string. The task receives it after the category
        // id as a string, for example "3" and "".
        String requestedName = snippet == null ? "" : snippet;
        mRequestTask = new RecipeRequesterTask(RecipeRequesterTask.BY_CATEGORY_AND_NAME, mContext, this);
        mRequestTask.executeOnExecutor(SWAsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(mCategoryId), requestedName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a bundle the system saved restores the rows and position here; the arguments are
        // not read. When that bundle holds a list, onCreateView made no request.
        if (savedInstanceState != null) {
            ArrayList<RecipeModel> modelArrayList;

            modelArrayList = savedInstanceState.getParcelableArrayList(RECIPE_LIST);

            mAdapter.setRecipeList(modelArrayList);
            mListView.setSelection(savedInstanceState.getInt(LIST_POSITION));
        }
    }

    /**
     * requestCode is not checked. The position from the arguments is applied to the first result
     * only; later searches start at the top.
     */
    @Override
    public void onRecipesGetted(ArrayList<RecipeModel> listRecipeModel, int requestCode) {

        // Replaces the adapter's list with the result.
        mAdapter.setRecipeList(listRecipeModel);
        Bundle args = getArguments();
        if (args != null) {
            int position = args.getInt(LIST_POSITION);
            mListView.setSelection(position);
            args.remove(LIST_POSITION);
        }
    }

    @Override
    public void onDestroyView() {
        if (mRequestTask != null) {
            // The running request is cancelled and removeCallback is called on it before the views
            // go away.
            mRequestTask.cancel(true);
            mRequestTask.removeCallback();
        }
        // The search input belongs to the activity's top bar, not to this view, so the watcher is
        // detached here.
        mSearchView.removeTextChangedListener(mSearchTextWatcher);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mAdapter is null if the view was never created, and then only the base class saves
        // state.
        if (mAdapter != null) {
            outState.putParcelableArrayList(RECIPE_LIST, mAdapter.getRecipeModels());
            // Adds the category id, the first visible row and the search text next to the list.
            outState.putAll(saveCurrentState());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public Bundle saveCurrentState() {
        // For example, category 3, first visible row 12 and text "soup" are stored under these
        // keys. onCreateView, initTopBar, onViewCreated and onRecipesGetted read the same keys
        // back.
        Bundle result = new Bundle();
        result.putLong(CATEGORY_ID, mCategoryId);
        result.putInt(LIST_POSITION, mListView.getFirstVisiblePosition());
        result.putString(SEARCH_STRING, mSearchView.getText().toString());
        return result;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        RecipeModel model = (RecipeModel) mListView.getAdapter().getItem(position);
        Bundle args = new Bundle();
        args.putParcelable("recipe_model", model);
        // RecipeFragment.MAIN is also the back id that RecipePackFragment's back button maps to
        // this list fragment.
        args.putInt("parent_fragment", RecipeFragment.MAIN);
        ((MainActivity) getActivity()).setActiveFragment(RecipeFragment.getInstance(args, mContext), true);
    }

}
