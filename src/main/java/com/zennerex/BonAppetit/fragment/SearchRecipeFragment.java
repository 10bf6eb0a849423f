/*
 * Shows recipes found either by cooking time or by checked ingredients, using the TYPE argument to
 * choose which RecipeRequesterTask query runs and filling a ListView built in code. The back
 * button returns to the time or ingredient search screen by class name. Type, query parameters,
 * results and list position are saved in a Bundle, and a restored fragment rebuilds its adapter
 * from the saved results without a new request. In ingredient mode, the adapter gets a listener
 * that opens IngredientsActivity positioned near the tapped row.
 */
package com.zennerex.BonAppetit.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.activity.IngredientsActivity;
import com.zennerex.BonAppetit.adapter.RecipeListAdapter;
import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.component.TopBar;
import com.zennerex.BonAppetit.database.request_tools.RecipeRequesterTask;
import com.zennerex.BonAppetit.util.SWAsyncTask;
import com.zennerex.BonAppetit.util.Utils;

import java.util.ArrayList;

public class SearchRecipeFragment extends MainFragment implements
        RecipeRequesterTask.RequesterRecipeCallback, FragmentSaver, AdapterView.OnItemClickListener {

    public static final String TIME = "time";
    public static final String RECIPE_IDS = "recipe_ids";
    public static final String CHECKED_PRODUCTS = "products";
    public static final String TYPE = "type_fragment";
    public static String RECIPE_LIST = "recipe_list";
    public static String LIST_POSITION = "list_position";
    public static final int TYPE_BY_TIME = 0;
    public static final int TYPE_BY_ING = 1;
    /**
     * Defaults to time mode; becomes -1 when the TYPE key is missing. Every branch below treats -1
     * like ingredient mode, except that getAdapterType returns -1 and buildAdapter attaches no
     * ingredient listener.
     */
    private int mType = TYPE_BY_TIME;
    private String mCheckedProducts;
    private ListView mListView;
    private Context mContext;

    //For TYPE_BY_TIME
    private String mRecipeIds;
    /**
     * Sent to the requester as a string; for example, 30 becomes "30".
     */
    private int mTime = 0;

    private RecipeRequesterTask mRequester;

    public static SearchRecipeFragment getInstance(Bundle args) {
        SearchRecipeFragment fragment = new SearchRecipeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mListView.setDividerHeight(0);
        mListView.setOnItemClickListener(this);
        mListView.setCacheColorHint(0);
        initTopBar();
        // Must be set before requestRecipes, because the requester task and the adapter are built
        // from mContext.
        mContext = getActivity().getApplicationContext();
        // Restores only when results were saved, and onSaveInstanceState writes them only once an
        // adapter exists. A fragment saved before its results arrived therefore requests again.
        if (savedInstanceState != null && savedInstanceState.getParcelableArrayList(RECIPE_LIST) != null) {
            mType = savedInstanceState.getInt(TYPE, -1);
            if (mType == TYPE_BY_TIME) {
                mRecipeIds = savedInstanceState.getString(RECIPE_IDS);
                mTime = savedInstanceState.getInt(TIME);
            } else {
                mCheckedProducts = savedInstanceState.getString(CHECKED_PRODUCTS);
            }
            int position = savedInstanceState.getInt(LIST_POSITION);
            ArrayList<RecipeModel> recipeModels = savedInstanceState.getParcelableArrayList(RECIPE_LIST);
            mListView.setAdapter(buildAdapter(recipeModels));
            mListView.setSelection(position);
            mListView.setDividerHeight(Utils.DPtoPixels(getActivity(), -1));
        } else
            requestRecipes();

        return mListView;
    }

    private void initTopBar() {
        TopBar topBar = ((MainActivity) getActivity()).getTopBar();
        topBar.clearAll();
        topBar.setCaption(R.string.search_search);
        topBar.addBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToParentFragment();
            }
        });
    }

    private void backToParentFragment() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            if (mType == TYPE_BY_TIME)
                activity.setActiveFragment(SearchByTimeCategoryFragment.class.getName(), false);
            else
                activity.setActiveFragment(SearchByIngredientFragment.class.getName(), false);
        }
    }

    private void requestRecipes() {
        Bundle args = getArguments();
        // Without arguments no request runs, and the list stays without an adapter.
        if (args != null) {
            mType = args.getInt(TYPE, -1);
            if (mType == TYPE_BY_TIME) {
                mRecipeIds = args.getString(RECIPE_IDS);
                mTime = args.getInt(TIME);
                mRequester = new RecipeRequesterTask(RecipeRequesterTask.BY_TIME, mContext, this);
                // Time mode sends two parameters (the id string, then the time), while product
                // mode sends one.
                mRequester.executeOnExecutor(SWAsyncTask.THREAD_POOL_EXECUTOR, mRecipeIds, String.valueOf(mTime));
            } else {
                mCheckedProducts = args.getString(CHECKED_PRODUCTS);
                mRequester = new RecipeRequesterTask(RecipeRequesterTask.BY_PRODUCTS, mContext, this);
                mRequester.executeOnExecutor(SWAsyncTask.THREAD_POOL_EXECUTOR, mCheckedProducts);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The pending request is cancelled and detached so its callback no longer targets this
        // fragment.
        if (mRequester != null) {
            mRequester.cancel(true);
            mRequester.removeCallback();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Skips saving until an adapter exists, which happens after results arrive or after a
        // restore.
        if (mListView != null && mListView.getAdapter() != null) {
            outState.putParcelableArrayList(RECIPE_LIST, ((RecipeListAdapter) mListView.getAdapter()).getRecipeModels());
            outState.putAll(saveCurrentState());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRecipesGetted(ArrayList<RecipeModel> recipeModels, int requestCode) {
        // Each result set gets a fresh adapter; the position comes from the arguments and defaults
        // to 0.
        mListView.setAdapter(buildAdapter(recipeModels));
        Bundle args = getArguments();
        if (args != null) {
            mListView.setSelection(args.getInt(LIST_POSITION, 0));
        }
    }

    @Override
    public Bundle saveCurrentState() {
        Bundle state = new Bundle();
        state.putInt(TYPE, mType);
        // The position is written only when the list exists, so a restore then reads the Bundle
        // default of 0.
        if (mListView != null) state.putInt(LIST_POSITION, mListView.getFirstVisiblePosition());
        if (mType == TYPE_BY_TIME) {
            state.putString(RECIPE_IDS, mRecipeIds);
            state.putInt(TIME, mTime);
        } else {
            state.putString(CHECKED_PRODUCTS, mCheckedProducts);
        }
        return state;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RecipeModel model = (RecipeModel) mListView.getAdapter().getItem(position);
        Bundle args = new Bundle();
        args.putParcelable("recipe_model", model);
        args.putInt("parent_fragment", RecipeFragment.SEARCH);
        ((MainActivity) getActivity()).setActiveFragment(RecipeFragment.getInstance(args, mContext), true);
    }

    private RecipeListAdapter buildAdapter(ArrayList<RecipeModel> models) {
        RecipeListAdapter adapter = new RecipeListAdapter(mContext, false, models, getAdapterType());
        if (mType == TYPE_BY_ING) {
            adapter.setIngsListListener(new RecipeListAdapter.IngsClickListener() {
                @Override
                public void onClick(View v, long itemId) {
                    // Vertical offset passed to IngredientsActivity: the row's top on screen,
                    // minus half its height, plus its top padding. For example, a top of 500px, a
                    // height of 200 and a padding of 10 give 410.
                    int correctTop = v.getHeight() / 2;
                    int[] correct = new int[2];
                    v.getLocationOnScreen(correct);
                    IngredientsActivity.show(getActivity(), itemId, mCheckedProducts,
                            correct[1] - correctTop + v.getPaddingTop());
                }
            });
        }
        return adapter;
    }

    /**
     * TIME_FIND for time mode, INGS_FIND for ingredient mode, and -1 for any other value, such as
     * a missing type.
     */
    private int getAdapterType() {
        int type;
        switch (mType) {
            case TYPE_BY_TIME:
                type = RecipeListAdapter.TIME_FIND;
                break;
            case TYPE_BY_ING:
                type = RecipeListAdapter.INGS_FIND;
                break;
            default:
                type = -1;
        }
        return type;
    }
}
