/*
 * Sets a countdown on the timer shared through the application and shows its progress. On devices
 * where Utils.isAndroid3_0() holds, minutes and seconds come from NumberPickers; otherwise they
 * come from EditTexts with plus/minus buttons, and mMinPicker stays null to mark that mode.
 * getTime and setTime convert between the inputs and a total in seconds, clamped to 0–120 minutes
 * and 0–59 seconds. The fragment listens to the timer only between onResume and onPause, and
 * isTimerStarted decides which inputs setViewState enables.
 */
package com.zennerex.BonAppetit.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zennerex.BonAppetit.BonAppetitApplication;
import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.component.TopBar;
import com.zennerex.BonAppetit.util.BonAppetitTimer;
import com.zennerex.BonAppetit.util.Utils;

import net.simonvt.numberpicker.NumberPicker;

public class TimerFragment extends MainFragment implements View.OnClickListener,
        BonAppetitTimer.TimerListener {


    /**
     * This caps both the minute picker and the clamping, so the longest time is 120*60+59 = 7259
     * seconds.
     */
    private static final int MAX_MINUTES = 120;

    private NumberPicker mMinPicker;
    private NumberPicker mSecPicker;
    private EditText mMinEditText;
    private EditText mSecEditText;
    private Button mStartButton;
    View mRootView;

    /**
     * This mirrors the shared timer, and onResume reads it again because the timer can run or stop
     * while this fragment is paused.
     */
    private boolean isTimerStarted = false;

    public static TimerFragment getInstance(Bundle bundle) {
        final TimerFragment tf = new TimerFragment();
        tf.setArguments(bundle);
        return tf;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        initTopBar();
        if (Utils.isAndroid3_0()) {
            mRootView = inflater.inflate(R.layout.timer_layout, container, false);
            mMinPicker = (NumberPicker) mRootView.findViewById(R.id.timer_min_picker);
            mSecPicker = (NumberPicker) mRootView.findViewById(R.id.timer_sec_picker);
            initPicker(mMinPicker, MAX_MINUTES, R.string.timer_min);
            initPicker(mSecPicker, 59, R.string.timer_sec);
        } else {
            mRootView = inflater.inflate(R.layout.timer_layout_android_2, container, false);
            mMinEditText = (EditText) mRootView.findViewById(R.id.edit_text_min);
            mSecEditText = (EditText) mRootView.findViewById(R.id.edit_text_sec);

            // All four buttons share plusClick, which picks its step from the button id.
            mRootView.findViewById(R.id.button_plus_1).setOnClickListener(plusClick);
            mRootView.findViewById(R.id.button_plus_2).setOnClickListener(plusClick);
            mRootView.findViewById(R.id.button_minus_1).setOnClickListener(plusClick);
            mRootView.findViewById(R.id.button_minus_2).setOnClickListener(plusClick);
        }

        mStartButton = (Button) mRootView.findViewById(R.id.timer_start_btn);
        mStartButton.setOnClickListener(this);

        return mRootView;
    }

    private void initTopBar() {
        TopBar topBar = ((MainActivity) getActivity()).getTopBar();
        topBar.clearAll();

        Button resetBtn = topBar.addButton(false);
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The display is zeroed even if the timer was not running.
                setTime(0);
                stopTimer();
            }
        });
        resetBtn.setText(R.string.timer_reset);

        topBar.setCaption(R.string.timer_caption);
    }

    /**
     * setDisplayedValues needs one label per value from min to max, so there are maxValue+1
     * entries. For example, maxValue 59 gives 60 labels, "0 " plus the unit up to "59 " plus the
     * unit.
     */
    private void initPicker(NumberPicker picker, int maxValue, int unit) {
        picker.setMaxValue(maxValue);
        picker.setMinValue(0);
        picker.setFocusable(true);
        picker.setFocusableInTouchMode(true);

        String units = " " + getText(unit);
        String[] names = new String[maxValue + 1];
        for (int i = 0; i <= maxValue; i++)
            names[i] = Integer.toString(i) + units;

        picker.setDisplayedValues(names);
    }

    /**
     * While the timer runs the inputs are disabled, so the shown time can only change through
     * onTick, and the start button shows stop.
     */
    private void setViewState() {
        if (mMinPicker == null) {
            mMinEditText.setEnabled(!isTimerStarted);
            mSecEditText.setEnabled(!isTimerStarted);
            mRootView.findViewById(R.id.button_plus_1).setEnabled(!isTimerStarted);
            mRootView.findViewById(R.id.button_minus_1).setEnabled(!isTimerStarted);
            mRootView.findViewById(R.id.button_plus_2).setEnabled(!isTimerStarted);
            mRootView.findViewById(R.id.button_minus_2).setEnabled(!isTimerStarted);
        } else {
            mMinPicker.setEnabled(!isTimerStarted);
            mSecPicker.setEnabled(!isTimerStarted);
        }

        if (isTimerStarted) {
            mStartButton.setText(getResources().getString(R.string.timer_stop));
            mStartButton.setBackgroundResource(R.drawable.timer_stop);
        } else {
            mStartButton.setText(getResources().getString(R.string.timer_start));
            mStartButton.setBackgroundResource(R.drawable.timer_start);
        }
    }

    @Override
    public void onResume() {
        BonAppetitApplication app = (BonAppetitApplication) getActivity().getApplication();
        // The listener is added before the state is read, so this fragment receives the timer's
        // next tick.
        app.getTimer().addTimerListener(this);
        isTimerStarted = app.getTimer().isRunning();
        setViewState();
        super.onResume();
    }

    @Override
    public void onPause() {
        BonAppetitApplication app = (BonAppetitApplication) getActivity().getApplication();
        // After removal the timer no longer calls into this fragment while its views may be gone.
        app.getTimer().removeTimerListener(this);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.timer_start_btn:
                if (!isTimerStarted) {
                    startTimer();
                } else {
                    stopTimer();
                }
                break;
        }
    }

    private void startTimer() {
        int time = getTime();
        // A total of zero, for example 0 min and 0 sec, starts nothing and leaves the view as it
        // is.
        if (time != 0) {
            isTimerStarted = true;
            BonAppetitApplication app = (BonAppetitApplication) getActivity().getApplication();
            app.getTimer().startTimer(time);
            setViewState();
        }
    }

    private void stopTimer() {
        isTimerStarted = false;
        BonAppetitApplication app = (BonAppetitApplication) getActivity().getApplication();
        app.getTimer().stopTimer();
        setViewState();
    }

    /**
     * The step is in seconds, and the sum goes through getTime's clamp and then setTime. At 0:59,
     * plus_2 gives 60, shown as 1:00. At 0:00, minus_2 gives -1, shown as 0:00. At 120:59, plus_2
     * gives 7260, which is 121 minutes and is shown as 120:00.
     */
    private View.OnClickListener plusClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            int k = 0;
            switch (id) {
                case R.id.button_plus_1:
                    k = 60;
                    break;
                case R.id.button_minus_1:
                    k = -60;
                    break;
                case R.id.button_plus_2:
                    k = 1;
                    break;
                case R.id.button_minus_2:
                    k = -1;
                    break;

            }
            setTime(getTime() + k);
        }
    };

    @Override
    public void onTick(long sec) {
        // The timer's long is cast to int and shown as minutes and seconds.
        setTime((int) sec);
    }

    @Override
    public void onTimerCancel() {
        // The flag is reset before setViewState so the inputs are enabled again, and then the
        // display is zeroed.
        isTimerStarted = false;
        setViewState();
        setTime(0);
    }

    private int getTime() {
        int min = 0;
        int sec = 0;
        if (mMinPicker == null) {
            // Empty or non-numeric text leaves the value at 0. For example, "abc" minutes and "75"
            // seconds give 0 and then 59 after clamping, so the result is 59.
            try {
                min = Integer.parseInt(mMinEditText.getText().toString());
            } catch (NumberFormatException e) {
            }
            try {
                sec = Integer.parseInt(mSecEditText.getText().toString());
            } catch (NumberFormatException e) {
            }
        } else {
            min = mMinPicker.getValue();
            sec = mSecPicker.getValue();
        }
        if (min > MAX_MINUTES)
            min = MAX_MINUTES;
        if (min < 0)
            min = 0;
        if (sec > 59)
            sec = 59;
        if (sec < 0)
            sec = 0;

        return min * 60 + sec;
    }

    /**
     * Only the minutes are capped, so 7300 seconds is 121 min 40 s and is shown as 120:40.
     */
    private void setTime(int time) {
        if (time < 0)
            time = 0;
        int min = time / 60;
        int sec = time % 60;
        if (min > MAX_MINUTES)
            min = MAX_MINUTES;

        if (mMinPicker == null) {
            mMinEditText.setText(Integer.toString(min));
            mSecEditText.setText(Integer.toString(sec));
        } else {
            mMinPicker.setValue(min);
            mSecPicker.setValue(sec);
        }
    }

}
