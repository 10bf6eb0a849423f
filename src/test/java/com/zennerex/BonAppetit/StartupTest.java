/*
 * Launches through AppHost and checks the main screen's shell. It covers which fragment each
 * bottom tab shows, how the tabs keep separate stacks, the exit question on Back, the
 * no-connection alert, the splash hand-off, the launch-counted rate prompt, and hiding the bottom
 * bar when the window shrinks. Every test begins in setUp, which takes the application context and
 * calls AppHost.server() before any start. Connectivity is faked by setting a NetworkInfo on the
 * ConnectivityManager's shadow and then sending CONNECTIVITY_ACTION broadcasts. The main looper is
 * idled after each broadcast so the receivers run before the assertions.
 */
package com.zennerex.BonAppetit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.zennerex.BonAppetit.activity.RatemeActivity;
import com.zennerex.BonAppetit.activity.SplashActivity;
import com.zennerex.BonAppetit.fragment.CategoryFragment;
import com.zennerex.BonAppetit.fragment.RecipesListFragment;
import com.zennerex.BonAppetit.fragment.ShoppingFragment;
import com.zennerex.BonAppetit.fragment.TimerFragment;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ReportingInteractionMode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and the main screen's shell: tabs, Back, the no-connection alert, the rate prompt
 * and the keyboard.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * The rate prompt's launch counter in default shared preferences. Tests seed it before a
     * start: from 4 the very next start shows the prompt, and from 3 the start after next does.
     */
    private static final String LAUNCH_COUNT = "rateme_launch_count";

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppHost.server();
    }

    @Test
    public void theStartOpensTheCategoriesOfTheBundledData() throws Exception {
        MainActivity main = AppHost.start();

        assertTrue(AppHost.shown(main) instanceof CategoryFragment);
        List<String> captions = new ArrayList<>(AppHost.tiles(main).keySet());
        // Relies on AppHost.tiles giving its keys in the screen's order, so index 0 is the first
        // tile.
        assertEquals("Магазин", captions.get(0));
        assertTrue(captions.containsAll(Arrays.asList("Супы", "Салаты", "Выпечка и десерты")));
    }

    @Test
    public void crashReportingIsSetUpInToastMode() throws Exception {
        AppHost.start();

        ACRAConfiguration config = ACRA.getConfig();
        // The configuration is read after start() because it is set up during the app's start. In
        // TOAST mode, the user sees only a toast with the given text resource.
        assertEquals(ReportingInteractionMode.TOAST, config.mode());
        assertEquals(R.string.acra_toast_text, config.resToastText());
        assertEquals("http://crashreports.example/", config.formUri());
        assertEquals("BonAppetit", ACRA.getErrorReporter().getCustomData("PROJECT_NAME"));
    }

    @Test
    public void eachTabKeepsItsOwnScreenStack() throws Exception {
        MainActivity main = AppHost.start();
        tapTile(main, "Супы");
        assertTrue(AppHost.shown(main) instanceof RecipesListFragment);
        // This list is the recipes screen's list. Its count of 3 is checked again after the tab
        // round trip to show that the same screen came back.
        assertEquals(3, ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount());

        AppHost.tapTab(main, 1);
        assertTrue(AppHost.shown(main) instanceof ShoppingFragment);
        AppHost.tapTab(main, 2);
        assertTrue(AppHost.shown(main) instanceof TimerFragment);

        // Returning to tab 0 shows the recipes list, not the categories root, so the stack
        // survived the visits to tabs 1 and 2.
        AppHost.tapTab(main, 0);
        assertTrue(AppHost.shown(main) instanceof RecipesListFragment);
        assertEquals(3, ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount());
        // Tapping the tab shown clears its stack down to its root.
        AppHost.tapTab(main, 0);
        assertTrue(AppHost.shown(main) instanceof CategoryFragment);
    }

    @Test
    public void backAsksBeforeClosingTheApp() throws Exception {
        MainActivity main = AppHost.start();

        main.onBackPressed();
        // getLatestAlertDialog returns the last alert built, so it is read right after
        // onBackPressed, before anything else can show one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.main_activity_close_message), shadowOf(dialog).getMessage().toString());
        // The negative button keeps the app open. idle runs the posted click handling before the
        // finishing check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // The positive button confirms, and the activity finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOnAScreenWithABackButtonGoesBackWithoutAsking() throws Exception {
        MainActivity main = AppHost.start();
        tapTile(main, "Супы");
        // Clears Robolectric's record of dialogs shown so far, so the null check below sees only
        // what Back produced.
        ShadowDialog.reset();

        main.onBackPressed();
        AppHost.idle();

        assertTrue(AppHost.shown(main) instanceof CategoryFragment);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theNoConnectionAlertShowsOnceUntilTheConnectionComesBack() throws Exception {
        MainActivity main = AppHost.start();
        // A fresh start with a connection shows no dialog yet.
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        setConnected(false);
        // The shadow reports DISCONNECTED and the broadcast carries EXTRA_NO_CONNECTIVITY, so the
        // app sees a loss.
        broadcastConnectivity(true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(context.getString(R.string.no_connection),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // A second loss broadcast after dismissing adds no dialog, and the count stays at 1.
        broadcastConnectivity(true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // A broadcast of a working connection clears it; the next loss shows it again.
        setConnected(true);
        broadcastConnectivity(false);
        setConnected(false);
        broadcastConnectivity(true);
        // The count is 2: the first alert and this one.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theNoConnectionAlertShowsWhenTheAppComesBackFromTheBackground() throws Exception {
        AppHost.start();
        // Goes into the background the way the system does, saving state before stop. The
        // connection is cut while the app is stopped, so only the way back can notice it.
        AppHost.controller().pause().saveInstanceState(new Bundle()).stop();
        setConnected(false);

        // Restart and resume with no broadcast sent, so the alert can only come from the resume
        // path.
        AppHost.controller().restart().resume();
        AppHost.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(context.getString(R.string.no_connection), shadowOf((AlertDialog) dialog).getMessage().toString());
    }

    @Test
    public void aLaunchAfterTheStartGoesOnToTheMainScreenAndClosesTheSplash() throws Exception {
        AppHost.start();

        // A second SplashActivity while main already runs. setup() drives it through create, start
        // and resume.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // getNextStartedActivity takes the next intent that the shadow recorded for the splash.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withNoConnectionTheAlertShowsAtTheStart() throws Exception {
        // The connection is cut before the start, so the alert comes from the launch itself, and
        // the categories screen still opens under it.
        setConnected(false);

        MainActivity main = AppHost.start();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.no_connection), shadowOf((AlertDialog) dialog).getMessage().toString());
        assertTrue(AppHost.shown(main) instanceof CategoryFragment);
    }

    @Test
    public void theRatePromptOpensTheStorePage() throws Exception {
        // Seeded at 4, so this start brings the prompt.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(LAUNCH_COUNT, 4).apply();
        MainActivity main = AppHost.start();

        RatemeActivity rateme = AppHost.startNext(main, RatemeActivity.class);
        // button1 is the rate choice. It must start a VIEW intent on the market details URI built
        // from the package name resource.
        rateme.findViewById(R.id.button1).performClick();

        Intent store = shadowOf(rateme).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + context.getString(R.string.google_play_package_name), store.getDataString());
        assertTrue(rateme.isFinishing());
        // Rating stores -1 in the counter, unlike Later, which stores 0.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(context).getInt(LAUNCH_COUNT, 0));
    }

    @Test
    public void theRatePromptComesEveryFifthStartUntilDeclinedForGood() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(LAUNCH_COUNT, 3).apply();
        // From 3, this start shows nothing. The next start, just below, shows the prompt.
        assertNull(shadowOf(AppHost.start()).getNextStartedActivity());

        // "Later" closes it and the counting goes on.
        RatemeActivity rateme = AppHost.startNext(AppHost.start(), RatemeActivity.class);
        rateme.findViewById(R.id.button2).performClick();
        assertTrue(rateme.isFinishing());
        // Later resets the counter to 0, so the counting starts over.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt(LAUNCH_COUNT, -1));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(LAUNCH_COUNT, 4).apply();
        rateme = AppHost.startNext(AppHost.start(), RatemeActivity.class);
        // button3 declines for good. It starts no store intent, and the five further starts,
        // enough to reach the prompt again, bring none.
        rateme.findViewById(R.id.button3).performClick();
        assertTrue(rateme.isFinishing());
        assertNull(shadowOf(rateme).getNextStartedActivity());
        for (int i = 0; i < 5; i++) {
            assertNull(shadowOf(AppHost.start()).getNextStartedActivity());
        }
    }

    @Test
    public void theBottomBarHidesWhileTheKeyboardIsUp() throws Exception {
        MainActivity main = AppHost.start();
        View root = main.findViewById(R.id.main_layout);
        View bottomBar = main.findViewById(R.id.main_bottom_bar);
        int width = root.getWidth();
        int height = root.getHeight();
        assertEquals(View.VISIBLE, bottomBar.getVisibility());

        // The window shrinks to half its height for the keyboard, then grows back.
        resize(root, width, height / 2);
        // The bar becomes GONE rather than INVISIBLE, so it also gives up its space.
        assertEquals(View.GONE, bottomBar.getVisibility());
        resize(root, width, height);
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
    }

    /**
     * Resizes the view the way a window resize would. The EXACTLY specs force the given size, and
     * measure must come before layout because layout uses the measured size.
     */
    private static void resize(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * Sets a Wi-Fi NetworkInfo whose detailed and coarse states agree, so either one read gives
     * the same answer. The tests still send a broadcast, or resume, before expecting the app to
     * react.
     */
    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * When noConnectivity is true, EXTRA_NO_CONNECTIVITY is added; otherwise the extra is left out
     * rather than put as false. idle runs the receivers before the caller asserts.
     */
    private void broadcastConnectivity(boolean noConnectivity) throws InterruptedException {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (noConnectivity) {
            intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        }
        context.sendBroadcast(intent);
        AppHost.idle();
    }

    /**
     * Taps the tile with the given caption. An unknown caption gets null from the map and fails
     * with NullPointerException.
     */
    private static void tapTile(MainActivity main, String caption) throws Exception {
        AppHost.tiles(main).get(caption).performClick();
        AppHost.idle();
    }
}
