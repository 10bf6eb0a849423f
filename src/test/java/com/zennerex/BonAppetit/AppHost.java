/*
 * Test helper that runs the whole app under Robolectric and lets tests drive it like a user.
 * server() starts a local content server once and points the app at it through a system property.
 * start() clears the static state a new process would not have, runs SplashActivity until it hands
 * over, and builds the MainActivity it asked for. idle() and advance() move the main looper
 * forward after actions, and the other helpers find views, tap tabs, rows and tiles, lay out a
 * window or rotate the device. The last MainActivity controller is kept in a static field, so
 * turn() and controller() refer to the latest start().
 */
package com.zennerex.BonAppetit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerex.BonAppetit.activity.SplashActivity;
import com.zennerex.BonAppetit.api.ApiManager;
import com.zennerex.BonAppetit.component.BottomBar;
import com.zennerex.BonAppetit.imagecache_lite.ImageLoader;
import com.zennerex.BonAppetit.view.CategoryMenuImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import server.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start under Robolectric: it launches SplashActivity, lets the app's
 * background work run, and starts the activity the app asks for, as a device would.
 */
public final class AppHost {
    public static final String API_HOST = "bonappetit.api.host";
    private static final long TIMEOUT_MS = 30000;

    private static ContentServer server;
    private static ActivityController<MainActivity> mainController;

    private AppHost() {
    }

    /** Starts the content server stand-in once per JVM and points the app at it. */
    public static ContentServer server() throws Exception {
        // One server serves every test in the JVM until stopServer() drops it.
        if (server == null) {
            server = ContentServer.start(0);
        }
        // Set on every call, so a property changed in between is restored to the running server's
        // port.
        System.setProperty(API_HOST, "http://127.0.0.1:" + server.getPort());
        return server;
    }

    /** Launches the app as a fresh process would and returns the MainActivity it opens. */
    public static MainActivity start() throws Exception {
        resetProcessState();
        final AtomicBoolean synced = new AtomicBoolean();
        Context context = RuntimeEnvironment.getApplication();
        // Registered before SplashActivity starts, so a sync broadcast sent during its setup is
        // not missed.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                synced.set(true);
            }
        }, new IntentFilter(ApiManager.INTENT_FILTER_CALLBACK));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Waits for both the hand-over intent and the sync broadcast, up to 30 s; only a missing
        // intent fails, while a missing broadcast just ends the wait at the timeout.
        while ((next == null || !synced.get()) && System.currentTimeMillis() < end) {
            idle();
            if (next == null) {
                // Asked only until found, since the shadow hands out each started intent once.
                next = shadowOf(splash).getNextStartedActivity();
            }
        }
        if (next == null) {
            throw new AssertionError("SplashActivity started no activity");
        }
        // Built from the splash's own intent, so MainActivity sees the same extras it would on a
        // device.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        mainController = main;
        idle();
        return main.get();
    }

    /** Runs what the main looper holds, giving the app's worker threads a moment first. */
    public static void idle() throws InterruptedException {
        // Sleeping before each pass gives worker threads time to post to the main looper; five
        // passes take at least 100 ms.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the activity that {@code from} asked for last, as the system would. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A start of any other class, or no start at all, fails with the intent that was found.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected a start of " + type.getSimpleName() + " but got " + intent);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    // ---- Screens: what the main activity shows ----

    /** The fragment the main activity's content frame shows. */
    public static Fragment shown(MainActivity main) {
        // Null when nothing is in the content frame.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps a view as the user would, then lets the app's work run. */
    public static void tap(View view) throws InterruptedException {
        if (!view.performClick()) {
            throw new AssertionError("nothing answers a tap on " + view);
        }
        idle();
    }

    /** Runs a layout pass over the activity's window at the screen's size, as a frame would. */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // EXACTLY specs force the decor view to the full screen, e.g. 480 by 800 px on a 480x800
        // display.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /** The system's handle on the main activity of the last start, e.g. to pause it. */
    public static ActivityController<MainActivity> controller() {
        return mainController;
    }

    /**
     * Turns the device to the given qualifiers (e.g. "+land"): the system recreates the main
     * activity, which this returns.
     */
    public static MainActivity turn(String qualifiers) throws InterruptedException {
        RuntimeEnvironment.setQualifiers(qualifiers);
        // The controller recreates the activity, so get() afterwards returns the new instance;
        // start() must have run first.
        mainController.configurationChange().visible();
        idle();
        return mainController.get();
    }

    /** A new process starts with the classes' static state as they declare it. */
    private static void resetProcessState() throws Exception {
        // Field names must match the declarations; a renamed field throws NoSuchFieldException out
        // of start().
        setStatic(SplashActivity.class, "isAsyncTaskStarted", false);
        setStatic(SplashActivity.class, "isAsyncTaskEnded", false);
        setStatic(MainActivity.class, "isFirstStart", true);
        setStatic(MainActivity.class, "isNetCheckingComplete", false);
        setStatic(MainActivity.class, "isAlertDialogShown", false);
        setStatic(BottomBar.class, "selectedIndex", -1);
        setStatic(ImageLoader.class, "instance", null);
        // A fresh map, so no request timestamp from an earlier test carries over.
        setStatic(ApiManager.class, "mTimestamps", new HashMap<String, Long>());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets private statics be written, and a null target selects the static
        // field.
        field.setAccessible(true);
        field.set(null, value);
    }

    // --- Startup and shell helpers ---

    /** Stops the content server stand-in; the app keeps its address, and server() starts a new one. */
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Taps the bottom-bar tab at {@code index} (0 categories .. 4 search) and lets the app run. */
    public static void tapTab(MainActivity main, int index) throws InterruptedException {
        int[] ids = {R.id.main_1, R.id.main_2, R.id.main_3, R.id.main_4, R.id.main_5};
        // Unlike tap(), the click's result is not checked; an index outside 0..4 throws
        // ArrayIndexOutOfBoundsException.
        main.findViewById(ids[index]).performClick();
        idle();
    }

    /** The category tiles of the main screen by caption, in the order they are laid out. */
    public static Map<String, CategoryMenuImageView> tiles(Activity main) throws Exception {
        TreeMap<Integer, CategoryMenuImageView> byIndex = new TreeMap<>();
        // A TreeMap on the id puts tiles in index order, whatever their place in the view tree.
        collectTiles(main.getWindow().getDecorView(), byIndex);
        Field caption = CategoryMenuImageView.class.getDeclaredField("mCaption");
        caption.setAccessible(true);
        Map<String, CategoryMenuImageView> tiles = new LinkedHashMap<>();
        for (CategoryMenuImageView tile : byIndex.values()) {
            // Tiles without a caption are left out; a repeated caption keeps its first place but
            // maps to the later tile.
            if (caption.get(tile) != null) tiles.put((String) caption.get(tile), tile);
        }
        return tiles;
    }

    private static void collectTiles(View view, Map<Integer, CategoryMenuImageView> tiles) {
        // A tile's id is its index among the tiles.
        if (view instanceof CategoryMenuImageView) {
            // When two tiles share an id, only the one found later is kept.
            tiles.put(view.getId(), (CategoryMenuImageView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTiles(((ViewGroup) view).getChildAt(i), tiles);
            }
        }
    }

    // ---- Screens: views and list rows found by their text ----

    /** Every view of {@code type} under {@code root}, in layout order. */
    public static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<View>();
        // Depth first with the root before its children, so a parent is listed before anything
        // inside it.
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The shown row of {@code list} holding a text view with exactly {@code text}. */
    public static View row(ListView list, String text) {
        // Only rows the list has laid out as children are searched, so an off-screen row is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            for (View v : views(list.getChildAt(i), TextView.class)) {
                if (((TextView) v).getText().toString().equals(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps that row as the list's own item click. */
    public static void clickRow(ListView list, String text) throws InterruptedException {
        View row = row(list, text);
        // Item click listeners receive the adapter position, not the child index.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Lets {@code ms} of main-looper time pass, so animations and delayed posts run. */
    public static void advance(long ms) throws InterruptedException {
        // Time moves in 16 ms frames, rounded up: 100 ms gives 7 frames, or 112 ms, and each frame
        // waits 5 ms of real time for workers.
        for (long t = 0; t < ms; t += 16) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // A final idle() runs what the last frame posted.
        idle();
    }
}
