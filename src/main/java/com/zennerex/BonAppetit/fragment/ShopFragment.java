/*
 * Lists the packages whose purchase_type is at least 0 and opens a package's recipes when a row is
 * tapped. A loader queries the "packages" URI, and onLoadFinished either creates the list's
 * adapter or swaps in the new cursor. The first visible row is saved in saveCurrentState and read
 * back in onCreateView from saved state or the arguments. It is applied only when the adapter is
 * first created. The top bar has a back button to CategoryFragment and a button that opens a
 * three-item popup menu.
 */
package com.zennerex.BonAppetit.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.activity.PopupMenuActivity;
import com.zennerex.BonAppetit.adapter.PackageCursorAdapter;
import com.zennerex.BonAppetit.api.model.PackageModel;
import com.zennerex.BonAppetit.component.TopBar;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.database.cursor_tools.ModelCursor;
import com.zennerex.BonAppetit.database.cursor_tools.ModelCursorLoader;
import com.zennerex.BonAppetit.database.cursor_tools.PackageModelCreator;
import com.zennerex.BonAppetit.util.InApUtils;
import com.zennerex.BonAppetit.util.Utils;

public class ShopFragment extends MainFragment implements FragmentSaver,
        LoaderManager.LoaderCallbacks<ModelCursor<PackageModel>>, AdapterView.OnItemClickListener {

    /**
     * The same key is used in saved state and in the arguments, so a Bundle from saveCurrentState
     * can be passed to getInstance to reopen the list at that row.
     */
    static private final String LIST_POSITION = "list_position";

    private ListView mListView;

    /**
     * Row to show first once the loader gives the list its adapter.
     */
    private int mListPosition;

    private View.OnClickListener onShowPopup = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The order of these titles must match the case numbers in the switch below.
            int[] titleResIds = new int[]{
                    R.string.shop_fragment_item0,
                    R.string.shop_fragment_item1,
                    R.string.shop_fragment_item2
            };
            PopupMenuActivity.show(getActivity(), titleResIds, false,
                    new PopupMenuActivity.OnPopupMenuClickListener() {
                        @Override
                        public void onClick(int which) {
                            // which is the index of the tapped title: 0 calls
                            // Utils.showAppInGooglePlay, 1 asks InApUtils for the package status
                            // and 2 composes a mail. Any other value does nothing.
                            switch (which) {
                                case 0:
                                    Utils.showAppInGooglePlay(ShopFragment.this, R.string.google_play_package_name);
                                    break;
                                case 1:
                                    Activity activity = getActivity();
                                    if (activity != null) InApUtils.getPackageStatus(getActivity());
                                    break;
                                case 2:
                                    // ACTION_SENDTO with a mailto URI is handled only by mail
                                    // apps, and the subject comes from a string resource.
                                    Intent sendto = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                            "mailto", "support@contact.example", null));
                                    sendto.putExtra(Intent.EXTRA_SUBJECT,
                                            getString(R.string.shop_fragment_subject));
                                    startActivity(sendto);
                                    break;
                            }
                        }
                    });
        }
    };


    /**
     * args may hold LIST_POSITION, which onCreateView reads when there is no saved state.
     */
    public static ShopFragment getInstance(Bundle args) {
        ShopFragment fragment = new ShopFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mListPosition across configuration changes, but onCreateView
        // still builds a new ListView each time.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader drops any running loader with this id, so each time the activity is
        // created the query runs again and shows the current rows.
        getLoaderManager().restartLoader(MainActivity.SHOP_LOADER, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        mListView.setId(R.id.main_list);
        mListView.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mListView.setDividerHeight(0);
        mListView.setOnItemClickListener(this);
        mListView.setDividerHeight(Utils.DPtoPixels(getActivity(), -1));
        // A transparent cache colour hint stops the list filling its background with a solid
        // colour while it scrolls.
        mListView.setCacheColorHint(0);

        // On first creation there is no saved state, so the arguments supply the position. A
        // missing key reads as 0, the top of the list. The list has no adapter yet, so
        // onLoadFinished selects the row.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();

        if (savedInstanceState != null) {
            mListPosition = savedInstanceState.getInt(LIST_POSITION);
        }

        initTopBar();

        return mListView;
    }

    /**
     * The top bar belongs to the activity, so clearAll removes buttons left by the previous
     * fragment before this one adds its own.
     */
    private void initTopBar() {
        TopBar topBar = ((MainActivity) getActivity()).getTopBar();
        topBar.clearAll();
        topBar.setCaption(R.string.shop_fragment_caption);

        topBar.addBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).setActiveFragment(
                        CategoryFragment.class.getName(), false);
            }
        });
        ImageButton btn = topBar.addImageButton(false);
        btn.setImageResource(R.drawable.icon_popup_show);
        btn.setOnClickListener(onShowPopup);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The position is added to outState before super saves the rest of the fragment state.
        outState.putAll(saveCurrentState());
        super.onSaveInstanceState(outState);
    }

    /**
     * This needs mListView, so it only works after onCreateView has run.
     */
    @Override
    public Bundle saveCurrentState() {
        Bundle bundle = new Bundle();
        bundle.putInt(LIST_POSITION, mListView.getFirstVisiblePosition());
        return bundle;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter's item id is the package row's id. RecipeFragment.SHOP is passed along with
        // it.
        PackageCursorAdapter adapter = (PackageCursorAdapter) adapterView.getAdapter();

        ((MainActivity) getActivity()).setActiveFragment(
                RecipePackFragment.getInstance(
                        Long.valueOf(adapter.getItemId(position)), RecipeFragment.SHOP)
                , true);
    }

    @Override
    public Loader<ModelCursor<PackageModel>> onCreateLoader(int i, Bundle bundle) {
        // Because of the filter purchase_type>=0, a row with purchase_type -1 is left out and a
        // row with 0 is listed.
        Uri packageUri = DbAdapter.buildUri("packages");

        return new ModelCursorLoader<PackageModel>(getActivity(), packageUri,
                null, "purchase_type>=0", null, null, PackageModelCreator.FACTORY);
    }

    @Override
    public void onLoadFinished(Loader<ModelCursor<PackageModel>> modelCursorLoader,
            ModelCursor<PackageModel> cursor) {

        PackageCursorAdapter pda = (PackageCursorAdapter) mListView.getAdapter();

        // The adapter is null only on the first load after a new view is made, so the saved row is
        // selected just once. Later loads swap the cursor and keep the scroll position.
        if (pda == null) {
            pda = new PackageCursorAdapter(getActivity().getApplicationContext(), cursor);
            mListView.setAdapter(pda);
            mListView.setSelection(mListPosition);
        } else {
            pda.swapCursor(cursor);
        }

    }

    @Override
    public void onLoaderReset(Loader<ModelCursor<PackageModel>> modelCursorLoader) {
        // Clearing the cursor here stops the list reading data the loader is releasing.
        ListAdapter adapter = mListView.getAdapter();
        if (adapter != null) {
            ((PackageCursorAdapter) adapter).changeCursor(null);
        }
    }

}
