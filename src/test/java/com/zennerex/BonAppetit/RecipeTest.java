/*
 * Robolectric tests of the recipe screen. Each test starts a server and MainActivity, taps a
 * category tile by its view id and clicks a row of android.R.id.list. It then inspects the
 * RecipeFragment's tabs, content provider rows reached through DbAdapter.buildUri, toasts and
 * started intents. The tabs share one frame: tapping a tab button puts that tab in as the frame's
 * first child, which is why ingredientRows and noteText tap before they read. Some tests read
 * private fields of RecipeView and RecipeViewLand by reflection. tearDown sets both posting
 * classes back to refused.
 */
package com.zennerex.BonAppetit;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.StaticLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.fragment.RecipeFragment;
import com.zennerex.BonAppetit.fragment.RecipePackFragment;
import com.zennerex.BonAppetit.fragment.RecipesListFragment;
import com.zennerex.BonAppetit.posting.FacebookPosting;
import com.zennerex.BonAppetit.posting.TwitterPosting;
import com.zennerex.BonAppetit.view.RecipeView;
import com.zennerex.BonAppetit.view.RecipeViewLand;
import com.zennerex.BonAppetit.widget.NoteLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recipe screen: opening a recipe, its steps, the favourite star, its ingredients into the
 * shopping list, its note and its sharing panel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecipeTest {
    /** Category tiles after the shop, by category id, highest first. */
    private static final int SOUPS_TILE = 5;
    /**
     * Like SOUPS_TILE, this is passed to findViewById as a tile's view id. Its category holds the
     * locked recipe that the pack test looks for by name.
     */
    private static final int HOT_DISHES_TILE = 4;
    /** Борщ: the first of the soups, recipe 1. */
    private static final int BORSCH_ROW = 0;

    /**
     * The landscape tests reassign this field, because AppHost.turn hands back the activity
     * created by the rotation.
     */
    private MainActivity main;

    /**
     * Every test gets a new server and activity before it runs.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.server();
        main = AppHost.start();
    }

    /**
     * Puts both posting switches back to refused, the state the sharing test's Twitter tap relies
     * on.
     */
    @After
    public void tearDown() {
        FacebookPosting.setPostAccepted(false);
        TwitterPosting.setPostAccepted(false);
    }

    /**
     * The time is taken before opening, so a watched_at stamped while the recipe opens is at least
     * that value. Borsch has three step pages.
     */
    @Test
    public void openingARecipeShowsItsStepsAndStampsItsHistory() throws Exception {
        long before = System.currentTimeMillis();
        openRecipe(SOUPS_TILE, BORSCH_ROW);

        assertTrue(AppHost.shown(main) instanceof RecipeFragment);
        assertEquals(3, steps().getAdapter().getCount());
        assertTrue(recipeLong(1, "watched_at") >= before);
    }

    /**
     * Native graphics mode makes page.draw produce real pixels that can be compared with the
     * picture file.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void portraitStepShowsItsPictureInTheFramesWindow() throws Exception {
        openRecipe(SOUPS_TILE, BORSCH_ROW);
        // Ten idle rounds give the picture load, and any work it posts, time to finish before the
        // page is drawn.
        for (int i = 0; i < 10; i++) {
            AppHost.idle();
        }
        View page = steps().findViewById(123400);
        Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(shot));

        // The middle of the frame's window (x 30, y 94, 261x179 of its 320 px) shows the middle
        // of the first step's picture, as the content server serves it.
        float scale = page.getWidth() / 320f;
        int top = (int) main.getResources().getDimension(R.dimen.padding_top_recipe_fragment);
        // The file path is relative to the test's working directory.
        Bitmap picture = BitmapFactory.decodeFile("stubs/server/data/images/step_1.png");
        assertEquals(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2),
                shot.getPixel((int) ((30 + 261 / 2) * scale), top + (int) ((94 + 179 / 2) * scale)));
    }

    /**
     * The row is found by name in the adapter, so the test does not depend on list order. Opening
     * it sets pack 1's is_showed, while recipe 12 keeps watched_at at 0 because no recipe screen
     * opened.
     */
    @Test
    public void lockedRecipeOpensItsPackInstead() throws Exception {
        openCategory(HOT_DISHES_TILE);
        int row = listedNames().indexOf("Утка с яблоками");
        openRow(row);

        assertTrue(AppHost.shown(main) instanceof RecipePackFragment);
        assertEquals(1, longOf("packages", 1, "is_showed"));
        assertEquals(0, recipeLong(12, "watched_at"));
    }

    /**
     * Switching to page 2 without smooth scrolling makes it current at once. The layout that
     * follows gives the page a size that can be tapped.
     */
    @Test
    public void videoStepOpensYouTube() throws Exception {
        openRecipe(SOUPS_TILE, BORSCH_ROW);
        ViewPager steps = steps();
        steps.setCurrentItem(2, false);
        AppHost.layout(main);

        AppHost.tap(steps.findViewById(123402));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.youtube.com/watch?v=Xk3bR7pQm2A", intent.getDataString());
    }

    /**
     * After turning, the recipe stays shown in full screen, with the top bar gone and no tab
     * buttons.
     */
    @Test
    public void turningTheDeviceShowsTheStepsFullScreen() throws Exception {
        openRecipe(SOUPS_TILE, BORSCH_ROW);
        main = AppHost.turn("+land");
        AppHost.layout(main);

        assertTrue(AppHost.shown(main) instanceof RecipeFragment);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, main.getTopBar().getView().getVisibility());
        assertNull(AppHost.shown(main).getView().findViewById(R.id.tab_button1));

        View page = steps().findViewById(123400);
        assertTrue(page instanceof RecipeViewLand);
        // isShowText is static, so its starting value may differ between runs; the test only
        // checks that one tap flips it. The second tap flips it back so the flag ends where it
        // began.
        boolean shown = isShowText();
        AppHost.tap(page);
        assertEquals(!shown, isShowText());
        assertNull(shadowOf(main).getNextStartedActivity());
        AppHost.tap(page);
    }

    /**
     * The step is drawn once before idling, while the placeholder still stands in for the picture,
     * and once after, when the picture has arrived.
     */
    @Test
    public void landscapeStepTextWrapsToThePictureThatReplacesThePlaceholder() throws Exception {
        openRecipe(SOUPS_TILE, BORSCH_ROW);
        main = AppHost.turn("+land");
        AppHost.layout(main);
        // Paging away and back makes the first step anew; it is drawn before its picture comes in.
        steps().setCurrentItem(2, false);
        steps().setCurrentItem(0, false);
        AppHost.layout(main);
        View page = steps().findViewById(123400);
        Canvas canvas = new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888));
        page.draw(canvas);
        AppHost.idle();
        page.draw(canvas);

        // The text wraps within the picture, 4 dp in from each side.
        Rect picture = (Rect) field(RecipeView.class, "imageBmpDstR").get(page);
        StaticLayout text = (StaticLayout) field(RecipeViewLand.class, "textLayout").get(page);
        // At xhdpi, 4 dp is 8 px, so the text is 16 px narrower than the picture's target rect.
        assertEquals(picture.width() - 2 * 8, text.getWidth());
    }

    /**
     * The star is the top bar's right button. It stores 1 in is_favorite, then 0, with a toast
     * each time.
     */
    @Test
    public void starMarksAndUnmarksTheFavourite() throws Exception {
        openRecipe(SOUPS_TILE, BORSCH_ROW);
        View star = main.findViewById(R.id.topbar_right_imagebutton);

        AppHost.tap(star);
        assertEquals(main.getString(R.string.favorite_add), ShadowToast.getTextOfLatestToast());
        assertEquals(1, recipeLong(1, "is_favorite"));

        AppHost.tap(star);
        assertEquals(main.getString(R.string.favorite_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(0, recipeLong(1, "is_favorite"));
    }

    /**
     * Child 0 of the ingredient list comes before the ingredient rows and the last child is the
     * footer. Rows 1 and 4 are checked and then the footer adds them. Purchases come back in _id
     * order, that is, insertion order.
     */
    @Test
    public void checkedIngredientsGoToTheShoppingList() throws Exception {
        openRecipe(SOUPS_TILE, BORSCH_ROW);
        LinearLayout rows = ingredientRows();

        AppHost.tap(rows.getChildAt(1).findViewById(R.id.ingredient_check_iv));
        AppHost.tap(rows.getChildAt(4).findViewById(R.id.ingredient_check_iv));
        AppHost.tap(rows.getChildAt(rows.getChildCount() - 1));

        assertEquals(main.getString(R.string.ingredients_added), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Говядина", "Картофель"), purchaseNames());
    }

    /**
     * Checking the same row and tapping the footer a second time still leaves one Свёкла row in
     * purchases.
     */
    @Test
    public void anIngredientAddedTwiceIsListedOnce() throws Exception {
        openRecipe(SOUPS_TILE, BORSCH_ROW);
        LinearLayout rows = ingredientRows();
        View footer = rows.getChildAt(rows.getChildCount() - 1);

        AppHost.tap(rows.getChildAt(2).findViewById(R.id.ingredient_check_iv));
        AppHost.tap(footer);
        assertEquals(main.getString(R.string.one_ingredient_added), ShadowToast.getTextOfLatestToast());
        AppHost.tap(rows.getChildAt(2).findViewById(R.id.ingredient_check_iv));
        AppHost.tap(footer);

        assertEquals(Arrays.asList("Свёкла"), purchaseNames());
    }

    /**
     * With nothing checked, the footer asks first. The negative button adds nothing; the positive
     * button adds all nine ingredients.
     */
    @Test
    public void withNothingCheckedTheFooterOffersAllIngredients() throws Exception {
        openRecipe(SOUPS_TILE, BORSCH_ROW);
        LinearLayout rows = ingredientRows();
        View footer = rows.getChildAt(rows.getChildCount() - 1);

        AppHost.tap(footer);
        offer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals(0, purchaseNames().size());

        AppHost.tap(footer);
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(main.getString(R.string.ingredients_added), ShadowToast.getTextOfLatestToast());
        assertEquals(9, purchaseNames().size());
    }

    /**
     * Ingredient 1's dimension is cleared before the recipe opens. The row count must stay nine,
     * with no ingredient repeated.
     */
    @Test
    public void anIngredientWithNoDimensionIsListedOnce() throws Exception {
        ContentValues values = new ContentValues();
        values.putNull("dimension_id");
        main.getContentResolver().update(DbAdapter.buildUri("ingredients"), values, "_id=1", null);
        openRecipe(SOUPS_TILE, BORSCH_ROW);

        // The nine ingredients between the list's first row and its footer.
        assertEquals(9, ingredientRows().getChildCount() - 2);
    }

    /**
     * Pausing saves the note. A later edit updates that same row instead of inserting a second
     * one, and leaving through the top bar's left button saves the latest text.
     */
    @Test
    public void noteIsOneRowAcrossPausesAndDeletedByItsButton() throws Exception {
        openRecipe(SOUPS_TILE, BORSCH_ROW);
        EditText text = noteText();
        text.setText("Меньше соли");
        AppHost.controller().pause().resume();
        AppHost.idle();
        text.setText("Меньше соли, больше укропа");
        AppHost.tap(main.findViewById(R.id.topbar_left_button));
        assertTrue(AppHost.shown(main) instanceof RecipesListFragment);
        assertEquals(Arrays.asList("Меньше соли, больше укропа"), noteTexts());

        openRow(BORSCH_ROW);
        text = noteText();
        assertEquals("Меньше соли, больше укропа", text.getText().toString());
        // Delete removes the stored row and empties the field, so the next save inserts a fresh
        // note.
        AppHost.tap(AppHost.shown(main).getView().findViewById(R.id.del_note));
        assertEquals(0, noteTexts().size());
        assertEquals("", text.getText().toString());

        // What is typed after Delete is a new note.
        text.setText("Без соли");
        AppHost.tap(main.findViewById(R.id.topbar_left_button));
        assertEquals(Arrays.asList("Без соли"), noteTexts());
    }

    /**
     * Saving empty text on leaving removes the stored note rather than keeping an empty row.
     */
    @Test
    public void anEmptiedNoteIsDeletedWhenTheRecipeIsLeft() throws Exception {
        openRecipe(SOUPS_TILE, BORSCH_ROW);
        noteText().setText("Меньше соли");
        AppHost.tap(main.findViewById(R.id.topbar_left_button));
        openRow(BORSCH_ROW);

        noteText().setText("");
        AppHost.tap(main.findViewById(R.id.topbar_left_button));
        assertEquals(0, noteTexts().size());
    }

    /**
     * The Facebook post is accepted and toasts publishing_ok. The Twitter post is refused and adds
     * no toast, so the count stays 1. Both icons are enabled again afterwards.
     */
    @Test
    public void sharingHandsThePostOnAndBringsTheButtonsBack() throws Exception {
        openRecipe(SOUPS_TILE, BORSCH_ROW);
        View panel = AppHost.shown(main).getView();
        AppHost.tap(panel.findViewById(R.id.sharing_button));

        FacebookPosting.setPostAccepted(true);
        View facebook = panel.findViewById(R.id.sharing_icon0);
        AppHost.tap(facebook);
        assertEquals(main.getString(R.string.publishing_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(facebook.isEnabled());

        View twitter = panel.findViewById(R.id.sharing_icon1);
        AppHost.tap(twitter);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(twitter.isEnabled());
    }

    /**
     * The recipe's steps are deleted after the screen has opened, and the post still reports
     * success.
     */
    @Test
    public void sharingARecipeWhoseStepsAreNotStoredPostsItsPicture() throws Exception {
        openRecipe(SOUPS_TILE, BORSCH_ROW);
        main.getContentResolver().delete(DbAdapter.buildUri("steps"), "_id IN (1,2,3)", null);
        View panel = AppHost.shown(main).getView();
        AppHost.tap(panel.findViewById(R.id.sharing_button));

        FacebookPosting.setPostAccepted(true);
        AppHost.tap(panel.findViewById(R.id.sharing_icon0));
        assertEquals(main.getString(R.string.publishing_ok), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The tile number is used directly as a view id inside the shown fragment.
     */
    private void openCategory(int tile) throws InterruptedException {
        AppHost.tap(AppHost.shown(main).getView().findViewById(tile));
    }

    /**
     * Only the position is used; the view is null and the id 0. Two idle rounds are run because
     * work from the first may post more, and the layout sizes the newly shown screen.
     */
    private void openRow(int row) throws InterruptedException {
        ListView list = (ListView) AppHost.shown(main).getView().findViewById(android.R.id.list);
        list.performItemClick(null, row, 0);
        AppHost.idle();
        AppHost.idle();
        AppHost.layout(main);
    }

    private void openRecipe(int tile, int row) throws InterruptedException {
        openCategory(tile);
        openRow(row);
    }

    /**
     * Reads every adapter item, laid out or not, as a RecipeModel name, so indexOf gives the
     * adapter position that openRow expects.
     */
    private List<String> listedNames() {
        ListView list = (ListView) AppHost.shown(main).getView().findViewById(android.R.id.list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((RecipeModel) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The recipe screen's frame shows the active tab as its first child. */
    private View activeTab() {
        return ((ViewGroup) AppHost.shown(main).getView()).getChildAt(0);
    }

    private ViewPager steps() {
        return (ViewPager) activeTab();
    }

    /**
     * Taps the ingredients tab first, so activeTab returns that tab and not the step pager.
     */
    private LinearLayout ingredientRows() throws InterruptedException {
        AppHost.tap(AppHost.shown(main).getView().findViewById(R.id.tab_button2));
        return (LinearLayout) activeTab().findViewById(R.id.main_list);
    }

    /** Shows the note tab and returns its first text field. */
    private EditText noteText() throws InterruptedException {
        AppHost.tap(AppHost.shown(main).getView().findViewById(R.id.tab_button3));
        NoteLayout note = (NoteLayout) activeTab().findViewById(R.id.note_layout);
        return (EditText) note.getChildAt(1);
    }

    /**
     * Finds the dialog fragment by its "Alert dialog" tag; if no such fragment is showing, dialog
     * is null and getDialog throws.
     */
    private AlertDialog offer() {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Alert dialog");
        return (AlertDialog) dialog.getDialog();
    }

    /**
     * Purchases for recipe 1 in _id order, matching the order in which they were added.
     */
    private List<String> purchaseNames() {
        return strings("purchases", "name", "recipe_id=1", "_id");
    }

    private List<String> noteTexts() {
        return strings("notes", "text", "recipe_id=1", "_id");
    }

    /**
     * Returns one column of every row matching selection, in the given order; no match gives an
     * empty list.
     */
    private List<String> strings(String table, String column, String selection, String order) {
        Cursor cursor = main.getContentResolver().query(DbAdapter.buildUri(table), new String[]{column},
                selection, null, order);
        List<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    private long recipeLong(long id, String column) {
        return longOf("recipes", id, column);
    }

    /**
     * Fails the test when no row has that _id. The finally block closes the cursor even when that
     * assertion throws.
     */
    private long longOf(String table, long id, String column) {
        Cursor cursor = main.getContentResolver().query(DbAdapter.buildUri(table), new String[]{column},
                "_id=?", new String[]{String.valueOf(id)}, null);
        try {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * The flag is a static field of RecipeViewLand, so it is read with a null instance.
     */
    private static boolean isShowText() throws Exception {
        Field field = RecipeViewLand.class.getDeclaredField("isShowText");
        field.setAccessible(true);
        return field.getBoolean(null);
    }

    /**
     * Opens a private field for reading; callers pass the page as the instance.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
