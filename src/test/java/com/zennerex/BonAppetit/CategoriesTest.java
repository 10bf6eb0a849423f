/*
 * Runs the main activity under Robolectric at a fixed phone-sized configuration and checks the
 * categories tab end to end. It covers the pager's tile captions and the shop counter, both read
 * by reflection. It also covers a category's recipe list narrowed letter by letter through the top
 * bar's search field, and the favourites, history and best lists reached from the tab bar. Each
 * test starts a fresh activity, and the helpers look up views on whatever fragment AppHost.shown
 * reports. Recipe flags are written straight through the content resolver before a list is opened,
 * and read back the same way to check what a UI action stored.
 */
package com.zennerex.BonAppetit;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.database.cursor_tools.ModelCursor;
import com.zennerex.BonAppetit.fragment.BestRecipesFragment;
import com.zennerex.BonAppetit.fragment.CategoryFragment;
import com.zennerex.BonAppetit.fragment.RecipesListFragment;
import com.zennerex.BonAppetit.fragment.ShopFragment;
import com.zennerex.BonAppetit.view.CategoryMenuImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The categories tab: the category pager with its shop tile, a category's recipes and the
 * favourites, history and best lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CategoriesTest {
    /** Tiles after the shop: the categories by id, highest first. */
    private static final int SOUPS_TILE = 5;

    /**
     * Reassigned by the turn test, because a configuration change hands back a new activity; every
     * helper reads this field, so they all follow the replacement.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        main = AppHost.start();
    }

    @Test
    public void shopTileShowsTheNewPacksAndOpensTheShop() throws Exception {
        // Pager ids 0 to 5 are the tiles: 0 is the shop, and 1 to 5 are the categories in the
        // order asserted here.
        View pager = AppHost.shown(main).getView();
        assertEquals(Arrays.asList("Завтраки", "Выпечка и десерты", "Салаты", "Горячие блюда", "Супы"),
                Arrays.asList(caption(pager, 1), caption(pager, 2), caption(pager, 3), caption(pager, 4),
                        caption(pager, 5)));
        CategoryMenuImageView shop = (CategoryMenuImageView) pager.findViewById(0);
        // The counter is only reachable through the private mCounter field; 2 is the number the
        // shop tile must show for the served data.
        assertEquals(2, counter(shop));

        AppHost.tap(shop);
        assertTrue(AppHost.shown(main) instanceof ShopFragment);
    }

    @Test
    public void categoryTileListsItsRecipesFilteredByTheSearchField() throws Exception {
        // Tile 5 is the last category; tapping it replaces the pager with its recipe list.
        AppHost.tap(AppHost.shown(main).getView().findViewById(SOUPS_TILE));
        assertTrue(AppHost.shown(main) instanceof RecipesListFragment);
        assertEquals(Arrays.asList("Борщ", "Куриный суп с лапшой", "Щи из свежей капусты"), listedNames());

        // Filtering must change the adapter's items, not just the visible rows, because
        // listedNames counts adapter items.
        type("Щи");
        assertEquals(Arrays.asList("Щи из свежей капусты"), listedNames());
    }

    @Test
    public void searchedListKeepsItsRecipesBackFromARecipeAndAfterATurn() throws Exception {
        AppHost.tap(AppHost.shown(main).getView().findViewById(SOUPS_TILE));
        type("Щи");
        AppHost.clickRow((ListView) AppHost.shown(main).getView().findViewById(android.R.id.list),
                "Щи из свежей капусты");
        // The left top-bar button returns from the opened recipe to the filtered list.
        AppHost.tap(main.findViewById(R.id.topbar_left_button));
        assertEquals(Arrays.asList("Щи из свежей капусты"), listedNames());

        // turn returns the recreated activity, so main is reassigned before listedNames looks the
        // list up again; the filter must survive the recreation.
        main = AppHost.turn("+land");
        assertEquals(Arrays.asList("Щи из свежей капусты"), listedNames());
    }

    @Test
    public void searchThatFindsNothingShowsTheEmptyMessage() throws Exception {
        AppHost.tap(AppHost.shown(main).getView().findViewById(SOUPS_TILE));
        type("торт");
        assertEquals(0, listedNames().size());
        // With zero adapter items, the list's android.R.id.empty view must be visible.
        assertEquals(View.VISIBLE, AppHost.shown(main).getView().findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void tabBarOpensFavouritesHistoryAndBestLists() throws Exception {
        // One favourite and two watched recipes with different times give the favourites and
        // history tabs fixed contents and order.
        setRecipe(9, "is_favorite", 1);
        setRecipe(7, "watched_at", 1000);
        setRecipe(3, "watched_at", 2000);
        View categories = AppHost.shown(main).getView();

        AppHost.tap(categories.findViewById(R.id.tab_button3));
        assertTrue(AppHost.shown(main) instanceof BestRecipesFragment);
        assertEquals(Arrays.asList("Борщ", "Винегрет", "Котлеты по-домашнему", "Рисовая каша на молоке"), bestListNames());

        AppHost.tap(AppHost.shown(main).getView().findViewById(R.id.tab_button2));
        assertEquals(Arrays.asList("Щи из свежей капусты", "Салат из капусты с морковью"), bestListNames());

        AppHost.tap(AppHost.shown(main).getView().findViewById(R.id.tab_button1));
        assertEquals(Arrays.asList("Сырники"), bestListNames());

        // The left top-bar image button leaves the tab lists and returns to the category pager.
        AppHost.tap(main.findViewById(R.id.topbar_left_imagebutton));
        assertTrue(AppHost.shown(main) instanceof CategoryFragment);
    }

    @Test
    public void readyUnmarksTheFavouritesCheckedInRemoveMode() throws Exception {
        setRecipe(1, "is_favorite", 1);
        setRecipe(8, "is_favorite", 1);
        AppHost.tap(AppHost.shown(main).getView().findViewById(R.id.tab_button1));
        assertEquals(Arrays.asList("Борщ", "Винегрет"), bestListNames());

        // The right top-bar button enters remove mode; AppHost.layout runs a layout pass so
        // getChildAt returns real rows, and child 0 is the header, so child 1 is the first
        // favourite, recipe 1.
        AppHost.tap(main.findViewById(R.id.topbar_right_imagebutton));
        ListView list = shownList();
        AppHost.layout(main);
        AppHost.tap(list.getChildAt(1).findViewById(R.id.recipe_list_remove));
        // The left top-bar button finishes remove mode and applies only the checked removal, so
        // recipe 8 keeps its flag.
        AppHost.tap(main.findViewById(R.id.topbar_left_button));

        assertEquals(0, recipeInt(1, "is_favorite"));
        assertEquals(1, recipeInt(8, "is_favorite"));
        assertEquals(Arrays.asList("Винегрет"), bestListNames());
    }

    @Test
    public void swipeOnAFavouriteChecksItForRemovalAndStopsRowClicks() throws Exception {
        setRecipe(1, "is_favorite", 1);
        setRecipe(8, "is_favorite", 1);
        AppHost.tap(AppHost.shown(main).getView().findViewById(R.id.tab_button1));
        ListView list = shownList();
        AppHost.layout(main);
        // Child 2 is the second favourite, recipe 8; the swipe crosses its vertical centre from x
        // 50 to x 250 on the list's parent.
        View row = list.getChildAt(2);
        float y = row.getTop() + row.getHeight() / 2f;
        swipe((View) list.getParent(), 50, 250, y);

        // A row click after the swipe must not open a recipe, so the best-list fragment stays
        // shown.
        list.performItemClick(list.getChildAt(1), 1, 0);
        AppHost.idle();
        assertTrue(AppHost.shown(main) instanceof BestRecipesFragment);

        AppHost.tap(main.findViewById(R.id.topbar_left_button));
        assertEquals(1, recipeInt(1, "is_favorite"));
        assertEquals(0, recipeInt(8, "is_favorite"));
    }

    /**
     * Appends one character at a time and idles after each, so the filter sees every intermediate
     * text as with real typing; the last idle lets the final filtering finish.
     */
    private void type(String text) throws InterruptedException {
        EditText search = (EditText) main.findViewById(R.id.topbar_search_edittext);
        for (int i = 0; i < text.length(); i++) {
            search.append(text.substring(i, i + 1));
            AppHost.idle();
        }
        AppHost.idle();
    }

    /**
     * Reads every adapter item as a RecipeModel, so rows scrolled off screen are counted too.
     */
    private List<String> listedNames() {
        ListView list = (ListView) AppHost.shown(main).getView().findViewById(android.R.id.list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((RecipeModel) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The list BestRecipesFragment shows: the one in its frame, after the header row. */
    private ListView shownList() {
        return (ListView) ((ViewGroup) AppHost.shown(main).getView()).getChildAt(0);
    }

    private List<String> bestListNames() {
        ListAdapter adapter = shownList().getAdapter();
        List<String> names = new ArrayList<String>();
        // Starts at 1 because adapter position 0 is the header row; every other item is a
        // ModelCursor whose getModel gives that row's recipe.
        for (int i = 1; i < adapter.getCount(); i++) {
            names.add(((ModelCursor<RecipeModel>) adapter.getItem(i)).getModel().getName());
        }
        return names;
    }

    /**
     * Updates one column of the recipe row with that _id, then idles so the change reaches open
     * lists before the next assertion.
     */
    private void setRecipe(long id, String column, long value) throws InterruptedException {
        ContentValues values = new ContentValues();
        values.put(column, value);
        main.getContentResolver().update(DbAdapter.buildUri("recipes"), values, "_id=?",
                new String[]{String.valueOf(id)});
        AppHost.idle();
    }

    /**
     * Expects the row to exist and reads column 0 of the one-column projection; the cursor is
     * closed even if reading throws.
     */
    private int recipeInt(long id, String column) {
        Cursor cursor = main.getContentResolver().query(DbAdapter.buildUri("recipes"), new String[]{column},
                "_id=?", new String[]{String.valueOf(id)}, null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Down, a 5 px nudge, a jump to toX, then up, 20 ms apart and all sharing down time t, so they
     * form one gesture; with 50 and 250 it is a 200 px drag to the right.
     */
    private static void swipe(View target, float fromX, float toX, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, fromX + 5, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
        AppHost.idle();
    }

    private static String caption(View pager, int tile) throws Exception {
        // The caption has no getter, so the private mCaption field is read; a renamed field makes
        // this throw NoSuchFieldException.
        Field field = CategoryMenuImageView.class.getDeclaredField("mCaption");
        field.setAccessible(true);
        return (String) field.get(pager.findViewById(tile));
    }

    private static int counter(CategoryMenuImageView tile) throws Exception {
        Field field = CategoryMenuImageView.class.getDeclaredField("mCounter");
        field.setAccessible(true);
        return field.getInt(tile);
    }
}
