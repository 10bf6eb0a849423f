/*
 * Checks what the launch does with content. The bundled database is installed, a sync asks the
 * server for seven kinds of entity and stamps each one in the timestamps table, and the categories
 * screen shows the result. Between starts, tests change the stored state through the content
 * resolver: they rename a category, roll back a stamp, reinsert a product or plant an older
 * database file. Then they start again and read the outcome through DbAdapter and the resolver.
 * AppHost.server() runs both before and after each test, so the test that calls stopServer is
 * followed by a fresh server() call.
 */
package com.zennerex.BonAppetit;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.zennerex.BonAppetit.api.ApiManager;
import com.zennerex.BonAppetit.api.model.CategoryModel;
import com.zennerex.BonAppetit.database.DBHelper;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.util.FileUtils;
import com.zennerex.BonAppetit.view.CategoryMenuImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The bundled database, the category images and the content sync at the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * The stamp the bundled data carries. After a sync every entity stamp must be greater than it,
     * and with no server the category stamp must still equal it.
     */
    private static final long BUNDLED_TIMESTAMP = 1706745600000L;
    /**
     * Row names in the timestamps table, one for each entity the sync asks for.
     */
    private static final String[] ENTITY_TIMESTAMPS = {"category_timestamp", "recipe_timestamp", "step_timestamp",
            "ingredients_timestamp", "package_timestamp", "dimension_timestamp", "products_timestamp"};

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        AppHost.server();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.server();
    }

    @Test
    public void syncBringsTheServersChangesToTheCategoriesScreen() throws Exception {
        MainActivity main = AppHost.start();

        // Compared with the bundled list in the stopped-server test, the sync adds Завтраки and
        // renames category 2 from Вторые блюда to Горячие блюда.
        assertEquals(Arrays.asList("Магазин", "Завтраки", "Выпечка и десерты", "Салаты", "Горячие блюда", "Супы"),
                tileCaptions(main));
        // Each of the seven replies was stored and stamped.
        for (String name : ENTITY_TIMESTAMPS) {
            assertTrue(name, DbAdapter.getTimestamp(context, name) > BUNDLED_TIMESTAMP);
        }
        assertEquals(1, count("recipes", "_id=17"));
    }

    @Test
    public void aLaterStartAsksOnlyForWhatChangedSinceTheStoredTimestamp() throws Exception {
        AppHost.start();
        // A local rename. The next start keeps it, because the stored category stamp is already
        // past the server's rename.
        setCategoryName(2, "Вторые блюда");

        AppHost.start();
        assertEquals("Вторые блюда", categoryName(2));

        // Stamped just before the server's rename, the next sync gets the rename again.
        ContentValues values = new ContentValues();
        // One below the server's rename, so the rename counts as changed since the stamp, and the
        // next sync brings it again over the local name.
        values.put("timestamp", 1740787200000L - 1);
        resolver.update(DbAdapter.buildUri("timestamps"), values, "name=?", new String[]{"category_timestamp"});
        AppHost.start();
        assertEquals("Горячие блюда", categoryName(2));
    }

    @Test
    public void aRemovalThatComesWithNoChangedRowIsDeletedToo() throws Exception {
        AppHost.start();
        // Saffron is still here, and the products were stamped after their last change but
        // before saffron's removal: the next reply brings that removal alone.
        ContentValues saffron = new ContentValues();
        saffron.put("_id", 20);
        saffron.put("name", "Шафран");
        resolver.insert(DbAdapter.buildUri("products"), saffron);
        ContentValues values = new ContentValues();
        values.put("timestamp", 1740787200000L);
        resolver.update(DbAdapter.buildUri("timestamps"), values, "name=?", new String[]{"products_timestamp"});

        AppHost.start();
        // No rows left: the removal was applied even though the reply had no changed rows to
        // store.
        assertEquals(0, count("products", "_id=20"));
    }

    @Test
    public void withTheServerStoppedTheAppStartsOnTheBundledData() throws Exception {
        // Stopped before the start, so every request of the launch sync fails.
        AppHost.stopServer();
        final AtomicBoolean synced = new AtomicBoolean();
        // Registered before the start so it cannot miss the ApiManager.INTENT_FILTER_CALLBACK
        // broadcast.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                synced.set(true);
            }
        }, new IntentFilter(ApiManager.INTENT_FILTER_CALLBACK));

        MainActivity main = AppHost.start();

        assertEquals(Arrays.asList("Магазин", "Выпечка и десерты", "Салаты", "Вторые блюда", "Супы"), tileCaptions(main));
        // With no reply stored, the category stamp keeps the bundled value.
        assertEquals(BUNDLED_TIMESTAMP, DbAdapter.getTimestamp(context, "category_timestamp"));
        // No request got through, so the sync does not report itself finished.
        assertFalse(synced.get());
    }

    @Test
    public void theBundledDatabaseIsInstalledOnceAndKeepsTheUsersRows() throws Exception {
        AppHost.start();
        ContentValues note = new ContentValues();
        note.put("text", "соль купить");
        resolver.insert(DbAdapter.buildUri("notes"), note);
        ContentValues item = new ContentValues();
        item.put("name", "Свёкла");
        resolver.insert(DbAdapter.buildUri("purchases"), item);

        // The second start must not reinstall the bundled database over the user's note and
        // purchase.
        AppHost.start();

        // Exactly one row each: the user's rows survived and none was duplicated.
        assertEquals(1, count("notes", null));
        assertEquals(1, count("purchases", null));
    }

    @Test
    public void aDatabaseOfAnotherVersionIsReplacedByTheBundledOne() throws Exception {
        // The file the app opens, inside the app's databases folder. mkdirs is needed because a
        // fresh data directory has no such folder yet.
        File file = new File(context.getApplicationInfo().dataDir, "databases/" + DBHelper.DB_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT)");
        old.execSQL("INSERT INTO notes (text) VALUES ('old')");
        // One below DBHelper's version, so the app takes this file as another version. Its 'old'
        // note must be gone after the start.
        old.setVersion(DBHelper.getVersion() - 1);
        old.close();

        MainActivity main = AppHost.start();

        assertEquals(0, count("notes", null));
        assertTrue(tileCaptions(main).contains("Супы"));
    }

    @Test
    public void categoryImagesArePrefetchedAndShownOnTheTiles() throws Exception {
        MainActivity main = AppHost.start();
        // Ten turns of the looper let the image fetches finish and land on the tiles.
        for (int i = 0; i < 10; i++) {
            AppHost.idle();
        }
        Map<String, Drawable> images = tileImages(main);
        for (String caption : new String[]{"Завтраки", "Выпечка и десерты", "Салаты", "Горячие блюда", "Супы"}) {
            // The server's 200x200 picture, not the loader's placeholder; the bundled categories'
            // pictures come from the server too.
            assertTrue(caption, images.get(caption) instanceof BitmapDrawable);
            // A width of 200 tells the server's picture apart from the placeholder.
            assertEquals(caption, 200, images.get(caption).getIntrinsicWidth());
        }

        // On the next start the splash fetches the synced categories' images before the main screen opens.
        final List<File> files = new ArrayList<>();
        // Deletes the cached files of categories 2 and 5, found through
        // FileUtils.createImageFileByMd from their image URLs. assertTrue on delete proves the
        // first start had cached them.
        for (CategoryModel category : DbAdapter.getCategories(context)) {
            if (category.getId() == 2 || category.getId() == 5) {
                File file = FileUtils.createImageFileByMd(context, category.getImageUrl());
                assertTrue(file.delete());
                files.add(file);
            }
        }
        final List<File> cachedBeforeMain = new ArrayList<>();
        ((Application) context).registerActivityLifecycleCallbacks(new LifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof MainActivity) {
                    for (File file : files) {
                        if (file.length() > 0) cachedBeforeMain.add(file);
                    }
                }
            }
        });
        AppHost.start();
        // Equal lists mean both files, in the same order, were back before the main screen opened.
        assertEquals(files, cachedBeforeMain);
    }

    /**
     * Counts rows through the table's provider URI. A null selection counts all rows.
     */
    private int count(String table, String selection) {
        Cursor cursor = resolver.query(DbAdapter.buildUri(table), null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns null when no category has the id.
     */
    private String categoryName(long id) {
        for (CategoryModel category : DbAdapter.getCategories(context)) {
            if (category.getId() == id) return category.getName();
        }
        return null;
    }

    private void setCategoryName(long id, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        resolver.update(DbAdapter.buildUri("category"), values, "_id=?", new String[]{String.valueOf(id)});
    }

    private static List<String> tileCaptions(MainActivity main) throws Exception {
        return new ArrayList<>(AppHost.tiles(main).keySet());
    }

    private static Map<String, Drawable> tileImages(MainActivity main) throws Exception {
        Map<String, Drawable> images = new HashMap<>();
        for (Map.Entry<String, CategoryMenuImageView> tile : AppHost.tiles(main).entrySet()) {
            images.put(tile.getKey(), tile.getValue().getDrawable());
        }
        return images;
    }

    /**
     * Gives empty bodies to the callbacks that have no default, so a test overrides only the one
     * it needs. onActivityPreCreated is a default method of the interface, so it can be overridden
     * without appearing here.
     */
    private abstract static class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    }
}
