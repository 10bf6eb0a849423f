/*
 * Robolectric tests that drive the search tab of MainActivity with real clicks, typed text and
 * synthetic touch events, then check which fragment is shown, what the lists hold and what lands
 * in the database. setUp brings the app up through AppHost, taps tab index 4 and requires
 * SearchMainFragment, so every test starts on the search screen. The private helpers find views
 * through whatever fragment AppHost.shown reports when they are called, so they must be called
 * after a navigation has settled and not kept across one. Expected titles, counts and letters
 * follow the app's recipe and product data as read through DbAdapter, so changing that data
 * changes these assertions.
 */
package com.zennerex.BonAppetit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennerex.BonAppetit.activity.IngredientsActivity;
import com.zennerex.BonAppetit.adapter.ProductListAdapter;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.fragment.RecipeFragment;
import com.zennerex.BonAppetit.fragment.RecipePackFragment;
import com.zennerex.BonAppetit.fragment.SearchByIngredientFragment;
import com.zennerex.BonAppetit.fragment.SearchByTimeCategoryFragment;
import com.zennerex.BonAppetit.fragment.SearchMainFragment;
import com.zennerex.BonAppetit.fragment.SearchRecipeFragment;
import com.zennerex.BonAppetit.model.PurchaseModel;
import com.zennerex.BonAppetit.view.AbcHelperView;
import com.zennerex.BonAppetit.view.IngredientView;
import com.zennerex.BonAppetit.widget.CategoryListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search tab: by name, by time and category, by ingredients, and a found recipe's
 * ingredients into the shopping list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest {
    /**
     * Reassigned when a test rotates the activity, so the helpers always read the current instance
     * and not the one setUp created.
     */
    private MainActivity main;

    /**
     * The instanceof check right after the tap ties tab index 4 to the search screen; if the tabs
     * are reordered, every test here fails at this point.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.server();
        main = AppHost.start();
        AppHost.tapTab(main, 4);
        assertTrue(shown() instanceof SearchMainFragment);
    }

    @Test
    public void searchByName() throws Exception {
        // The "?" of a panel expands its help text; the close button folds it again.
        view(R.id.question_button1).performClick();
        // The 400 ms advance gives the expansion its time; checking visibility straight after the
        // click would see the state before it.
        AppHost.advance(400);
        assertEquals(View.VISIBLE, view(R.id.text_block1).getVisibility());
        view(R.id.close_button1).performClick();
        AppHost.advance(400);
        // Folding leaves the block INVISIBLE rather than GONE, so it still takes up its space in
        // the layout.
        assertEquals(View.INVISIBLE, view(R.id.text_block1).getVisibility());

        // Focusing the field lists every recipe; typing narrows the list.
        searchField().requestFocus();
        AppHost.idle();
        ListView list = (ListView) view(android.R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The expected count comes from DbAdapter.getRecipesList with a null filter, so it follows
        // the data instead of a fixed number.
        assertEquals(DbAdapter.getRecipesList(main, null).size(), list.getAdapter().getCount());
        // While a search is open, the right top-bar button reads as cancel instead of acting as
        // find.
        assertEquals(main.getString(R.string.search_cancel), ((TextView) main.findViewById(R.id.topbar_right_button)).getText().toString());
        // Upper-case input still matches the lower-case word in the title, so the filter ignores
        // case.
        searchField().setText("СУП");
        AppHost.idle();
        assertEquals(Arrays.asList("Куриный суп с лапшой"), titles(list));

        AppHost.clickRow(list, "Куриный суп с лапшой");
        assertTrue(shown() instanceof RecipeFragment);

        // Back shows the search again, and tapping its field keeps the typed search.
        main.onBackPressed();
        AppHost.idle();
        searchField().requestFocus();
        AppHost.idle();
        // The list is looked up again from the fragment now shown, not reused from before the
        // recipe was opened.
        assertEquals(Arrays.asList("Куриный суп с лапшой"), titles((ListView) view(android.R.id.list)));
    }

    @Test
    public void emptySearchesShowNotFound() throws Exception {
        searchField().requestFocus();
        searchField().setText("ананас");
        AppHost.idle();
        // A miss shows the empty view and hides the list with GONE, not INVISIBLE.
        assertEquals(View.VISIBLE, view(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, view(android.R.id.list).getVisibility());
        // Cancel leaves the search and brings the panels back.
        main.findViewById(R.id.topbar_right_button).performClick();
        AppHost.idle();
        assertEquals(View.VISIBLE, view(R.id.search_btn_layout).getVisibility());
        // Cancel also clears the typed text, so the ingredient search below starts from an empty
        // field.
        assertEquals("", searchField().getText().toString());

        view(R.id.search_btn_ings).performClick();
        AppHost.idle();
        searchField().setText("ананас");
        AppHost.idle();
        ListView products = list();
        // In the ingredient search a miss still leaves two adapter rows; the row lookup that
        // follows serves as the check that one of them carries the not-found text.
        assertEquals(2, products.getAdapter().getCount());
        AppHost.row(products, main.getString(R.string.search_ings_not_found));
        // With no product chosen, the find button stays disabled.
        assertFalse(main.findViewById(R.id.topbar_right_button).isEnabled());
    }

    @Test
    public void backFromTimeAndIngredientSearchReturnsToSearchScreen() throws Exception {
        view(R.id.search_btn_time).performClick();
        AppHost.idle();
        assertTrue(shown() instanceof SearchByTimeCategoryFragment);
        main.onBackPressed();
        AppHost.idle();
        assertTrue(shown() instanceof SearchMainFragment);

        view(R.id.search_btn_ings).performClick();
        AppHost.idle();
        assertTrue(shown() instanceof SearchByIngredientFragment);
        main.onBackPressed();
        AppHost.idle();
        assertTrue(shown() instanceof SearchMainFragment);
    }

    @Test
    public void searchByTimeAndCategory() throws Exception {
        view(R.id.search_btn_time).performClick();
        AppHost.idle();
        categoryCard("Супы").performClick();
        SeekBar bar = (SeekBar) view(R.id.search_time_seekbar);
        // A drag to 40 snaps to step 3 of 12.5: under 60 minutes.
        bar.setProgress(40);
        // 37.5 is held as 37 because progress is an integer.
        assertEquals(37, bar.getProgress());
        assertEquals("<60\n" + main.getString(R.string.minutes), timeLabel());

        find();
        assertTrue(shown() instanceof SearchRecipeFragment);
        ListView list = list();
        assertEquals(Arrays.asList("Куриный суп с лапшой"), titles(list));
        // The row shows the recipe's own cooking time; 50 is within the under-60 step chosen
        // above.
        assertEquals("50 " + main.getString(R.string.minutes),
                ((TextView) list.getChildAt(0).findViewById(R.id.cooking_time)).getText().toString());
        AppHost.clickRow(list, "Куриный суп с лапшой");
        assertTrue(shown() instanceof RecipeFragment);
    }

    @Test
    public void timeSearchTurnedAndLeftBeforeItsCategoriesArriveStillLoadsThem() throws Exception {
        // The categories' database read is held back, as on a slow device.
        List<Runnable> held = new ArrayList<Runnable>();
        // Every AsyncTask submitted from here on goes into held instead of running, so the
        // fragment is still waiting for its categories when the activity is rotated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        view(R.id.search_btn_time).performClick();
        AppHost.idle();
        // turn returns a new MainActivity, so main is replaced; tapping tab 0 and then tab 4
        // leaves the search and comes back, and the time-and-category fragment must be what
        // returns.
        main = AppHost.turn("+land");
        AppHost.tapTab(main, 0);
        AppHost.tapTab(main, 4);
        assertTrue(shown() instanceof SearchByTimeCategoryFragment);

        // The executor is reset before the held tasks run, so the tasks finish only after the
        // fragment that started them has been replaced.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : held) {
            task.run();
        }
        AppHost.idle();
        // Finding the card by its text shows that the late categories reached the fragment now on
        // screen.
        categoryCard("Супы").performClick();
        find();
        assertTrue(shown() instanceof SearchRecipeFragment);
    }

    @Test
    public void timeSearchTakesAllCategoriesWhenNoneCheckedAndLastStepIsOver120() throws Exception {
        view(R.id.search_btn_time).performClick();
        AppHost.idle();
        // The first step is under 15 minutes.
        assertEquals("<15\n" + main.getString(R.string.minutes), timeLabel());
        // No card is checked here, so the search covers every category, as the test name says;
        // under 15 minutes, only the cabbage salad qualifies.
        find();
        assertEquals(Arrays.asList("Салат из капусты с морковью"), titles(list()));

        main.onBackPressed();
        AppHost.idle();
        assertTrue(shown() instanceof SearchByTimeCategoryFragment);
        ((SeekBar) view(R.id.search_time_seekbar)).setProgress(96);
        assertEquals(100, ((SeekBar) view(R.id.search_time_seekbar)).getProgress());
        assertEquals(">120\n" + main.getString(R.string.minutes), timeLabel());
        find();
        assertEquals(Arrays.asList("Борщ", "Утка с яблоками"), titles(list()));

        // A locked recipe found here opens its pack, whose Back returns to these results.
        AppHost.clickRow(list(), "Утка с яблоками");
        assertTrue(shown() instanceof RecipePackFragment);
        main.onBackPressed();
        AppHost.idle();
        // The result list must still be there after returning from the pack, with the same two
        // titles in the same order.
        assertTrue(shown() instanceof SearchRecipeFragment);
        assertEquals(Arrays.asList("Борщ", "Утка с яблоками"), titles(list()));
    }

    @Test
    public void cardsSlideByTheChecksAfterATapDuringASlide() throws Exception {
        view(R.id.search_btn_time).performClick();
        AppHost.idle();
        CategoryListView cards = (CategoryListView) AppHost.views(shown().getView(), CategoryListView.class).get(0);
        // Children 1 and 2 stand for the cards with checked indexes 0 and 1, as the check below
        // assumes.
        View second = cards.getChildAt(2);
        int top = ((ViewGroup.MarginLayoutParams) second.getLayoutParams()).topMargin;
        // Two taps in a row put the second one in the middle of the slide started by the first.
        cards.getChildAt(1).performClick();
        cards.getChildAt(1).performClick();
        // 600 ms lets every slide finish before the margin is read.
        AppHost.advance(600);

        // The second card sits one slide lower exactly when the first card is checked.
        int slid = cards.getCheckedArray().contains(0)
                ? (int) main.getResources().getDimension(R.dimen.offset_card_) : 0;
        assertEquals(top + slid, ((ViewGroup.MarginLayoutParams) second.getLayoutParams()).topMargin);
    }

    @Test
    public void searchByIngredients() throws Exception {
        openIngredientSearch();
        // Nothing is chosen yet, so the find button starts disabled.
        assertFalse(main.findViewById(R.id.topbar_right_button).isEnabled());

        // The letter strip scrolls the products to that letter.
        touchLetter('О');
        // A top of 0 means the product is the first visible row, so the list has scrolled that
        // letter's first name to the top.
        assertEquals(0, AppHost.row(list(), "Огурцы солёные").getTop());
        chooseProduct("Огурцы солёные");
        touchLetter('Ч');
        chooseProduct("Чеснок");
        assertEquals(Arrays.asList("Огурцы солёные", "Чеснок"), chips());
        // A chosen product leaves the adapter's names and appears as a chip instead.
        assertFalse(((ProductListAdapter) list().getAdapter()).getNames().contains("Чеснок"));
        assertTrue(main.findViewById(R.id.topbar_right_button).isEnabled());

        // Recipes with any of the chosen products.
        find();
        assertTrue(shown() instanceof SearchRecipeFragment);
        // The order expected is the order of the result rows, not the order the products were
        // chosen in.
        assertEquals(Arrays.asList("Винегрет", "Котлеты по-домашнему", "Плов с курицей",
                "Запечённая курица с картофелем"), titles(list()));
    }

    @Test
    public void letterStripReachesTheLastOfTwoProducts() throws Exception {
        openIngredientSearch();
        // Говядина starts with Го and Зелёный горошек only contains го, so the filter matches
        // anywhere in the name and ignores case.
        searchField().setText("го");
        AppHost.idle();
        assertEquals(Arrays.asList("Говядина", "Зелёный горошек"), ((ProductListAdapter) list().getAdapter()).getNames());
        // With two letters the strip is split into two halves, so this touch falls at 1.25 halves
        // down, in the lower half.
        touchLetter('З');
        AppHost.row(list(), "Зелёный горошек");
    }

    @Test
    public void choosingTheOnlyProductLeavesTheListEnabled() throws Exception {
        openIngredientSearch();
        // Only one product contains сыр, so choosing it leaves the product list with no rows.
        searchField().setText("сыр");
        AppHost.idle();
        chooseProduct("Сыр");
        // A list emptied by a choice must not be left disabled.
        assertTrue(list().isEnabled());
    }

    @Test
    public void choosingTheBottomProductThenTakingAnotherOutChoosesNothingElse() throws Exception {
        openIngredientSearch();
        // Куриное филе and Яйцо куриное both contain ур, so they are the only rows.
        searchField().setText("ур");
        AppHost.idle();
        chooseProduct("Куриное филе");
        // no row moves up after the bottom one
        chooseProduct("Яйцо куриное");
        assertTrue(list().isEnabled());

        // the rows below the product put back slide down, the last one in the bottom row's view
        View chip = AppHost.views(list(), IngredientView.class).get(0);
        // touchCloseR is private and read by reflection; renaming it breaks this test at run time,
        // not at compile time.
        Field area = IngredientView.class.getDeclaredField("touchCloseR");
        area.setAccessible(true);
        RectF close = (RectF) area.get(chip);
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent, so the test expects the chip to act on the press alone.
        chip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, close.centerX(), close.centerY(), 0));
        AppHost.advance(1000);
        // The chip pressed is the first one, so only the other product stays chosen, and no
        // product is chosen in its place.
        assertEquals(Arrays.asList("Яйцо куриное"), chips());
    }

    @Test
    public void clearingChosenProductsAsksFirstAndPutsThemBackInOrder() throws Exception {
        openIngredientSearch();
        // The full list of names is taken before any choice, to compare with once everything is
        // put back.
        List<String> all = ((ProductListAdapter) list().getAdapter()).getNames();
        // A product chosen from a narrowed list stays out of the full one.
        searchField().setText("сыр");
        AppHost.idle();
        chooseProduct("Сыр");
        searchField().setText("");
        AppHost.idle();
        // Clearing the field brings back the full list, still without the product chosen while it
        // was narrowed.
        assertFalse(((ProductListAdapter) list().getAdapter()).getNames().contains("Сыр"));
        // chosen later-first
        chooseProduct("Говядина");
        chooseProduct("Ванилин");
        // The first ImageView in the list's first child is the control that clears all the chips,
        // as the dialog it opens shows.
        View close = AppHost.views(list().getChildAt(0), ImageView.class).get(0);

        close.performClick();
        AppHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.clear_search_by_ings), shadowOf(dialog).getMessage().toString());
        // Declining leaves the chips in the order they were chosen, not in alphabetical order.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals(Arrays.asList("Сыр", "Говядина", "Ванилин"), chips());

        close.performClick();
        AppHost.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 400 ms lets the products go back before the lists are read.
        AppHost.advance(400);
        assertTrue(chips().isEmpty());
        // Everything put back gives exactly the names captured at the start, in the same order.
        assertEquals(all, ((ProductListAdapter) list().getAdapter()).getNames());
        assertFalse(main.findViewById(R.id.topbar_right_button).isEnabled());
    }

    @Test
    public void foundRecipeIngredientsGoToShoppingList() throws Exception {
        openIngredientSearch();
        touchLetter('О');
        chooseProduct("Огурцы солёные");
        find();
        assertEquals(Arrays.asList("Винегрет"), titles(list()));

        // The ingredient icon on a result row opens IngredientsActivity for that recipe.
        AppHost.row(list(), "Винегрет").findViewById(R.id.recipe_list_ing_icon).performClick();
        IngredientsActivity overlay = AppHost.startNext(main, IngredientsActivity.class);
        ListView rows = (ListView) overlay.findViewById(R.id.list_view);
        assertEquals(6, rows.getAdapter().getCount());
        // The chosen product is on top, unselected: the user has it already.
        View first = rows.getChildAt(0);
        assertEquals("Огурцы солёные", ((TextView) first.findViewById(R.id.text1)).getText().toString());
        assertEquals(0xA090DBDB, ((ColorDrawable) first.getBackground()).getColor());

        // The bottom view confirms the selection, closes the overlay and shows a toast.
        overlay.findViewById(R.id.bottom_view).performClick();
        AppHost.idle();
        assertTrue(overlay.isFinishing());
        assertEquals(main.getString(R.string.ingredients_added), ShadowToast.getTextOfLatestToast());
        List<String> added = new ArrayList<String>();
        for (PurchaseModel purchase : DbAdapter.getPurchaseList(main)) {
            // Every purchase carries the id of the recipe whose icon was tapped, which the data
            // puts at 8.
            assertEquals(8, purchase.getRecipeId());
            added.add(purchase.getName());
        }
        // Six rows less the one unselected product gives five purchases.
        assertEquals(5, added.size());
        assertFalse(added.contains("Огурцы солёные"));
    }

    @Test
    public void touchingTheLowerHalfOfALetterScrollsToThatLetter() throws Exception {
        openIngredientSearch();
        // 0.75 puts the touch in the lower half of the letter's band instead of the default upper
        // quarter.
        touchLetter('О', 0.75f);
        assertEquals(0, AppHost.row(list(), "Огурцы солёные").getTop());
    }

    private Fragment shown() {
        return AppHost.shown(main);
    }

    private View view(int id) {
        return shown().getView().findViewById(id);
    }

    /**
     * Takes the first ListView in the shown fragment: the product list in the ingredient search,
     * and the recipe list on the results screen.
     */
    private ListView list() {
        return (ListView) AppHost.views(shown().getView(), ListView.class).get(0);
    }

    private EditText searchField() {
        return (EditText) main.findViewById(R.id.topbar_search_edittext);
    }

    /**
     * The right top-bar button is the find action once the search has input.
     */
    private void find() throws Exception {
        main.findViewById(R.id.topbar_right_button).performClick();
        AppHost.idle();
    }

    private String timeLabel() {
        return ((TextView) view(R.id.search_time_lim_textview)).getText().toString();
    }

    /**
     * Matches by prefix, so a label that goes on after the category name still matches; the
     * clickable card is the text's parent.
     */
    private View categoryCard(String name) {
        CategoryListView cards = (CategoryListView) AppHost.views(shown().getView(), CategoryListView.class).get(0);
        for (View text : AppHost.views(cards, TextView.class)) {
            if (((TextView) text).getText().toString().startsWith(name)) {
                return (View) text.getParent();
            }
        }
        // A missing category fails the test with its name instead of a null pointer later on.
        throw new AssertionError("no category " + name);
    }

    private void openIngredientSearch() throws Exception {
        view(R.id.search_btn_ings).performClick();
        AppHost.idle();
        assertTrue(shown() instanceof SearchByIngredientFragment);
    }

    /** Touches the A-Я strip where it shows {@code letter}. */
    private void touchLetter(char letter) throws Exception {
        touchLetter(letter, 0.25f);
    }

    /** Touches that letter's row of the strip at {@code within} (0 top, 1 bottom) of its height. */
    private void touchLetter(char letter, float within) throws Exception {
        // Each new first character starts a new letter, so the strip is modelled from the names in
        // adapter order, one band per letter.
        List<Character> letters = new ArrayList<Character>();
        for (String name : ((ProductListAdapter) list().getAdapter()).getNames()) {
            if (letters.isEmpty() || letters.get(letters.size() - 1) != name.charAt(0)) {
                letters.add(name.charAt(0));
            }
        }
        View strip = AppHost.views(shown().getView(), AbcHelperView.class).get(0);
        // Each letter gets an equal band of the strip's height; for letters Г and З on a 200 px
        // strip, touching З at 0.25 gives (1 + 0.25) × 200 / 2 = 125.
        float y = (letters.indexOf(letter) + within) * strip.getHeight() / letters.size();
        long now = SystemClock.uptimeMillis();
        // Down and up land at the same point and time, so this is a tap and not a drag.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, strip.getWidth() / 2f, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, strip.getWidth() / 2f, y, 0));
        AppHost.idle();
    }

    private void chooseProduct(String name) throws Exception {
        AppHost.clickRow(list(), name);
        // 600 ms lets the chosen row finish moving into the chips before the next step.
        AppHost.advance(600);
    }

    private List<String> chips() throws Exception {
        // text is a private field of IngredientView read by reflection, and the chips keep the
        // order of the views in the list.
        Field text = IngredientView.class.getDeclaredField("text");
        text.setAccessible(true);
        List<String> chips = new ArrayList<String>();
        for (View chip : AppHost.views(list(), IngredientView.class)) {
            chips.add((String) text.get(chip));
        }
        return chips;
    }

    /**
     * Only rows that are laid out count, so rows scrolled off screen are missing from the result.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.recipe_list_title)).getText().toString());
        }
        return titles;
    }
}
