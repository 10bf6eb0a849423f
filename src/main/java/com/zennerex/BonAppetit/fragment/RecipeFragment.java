/*
 * Shows one recipe in three tabs: cooking steps in a swipe pager (index 0), an ingredient
 * checklist (1) and an editable note (2). Each tab's data is loaded from DbAdapter by a background
 * task the first time it is missing, and the task redraws the tab only if the user is still on it
 * when loading ends. Only the active tab's view lives at index 0 of one FrameLayout; switching
 * tabs drops the other views after copying their state (pager page, checked rows, note) into
 * fields. saveCurrentState packs those fields into a Bundle, which onCreateView reads back.
 */
package com.zennerex.BonAppetit.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.activity.TakePhotoActivity;
import com.zennerex.BonAppetit.adapter.IngredientListAdapter;
import com.zennerex.BonAppetit.api.model.IngredientModel;
import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.api.model.StepModel;
import com.zennerex.BonAppetit.component.NoteView;
import com.zennerex.BonAppetit.component.PagerProgress;
import com.zennerex.BonAppetit.component.SharingPanel;
import com.zennerex.BonAppetit.component.TabBar;
import com.zennerex.BonAppetit.component.TopBar;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.dialog.AddAllIngDialog;
import com.zennerex.BonAppetit.model.Note;
import com.zennerex.BonAppetit.model.PurchaseModel;
import com.zennerex.BonAppetit.util.SWAsyncTask;
import com.zennerex.BonAppetit.util.Utils;
import com.zennerex.BonAppetit.widget.RecipeStepPagerAdapter;

import java.util.ArrayList;

public class RecipeFragment extends MainFragment implements TabBar.OnTabClickListener, View.OnClickListener,
            NoteView.NoteViewListener, FragmentSaver {

    /**
     * Bundle keys shared by getInstance, onCreateView and saveCurrentState; a restore only works
     * if both sides use the same key.
     */
    public static final String RECIPE_MODEL = "recipe_model";
    public static final String CURRENT_TAB = "current_tab";
    public static final String PAGE_NUMBER = "page_number";
    public static final String INGREDIENTS_MODEL = "ingredients_model";
    public static final String NOTE_MODEL = "note_model";
    public static final String STEPS_MODEL = "steps_model";
    public static final String PARENT_FRAGMENT = "parent_fragment";
    public static final String CHECKED_INGS = "checked_ings";
    /**
     * Codes for the screen that opened this recipe, read from PARENT_FRAGMENT and used by the back
     * button. The loader tasks also compare the tab index against SEARCH, MAIN and MAIN_SEARCH,
     * whose values 0, 1 and 2 match the steps, ingredients and notes tabs.
     */
    public static final int SEARCH = 0;
    public static final int MAIN = 1;
    public static final int MAIN_SEARCH = 2;
    public static final int BEST_RECIPES = 3;
    public static final int SHOP = 4;

    private TopBar mTopBar;
    private RecipeModel mRecipeModel;
    private ArrayList<StepModel> mSteps;
    private ViewPager mProcessView;
    /**
     * Pager page remembered while the pager does not exist, so a return to the steps tab or a
     * restore reopens the same step.
     */
    private int mCurrentPage = 0;
    /**
     * Selected tab, 0 to 2; drives setActiveView, the full-screen choice and which loader result
     * is shown at once.
     */
    private int mCurrentIndex = 0;
    private View mIngredientsView;
    private ArrayList<IngredientModel> mIngredients;
    private FrameLayout mFrameLayout;
    private RecipeModelUpdater mRecipeModelUpdater;
    private NoteView mNoteViewHolder;
    private Note mNoteModel;
    private View mNoteView;
    private int mParentFragmentCode;
    private PrepareStepModels mPrepareStepModels;
    private PrepareIngredientModels mPrepareIngredientModels;
    private PrepareNoteModel mPrepareNoteModel;
    private PagerProgress pagerProgress;
    private IngredientListAdapter mIngredientListAdapter;
    /**
     * Checked ingredient rows kept while the list adapter does not exist, and handed to the next
     * adapter.
     */
    private ArrayList<Integer> mCheckedIngredients;
    private SharingPanel sharingPanel;
    /**
     * Tracks the activity's keyboard state through the listener below; copied into
     * savedKeyboardState when the camera is opened.
     */
    private boolean isKeyboardShown = false;
    private boolean savedKeyboardState = false;

    private MainActivity.KeyboardShowingListener mKeyboardShowListener = new MainActivity.KeyboardShowingListener() {
        @Override
        public void keyboardChangeStatus(boolean isShown) {
            isKeyboardShown = isShown;
        }
    };

    /**
     * The steps tab is the default and allows rotation; setActiveView changes this flag per tab.
     */
    public RecipeFragment() {
        withRotationScreen = true;
    }

    /**
     * Recipes with a purchase type of zero or more are sent to RecipePackFragment by package id,
     * keeping only the parent code; the rest of the bundle is dropped. Otherwise a RecipeFragment
     * gets the whole bundle, with a bottom bar only in portrait. The bundle must hold a
     * RECIPE_MODEL.
     */
    public static MainFragment getInstance(Bundle bundle, Context context){
        MainFragment fragment;
        RecipeModel recipeModel = bundle.getParcelable(RECIPE_MODEL);

        if (recipeModel.getPurchaseType()>=0) {
            fragment = RecipePackFragment.getInstance(recipeModel.getPackageId(), bundle.getInt(RecipeFragment.PARENT_FRAGMENT));

        } else {
            fragment = new RecipeFragment();
            fragment.setWithBottomBar(Utils.isPortrait(context));
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mRecipeModel = bundle.getParcelable(RECIPE_MODEL);
            mParentFragmentCode = bundle.getInt(RecipeFragment.PARENT_FRAGMENT);
        }
    }

    /**
     * Builds the frame, refreshes the recipe's watched time in the database and opens the
     * remembered tab. Steps in landscape go full screen with a PagerProgress and no tab bar; any
     * other case gets a TabBar, and the sharing panel when on steps.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Arguments that carry an ingredient list have the same keys as a bundle from
        // saveCurrentState, so they are read as saved state and the tab, page, note and checks
        // come back.
        if (savedInstanceState == null && arguments != null && arguments.getParcelableArrayList(INGREDIENTS_MODEL)!=null) {
            savedInstanceState = arguments;
        }
        if (savedInstanceState != null) {
            mCurrentIndex = savedInstanceState.getInt(CURRENT_TAB);
            mRecipeModel = savedInstanceState.getParcelable(RECIPE_MODEL);
            mSteps = savedInstanceState.getParcelableArrayList(STEPS_MODEL);
            mCurrentPage = savedInstanceState.getInt(PAGE_NUMBER);
            mIngredients = savedInstanceState.getParcelableArrayList(INGREDIENTS_MODEL);
            mNoteModel = savedInstanceState.getParcelable(NOTE_MODEL);
            mParentFragmentCode = savedInstanceState.getInt(PARENT_FRAGMENT);
            mCheckedIngredients = savedInstanceState.getIntegerArrayList(CHECKED_INGS);
        }
        // The recipe model must be set by now, from onCreate or the bundle above; every new view
        // writes a fresh watched time through RecipeModelUpdater.
        mRecipeModel.setWatched_at(System.currentTimeMillis());
        mRecipeModelUpdater = new RecipeModelUpdater(getActivity(), mRecipeModel);
        mRecipeModelUpdater.executeOnExecutor(SWAsyncTask.THREAD_POOL_EXECUTOR);
        initTopBar();
        FrameLayout mainLayout = buildMainLayout();
        // Runs before pagerProgress exists, so an adapter built here gets a null progress; the
        // block below attaches the real one afterwards.
        setActiveView(mCurrentIndex);

        // Full screen applies only to the steps tab in landscape; for example, index 0 with the
        // device in portrait keeps the bars and the tab bar.
        boolean isFullScreen = mCurrentIndex==0 && !Utils.isPortrait(getActivity()); // only in landscape

        MainActivity activity = (MainActivity) getActivity();
        activity.addKeyboardShowListener(mKeyboardShowListener);
        setWithBottomBar(!isFullScreen);

        if (isFullScreen) {
            activity.setBarsVisible(false);
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            pagerProgress = new PagerProgress(activity, mainLayout);

            if (mProcessView != null) {
                PagerAdapter adapter = mProcessView.getAdapter();
                if (adapter instanceof RecipeStepPagerAdapter) {
                    RecipeStepPagerAdapter recipeStepPagerAdapter = (RecipeStepPagerAdapter) adapter;
                    recipeStepPagerAdapter.setPagerProgress(pagerProgress);
                }
            }
        } else {
            TabBar tabBar = new TabBar(inflater, mainLayout);
            tabBar.setOnTabClickListener(this);
            tabBar.setSelectedIndex(mCurrentIndex);
            tabBar.setStrings(getResources().getStringArray(R.array.recipe_tabs));
            if (mCurrentIndex==0) {
                createSharingPanel();
            }
        }

        return mainLayout;
    }

    /**
     * With loaded steps, the pager is filled and shown and the other tabs' views are released;
     * without them, a PrepareStepModels task loads them and calls back here.
     */
    private void setSteps(){
        if (mProcessView == null) { // create the pager only if it does not exist yet
            mProcessView = new ViewPager(getActivity());
        }
        if (mSteps != null) {
            setProcessAdapter();
            // The new view is put in place before clearNotes and clearIngredientView run, so their
            // saved state is taken from views that are no longer shown.
            setActiveView(mProcessView);
            clearNotes();
            clearIngredientView();
        } else {
            mPrepareStepModels = new PrepareStepModels();
            mPrepareStepModels.executeOnExecutor(SWAsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A new adapter is made on each call; the page restored is mCurrentPage, which
     * clearProcessView or a restore has set.
     */
    private void setProcessAdapter(){
        RecipeStepPagerAdapter recipeStepPagerAdapter =
                new RecipeStepPagerAdapter(getActivity(), mSteps, mRecipeModel.getName());

        mProcessView.setAdapter(recipeStepPagerAdapter);
        mProcessView.setCurrentItem(mCurrentPage);
        recipeStepPagerAdapter.setPagerProgress(pagerProgress);
    }

    /**
     * Saves the visible page before dropping the pager, so setProcessAdapter can reopen it later.
     */
    private void clearProcessView() {
        if(mProcessView!=null) {
            mCurrentPage = mProcessView.getCurrentItem();
        }
        mProcessView = null;
    }

    /**
     * Same pattern as setSteps: the list layout is inflated once and filled when ingredients are
     * loaded, otherwise PrepareIngredientModels loads them and calls back.
     */
    private void setIngredients() {
        if (mIngredientsView == null){
            mIngredientsView = getActivity().getLayoutInflater().inflate(R.layout.ingredient_list_layout, null, false);
        }
        if (mIngredients != null){
            assert mIngredientsView != null;
            LinearLayout listLayout = (LinearLayout) mIngredientsView.findViewById(R.id.main_list);
            listLayout.setPadding(0,(int)getResources().getDimension(R.dimen.padding_top_recipe_fragment),0,0);
            initIngredientListAdapter(listLayout);
            setActiveView(mIngredientsView);
            clearProcessView();
            clearNotes();
        } else {
            mPrepareIngredientModels = new PrepareIngredientModels();
            mPrepareIngredientModels.executeOnExecutor(SWAsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The adapter gets the rows checked earlier so a tab switch or restore keeps them. The footer
     * button adds only the checked rows to the purchase list, clearing the checks, or, when none
     * are checked, opens AddAllIngDialog with every ingredient.
     */
    private void initIngredientListAdapter(LinearLayout parent) {
        mIngredientListAdapter = new IngredientListAdapter(mRecipeModel, mIngredients, parent, mCheckedIngredients);
        mIngredientListAdapter.setFooterOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<PurchaseModel> purchaseModels = mIngredientListAdapter.getCheckedPurchases();
                if(purchaseModels.size()>0) {
                    mIngredientListAdapter.uncheckAll();
                    InsertPurchasesToDb insertPurchasesToDb = new InsertPurchasesToDb(getActivity(), purchaseModels);
                    insertPurchasesToDb.executeOnExecutor(SWAsyncTask.THREAD_POOL_EXECUTOR);
                    String toastText;
                    // The toast wording depends on the count: one purchase uses the singular
                    // string, two or more the plural.
                    if (purchaseModels.size() == 1) {
                        toastText = getResources().getString(R.string.one_ingredient_added);
                    } else
                        toastText = getResources().getString(R.string.ingredients_added);

                    Toast.makeText(getActivity(), toastText,
                            Toast.LENGTH_SHORT).show();
                } else {
                    AddAllIngDialog.getInstance(mIngredientListAdapter.getAllPurchases()).show(getFragmentManager(), "Alert dialog");
                }
            }
        });
    }

    /**
     * Keeps the checked indexes before dropping the adapter so initIngredientListAdapter can
     * restore them.
     */
    private void clearIngredientView() {
        mIngredientsView = null;
        if (mIngredientListAdapter != null) {
            mCheckedIngredients = mIngredientListAdapter.getCheckedIndexes();
        }
        mIngredientListAdapter = null;
    }

    /**
     * Builds a NoteView over the loaded note, or starts PrepareNoteModel to load or create one
     * first.
     */
    private void setNotes(){
        if (mNoteModel != null){
            mNoteViewHolder = new NoteView(this, mNoteModel, false);
            mNoteViewHolder.addOnClickListener(this);
            mNoteViewHolder.setTopPadding((int)getResources().getDimension(R.dimen.padding_top_recipe_fragment));
            mNoteView = mNoteViewHolder.getViewInstance();
            setActiveView(mNoteView);
            clearProcessView();
            clearIngredientView();
        } else {
            mPrepareNoteModel = new PrepareNoteModel(getActivity().getApplicationContext(),mRecipeModel);
            mPrepareNoteModel.executeOnExecutor(SWAsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Copies the text currently in the layout into mNoteModel so it survives the tab switch, then
     * detaches this fragment as click listener.
     */
    private void clearNotes(){
        if (mNoteViewHolder !=null) {
            mNoteModel = mNoteViewHolder.getModelFromLayout(mRecipeModel);
            mNoteViewHolder.removeOnClickListener(this);
        }
        mNoteViewHolder = null;
        mNoteView = null;
    }

    @Override
    public void onDetach() {
        if (mNoteViewHolder !=null) {
            mNoteViewHolder.removeOnClickListener(this);
        }
        super.onDetach();
    }

    /**
     * Rebuilds the shared top bar for this screen. The back button returns to the list that opened
     * the recipe; SHOP and any other code have no branch, so the button does nothing for them.
     */
    private void initTopBar(){
        mTopBar = ((MainActivity)getActivity()).getTopBar();
        mTopBar.clearAll();
        Button backBtn = mTopBar.addBackButton();
        if (mParentFragmentCode == SEARCH || mParentFragmentCode == MAIN_SEARCH) {
            backBtn.setText(" " + getString(R.string.search_search));
        }
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (mParentFragmentCode){
                    case SEARCH:
                        ((MainActivity) getActivity()).setActiveFragment(SearchRecipeFragment.class.getName(), false);
                        break;
                    case MAIN:
                        ((MainActivity) getActivity()).setActiveFragment(RecipesListFragment.class.getName(), false);
                        break;
                    case MAIN_SEARCH:
                        ((MainActivity) getActivity()).setActiveFragment(SearchMainFragment.class.getName(), false);
                        break;
                    case BEST_RECIPES:
                        ((MainActivity) getActivity()).setActiveFragment(BestRecipesFragment.class.getName(), false);
                        break;
                }
            }
        });
        setFavoriteBtn();
    }

    /**
     * The star shows the current favorite flag. A tap flips the flag between 1 and 0, writes the
     * relation, swaps the icon, cancels any pending model update and starts a new one with the new
     * flag, then shows a toast.
     */
    private void setFavoriteBtn(){
        final ImageButton rightButton = mTopBar.addImageButton(false);
        rightButton.setImageResource(
                mRecipeModel.isFavorite() ?
                        R.drawable.icon_star :
                        R.drawable.icon_star_disabled
        );
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecipeModel.setFavorite(mRecipeModel.isFavorite() ? 0 : 1);
                DbAdapter.insertRelations(getActivity(), mRecipeModel);
                rightButton.setImageResource(
                        mRecipeModel.isFavorite() ?
                                R.drawable.icon_star :
                                R.drawable.icon_star_disabled
                );
                if (mRecipeModelUpdater != null){
                    mRecipeModelUpdater.cancel(true);
                }
                mRecipeModelUpdater = new RecipeModelUpdater(getActivity(),mRecipeModel);
                mRecipeModelUpdater.executeOnExecutor(SWAsyncTask.THREAD_POOL_EXECUTOR);
                Toast.makeText(getActivity(), getText(mRecipeModel.isFavorite() ? R.string.favorite_add : R.string.favorite_delete),
                        Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Unregisters the keyboard listener and cancels every background task started by this fragment
     * before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        ((MainActivity)getActivity()).removeKeyboardShowListener(mKeyboardShowListener);
        if (mRecipeModelUpdater != null) {
            mRecipeModelUpdater.cancel(true);
        }
        if (mPrepareNoteModel != null) {
            mPrepareNoteModel.cancel(true);
        }
        if (mPrepareStepModels != null) {
            mPrepareStepModels.cancel(true);
        }
        if (mPrepareIngredientModels != null) {
            mPrepareIngredientModels.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * Made at most once, and only in portrait; the listener hands the panel the current recipe
     * whenever it asks.
     */
    private void createSharingPanel(){
        if (sharingPanel == null && Utils.isPortrait(getActivity())){
            sharingPanel = new SharingPanel(
                    LayoutInflater.from(getActivity()), mFrameLayout,
                    getActivity(), new SharingPanel.OnGetRecipeListener() {
                @Override
                public RecipeModel OnGetRecipe() {
                    return mRecipeModel;
                }
            }
            );
        }
    }

    private FrameLayout buildMainLayout(){
        mFrameLayout = new FrameLayout(getActivity());
        mFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return mFrameLayout;
    }

    /**
     * Tapping the tab that is already open does nothing, so its view is not rebuilt.
     */
    @Override
    public void onTabClick(TabBar tabBar, int index){
        if (index!=mCurrentIndex) {
            mCurrentIndex = index;
            setActiveView(mCurrentIndex);
        }
    }

    /**
     * Leaving the steps tab destroys the sharing panel. Only the steps tab allows rotation; each
     * branch asks MainActivity to apply the fragment's settings. The panel is made again on the
     * steps tab only once steps are loaded, so a first visit that must wait for loading shows it
     * after PrepareStepModels calls setSteps.
     */
    private void setActiveView(int index){
        if(index>0 && sharingPanel != null){
            sharingPanel.destroy();
            sharingPanel = null;
        }
        switch (index) {
            case 0:
                withRotationScreen = true;
                ((MainActivity) getActivity()).individualFragmentSettings(this);
                Utils.hideKeyboard(getActivity());
                setSteps();
                break;
            case 1:
                withRotationScreen = false;
                ((MainActivity) getActivity()).individualFragmentSettings(this);
                Utils.hideKeyboard(getActivity());
                setIngredients();
                break;
            case 2:
                ((MainActivity) getActivity()).individualFragmentSettings(this);
                withRotationScreen = false;
                setNotes();
                break;
        }
        if(index == 0 && sharingPanel == null && mSteps!=null){ // only for first tab
            createSharingPanel();
        }

    }

    /**
     * Keeps the tab content at index 0 below the frame's other children. The old content is
     * removed only when the count shows it is there: two children with no sharing panel, or more
     * than two. For example, a frame with one other child and no panel has 1 child, so nothing is
     * removed before the add. A null view only removes.
     */
    private void setActiveView(View view){
        if ((mFrameLayout.getChildCount()==2 && sharingPanel == null) || mFrameLayout.getChildCount()>2) {
            mFrameLayout.removeViewAt(0);
        }
        if (view != null) {
            mFrameLayout.addView(view, 0);
        }
    }


    /**
     * While the notes tab is open and the keyboard appears, the star is replaced by a ready button
     * that hides the keyboard and brings the star back.
     */
    public void notifyKeyboardShown(boolean isShow) {
        if (isShow && mCurrentIndex == 2) {
            mTopBar.clearButton(false);
            Button readyBtn = mTopBar.addDefaultButton(false);
            readyBtn.setText(getString(R.string.ready));
            readyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.hideKeyboard(getActivity());
                    mTopBar.clearButton(false);
                    setFavoriteBtn();
                }
            });
        }
    }

    /**
     * Adds the captured photo to the note when the camera returned OK. If the keyboard was open
     * when the photo button was pressed, the note is asked to show it again, passing whether a
     * photo was taken.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && getActivity()!=null && mNoteViewHolder != null) {
            mNoteViewHolder.addImageView(getActivity(), data);
        }
        if (savedKeyboardState) {
            mNoteViewHolder.showKeyboard(resultCode == Activity.RESULT_OK);
        }
    }

    public void onClick(View view){

    }

    @Override
    public void onPause() {
        saveNoteToDB();
        super.onPause();
    }

    /**
     * Reads the note from the layout on the UI thread, then writes in a background thread: an
     * empty note deletes its row and resets the id to -1, and a non-empty one is inserted and its
     * returned id kept.
     */
    private void saveNoteToDB() {
        if (mNoteViewHolder != null) {
            final Note note = mNoteViewHolder.getModelFromLayout(mRecipeModel);
            final boolean isEmpty = note.isEmpty();
            final Context context = getActivity().getApplicationContext();
            // The wrapped note takes the stored row's id, so the next save updates that row.
            final Note wrapped = mNoteViewHolder.getNoteModel();
            Thread t = new Thread() {
                @Override
                public void run() {
                    if (isEmpty) {
                        DbAdapter.deleteNote(context, note.getId());
                        wrapped.setId(-1);
                    } else {
                        wrapped.setId(DbAdapter.insertNote(context, note));
                    }
                }
            };
            t.start();
        }
    }

    /**
     * Saves the keyboard state for onActivityResult and opens the camera screen with no transition
     * animation; request code 0 is not checked on return.
     */
    public void onPhotoButtonPressed(View view) {
        savedKeyboardState = isKeyboardShown;
        Intent intent = new Intent(view.getContext(), TakePhotoActivity.class);
        startActivityForResult(intent, 0);
        getActivity().overridePendingTransition(0,0);
    }

    public void onPrevButtonPressed(View view) {

    }

    public void onNextButtonPressed(View view) {

    }

    /**
     * Needs an open notes tab, since it reads mNoteViewHolder without a null check.
     */
    public void onDelButtonPressed(View view) {
        final Note note = mNoteViewHolder.getModelFromLayout(mRecipeModel);
        final Context context = getActivity().getApplicationContext();
        Thread t = new Thread() {
            @Override
            public void run() {
                DbAdapter.deleteNote(context, note.getId());
            }
        };
        t.start();
        // The layout is cleared at once while the delete runs in the background; what is typed
        // next is stored as a new note.
        mNoteViewHolder.getNoteModel().setId(-1);
        mNoteViewHolder.removeAllContent();
    }

    /**
     * Live views take priority over cached fields: the note from the holder, the page from the
     * pager, the checks from the adapter. Steps and ingredients are stored only if loaded, so
     * after a restore a missing list is loaded again.
     */
    @Override
    public Bundle saveCurrentState() {
        Bundle bundle = new Bundle();
        bundle.putInt(CURRENT_TAB, mCurrentIndex);
        bundle.putParcelable(NOTE_MODEL, mNoteViewHolder == null ? mNoteModel : mNoteViewHolder.getNoteModel());
        bundle.putInt(PAGE_NUMBER, mProcessView == null ? mCurrentPage : mProcessView.getCurrentItem());
        if (mSteps != null) {
            bundle.putParcelableArrayList(STEPS_MODEL, mSteps);
        }
        if (mIngredients != null) {
            bundle.putParcelableArrayList(INGREDIENTS_MODEL, mIngredients);
        }
        if (mIngredientListAdapter != null) {
            bundle.putIntegerArrayList(CHECKED_INGS, mIngredientListAdapter.getCheckedIndexes());
        } else if (mCheckedIngredients != null) {
            bundle.putIntegerArrayList(CHECKED_INGS, mCheckedIngredients);
        }
        bundle.putParcelable(RECIPE_MODEL, mRecipeModel);
        bundle.putInt(PARENT_FRAGMENT, mParentFragmentCode);
        return bundle;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The same state is used for the system's instance state, which onCreateView reads back.
        outState.putAll(saveCurrentState());
        super.onSaveInstanceState(outState);
    }

    /**
     * Writes the recipe model to the database off the UI thread. It holds the application context
     * only, so no activity is kept by the task.
     */
    private static class RecipeModelUpdater extends SWAsyncTask<Object, Object, Object>{
        Context mContext;
        RecipeModel mRecipeModel;
        private RecipeModelUpdater(Context context, RecipeModel recipeModel){
            mContext = context.getApplicationContext();
            mRecipeModel = recipeModel;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            DbAdapter.updateRecipeModel(mContext,mRecipeModel);
            return null;
        }
        @Override
        protected void onPostExecute(Object o) {
            // Stub
        }
    }

    /**
     * Stores the chosen purchases in one DbAdapter call off the UI thread; the caller shows the
     * toast without waiting for the write.
     */
    public static class InsertPurchasesToDb  extends SWAsyncTask<Object, Object, Object> {
        private ArrayList<PurchaseModel> models;
        private Context mContext;
        public InsertPurchasesToDb(Activity activity, ArrayList<PurchaseModel> models){
            this.models = models;
            mContext = activity.getApplicationContext();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            DbAdapter.insertPurchaseList(mContext, models);
            return null;
        }
        @Override
        protected void onPostExecute(Object note) {
            // Stub
        }
    }

    /**
     * Loads the stored note for the recipe, or makes a new Note from the recipe when none exists.
     * The result is cached, and the notes view is built only if tab 2, whose index equals
     * MAIN_SEARCH, is still open.
     */
    class PrepareNoteModel extends SWAsyncTask<Object, Object, Note> {
        private RecipeModel mRecipeModel;
        private Context mContext;
        public PrepareNoteModel(Context context, RecipeModel recipeModel){
            mRecipeModel = recipeModel;
            mContext = context;
        }

        @Override
        protected Note doInBackground(Object[] objects) {
            Note note = DbAdapter.getNote(mContext, mRecipeModel.getId());
            if (note == null){
                note = new Note(mRecipeModel);
            }
            return note;
        }
        @Override
        protected void onPostExecute(Note note) {
            mNoteModel = note;
            if (mCurrentIndex == MAIN_SEARCH) {
                setNotes();
            }
        }
    }

    /**
     * Fetches the recipe's steps by their ids; a recipe with no id array asks for an empty array.
     */
    class PrepareStepModels extends SWAsyncTask<Object, Object, ArrayList<StepModel>> {

        @Override
        protected ArrayList<StepModel> doInBackground(Object[] objects) {
            long[] ids = mRecipeModel.getStepListIds();
            return DbAdapter.getStepListByIds(getActivity(), ids == null ? new long[0] : ids);
        }

        @Override
        protected void onPostExecute(ArrayList<StepModel> models) {
            if (models != null) {
                mSteps = models;
                // SEARCH is 0, the steps tab index. The pager is rebuilt only if the user is still
                // on the steps tab when loading ends. A null result leaves mSteps null, so the next
                // visit to the tab loads again.
                if (mCurrentIndex==SEARCH) {
                    setSteps();
                }
            }
        }
    }

    /**
     * Builds the full ingredient list from the recipe's formatted list. A null result leaves
     * mIngredients null, so the next visit loads again; the list is shown at once only if the
     * ingredients tab (index 1, equal to MAIN) is still open.
     */
    class PrepareIngredientModels extends SWAsyncTask<Object, Object, ArrayList<IngredientModel>> {
        @Override
        protected ArrayList<IngredientModel> doInBackground(Object[] objects) {
            return DbAdapter.getFullIngredientList(getActivity(), mRecipeModel.getFormatIngredientList());
        }

        @Override
        protected void onPostExecute(ArrayList<IngredientModel> models) {
            if (models != null) {
                mIngredients = models;
                if (mCurrentIndex==MAIN){
                    setIngredients();
                }
            }
        }
    }
}
