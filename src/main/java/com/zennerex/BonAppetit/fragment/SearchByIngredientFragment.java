/*
 * Lets the user pick products from a searchable list and passes their ids to a recipe search by
 * ingredients. Each edit of the top-bar search field starts a ProductRequesterTask by name and
 * cancels the previous one. Its callback builds or refills a ProductListAdapter, which is shown in
 * a ListView with an alphabet bar beside it. Checked products, their positions and the scroll
 * position are kept by onSaveInstanceState, which also keeps the product list, and by
 * saveCurrentState. When that second bundle is passed back as arguments it is read like a saved
 * state, but it lacks the product list, so the list is fetched again. The find button stays
 * disabled until the adapter reports at least one checked product.
 */
package com.zennerex.BonAppetit.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.adapter.ProductListAdapter;
import com.zennerex.BonAppetit.api.model.ProductModel;
import com.zennerex.BonAppetit.component.TopBar;
import com.zennerex.BonAppetit.database.request_tools.ProductRequesterTask;
import com.zennerex.BonAppetit.util.SWAsyncTask;
import com.zennerex.BonAppetit.util.Utils;
import com.zennerex.BonAppetit.view.AbcHelperView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SearchByIngredientFragment extends MainFragment implements ProductRequesterTask.RequesterProductsCallback, FragmentSaver, MainActivity.KeyboardShowingListener
{

    /**
     * Bundle keys shared by onSaveInstanceState, saveCurrentState and the restore paths in
     * onCreateView and onProductsGetted; MODELS is written only by onSaveInstanceState.
     */
    private static final String MODELS = "models";
    private static final String CHECKED_MODELS = "checked_models";
    private static final String CHECKED_POSITIONS = "positions";
    private static final String LIST_POSITION = "list_position";
    private static final String SEARCH_STRING = "search_string";

    ListView mListView;
    FrameLayout rootLayout;
    private TopBar topBar;
    private EditText mSearchView;
    private Button findBtn;

    private ProductListAdapter mAdapter;
    private AbcHelperView abcHelperView;
    private TextWatcher mSearchTextWatcher;
    private ProductRequesterTask mRequesterTask;
    private Context mContext;

    /**
     * Set on restore so that the onTextChanged fired by restoring the search text is ignored
     * instead of starting a second request; the watcher clears it on that first call.
     */
    private boolean isSavedState = false;

    public static SearchByIngredientFragment getInstance(Bundle args)
    {
        SearchByIngredientFragment fragment = new SearchByIngredientFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inFlater, ViewGroup container, Bundle savedInstanceState)
    {
        // The application context is used for most views and the adapter; the keyboard listener
        // registered next is removed again in onDestroyView.
        mContext = getActivity().getApplicationContext();
        ((MainActivity)getActivity()).addKeyboardShowListener(this);
        rootLayout = new FrameLayout(mContext);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mListView = new ListView(getActivity());
        mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(mListView);
        mListView.setDividerHeight(Utils.DPtoPixels(mContext, -1));
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setCacheColorHint(0);
        
        abcHelperView = new AbcHelperView(mContext);
        rootLayout.addView(abcHelperView);
        abcHelperView.setOnChangeListener(abcChangeListener);
        // Arguments stand in for a saved state only when the system gave none, so a real saved
        // state wins; both then go through the same restore path below.
        if (savedInstanceState == null && getArguments() != null)
        {
            savedInstanceState = getArguments();
        }
        // Must run before the restore block, which writes into the search input that this call
        // creates.
        initTopBar();
        
        if (savedInstanceState != null)
        {
            isSavedState = true;
            String searchText = savedInstanceState.getString(SEARCH_STRING);
            if (searchText != null)
            {
                mSearchView.setText(searchText);
            }
            
            // Only a bundle from onSaveInstanceState holds the list; one from saveCurrentState has
            // none, so products are requested again with the saved text and the checks are applied
            // in onProductsGetted.
            ArrayList<ProductModel> models = savedInstanceState.getParcelableArrayList(MODELS);
            
            if (models == null)
            {
                // A bundle without a search text requests with an empty query rather than a null
                // one.
                if (searchText == null)
                {
                    searchText = "";
                }
                requestProducts(searchText);
            }
            else
            {
                mAdapter = buildAdapter(models, (LinkedHashMap<String, ProductModel>) savedInstanceState.getSerializable(CHECKED_MODELS),
                        (HashMap<String, Integer>) savedInstanceState.getSerializable(CHECKED_POSITIONS));
                // The saved first visible row, for example 12, is selected so the list reopens
                // where it was scrolled.
                setListView(savedInstanceState.getInt(LIST_POSITION));
            }
        }
        else
        {
            requestProducts("");
        }
        
        // Needed so that the posted requestFocus calls below can take effect on the root layout.
        rootLayout.setFocusable(true);
        // Runnable run to get focus after creating
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                rootLayout.requestFocusFromTouch();
                rootLayout.requestFocus();
            }
        });
        return rootLayout;
    }

    /**
     * Wires the current adapter to the list as both data source and item click listener, and feeds
     * its names to the alphabet bar. It runs after every result set, so the list jumps to
     * position, which is 0 for any result after the first.
     */
    private void setListView(int position)
    {
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mAdapter);
        abcHelperView.setStrings(mAdapter.getNames());
        mAdapter.setOnChangeListener(adapterChangeListener);
        mListView.setSelection(position);
    }

    /**
     * Clears whatever the previous screen put on the shared top bar, then adds the search input,
     * the find button and the back button.
     */
    private void initTopBar()
    {
        topBar = ((MainActivity)getActivity()).getTopBar();
        topBar.clearAll();
        mSearchView = topBar.addSearchInput();

        mSearchTextWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The first change after a restore only resets the flag; every later edit requests
                // products matching the whole current text.
                if (isSavedState)
                {
                    isSavedState = false;
                }
                else 
                {
                    requestProducts(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        };
        mSearchView.addTextChangedListener(mSearchTextWatcher);

        findBtn = topBar.addButton(false);
        findBtn.setText(R.string.search_find);
        // Stays disabled until adapterChangeListener reports a checked product.
        findBtn.setEnabled(false);
        findBtn.requestFocus();
        findBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Joins the checked product ids with commas: for ids 3 and 7 the loop builds
                // "3,7," and the trailing comma is cut to give "3,7". With nothing checked, the
                // string stays empty.
                HashMap<String, ProductModel> models = mAdapter.getCheckedModels();
                String productIds = "";

                for (String key : models.keySet())
                {
                    productIds += models.get(key).getId() + ",";
                }
                if (productIds.length() > 0)
                {
                    productIds = productIds.substring(0, productIds.length() - 1);
                }
                Bundle args = new Bundle();
                args.putInt("type_fragment", SearchRecipeFragment.TYPE_BY_ING);
                args.putString("products", productIds);

                ((MainActivity)getActivity()).setActiveFragment(SearchRecipeFragment.getInstance(args), true);
            }
        });
        topBar.addBackButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                backToParentFragment();
            }

        });
    }
    
    /**
     * getActivity is null once the fragment is detached, so a late click then does nothing.
     */
    private void backToParentFragment()
    {
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null)
        {
            activity.setActiveFragment(SearchMainFragment.class.getName(), false);
        }
    }

    /**
     * Cancels any running request before starting a new one on the pool executor, so each
     * keystroke supersedes the task of the earlier query. Results arrive in onProductsGetted.
     */
    private void requestProducts(String s)
    {
        if (mRequesterTask != null)
        {
            mRequesterTask.cancel(true);
        }
        mRequesterTask = new ProductRequesterTask(ProductRequesterTask.BY_NAME, getActivity(), this);
        mRequesterTask.executeOnExecutor(SWAsyncTask.THREAD_POOL_EXECUTOR, s);
    }

    /**
     * The first result set builds the adapter, taking checks and the scroll position from the
     * arguments when they exist. Later sets replace the product list of the same adapter and
     * scroll back to the top.
     */
    @Override
    public void onProductsGetted(ArrayList<ProductModel> productModels)
    {
        int position = 0;
        if (mAdapter == null)
        {
            Bundle args = getArguments();
            if (args != null) 
            {
                mAdapter = buildAdapter(productModels, (LinkedHashMap<String, ProductModel>) args.getSerializable(CHECKED_MODELS),
                        (HashMap<String, Integer>) args.getSerializable(CHECKED_POSITIONS));
                position = args.getInt(LIST_POSITION);
            }
            else 
            {
                mAdapter = buildAdapter(productModels, null, null);
            }
        }
        else 
        {
            mAdapter.setProductList(productModels);
        }
        setListView(position);
        mAdapter.setOnChangeListener(adapterChangeListener);
        abcHelperView.setStrings(mAdapter.getNames());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Nothing is saved before the first result arrives, so a restore then finds no list and
        // starts a fresh request.
        if (mAdapter != null)
        {
            outState.putSerializable(CHECKED_MODELS, mAdapter.getCheckedModels());
            outState.putSerializable(CHECKED_POSITIONS, mAdapter.getCheckedPositions());
            outState.putParcelableArrayList(MODELS, mAdapter.getProductModels());
            // Stored as a boxed Integer under the same key that getInt reads back on restore.
            outState.putSerializable(LIST_POSITION, mListView.getFirstVisiblePosition());
        }
    }

    @Override
    public Bundle saveCurrentState()
    {
        Bundle state = new Bundle();
        // Keeps the search text but not the product list, so restoring from this bundle runs the
        // query again with this text.
        state.putString(SEARCH_STRING, (mSearchView != null && mSearchView.getText() != null) ? mSearchView.getText().toString() : "");
        if (mAdapter != null)
        {
            state.putSerializable(CHECKED_MODELS, mAdapter.getCheckedModels());
            state.putSerializable(CHECKED_POSITIONS, mAdapter.getCheckedPositions());
        }
        if (mListView != null)
            state.putSerializable(LIST_POSITION, mListView.getFirstVisiblePosition());
        return state;
    }

    @Override
    public void onDestroyView()
    {
        // Detaching the watcher and the request callback keeps text changes and late results from
        // reaching views that are being destroyed.
        mSearchView.removeTextChangedListener(mSearchTextWatcher);
        if (mRequesterTask != null)
        {
            mRequesterTask.cancel(true);
            mRequesterTask.removeCallback();
        }
        ((MainActivity)getActivity()).removeKeyboardShowListener(this);
        super.onDestroyView();
    }

    /**
     * Jumps the list to the row after the adapter's index for the first character the alphabet bar
     * reports; null or empty input is ignored.
     */
    private AbcHelperView.OnChangeListener abcChangeListener = new AbcHelperView.OnChangeListener()
    {
        @Override
        public void onChange(String ch)
        {
            if (ch != null && ch.length() > 0)
            {
                int index = mAdapter.getIndexForChar(ch.charAt(0));
                mListView.setSelection(index + 1);
            }
        }
    };
    /**
     * The adapter calls this with the number of checked ingredients; the find button is enabled
     * only while that number is above zero.
     */
    private ProductListAdapter.OnChangeListener adapterChangeListener = new ProductListAdapter.OnChangeListener()
    {
        @Override
        public void OnChange(int ingredientsCount)
        {
            topBar.setButtonEnabled(findBtn, ingredientsCount > 0);
        }
    };

    /**
     * Wraps the adapter so that its dialog and item-click hooks reach this fragment; the checked
     * maps may be null for a fresh start.
     */
    private ProductListAdapter buildAdapter (ArrayList<ProductModel> productModels, LinkedHashMap<String, ProductModel> checkedModels, HashMap<String, Integer> checkedPositions) {
        ProductListAdapter adapter = new ProductListAdapter(mContext, productModels, checkedModels, checkedPositions)
        {
            @Override
            public void showDialog()
            {
                // The target fragment is how the dialog's buttons find this fragment's adapter and
                // list.
                YesNoDialog dialog = new YesNoDialog();
                dialog.setTargetFragment(SearchByIngredientFragment.this, 0);
                dialog.show(SearchByIngredientFragment.this.getFragmentManager(), "yesNo");
            }

            @Override
            public void onItemClick()
            {
                Utils.hideKeyboard(SearchByIngredientFragment.this.getActivity());
            }
        };
        return adapter;
    }


    /**
     * Hides the alphabet bar while the soft keyboard is shown and shows it again when the keyboard
     * closes.
     */
    @Override
    public void keyboardChangeStatus(boolean isShown)
    {
        if (isShown) 
        {
            abcHelperView.setVisibility(View.GONE);
        } else {
            abcHelperView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A public static class, as the fragment manager requires; the buttons reach mAdapter and
     * mListView through the target fragment.
     */
    public static class YesNoDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final SearchByIngredientFragment fragment = (SearchByIngredientFragment) getTargetFragment();
            String message = getResources().getString(R.string.clear_search_by_ings);
            String yes = getResources().getString(R.string.yes);
            String no = getResources().getString(R.string.no);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message).setPositiveButton(yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The target's view may be gone or its adapter not built yet, and in that case
                    // Yes does nothing.
                    if (fragment.mAdapter == null || fragment.mListView == null)
                        return;
                    fragment.mAdapter.clearCheckedItems(fragment.mListView);
                }
            }).setNegativeButton(no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    YesNoDialog.this.dismiss();
                }
            });
            return builder.create();
        }
    }
}
