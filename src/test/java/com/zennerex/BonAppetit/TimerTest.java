/*
 * Opens the timer tab with the bottom bar's third button in setUp, then drives its two
 * NumberPickers and start button. Time moves by idling the main looper for a number of seconds.
 * The timer is read from BonAppetitApplication rather than the screen, and it goes on counting
 * while the activity is paused or destroyed. Tests check the button text and picker enabling while
 * running, that stopping freezes the count, and the reset in the top bar. They also check where
 * the end goes: a TimerDialog while the screen is shown, or otherwise a notification whose intent
 * reopens the timer.
 */
package com.zennerex.BonAppetit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.zennerex.BonAppetit.dialog.TimerDialog;
import com.zennerex.BonAppetit.fragment.TimerFragment;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The kitchen timer of the bottom bar's third tab (jobs J31). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TimerTest {

    /**
     * Set in setUp from the first MainActivity. Tests that open a new activity look at that
     * activity instead.
     */
    private MainActivity main;
    private NumberPicker minutes;
    private NumberPicker seconds;
    private Button start;

    @Before
    public void openTimer() throws Exception {
        AppHost.server();
        main = AppHost.start();
        // idle lets the tab's fragment transaction commit before the fragment and pickers are
        // looked up.
        main.findViewById(R.id.main_3).performClick();
        AppHost.idle();
        assertTrue(current() instanceof TimerFragment);
        minutes = (NumberPicker) main.findViewById(R.id.timer_min_picker);
        seconds = (NumberPicker) main.findViewById(R.id.timer_sec_picker);
        start = (Button) main.findViewById(R.id.timer_start_btn);
    }

    @Test
    public void setStartStopAndReset() throws Exception {
        minutes.setValue(1);
        seconds.setValue(30);
        start.performClick();
        assertTrue(app().getTimer().isRunning());
        assertEquals(main.getString(R.string.timer_stop), start.getText().toString());
        assertFalse(minutes.isEnabled());

        runClock(10);
        // 90 seconds less 10 leaves 80. A delta of 1 allows a tick to land on either side.
        assertEquals(80, minutes.getValue() * 60 + seconds.getValue(), 1);

        start.performClick();
        assertFalse(app().getTimer().isRunning());
        assertEquals(main.getString(R.string.timer_start), start.getText().toString());
        assertTrue(minutes.isEnabled());
        // Read after stopping; five more seconds must not change it.
        int stoppedAt = minutes.getValue() * 60 + seconds.getValue();
        runClock(5);
        assertEquals(stoppedAt, minutes.getValue() * 60 + seconds.getValue());

        // While the timer tab shows, the top bar's right button is the reset.
        Button reset = (Button) main.findViewById(R.id.topbar_right_button);
        assertEquals(main.getString(R.string.timer_reset), reset.getText().toString());
        reset.performClick();
        assertEquals(0, minutes.getValue());
        assertEquals(0, seconds.getValue());
    }

    @Test
    public void endWhileOnScreenShowsDialog() throws Exception {
        seconds.setValue(5);
        start.performClick();
        // Six seconds cover the 5 set plus one of slack.
        runClock(6);

        assertFalse(app().getTimer().isRunning());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("TimerDialogFragment") instanceof TimerDialog);
        assertEquals(0, seconds.getValue());
        assertEquals(main.getString(R.string.timer_start), start.getText().toString());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the screen shown, the end gives a dialog and no notification.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void endInBackgroundNotifiesAndOpensTimer() throws Exception {
        minutes.setValue(2);
        start.performClick();
        // The app goes to the background: nobody listens to the timer any more.
        AppHost.controller().pause();
        // 121 seconds: the 120 set plus one.
        runClock(121);

        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the notification the timer's end posts.
        Notification notification = shadowOf(nm).getNotification(1);
        assertNotNull(notification);
        assertEquals(main.getString(R.string.timer_notify), shadowOf(notification).getContentText().toString());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TimerDialogFragment"));

        PendingIntent pending = notification.contentIntent;
        Intent intent = shadowOf(pending).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Building MainActivity from the saved intent opens what a tap on the notification would,
        // and it must show the timer.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppHost.idle();
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TimerFragment);
    }

    @Test
    public void afterLeavingTheAppTheEndNotificationOpensTheTimer() throws Exception {
        seconds.setValue(5);
        start.performClick();
        main.onBackPressed();
        // Confirms the exit dialog, then drives the activity down to destroy. The timer must still
        // end and notify with no activity alive.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.controller().pause().stop().destroy();
        runClock(6);

        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppHost.idle();
        assertTrue(AppHost.shown(opened) instanceof TimerFragment);
    }

    @Test
    public void startAtZeroDoesNothingAndNextStartRuns() throws Exception {
        // With zero set, the click changes nothing and the pickers stay enabled.
        start.performClick();
        assertFalse(app().getTimer().isRunning());
        assertEquals(main.getString(R.string.timer_start), start.getText().toString());
        assertTrue(seconds.isEnabled());

        seconds.setValue(3);
        start.performClick();
        assertTrue(app().getTimer().isRunning());
        assertEquals(main.getString(R.string.timer_stop), start.getText().toString());
    }

    private BonAppetitApplication app() {
        return (BonAppetitApplication) RuntimeEnvironment.getApplication();
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Advances the main looper's clock and runs everything that falls due, which is what moves the
     * timer.
     */
    private static void runClock(int sec) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec));
    }
}
