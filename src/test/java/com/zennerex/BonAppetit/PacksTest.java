/*
 * Robolectric tests that drive MainActivity by clicking real views and then check recipe packs
 * through the shown fragment, its views and the DbAdapter rows. setUp gives each test a fresh
 * content server and activity. tearDown resets the static switches that tests flip, so an owned
 * sku or an accepted post cannot leak into the next test. After each click the tests call
 * AppHost.idle so that queued work runs before anything is read. The private helpers at the end
 * find the shown fragment, a view inside it, its first ListView and the titles of that list's
 * rows.
 */
package com.zennerex.BonAppetit;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerex.BonAppetit.activity.PopupMenuActivity;
import com.zennerex.BonAppetit.activity.SharingActivity;
import com.zennerex.BonAppetit.api.model.PackageModel;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.fragment.RecipeFragment;
import com.zennerex.BonAppetit.fragment.RecipePackFragment;
import com.zennerex.BonAppetit.fragment.RecipesListFragment;
import com.zennerex.BonAppetit.fragment.ShopFragment;
import com.zennerex.BonAppetit.posting.TwitterPosting;
import com.zennerex.BonAppetit.util.inap.IabHelper;
import com.zennerex.BonAppetit.view.CategoryMenuImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recipe packs: a locked pack's screen, unlocking it by a post or a purchase, the shop list and
 * the shop menu. Bundled data: pack 1 «Праздничный стол» (buy only, sku pack_holiday, recipes 11
 * and 12), pack 2 «Домашняя выпечка» (tweet or buy, sku pack_baking, recipes 13 and 14).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PacksTest {
    /**
     * Pack names as they appear in captions and shop rows, and as congratulation quotes them
     * inside the unlock message.
     */
    private static final String HOLIDAY = "Праздничный стол";
    private static final String BAKING = "Домашняя выпечка";

    /**
     * A new activity is started for every test, and all the helpers read the shown fragment from
     * it.
     */
    private MainActivity main;

    /**
     * The server is started before the activity. The picture test stops it again after setUp, so
     * the activity starts with the server up in every test.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.server();
        main = AppHost.start();
    }

    /**
     * setOwnedSkus with no arguments passes an empty list, and posting goes back to refused. That
     * is the unpaid and refused state the first half of the purchase and post tests relies on.
     */
    @After
    public void tearDown() {
        IabHelper.setOwnedSkus();
        TwitterPosting.setPostAccepted(false);
    }

    /**
     * A locked recipe in the hot dishes list opens its pack screen instead of the recipe. Opening
     * that screen alone sets isShowed.
     */
    @Test
    public void lockedRecipeOpensItsPack() throws Exception {
        tile("Горячие блюда").performClick();
        // Idling lets the category list fragment take over before clickRow looks for the recipe
        // row.
        AppHost.idle();
        AppHost.clickRow(list(), "Утка с яблоками");

        assertTrue(shown() instanceof RecipePackFragment);
        assertEquals(HOLIDAY, text(R.id.caption_textview));
        assertEquals(DbAdapter.getPackage(main, 1).getDescription(), text(R.id.recipe_pack_text));
        // Pack 1 is sold only: Buy without Tweet.
        assertEquals(View.VISIBLE, view(R.id.recipe_pack_buy_layout).getVisibility());
        // Pack 1 has no tweet option, so the whole tweet-or-buy block is hidden, not just its
        // tweet button.
        assertEquals(View.GONE, view(R.id.recipe_pack_twitbuy_layout).getVisibility());
        assertTrue(DbAdapter.getPackage(main, 1).isShowed());

        // Tapping the pack picture reveals animation_image on the same fragment; no new screen
        // opens.
        view(R.id.image1).performClick();
        assertEquals(View.VISIBLE, view(R.id.animation_image).getVisibility());

        main.onBackPressed();
        AppHost.idle();
        assertTrue(shown() instanceof RecipesListFragment);
    }

    /**
     * The server is stopped before the pack opens, so the picture request fails. The spinner must
     * then be hidden and must not keep spinning.
     */
    @Test
    public void aPackPictureThatCannotBeFetchedStopsItsSpinner() throws Exception {
        AppHost.stopServer();
        openPack(HOLIDAY);
        AppHost.idle();

        // image1 is treated as a container whose second child is the spinner; a different child
        // order would make this cast or index fail.
        View spinner = ((ViewGroup) view(R.id.image1)).getChildAt(1);
        assertEquals(View.INVISIBLE, spinner.getVisibility());
    }

    /**
     * Pack 2 is opened twice in effect: first with posting refused (the tearDown default), then
     * with posting accepted.
     */
    @Test
    public void postUnlocksPackOnlyWhenItGoesThrough() throws Exception {
        openPack(BAKING);
        assertEquals(View.VISIBLE, view(R.id.recipe_pack_twitbuy_layout).getVisibility());
        view(R.id.recipe_pack_twitbuy_layout).findViewById(R.id.recipe_pack_tweet_button).performClick();
        // The tweet button starts SharingActivity, and startNext hands back that started activity
        // so the test can click inside it.
        SharingActivity sharing = AppHost.startNext(main, SharingActivity.class);

        // The network refuses the post: nothing unlocks and the buttons come back.
        sharing.findViewById(R.id.sharing_twitter).performClick();
        AppHost.idle();
        assertFalse(sharing.isFinishing());
        assertTrue(sharing.findViewById(R.id.sharing_twitter).isEnabled());
        // The values read before the post still hold after the refusal: 2 for recipe 13 and for
        // pack 2.
        assertEquals(2, DbAdapter.getRecipeModelById(main, 13).getPurchaseType());
        assertEquals(2, DbAdapter.getPackage(main, 2).getPurchaseType());

        TwitterPosting.setPostAccepted(true);
        sharing.findViewById(R.id.sharing_twitter).performClick();
        AppHost.idle();
        assertTrue(sharing.isFinishing());
        // Once the post is accepted, both of pack 2's recipes read -2 as their purchase type and
        // -1 as their package id.
        for (long id : new long[]{13, 14}) {
            assertEquals(-2, DbAdapter.getRecipeModelById(main, id).getPurchaseType());
            assertEquals(-1, DbAdapter.getRecipeModelById(main, id).getPackageId());
        }
        assertEquals(-2, DbAdapter.getPackage(main, 2).getPurchaseType());
        // The caption becomes the congratulation with the pack name quoted. The test reads it from
        // the same pack screen, which is still shown after SharingActivity finishes.
        assertEquals(congratulation(BAKING), text(R.id.caption_textview));
        assertEquals(View.GONE, view(R.id.buttons_text_layout).getVisibility());
    }

    /**
     * The same buy view is clicked twice, because the pack screen stays shown after the refusal.
     */
    @Test
    public void purchaseUnlocksPackOnlyWhenPaid() throws Exception {
        openPack(HOLIDAY);
        View buy = view(R.id.recipe_pack_buy_layout).findViewById(R.id.recipe_pack_buy_button);

        // Unpaid: the store refuses, the user is told and the pack stays locked.
        buy.performClick();
        AppHost.idle();
        // The refusal arrives as an alert dialog, and its message is entry 4 of iab_msgs.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals(main.getResources().getStringArray(R.array.iab_msgs)[4], shadowOf(alert).getMessage().toString());
        assertEquals(0, DbAdapter.getRecipeModelById(main, 11).getPurchaseType());
        assertEquals(HOLIDAY, text(R.id.caption_textview));
        // The dialog is dismissed before the retry, so the next click is not made underneath it.
        alert.dismiss();
        AppHost.idle();

        // Owning pack_holiday makes the very same click succeed.
        IabHelper.setOwnedSkus("pack_holiday");
        buy.performClick();
        AppHost.idle();
        assertEquals(congratulation(HOLIDAY), text(R.id.caption_textview));
        assertEquals(-2, DbAdapter.getRecipeModelById(main, 11).getPurchaseType());
        assertEquals(-2, DbAdapter.getRecipeModelById(main, 12).getPurchaseType());
        assertEquals(-2, DbAdapter.getPackage(main, 1).getPurchaseType());

        // Back in the shop the bought pack is gone; its recipes now open as recipes.
        main.onBackPressed();
        AppHost.idle();
        assertEquals(Arrays.asList(BAKING), rowTexts(list(), R.id.package_list_title));
        main.onBackPressed();
        AppHost.idle();
        tile("Горячие блюда").performClick();
        AppHost.idle();
        AppHost.clickRow(list(), "Утка с яблоками");
        assertTrue(shown() instanceof RecipeFragment);
    }

    /**
     * Opening the shop clears the isNew flag on every listed pack. A separate per-row mark
     * (package_list_option) stays visible until that pack's own screen has been opened.
     */
    @Test
    public void shopListsLockedPacksAndMarksThemSeen() throws Exception {
        assertTrue(DbAdapter.getPackage(main, 1).isNew());
        assertTrue(DbAdapter.getPackage(main, 2).isNew());
        openShop();

        assertEquals(Arrays.asList(HOLIDAY, BAKING), rowTexts(list(), R.id.package_list_title));
        assertFalse(DbAdapter.getPackage(main, 1).isNew());
        assertFalse(DbAdapter.getPackage(main, 2).isNew());
        assertEquals(View.VISIBLE, AppHost.row(list(), BAKING).findViewById(R.id.package_list_option).getVisibility());

        AppHost.clickRow(list(), BAKING);
        assertTrue(shown() instanceof RecipePackFragment);
        assertEquals(BAKING, text(R.id.caption_textview));
        main.onBackPressed();
        AppHost.idle();
        assertTrue(shown() instanceof ShopFragment);
        // A pack once opened loses its "not seen yet" mark.
        assertEquals(View.INVISIBLE, AppHost.row(list(), BAKING).findViewById(R.id.package_list_option).getVisibility());
    }

    /**
     * Packs 3 to 14 are inserted as copies of pack 2 under new ids and names. The shop then holds
     * 14 rows, too many to fit on screen.
     */
    @Test
    public void shopComesBackScrolledWhereItWasLeft() throws Exception {
        PackageModel pack = DbAdapter.getPackage(main, 2);
        for (int id = 3; id <= 14; id++) {
            // The same model object is changed on every pass. buildContentValues is called inside
            // the loop, so each insert gets that pass's id and name.
            pack.setId(id);
            pack.setName("Набор " + id);
            main.getContentResolver().insert(DbAdapter.buildUri("packages"), pack.buildContentValues());
        }
        openShop();
        // Scrolling to row 6 and laying out puts "Набор 7" among the children, so clickRow can
        // find it.
        list().setSelection(6);
        AppHost.layout(main);
        AppHost.clickRow(list(), "Набор 7");

        main.onBackPressed();
        AppHost.idle();
        AppHost.layout(main);
        // rowTexts reads only the laid-out children. Finding "Набор 10" after back therefore shows
        // the list came back near its old scroll position rather than at the top.
        assertTrue(rowTexts(list(), R.id.package_list_title).contains("Набор 10"));
    }

    /**
     * The menu items are found by view ids 0, 1 and 2. Item 0 opens the app's store page, and item
     * 2 writes a support mail with a preset subject.
     */
    @Test
    public void shopMenuOpensStorePageAndSupportMail() throws Exception {
        openShop();
        PopupMenuActivity popup = openShopMenu();
        assertEquals(main.getString(R.string.shop_fragment_item0), ((TextView) popup.findViewById(0)).getText().toString());
        assertEquals(main.getString(R.string.shop_fragment_item1), ((TextView) popup.findViewById(1)).getText().toString());
        assertEquals(main.getString(R.string.shop_fragment_item2), ((TextView) popup.findViewById(2)).getText().toString());

        popup.findViewById(0).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getString(R.string.google_play_package_name), store.getDataString());

        // The menu is opened again before item 2 is clicked; each menu click is made on a freshly
        // started PopupMenuActivity.
        openShopMenu().findViewById(2).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@contact.example", mail.getData().getSchemeSpecificPart());
        assertEquals(main.getString(R.string.shop_fragment_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Menu item 1 restores purchases. With nothing owned it shows purchase_empty and changes no
     * row. With pack_baking owned it unlocks pack 2 and its recipes, while pack 1 stays at 0.
     */
    @Test
    public void shopMenuRestoresOnlyOwnedPurchases() throws Exception {
        openShop();
        openShopMenu().findViewById(1).performClick();
        AppHost.idle();
        assertEquals(main.getString(R.string.purchase_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(2, DbAdapter.getRecipeModelById(main, 13).getPurchaseType());

        IabHelper.setOwnedSkus("pack_baking");
        openShopMenu().findViewById(1).performClick();
        AppHost.idle();
        assertEquals(main.getString(R.string.purchase_reestablished), ShadowToast.getTextOfLatestToast());
        assertEquals(-2, DbAdapter.getRecipeModelById(main, 13).getPurchaseType());
        assertEquals(-2, DbAdapter.getRecipeModelById(main, 14).getPurchaseType());
        assertEquals(-2, DbAdapter.getPackage(main, 2).getPurchaseType());
        assertEquals(0, DbAdapter.getPackage(main, 1).getPurchaseType());
    }

    /**
     * Every underscore in sharing_congrat_text is replaced with the pack name in double quotes.
     * For example, a template "a _ b" with BAKING gives a "Домашняя выпечка" b.
     */
    private String congratulation(String pack) {
        return main.getString(R.string.sharing_congrat_text).replace("_", "\"" + pack + "\"");
    }

    /**
     * Every CategoryMenuImageView whose getIsShop is true is clicked. If none is found, the
     * ShopFragment assertion fails.
     */
    private void openShop() throws Exception {
        for (View v : AppHost.views(main.getWindow().getDecorView(), CategoryMenuImageView.class)) {
            if (((CategoryMenuImageView) v).getIsShop()) {
                v.performClick();
            }
        }
        AppHost.idle();
        assertTrue(shown() instanceof ShopFragment);
    }

    /**
     * The pack must already be a row in the shop list, or clickRow cannot reach it.
     */
    private void openPack(String name) throws Exception {
        openShop();
        AppHost.clickRow(list(), name);
        assertTrue(shown() instanceof RecipePackFragment);
    }

    /**
     * The top bar's right button starts PopupMenuActivity, and the menu items are read from that
     * activity.
     */
    private PopupMenuActivity openShopMenu() throws Exception {
        main.findViewById(R.id.topbar_right_imagebutton).performClick();
        return AppHost.startNext(main, PopupMenuActivity.class);
    }

    /**
     * A missing tile fails with its caption in the message instead of a NullPointerException later
     * on.
     */
    private View tile(String caption) throws Exception {
        View tile = AppHost.tiles(main).get(caption);
        if (tile == null) {
            throw new AssertionError("no tile " + caption);
        }
        return tile;
    }

    private Fragment shown() {
        return AppHost.shown(main);
    }

    /**
     * Looks only inside the shown fragment's view, so it returns null for an id that fragment
     * lacks.
     */
    private View view(int id) {
        return shown().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Returns the first ListView found under the shown fragment, and throws if there is none.
     */
    private ListView list() {
        return (ListView) AppHost.views(shown().getView(), ListView.class).get(0);
    }

    /**
     * Reads only the rows currently laid out as children, in on-screen order, not every item in
     * the adapter.
     */
    private static List<String> rowTexts(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
