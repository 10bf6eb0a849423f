/*
 * Runs the main search screen, where text typed into a top-bar input drives name searches through
 * RecipeRequesterTask and the results fill a RecipeListAdapter. The screen switches between three
 * states: the search-mode buttons, the result list and the empty view. An adapter observer picks
 * the list or the empty view after each result set, while requestRecipes and focusFromSearch fall
 * back to the buttons. Two panels open the time and ingredient search screens, and each can expand
 * to show a text block through the Animation1/Animation2 getter and setter pairs. The search text,
 * results and first visible position go into a Bundle and are restored in onCreateView, where
 * isSaveState makes the restored setText skip one request.
 */
package com.zennerex.BonAppetit.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.adapter.RecipeListAdapter;
import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.component.TopBar;
import com.zennerex.BonAppetit.database.request_tools.RecipeRequesterTask;
import com.zennerex.BonAppetit.util.SWAsyncTask;
import com.zennerex.BonAppetit.util.Utils;

import java.util.ArrayList;

public class SearchMainFragment extends MainFragment implements View.OnClickListener,
        RecipeRequesterTask.RequesterRecipeCallback, FragmentSaver, AdapterView.OnItemClickListener {

    /**
     * Application context set in onAttach and used for the adapter, the typeface asset, requests
     * and dp conversions.
     */
    Context mContext;
    private ListView mListView;
    private View mEmptyView;
    RecipeListAdapter mListAdapter;

    RecipeRequesterTask requesterTask;
    private View mBtnLayout;
    EditText mSearchView;
    TopBar topBar;
    /**
     * True only between restoring saved state and the watcher's next onTextChanged, which clears
     * it instead of sending a request.
     */
    boolean isSaveState = false;
    private static final String SEARCH_STRING = "search_string";
    private static final String LIST_POSITION = "list_position";
    private static final String RECIPE_MODELS = "recipe_models";
    /**
     * Overlay shown only while the search input is focused and empty; tapping it leaves the
     * search.
     */
    View mAlphaLayout;
    View mPanel1;
    View mPanel2;
    View mQuestionButton1;
    View mQuestionButton2;
    View mCloseButton1;
    View mCloseButton2;
    View mTextBlock1;
    View mTextBlock2;
    TextWatcher mSearchTextWatcher;
    FrameLayout mRootView;

    public static SearchMainFragment getInstance(Bundle args) {
        SearchMainFragment fragment = new SearchMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // The application context is kept rather than the activity, so objects built from mContext
        // are not given the activity itself.
        mContext = activity.getApplicationContext();
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (FrameLayout) inflater.inflate(R.layout.search_main_fragment, container, false);
        assert mRootView != null;
        mPanel1 = mRootView.findViewById(R.id.search_btn_time);
        mPanel2 = mRootView.findViewById(R.id.search_btn_ings);
        mQuestionButton1 = mRootView.findViewById(R.id.question_button1);
        mQuestionButton2 = mRootView.findViewById(R.id.question_button2);
        mCloseButton1 = mRootView.findViewById(R.id.close_button1);
        mCloseButton2 = mRootView.findViewById(R.id.close_button2);
        mTextBlock1 = mRootView.findViewById(R.id.text_block1);
        mTextBlock2 = mRootView.findViewById(R.id.text_block2);
        TextView tw = (TextView) mRootView.findViewById(R.id.search_common_text);
        // The typeface is read from assets again on every view creation.
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "noteworthy.ttf");
        tw.setTypeface(typeface);

        mListView = (ListView) mRootView.findViewById(android.R.id.list);
        mListAdapter = new RecipeListAdapter(mContext, false, new ArrayList<RecipeModel>());
        mEmptyView = mRootView.findViewById(android.R.id.empty);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
        // Runs whenever the adapter notifies a change: a count above zero shows the list, and zero
        // shows the empty view. Results from onRecipesGetted become visible through this observer.
        mListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (mListAdapter.getCount() > 0) {
                    showList();
                } else {
                    showEmpty();
                }
            }
        });

        mAlphaLayout = mRootView.findViewById(R.id.listView_alpha);
        mAlphaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusFromSearch();
            }
        });
        mPanel1.setOnClickListener(this);
        mPanel2.setOnClickListener(this);
        mBtnLayout = mRootView.findViewById(R.id.search_btn_layout);
        initSearchView();

        // A position from the arguments is applied first, so a position from saved state, applied
        // below, takes precedence.
        if (getArguments() != null) {
            int position = getArguments().getInt(LIST_POSITION, -1);
            if (position >= 0) {
                mListView.setSelection(position);
            }
        }
        if (savedInstanceState != null) {
            // Set before setText because the text watcher is already attached: the restored text
            // fires onTextChanged once, which only clears this flag, and the saved models fill the
            // adapter without a new request.
            isSaveState = true;
            mSearchView.setText(savedInstanceState.getString(SEARCH_STRING));
            ArrayList<RecipeModel> models = savedInstanceState.getParcelableArrayList(RECIPE_MODELS);
            if (models != null) mListAdapter.setRecipeList(models);
            int position = savedInstanceState.getInt(LIST_POSITION, -1);
            if (position >= 0) {
                mListView.setSelection(position);
            }
        }
        // Focus goes to the button layout so the search input does not start focused. Focusing it
        // would fire the focus listener and issue a request. A restored search keeps its results
        // on screen instead of the buttons.
        if (savedInstanceState == null || mSearchView.getText().toString().isEmpty()) {
            showButtons();
        }
        mBtnLayout.requestFocusFromTouch();
        mBtnLayout.requestFocus();

        // Each question button shares a listener with its close button, and the listener checks
        // which view was clicked.
        mQuestionButton1.setOnClickListener(onQuestionButton1Click);
        mCloseButton1.setOnClickListener(onQuestionButton1Click);
        mQuestionButton2.setOnClickListener(onQuestionButton2Click);
        mCloseButton2.setOnClickListener(onQuestionButton2Click);

        return mRootView;
    }

    /**
     * showButtons, showList and showEmpty each leave exactly one of the list, the empty view and
     * the button layout visible.
     */
    private void showButtons() {
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mBtnLayout.setVisibility(View.VISIBLE);
    }

    private void showList() {
        mListView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mBtnLayout.setVisibility(View.GONE);
    }

    private void showEmpty() {
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mBtnLayout.setVisibility(View.GONE);
    }

    private void initSearchView() {
        // Assumes the host activity is a MainActivity. The top bar is cleared before the search
        // input is added, so the input and its buttons belong to this screen.
        topBar = ((MainActivity) getActivity()).getTopBar();
        topBar.clearAll();
        mSearchView = topBar.addSearchInput();
        mSearchView.setHint(R.string.search_hint2);
        mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The text shown is searched; an empty query gets past requestRecipes only
                    // while the input has focus. A cancel button is added on every focus gain and
                    // removed when focus is lost.
                    requestRecipes(mSearchView.getText().toString());
                    Button cancel = topBar.addButton(false);
                    cancel.setText(R.string.search_cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Focus leaves first, which runs the not-focused branch. The following
                            // setText("") then reaches requestRecipes with an empty, unfocused
                            // input and shows the buttons.
                            focusFromSearch();
                            mSearchView.setText("");
                            topBar.clearButton(false);
                        }
                    });
                } else {
                    // Through the watcher this calls requestRecipes("") with no focus, so leaving
                    // the input always returns to the buttons unless isSaveState is set.
                    mSearchView.setText("");
                    topBar.clearButton(false);
                }
            }
        });

        // The watcher is not attached yet, so setText here fires nothing and the request is made
        // explicitly.
        Bundle args = getArguments();
        if (args != null) {
            String searchText = args.getString(SEARCH_STRING);
            // Only a non-empty argument string triggers a search; null or "" leaves the buttons
            // state.
            if (searchText != null && !searchText.equals("")) {
                mSearchView.setText(searchText);
                requestRecipes(searchText);
            }
        }

        mSearchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isSaveState) {
                    isSaveState = false;
                } else {
                    requestRecipes(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        mSearchView.addTextChangedListener(mSearchTextWatcher);
        // With empty text, a tap on the search icon leaves the search. In every case the text is
        // cleared, and the watcher then searches the empty query if the input is still focused or
        // shows the buttons if it is not.
        topBar.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchView.getText().toString().isEmpty()) {
                    focusFromSearch();
                }
                mSearchView.setText("");
            }
        });

    }

    private void requestRecipes(String text) {
        // Any running request is cancelled before a new one starts, so a single task is tracked in
        // requesterTask.
        if (requesterTask != null) requesterTask.cancel(true);
        // Worked cases: null shows the buttons; "" without focus shows the buttons; "" with focus
        // and "pa" both start a BY_NAME request. The list is shown right away, before any results
        // arrive.
        if (text == null || (text.isEmpty() && !mSearchView.hasFocus())) {
            showButtons();
            return;
        }

        requesterTask = new RecipeRequesterTask(RecipeRequesterTask.BY_NAME, mContext, this);
        requesterTask.executeOnExecutor(SWAsyncTask.THREAD_POOL_EXECUTOR, text);
        showList();
    }

    private void setAlphaListView() {
        String currentSearchString = mSearchView.getText().toString();
        // The overlay is visible only when both conditions hold; for example, the text "a" with
        // focus hides it.
        if (currentSearchString.isEmpty() && mSearchView.hasFocus()) {
            mAlphaLayout.setVisibility(View.VISIBLE);
        } else {
            mAlphaLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Moves focus to the button layout, which clears the text through the focus listener, then
     * updates the overlay, shows the buttons and hides the keyboard.
     */
    private void focusFromSearch() {
        mBtnLayout.requestFocusFromTouch();
        setAlphaListView();
        showButtons();
        Utils.hideKeyboard(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The current results are saved with the text and position from saveCurrentState, which
        // onCreateView reads back under the same keys.
        outState.putParcelableArrayList(RECIPE_MODELS, mListAdapter.getRecipeModels());
        outState.putAll(saveCurrentState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed first so that teardown changes to the text or focus start no
        // requests. The running task is then cancelled and detached through removeCallback.
        mSearchView.removeTextChangedListener(mSearchTextWatcher);
        mSearchView.setOnFocusChangeListener(null);
        if (requesterTask != null) {
            requesterTask.cancel(true);
            requesterTask.removeCallback();
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // The panel ids open the time-category or ingredient search screen, each created with null
        // arguments.
        switch (v.getId()) {
            case R.id.search_btn_time:
                ((MainActivity) getActivity()).setActiveFragment(SearchByTimeCategoryFragment.getInstance(null), true);
                break;
            case R.id.search_btn_ings:
                ((MainActivity) getActivity()).setActiveFragment(SearchByIngredientFragment.getInstance(null), true);
                break;
        }
    }

    @Override
    public void onRecipesGetted(ArrayList<RecipeModel> recipeModels, int requestCode) {
        // A null result becomes an empty list, so the observer shows the empty view rather than
        // stale results.
        setAlphaListView();
        if (recipeModels != null) {
            mListAdapter.setRecipeList(recipeModels);
        } else {
            mListAdapter.setRecipeList(new ArrayList<RecipeModel>());
        }
    }

    @Override
    public Bundle saveCurrentState() {
        Bundle bundle = new Bundle();
        String searchString;
        if (mSearchView != null && mSearchView.getText() != null) {
            searchString = mSearchView.getText().toString();
        } else {
            searchString = "";
        }
        bundle.putString(SEARCH_STRING, searchString);
        bundle.putInt(LIST_POSITION, mListView != null ? mListView.getFirstVisiblePosition() : 0);
        return bundle;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped model is passed on with MAIN_SEARCH as its parent, so the recipe screen can
        // identify where it was opened from.
        RecipeModel model = (RecipeModel) parent.getAdapter().getItem(position);
        Bundle args = new Bundle();
        args.putParcelable("recipe_model", model);
        args.putInt("parent_fragment", RecipeFragment.MAIN_SEARCH);
        ((MainActivity) getActivity()).setActiveFragment(RecipeFragment.getInstance(args, mContext), true);
    }

    //------------Animation------------//

    private View.OnClickListener onQuestionButton1Click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 1 expands the panel when the question button is clicked, and 0 collapses it when the
            // close button is clicked.
            float target = v.equals(mQuestionButton1) ? 1f : 0f;
            // ObjectAnimator resolves "Animation1" to getAnimation1 for the start value and
            // setAnimation1 for each frame over 300 ms. On older platforms the panel jumps
            // straight to the target.
            if (Utils.isAndroid3_0()) {
                ObjectAnimator objanim = ObjectAnimator.ofFloat(SearchMainFragment.this, "Animation1", target);
                objanim.setDuration(300);
                objanim.start();
            } else {
                setAnimation1(target);
            }
        }
    };
    private View.OnClickListener onQuestionButton2Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            float target = v.equals(mQuestionButton2) ? 1f : 0f;
            if (Utils.isAndroid3_0()) {
                ObjectAnimator objanim = ObjectAnimator.ofFloat(SearchMainFragment.this, "Animation2", target);
                objanim.setDuration(300);
                objanim.start();
            } else {
                setAnimation2(target);
            }
        }
    };

    /**
     * Inverse of setPanelHeight: it maps the current pixel height back to a fraction, so 99dp
     * gives 0, 149dp gives 0.5 and 199dp gives 1.
     */
    private float getPanelHeight(View panel) {
        float minHeight = Utils.DPtoPixels(mContext, 99.0F);
        float maxHeight = Utils.DPtoPixels(mContext, 199.0F);
        float panelHeight = panel.getHeight();
        return (panelHeight - minHeight) / (maxHeight - minHeight);
    }

    private void setPanelHeight(View panel, float f) {
        // interpolates between 99dp and 199dp
        float newHeight = Utils.DPtoPixels(mContext, 100.0F * f + 99.0F);
        // For example, f = 0.5 gives 149dp, converted to pixels and rounded to a whole layout
        // height.
        ViewGroup.LayoutParams layoutParams = panel.getLayoutParams();
        layoutParams.height = Math.round(newHeight);
        panel.setLayoutParams(layoutParams);
    }

    public float getAnimation1() {
        return getPanelHeight(mPanel1);
    }

    public void setAnimation1(float f) {
        setPanelHeight(mPanel1, f);
        // Above 0.99, meaning fully expanded, the close button and text show. At every other
        // value, including mid-animation, the question button shows instead.
        mQuestionButton1.setVisibility(f > 0.99 ? View.INVISIBLE : View.VISIBLE);
        mCloseButton1.setVisibility(f > 0.99 ? View.VISIBLE : View.INVISIBLE);
        mTextBlock1.setVisibility(f > 0.99 ? View.VISIBLE : View.INVISIBLE);
    }

    public float getAnimation2() {
        return getPanelHeight(mPanel2);
    }

    public void setAnimation2(float f) {
        setPanelHeight(mPanel2, f);
        mQuestionButton2.setVisibility(f > 0.99 ? View.INVISIBLE : View.VISIBLE);
        mCloseButton2.setVisibility(f > 0.99 ? View.VISIBLE : View.INVISIBLE);
        mTextBlock2.setVisibility(f > 0.99 ? View.VISIBLE : View.INVISIBLE);
    }

}
