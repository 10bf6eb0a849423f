/*
 * Lets the user choose recipe categories and a cooking-time limit, then starts a recipe search by
 * time. Categories come either from a CategoryRequesterTask or from a saved state, and fill a
 * CategoryListView inside a scroll view. The seek bar snaps its progress to steps of 12.5 and maps
 * each step to a time in 15-minute units, with the top step standing for MAX_TIME. Arguments
 * carrying the keys that saveCurrentState writes restore the checks and the time once the
 * categories arrive. During that restore, isFromState keeps the seek bar callback from overwriting
 * the restored time.
 */
package com.zennerex.BonAppetit.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.api.model.CategoryModel;
import com.zennerex.BonAppetit.component.TopBar;
import com.zennerex.BonAppetit.database.request_tools.CategoryRequesterTask;
import com.zennerex.BonAppetit.util.SWAsyncTask;
import com.zennerex.BonAppetit.util.Utils;
import com.zennerex.BonAppetit.widget.CategoryListView;

import java.util.ArrayList;

public class SearchByTimeCategoryFragment extends MainFragment implements SeekBar.OnSeekBarChangeListener, FragmentSaver, CategoryRequesterTask.RequestCategoryCallback
{

    private static final String CATEGORY_LIST = "category_list";
    private static final String CHECKED_LIST = "checked_list";
    private static final String TIME = "time";

    /**
     * Step k of the bar means 15k+15 minutes, so steps 0 to 7 give 15 to 120. Step 8, which equals
     * MAX_TIME_FOR_TV / TIME_STEP, stands for MAX_TIME and is labelled with MAX_TIME_FOR_TV.
     */
    private final int TIME_STEP = 15;
    private final float PROGRESS_STEP = 12.5F;
    private final int MAX_TIME = 130;
    private final int MAX_TIME_FOR_TV = 120;

    private CategoryListView mListView;
    private SeekBar mSeekBar;
    private ViewGroup mRootView;
    private TextView mTextViewLimit;
    private String mTemplateTextViewLimit;
    /**
     * Starts at 15, which matches progress 0 and the label set in onCreateView.
     */
    private int mTime = TIME_STEP;

    private Bundle args;
    /**
     * Set by setSeekBarState just before it changes the progress, then read and cleared in
     * onProgressChanged.
     */
    private boolean isFromState = false;

    private CategoryRequesterTask mCategoryRequesterTask;

    public static SearchByTimeCategoryFragment getInstance(Bundle args)
    {
        SearchByTimeCategoryFragment fragment = new SearchByTimeCategoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        initTopBar();
        mRootView = (ViewGroup)inflater.inflate(R.layout.search_time_fragment, container, false);
        assert mRootView != null;
        mTextViewLimit = (TextView)mRootView.findViewById(R.id.search_time_lim_textview);
        mTemplateTextViewLimit = getResources().getString(R.string.search_time_lim);
        // Replaces the placeholder and the '>' before it with '<' and the time, which gives the
        // label for the first step.
        mTextViewLimit.setText(mTemplateTextViewLimit.replace(">_1_", "<" + (TIME_STEP + "\n")));
        mSeekBar = (SeekBar)mRootView.findViewById(R.id.search_time_seekbar);
        // 13 is more than half a step, so one key press lands on the next step: 0+13 gives step 1
        // (progress 12), 12+13 gives step 2 (25), and 25+13=38 gives step 3 (37).
        mSeekBar.setKeyProgressIncrement((int)(PROGRESS_STEP + 1));
        mSeekBar.setOnSeekBarChangeListener(this);
        // Kept for onCategoriesGetted, which applies the checks and the time from it.
        args = getArguments();
        // Arguments take precedence. With them, categories are fetched and the checks and time are
        // applied in onCategoriesGetted. A state saved before the categories arrived holds no list,
        // so they are fetched as well.
        if (savedInstanceState != null && args == null && savedInstanceState.containsKey(CATEGORY_LIST))
        {
            // Rebuilds the list straight from the saved categories and checks, without a request.
            ScrollView scrollView = createScrollView(getActivity());
            ArrayList<CategoryModel> modelArrayList = savedInstanceState.getParcelableArrayList(CATEGORY_LIST);
            mListView = new CategoryListView(getActivity(), modelArrayList);
            mListView.setCheckedArray(savedInstanceState.getIntegerArrayList(CHECKED_LIST));
            scrollView.addView(mListView);
            mRootView.addView(scrollView);
        } else
        {
            // The task reports to onCategoriesGetted; onDestroyView cancels it.
            mCategoryRequesterTask = new CategoryRequesterTask(getActivity(), this);
            mCategoryRequesterTask.executeOnExecutor(SWAsyncTask.THREAD_POOL_EXECUTOR);
        }
        return mRootView;
    }

    private void initTopBar()
    {
        TopBar topBar = ((MainActivity)getActivity()).getTopBar();
        topBar.clearAll();
        topBar.setCaption(R.string.search_time);
        Button button = topBar.addButton(false);
        button.setText(R.string.search_find);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Does nothing until the categories are shown, because the recipe ids come from
                // the checked categories.
                if (mListView != null)
                {
                    Bundle args = new Bundle();
                    args.putInt("type_fragment", SearchRecipeFragment.TYPE_BY_TIME);
                    args.putString("recipe_ids", mListView.getCheckedCategoryRecipes());
                    args.putInt(TIME, mTime);

                    ((MainActivity)getActivity()).setActiveFragment(SearchRecipeFragment.getInstance(args), true);
                }
            }
        });
        topBar.addBackButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).setActiveFragment(SearchMainFragment.class.getName(), false);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The list and its checks are saved only once the categories are shown.
        if (mListView != null)
        {
            outState.putParcelableArrayList(CATEGORY_LIST, mListView.getContentList());
            outState.putIntegerArrayList(CHECKED_LIST, mListView.getCheckedArray());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Swallows the one callback fired by setSeekBarState, which has set the time already.
        if (isFromState)
        {
            isFromState = false;
            return;
        }
        // Snaps to the nearest step. Progress 40 gives 40 / 12.5 = 3.2, so step 3, progress 37
        // after truncation and a time of 60. Setting 37 calls back once more; that call rounds to
        // step 3 again and sets the same value, so no further callback follows.
        float step = Math.round(progress / PROGRESS_STEP);
        int roundedProgress = (int)(step * PROGRESS_STEP);
        seekBar.setProgress(roundedProgress >= 95 ? 100 : roundedProgress);
        // Step 8 sets MAX_TIME but shows MAX_TIME_FOR_TV. It replaces only the placeholder and
        // leaves the character before it, unlike the other steps.
        if (step == MAX_TIME_FOR_TV / TIME_STEP)
        {
            mTime = MAX_TIME;
            mTextViewLimit.setText(mTemplateTextViewLimit.replace("_1_", MAX_TIME_FOR_TV + "\n"));
        } else
        {
            mTime = TIME_STEP * (int)step + TIME_STEP;
            mTextViewLimit.setText(mTemplateTextViewLimit.replace(">_1_", "<" + mTime + "\n"));
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onDestroyView()
    {
        // Cancelling the task and dropping its callback keeps a late result from adding views to a
        // destroyed layout.
        if (mCategoryRequesterTask != null) 
        {
            mCategoryRequesterTask.cancel(true);
            mCategoryRequesterTask.removeCallback();
        }
        super.onDestroyView();
    }

    @Override
    public Bundle saveCurrentState()
    {
        // The category list is not stored and is fetched again on restore. Before it has arrived,
        // nothing is checked.
        Bundle state = new Bundle();
        state.putIntegerArrayList(CHECKED_LIST, mListView != null ? mListView.getCheckedArray() : new ArrayList<Integer>());
        state.putInt(TIME, mTime);
        return state;
    }

    /**
     * getActivity is null once the fragment is detached, and the result is then dropped.
     */
    @Override
    public void onCategoriesGetted(ArrayList<CategoryModel> categoryModels)
    {
        Context context = getActivity();
        if (context != null)
        {
            ScrollView scrollView = createScrollView(context);
            mListView = new CategoryListView(context, categoryModels);
            if (args != null)
            {
                mListView.setCheckedArray(args.getIntegerArrayList(CHECKED_LIST));
                // Restores the time and moves the bar to the matching step after the list exists.
                setSeekBarState(args.getInt(TIME));
            }
            scrollView.addView(mListView);
            mRootView.addView(scrollView);
        }
    }

    private void setSeekBarState(int time)
    {
        mTime = time;
        // Inverse of the time formula. 60 gives (60-15)/15=3 and progress 37; MAX_TIME is step 8.
        int step = mTime == MAX_TIME ? MAX_TIME_FOR_TV / TIME_STEP : (mTime - TIME_STEP) / TIME_STEP;
        int progress = (int)(step * PROGRESS_STEP);
        progress = progress >= 95 ? 100 : progress;
        // The bar calls back only when its progress changes.
        isFromState = progress != mSeekBar.getProgress();
        mSeekBar.setProgress(progress);
        if (mTime == MAX_TIME)
            mTextViewLimit.setText(mTemplateTextViewLimit.replace("_1_", MAX_TIME_FOR_TV + "\n"));
        else 
            mTextViewLimit.setText(mTemplateTextViewLimit.replace(">_1_", "<" + mTime + "\n"));
    }

    /**
     * The scroll view fills the remaining height even when the list is shorter, and its negative
     * top margin shifts it up by 4 dp.
     */
    private static ScrollView createScrollView(Context context)
    {
        ScrollView scrollView = new ScrollView(context);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        param.topMargin = Utils.DPtoPixels(context, -4);
        param.gravity = Gravity.TOP;
        scrollView.setLayoutParams(param);
        scrollView.setFillViewport(true);
        return scrollView;
    }
}
