/*
 * Hosts every screen in one content frame between a top bar and a bottom bar, swapping
 * MainFragment instances in it as the user moves between bottom-bar tabs. Each tab maps to a stack
 * id, and the application-wide FragmentDataBackUp keeps, per stack, the last fragment and saved
 * Bundles keyed by fragment class name, so switching tabs can restore where the user was. A
 * connectivity receiver and onResume share static flags so the no-connection alert is shown once
 * per outage. The activity also relays keyboard visibility to listeners, shows a dialog when the
 * shared timer is cancelled, and forwards activity results to InApUtils.
 */
package com.zennerex.BonAppetit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zennerex.BonAppetit.activity.RatemeActivity;
import com.zennerex.BonAppetit.component.BottomBar;
import com.zennerex.BonAppetit.component.TopBar;
import com.zennerex.BonAppetit.dialog.InfoDialog;
import com.zennerex.BonAppetit.dialog.TimerDialog;
import com.zennerex.BonAppetit.fragment.CategoryFragment;
import com.zennerex.BonAppetit.fragment.FragmentSaver;
import com.zennerex.BonAppetit.fragment.MainFragment;
import com.zennerex.BonAppetit.fragment.NoteEditFragment;
import com.zennerex.BonAppetit.fragment.NoteListFragment;
import com.zennerex.BonAppetit.fragment.RecipeFragment;
import com.zennerex.BonAppetit.fragment.SearchMainFragment;
import com.zennerex.BonAppetit.fragment.ShoppingFragment;
import com.zennerex.BonAppetit.fragment.TimerFragment;
import com.zennerex.BonAppetit.util.BonAppetitTimer;
import com.zennerex.BonAppetit.util.FragmentDataBackUp;
import com.zennerex.BonAppetit.util.InApUtils;
import com.zennerex.BonAppetit.util.Utils;
import com.zennerex.BonAppetit.view.DetectKeyboardLayout;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements BonAppetitTimer.TimerListener {

	/**
	 * Static, so it outlives recreation of the activity within the process. Only the exit
	 * confirmation sets it back to true, which makes the next onCreate open tab 0 and call
	 * RatemeActivity.show again.
	 */
	private static boolean isFirstStart = true;
	public static final String CURRENT_STACK = "current_stack";
	public static final String IS_PACKAGE_UPDATED = "is_package_updated";

	public static final String TIMER_NOTIFY = "timer_notify";
	/**
	 * Stack id of the current tab as returned by getStackId, where -1 is the timer tab, which has
	 * no backed-up stack. It is saved under CURRENT_STACK so it survives recreation.
	 */
	private int mCurrentStack = 0;
	private boolean isPackageStatusGetted = false;

	/**
	 * Shared by the receiver and onResume. It records a known outage, while isAlertDialogShown
	 * prevents a second alert for the same outage and isNetCheckingComplete tells the receiver
	 * that onResume has done its own check.
	 */
	private static boolean isConnRefused = false;

	public static final int FAV_RECIPE_LOADER = 0;
	public static final int HISTORY_RECIPE_LOADER = 1;
	public static final int BEST_RECIPE_LOADER = 2;
	public static final int NOTE_LOADER = 3;
	public static final int RECIPE_NOTE_LOADER = 4;
	public static final int SHOP_LOADER = 5;
	private FragmentDataBackUp mBackUpFragment;
	
	private TopBar mTopBar;
	private BottomBar mBottomBar;

    private boolean isPaused = false;

	/**
	 * Notified on each keyboard change reported by the root layout. The activity holds these
	 * references until removeKeyboardShowListener is called.
	 */
	private ArrayList<KeyboardShowingListener> mKeyboardShowingListeners = new ArrayList<KeyboardShowingListener>();

    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while paused and until onResume has checked the network
            // itself, so the alert only appears while the activity is in the foreground.
            if (isPaused || !isNetCheckingComplete) {
                return;
            }

            //check for connection error
            if (intent.getExtras() != null && intent.getExtras().containsKey(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                // Only the first no-connectivity broadcast of an outage shows the alert. Later
                // ones are skipped until a broadcast without the extra clears isConnRefused.
                if (!isConnRefused) {
                    isConnRefused = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    isAlertDialogShown = false;
                    showNotConnectionAlert();
                }
            } else {
                // A broadcast without the extra counts as connected again, which re-arms the alert
                // for the next outage.
                isConnRefused = false;
                isAlertDialogShown = false;
            }
        }
    };

    private static boolean isNetCheckingComplete = false;

    private static boolean isAlertDialogShown = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Restored before init and the first-start branch so the bottom-bar listener compares
        // against the stack that was active before recreation.
        if(savedInstanceState != null){
            mCurrentStack = savedInstanceState.getInt(CURRENT_STACK);
        }
        
		init();
        getWindow().setBackgroundDrawableResource(R.drawable.bkgnd);
        IntentFilter networkStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // activity instance.
        registerReceiver(mNetworkStateReceiver,networkStateFilter);

        // Taken from the Application so backed-up fragment state outlives activity recreation. It
        // must be set before the first-start branch, whose onChange call uses it.
        mBackUpFragment = ((BonAppetitApplication)getApplication()).getBackUpFragment();

        if(isFirstStart){
            isFirstStart = false;
            // Shows the tab 0 root on first launch. Otherwise, onResume rebuilds the selected tab
            // only if the content frame is empty.
            onBottomBarChangeListener.onChange(0);
            mBottomBar.setSelectedIndex(0);
            RatemeActivity.show(this);
        }

        //open timer when started from timer notification, after the first start's root
        if(getIntent() != null && getIntent().getIntExtra(TIMER_NOTIFY, -1)>0){
        	setActiveFragment(TimerFragment.getInstance(null));
        }
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        isAlertEnabled = false;
        outState.putInt(CURRENT_STACK, mCurrentStack);
        super.onSaveInstanceState(outState);
    }

    public TopBar getTopBar() {
		return mTopBar;
	}

	public void setBarsVisible(boolean value) {
		mTopBar.getView().setVisibility(value ? View.VISIBLE : View.GONE);
		mBottomBar.setVisibility(value);
	}
	
	private void init(){
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root of R.layout.main is cast to DetectKeyboardLayout, so main_layout must be that
        // view type or this throws ClassCastException.
        ViewGroup rootContainer = (ViewGroup)findViewById(R.id.main_layout);
        ((DetectKeyboardLayout)rootContainer).setOnChangeListener(new DetectKeyboardLayout.OnChangeListener() {
            @Override
            public void onChange(boolean isShow) {
                if (mBottomBar != null){
                    MainFragment mainFragment = getCurrentFragment();
                    if (mainFragment instanceof RecipeFragment){
                        ((RecipeFragment)mainFragment).notifyKeyboardShown(isShow);
                    }
                    // When the keyboard hides on a fragment that has no bottom bar, isShow is
                    // forced to true so the bar stays hidden. The keyboard listeners below also
                    // receive this adjusted value.
                    if (!isShow && mainFragment!=null && !mainFragment.isWithBottomBar()) {
                        isShow = true;
                    }
                    mBottomBar.setVisibility(!isShow);
                }
                for (KeyboardShowingListener listener : mKeyboardShowingListeners) {
                    listener.keyboardChangeStatus(isShow);
                }
            }
        });
        mTopBar = new TopBar(inflater,rootContainer);

        mBottomBar = new BottomBar(inflater,rootContainer);
        mBottomBar.setOnChangeListener(onBottomBarChangeListener);

        // Anchors the content frame below main_top_bar and above main_bottom_bar so fragments fill
        // only the space between the bars.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.content_frame).getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.main_top_bar);
        params.addRule(RelativeLayout.ABOVE, R.id.main_bottom_bar);
	}

    public void addKeyboardShowListener(KeyboardShowingListener listener){
        mKeyboardShowingListeners.add(listener);
    }

    public void removeKeyboardShowListener(KeyboardShowingListener listener){
        mKeyboardShowingListeners.remove(listener);
    }

	@Override
	protected void onResume() {
		super.onResume();

        isPaused = false;
        // Re-enabled here because onSaveInstanceState turns it off, also when the activity is only
        // stopped and not recreated. Showing a dialog fragment after state is saved throws
        // IllegalStateException.
        isAlertEnabled = true;
		((BonAppetitApplication)getApplication()).getTimer().addTimerListener(this);

		// Checks the network directly on resume because broadcasts were ignored while paused. A
		// known outage shows the alert right away.
		isConnRefused = !Utils.isNetworkAvailable(getApplicationContext());
        if(!isConnRefused){
            isAlertDialogShown = false;
        }else{
            showNotConnectionAlert();
        }
        isNetCheckingComplete = true;

        // If the frame is empty but a tab is selected, the listener rebuilds that tab. Because the
        // stack id is unchanged, it clears the stack's saved state and shows the root.
        if (getCurrentFragment() == null && mBottomBar.getSelectedIndex()>=0) {
            onBottomBarChangeListener.onChange(mBottomBar.getSelectedIndex());
        }
	}

    public void showNotConnectionAlert(){
        // All three must hold: the activity is in the foreground, no alert is up for this outage,
        // and the network is known to be down.
        if(!isPaused && !isAlertDialogShown && isConnRefused){
            showAlert(getString(R.string.no_connection));
            isAlertDialogShown = true;
        }
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        unregisterReceiver(mNetworkStateReceiver);

	}
	
	@Override
	protected void onPause() {
		super.onPause();

        // Resetting these lets the next onResume show the alert again and makes the receiver
        // ignore broadcasts until that check has run. The timer listener added in onResume is
        // removed here, so onTimerCancel only fires while resumed.
        isPaused = true;
        isAlertDialogShown = false;
        isNetCheckingComplete = false;

		((BonAppetitApplication)getApplication()).getTimer().removeTimerListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

	}		
	
	@Override
	public void onBackPressed() {
		// The TopBar handles back first, and the exit confirmation appears only when it returns
		// false.
		if(!getTopBar().onBackPressed()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.main_activity_close_title);
			builder.setMessage(R.string.main_activity_close_message);		
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok, new  DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
                    // Resets the static flag so the next launch in this process starts again at
                    // tab 0.
                    isFirstStart = true;
					finish();
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	//special block for background data in specific fragments

	public void saveCurrentFragmentState(){
		// Only fragments implementing FragmentSaver have their state stored, keyed by the current
		// stack id and the fragment class name.
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (currentFragment instanceof FragmentSaver){
            mBackUpFragment.putData(mCurrentStack, currentFragment.getClass().getName(), ((FragmentSaver)currentFragment).saveCurrentState());
        }
	}

	public void removeCurrentFragmentState(){
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (currentFragment != null) {
            // Drops any stored state for the current fragment under the current stack, so leaving
            // without saving discards it.
            mBackUpFragment.deleteState(mCurrentStack, currentFragment.getClass().getName());
        }
	}

	/**
	 * Shows the last fragment stored under this class name for the current stack, and does nothing
	 * when none is stored.
	 */
	public void setActiveFragment(String fragmentName, boolean withSave) {
		MainFragment fragment = (MainFragment)mBackUpFragment.pollFragment(fragmentName, mCurrentStack);
        if (fragment != null){
			setActiveFragment(fragment, withSave);
        }
	}
	
	public void setActiveFragment(MainFragment fragment) {
		setActiveFragment(fragment, false);
	}

	public void setActiveFragment(MainFragment fragment, boolean withSave){
		if(fragment == null)
			return;
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Selecting the fragment class already shown does nothing, so repeated taps don't rebuild
		// it. NoteEditFragment is exempt, so one note editor can replace another.
		if(currentFragment != null && currentFragment.getClass() == fragment.getClass() && fragment.getClass() != NoteEditFragment.class)
			return;
		//save or remove old state in current fragment
		if(withSave){
			// State for the outgoing fragment is saved or discarded before the incoming one is
			// looked up.
			saveCurrentFragmentState();
		}else{
			removeCurrentFragmentState();
		}
        //load frag state
        if (mCurrentStack >= 0){
            Bundle state = mBackUpFragment.pollData(fragment.getClass().getName(), mCurrentStack);
            if (state != null)
            {
                Bundle args = fragment.getArguments();
                if (args == null) {
                    args = state;
                }else{
                    // Saved state is merged into the existing arguments, so a stored key
                    // overwrites an argument of the same name.
                    args.putAll(state);
                }
                fragment.setArguments(args);
            }
        }
		//activate new fragment and setup
        Utils.hideKeyboard(this);
		// Bar visibility and orientation come from the incoming fragment and are applied before
		// the replace is committed.
		individualFragmentSettings(fragment);
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

    private MainFragment getCurrentFragment(){
        // Assumes every fragment placed in content_frame is a MainFragment, and returns null when
        // the frame is empty.
        return (MainFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
	
	public void individualFragmentSettings(MainFragment fragment) {
		mBottomBar.setVisibility(fragment.isWithBottomBar());
		setRequestedOrientation(fragment.isWithRotationScreen() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	BottomBar.OnChangeListener onBottomBarChangeListener = new BottomBar.OnChangeListener() {
		@Override
		public void onChange(int selectedIndex) {
            // Example: on stack 0, tapping index 3 gives stack 2, so the current state is saved
            // and the last fragment stored for stack 2 is shown, or NoteListFragment if none.
            // Tapping index 2 gives -1, so nothing is polled and TimerFragment is shown.
            int selectedId = getStackId(selectedIndex);
            if (selectedId == mCurrentStack){
                //if stack is not changed just clear state and return root fragment
                mBackUpFragment.clearState(mCurrentStack);
                setActiveFragment(instanceRootFragment(selectedIndex),false);
            }else{
                //save current state
                saveCurrentFragmentState();
                mCurrentStack = selectedId;
                //if stack is changed, return root or last fragment
                if(mCurrentStack >= 0){
                    MainFragment fragment = (MainFragment) mBackUpFragment.pollFragment(mCurrentStack);
                    if (fragment != null){
                        setActiveFragment(fragment, false);
                        return;
                    }
                }
                //if last fragment not exist or is not local stack fragment return root fragment for chosen stack
                setActiveFragment(instanceRootFragment(selectedIndex),false);
            }
		}
	};

	private int getStackId(int selectedBarItem) {
		// Indices 0 and 1 keep their value and 3 and 4 become 2 and 3. Index 2, or anything above
		// 4, becomes -1, and a negative index is returned unchanged.
		return selectedBarItem != 2 && selectedBarItem <= 4 ?
				selectedBarItem == 3 || selectedBarItem == 4 ? selectedBarItem - 1 : selectedBarItem
				: -1;
	}

	private MainFragment instanceRootFragment(int index) {
		MainFragment fragment = null;
		// An index outside 0 to 4 leaves the fragment null, which setActiveFragment ignores.
		switch (index) {
		case 0:
			fragment = CategoryFragment.getInstance(null);
			break;
		case 1:
			fragment = ShoppingFragment.getInstance(null);
			break;
		case 2:
			fragment = TimerFragment.getInstance(null);
			break;
		case 3:
			fragment = NoteListFragment.getInstance(null);
			break;
		case 4:
			fragment = SearchMainFragment.getInstance(null);
			break;
		}
		return fragment;
	}

	@Override
	public void onTick(long sec) {
	}

	@Override
	public void onTimerCancel() {
		// Shown when the shared timer reports cancellation. This activity only receives that
		// callback while it is registered between onResume and onPause.
		DialogFragment dialog = new TimerDialog();
		dialog.show(getSupportFragmentManager(), "TimerDialogFragment");
	}

    /**
     * isAlertVisible limits showAlert to one info dialog at a time and is cleared by the dialog's
     * close listener. isAlertEnabled is off from onSaveInstanceState until the next onResume.
     */
    private boolean isAlertVisible = false;
    private boolean isAlertEnabled = true;

    public void showAlert(String msg) {
        if (!isAlertVisible && isAlertEnabled) {
            InfoDialog dialog = InfoDialog.getInstance(msg);
            dialog.setDialogCloseListener(new InfoDialog.OnDialogCloseListener() {
                @Override
                public void onClose(InfoDialog infoDialog) {
                	isAlertVisible = false;
                }
            });
            dialog.show(getSupportFragmentManager(), "info");
            isAlertVisible = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to InApUtils after the default handling.
        InApUtils.result(requestCode, resultCode, data);
    }

    /**
     * Callers register through addKeyboardShowListener and must call removeKeyboardShowListener to
     * stop receiving changes.
     */
    public interface KeyboardShowingListener{
		void keyboardChangeStatus(boolean isShown);
	}
}
