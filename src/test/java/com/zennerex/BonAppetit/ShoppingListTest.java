/*
 * Robolectric tests for the shopping tab, which is reached at tab index 1. Each test stores
 * purchases straight through DbAdapter.insertPurchase before the tab is opened, so the screen
 * shows what was stored by then. Gestures are synthetic MotionEvents sent to the parent of the
 * list view, and the results are checked both on screen, through each visible row's text1, and in
 * storage through stored(). A recipe id of 0 with an ingredient id of -1 marks an item added by
 * hand, and crossed() sets the flag for an item crossed off. Dialogs, toasts, started activities,
 * the sensor and the vibrator are read through Robolectric shadows.
 */
package com.zennerex.BonAppetit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerex.BonAppetit.activity.HintActivity;
import com.zennerex.BonAppetit.activity.PopupMenuActivity;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.dialog.ShoppingEditDialog;
import com.zennerex.BonAppetit.model.PurchaseModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shopping tab: the list by recipe, adding, editing, crossing off, removing and sending. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShoppingListTest {

    /**
     * The application context, used for DbAdapter and strings so that they do not depend on the
     * activity instance.
     */
    private Context context;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppHost.server();
        main = AppHost.start();
    }

    @Test
    public void listIsGroupedUnderRecipeCaptionsWithHandAddedLast() throws Exception {
        // The rows are stored out of display order on purpose: groups follow recipe ids 1 then 4,
        // and the hand-added group comes last however early it was stored.
        DbAdapter.insertPurchase(context, purchase("Соль", "1", "пачка", 0, -1));
        DbAdapter.insertPurchase(context, purchase("Фарш", "500", "г", 4, 23));
        DbAdapter.insertPurchase(context, purchase("Свёкла", "2", "шт", 1, 1));
        openShopping();

        assertEquals(Arrays.asList("Борщ", "Свёкла", "Котлеты по-домашнему", "Фарш",
                context.getString(R.string.shopping_add_caption), "Соль"), shownNames());
    }

    @Test
    public void plusAddsAnItemByHandBesideTheOnesAddedBefore() throws Exception {
        DbAdapter.insertPurchase(context, purchase("Свёкла", "2", "шт", 1, 1));
        DbAdapter.insertPurchase(context, purchase("Соль", "1", "пачка", 0, -1));
        openShopping();

        // Outside edit mode, the right top-bar button is the plus that opens an empty edit dialog.
        main.findViewById(R.id.topbar_right_imagebutton).performClick();
        fillAndConfirm("Хлеб", "2", "шт");

        PurchaseModel added = stored("Хлеб");
        assertEquals("2", added.getCount());
        assertEquals("шт", added.getDimension());
        // An item added by hand gets the same ids, 0 and -1, that the stored Соль uses.
        assertEquals(0, added.getRecipeId());
        assertEquals(-1, added.getIngredientId());
        assertNotNull(stored("Соль"));
        assertEquals(3, DbAdapter.getPurchaseList(context).size());
        // The new item joins the hand-added group after Соль.
        assertEquals(Arrays.asList("Борщ", "Свёкла", context.getString(R.string.shopping_add_caption), "Соль", "Хлеб"),
                shownNames());
    }

    @Test
    public void okStaysDisabledWhileNameOrCountIsEmpty() throws Exception {
        openShopping();
        main.findViewById(R.id.topbar_right_imagebutton).performClick();
        Dialog dialog = editDialog();
        View ok = dialog.findViewById(R.id.ok_button);

        // OK needs both name and count to be filled in; the unit, edit3, is never filled in here
        // and is not required.
        assertFalse(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.edit1)).setText("Соль");
        assertFalse(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.edit2)).setText("1");
        assertTrue(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.edit1)).setText("");
        assertFalse(ok.isEnabled());

        dialog.findViewById(R.id.cancel_button).performClick();
        assertFalse(dialog.isShowing());
        // Cancel closes the dialog and stores nothing.
        assertTrue(DbAdapter.getPurchaseList(context).isEmpty());
    }

    @Test
    public void longPressOnARowEditsItAfterADragOnAnother() throws Exception {
        DbAdapter.insertPurchase(context, purchase("Свёкла", "2", "шт", 1, 1));
        DbAdapter.insertPurchase(context, purchase("Соль", "1", "пачка", 0, -1));
        openShopping();

        // A drag that starts on another row, then at once a hold on this one.
        float other = middle(row("Соль"));
        touch(MotionEvent.ACTION_DOWN, 100, other);
        touch(MotionEvent.ACTION_MOVE, 100, other - 40);
        touch(MotionEvent.ACTION_UP, 100, other - 40);
        // The pause after the drag separates it from the hold, so the row that was dragged cannot
        // take the long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View row = row("Свёкла");
        touch(MotionEvent.ACTION_DOWN, 100, middle(row));
        // A one-second hold is longer than the platform's long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(MotionEvent.ACTION_UP, 100, middle(row));

        Dialog dialog = editDialog();
        assertEquals("Свёкла", ((EditText) dialog.findViewById(R.id.edit1)).getText().toString());
        assertEquals("2", ((EditText) dialog.findViewById(R.id.edit2)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edit2)).setText("3");
        dialog.findViewById(R.id.ok_button).performClick();
        AppHost.idle();

        assertEquals("3", stored("Свёкла").getCount());
        assertEquals("3", ((TextView) row("Свёкла").findViewById(R.id.text2)).getText().toString());
        // Only the row that was held changes; the row that was dragged keeps its count.
        assertEquals("1", stored("Соль").getCount());
    }

    @Test
    public void swipeCrossesOffShowsTheShakeHintOnceAndLeftwardClearsIt() throws Exception {
        DbAdapter.insertPurchase(context, purchase("Свёкла", "2", "шт", 1, 1));
        DbAdapter.insertPurchase(context, purchase("Морковь", "1", "шт", 1, 2));
        openShopping();

        // A swipe to the right crosses the item off, and the crossed row moves after the uncrossed
        // rows in its group.
        swipe("Свёкла", true);
        assertTrue(stored("Свёкла").isDeleted());
        assertEquals(Arrays.asList("Борщ", "Морковь", "Свёкла"), shownNames());
        assertEquals(View.VISIBLE, row("Свёкла").findViewById(R.id.imageViewDeleted).getVisibility());
        // startNext serves as the check that the shake hint was started.
        AppHost.startNext(main, HintActivity.class);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("show_shake_hint", 0));

        swipe("Морковь", true);
        assertTrue(stored("Морковь").isDeleted());
        // The stored counter is already 1, so the second cross-off shows no hint.
        assertNull(shadowOf(main).getNextStartedActivity());

        swipe("Свёкла", false);
        assertFalse(stored("Свёкла").isDeleted());
        // A swipe to the left undoes the cross-off, and the row returns ahead of the crossed one.
        assertEquals(Arrays.asList("Борщ", "Свёкла", "Морковь"), shownNames());
    }

    @Test
    public void shakeRemovesCrossedOffItemsAndVibrates() throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        DbAdapter.insertPurchase(context, purchase("Свёкла", "2", "шт", 1, 1));
        DbAdapter.insertPurchase(context, crossed(purchase("Морковь", "1", "шт", 1, 2)));
        openShopping();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // A tilt under the threshold is no shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{9.8f, 9.8f, 0f}).build());
        AppHost.idle();
        assertNotNull(stored("Морковь"));
        assertFalse(shadowOf(vibrator).isVibrating());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{25f, 15f, 9.8f}).build());
        AppHost.idle();

        assertNull(stored("Морковь"));
        assertNotNull(stored("Свёкла"));
        assertEquals(Arrays.asList("Борщ", "Свёкла"), shownNames());
        // The shake vibrates for 300 ms.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void shakeWhileACrossedRowSlidesRemovesItAndKeepsTheRest() throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        DbAdapter.insertPurchase(context, purchase("Свёкла", "2", "шт", 1, 1));
        DbAdapter.insertPurchase(context, purchase("Морковь", "1", "шт", 1, 2));
        openShopping();

        // drag, not swipe, so the shake arrives while the crossed row is still sliding.
        drag("Свёкла", true);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{25f, 15f, 9.8f}).build());
        // 400 ms is past the 300 ms slide, so the removal and the slide have both finished before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppHost.idle();

        assertNull(stored("Свёкла"));
        assertEquals(Arrays.asList("Борщ", "Морковь"), shownNames());
    }

    @Test
    public void deleteButtonOfACrossedRowRemovesIt() throws Exception {
        DbAdapter.insertPurchase(context, purchase("Свёкла", "2", "шт", 1, 1));
        DbAdapter.insertPurchase(context, crossed(purchase("Морковь", "1", "шт", 1, 2)));
        openShopping();
        // The delete button is shown only on crossed rows.
        assertEquals(View.GONE, row("Свёкла").findViewById(R.id.buttonDelete).getVisibility());

        View delete = row("Морковь").findViewById(R.id.buttonDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppHost.idle();

        assertNull(stored("Морковь"));
        assertEquals(Arrays.asList("Борщ", "Свёкла"), shownNames());
    }

    @Test
    public void editModeMarksRowsAndTrashDeletesThem() throws Exception {
        DbAdapter.insertPurchase(context, purchase("Свёкла", "2", "шт", 1, 1));
        DbAdapter.insertPurchase(context, purchase("Соль", "1", "пачка", 0, -1));
        openShopping();

        // The left top-bar button turns on edit mode, where the right button becomes the trash.
        main.findViewById(R.id.topbar_left_imagebutton).performClick();
        AppHost.idle();
        row("Соль").findViewById(R.id.buttonDelete).performClick();
        // isDeleted_ marks the row for removal; it stays stored until the trash is pressed.
        assertTrue(stored("Соль").isDeleted_());

        // In edit mode a tap on the text edits the row.
        row("Свёкла").findViewById(R.id.text1).performClick();
        Dialog dialog = editDialog();
        ((EditText) dialog.findViewById(R.id.edit1)).setText("Свёкла молодая");
        dialog.findViewById(R.id.ok_button).performClick();
        assertNotNull(stored("Свёкла молодая"));

        main.findViewById(R.id.topbar_right_imagebutton).performClick();
        AppHost.idle();

        assertNull(stored("Соль"));
        assertEquals(Arrays.asList("Борщ", "Свёкла молодая"), shownNames());
        // The left button is still visible after the trash is used.
        assertEquals(View.VISIBLE, main.findViewById(R.id.topbar_left_imagebutton).getVisibility());
    }

    @Test
    public void trashWithNothingMarkedAsksToRemoveAll() throws Exception {
        DbAdapter.insertPurchase(context, purchase("Свёкла", "2", "шт", 1, 1));
        DbAdapter.insertPurchase(context, purchase("Соль", "1", "пачка", 0, -1));
        openShopping();
        main.findViewById(R.id.topbar_left_imagebutton).performClick();
        AppHost.idle();

        // Pressing the trash with no row marked asks before removing every item.
        main.findViewById(R.id.topbar_right_imagebutton).performClick();
        AppHost.idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.shopping_remove_all), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertTrue(DbAdapter.getPurchaseList(context).isEmpty());
        assertEquals(View.VISIBLE, shoppingView().findViewById(R.id.empty_list_layout).getVisibility());
    }

    @Test
    public void pullingTheListDownSendsItBySmsOrMailWithoutCrossedRows() throws Exception {
        DbAdapter.insertPurchase(context, purchase("Свёкла", "2", "шт", 1, 1));
        DbAdapter.insertPurchase(context, crossed(purchase("Морковь", "1", "шт", 1, 2)));
        DbAdapter.insertPurchase(context, purchase("Соль", "1", "", 0, -1));
        openShopping();
        // In the sent text the hand-added group comes first, though it is shown last, the crossed
        // Морковь is left out, and an empty unit leaves no trailing space after the count.
        String text = context.getString(R.string.shopping_add_caption) + ":\n\nСоль 1\nБорщ:\n\nСвёкла 2 шт\n";

        pullDown();
        PopupMenuActivity popup = AppHost.startNext(main, PopupMenuActivity.class);
        ((ViewGroup) popup.findViewById(R.id.buttons_layout)).getChildAt(0).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS has no recipient, only the body.
        assertEquals("smsto:", sms.getDataString());
        assertEquals(text, sms.getStringExtra("sms_body"));

        pullDown();
        popup = AppHost.startNext(main, PopupMenuActivity.class);
        ((ViewGroup) popup.findViewById(R.id.buttons_layout)).getChildAt(1).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(context.getString(R.string.shopping_send_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPullRestingAtItsStartAfterAShortPullStillSendsTheList() throws Exception {
        DbAdapter.insertPurchase(context, purchase("Соль", "1", "", 0, -1));
        openShopping();
        // A short pull that rests low on the screen and is let go.
        touch(MotionEvent.ACTION_DOWN, 200, 20);
        touch(MotionEvent.ACTION_MOVE, 200, 20);
        touch(MotionEvent.ACTION_MOVE, 200, 400);
        touch(MotionEvent.ACTION_MOVE, 200, 400);
        touch(MotionEvent.ACTION_UP, 200, 400);
        // The next pull rests a moment where it starts.
        touch(MotionEvent.ACTION_DOWN, 200, 20);
        touch(MotionEvent.ACTION_MOVE, 200, 20);
        for (int y = 20; y <= 620; y += 100) {
            touch(MotionEvent.ACTION_MOVE, 200, y);
        }
        touch(MotionEvent.ACTION_UP, 200, 620);
        AppHost.idle();
        // startNext serves as the check that the popup opened after the second pull.
        AppHost.startNext(main, PopupMenuActivity.class);
    }

    @Test
    public void pullingAListWithEverythingCrossedOffOnlySaysItIsEmpty() throws Exception {
        DbAdapter.insertPurchase(context, crossed(purchase("Морковь", "1", "шт", 1, 2)));
        openShopping();

        pullDown();

        // With every row crossed off, nothing is sent; only a toast says the list is empty.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(context.getString(R.string.shopping_empty_list), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    private void openShopping() throws Exception {
        AppHost.tapTab(main, 1);
    }

    private View shoppingView() {
        // Touches go to the list's parent, so its gesture handling sees them as well as the list.
        return (View) main.findViewById(R.id.ListView).getParent();
    }

    private ListView listView() {
        return (ListView) main.findViewById(R.id.ListView);
    }

    private List<String> shownNames() {
        ListView list = listView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString());
        }
        return names;
    }

    private View row(String name) {
        ListView list = listView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.text1)).getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no row " + name + " in " + shownNames());
    }

    /**
     * The y value is relative to the list's own top, since getTop of a child is measured inside
     * the list.
     */
    private static float middle(View row) {
        return row.getTop() + row.getHeight() / 2f;
    }

    /**
     * Down time and event time are the same; the event is recycled after dispatch, once it is no
     * longer needed.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        shoppingView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The extra 100 ms over the 300 ms slide lets the list take the move before the check.
     */
    private void swipe(String name, boolean rightward) throws Exception {
        drag(name, rightward);
        // The row slides to its place for 300 ms before the list takes the move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppHost.idle();
    }

    /**
     * The drag covers 400 px either way, and the first MOVE at the start point comes before the
     * jump.
     */
    private void drag(String name, boolean rightward) {
        float y = middle(row(name));
        float from = rightward ? 100 : 500;
        float to = rightward ? 500 : 100;
        touch(MotionEvent.ACTION_DOWN, from, y);
        touch(MotionEvent.ACTION_MOVE, from, y);
        touch(MotionEvent.ACTION_MOVE, to, y);
        touch(MotionEvent.ACTION_UP, to, y);
    }

    /**
     * The pull moves in 100 px steps from 20 to 620, seven moves and 600 px in all.
     */
    private void pullDown() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 200, 20);
        for (int y = 20; y <= 620; y += 100) {
            touch(MotionEvent.ACTION_MOVE, 200, y);
        }
        touch(MotionEvent.ACTION_UP, 200, 620);
        AppHost.idle();
    }

    /**
     * Lets pending work run first so the dialog exists, then requires it to be a showing
     * ShoppingEditDialog.
     */
    private Dialog editDialog() throws Exception {
        AppHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShoppingEditDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void fillAndConfirm(String name, String count, String unit) throws Exception {
        Dialog dialog = editDialog();
        ((EditText) dialog.findViewById(R.id.edit1)).setText(name);
        ((EditText) dialog.findViewById(R.id.edit2)).setText(count);
        ((EditText) dialog.findViewById(R.id.edit3)).setText(unit);
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isShowing());
        AppHost.idle();
    }

    /**
     * Returns the first purchase with that name, or null when there is none, which the removal
     * checks rely on.
     */
    private PurchaseModel stored(String name) {
        for (PurchaseModel purchase : DbAdapter.getPurchaseList(context)) {
            if (name.equals(purchase.getName())) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Builds an unsaved PurchaseModel; passing 0 and -1 for the ids gives an item added by hand.
     */
    private static PurchaseModel purchase(String name, String count, String unit, long recipeId, long ingredientId) {
        PurchaseModel purchase = new PurchaseModel();
        purchase.setName(name);
        purchase.setCount(count);
        purchase.setDimension(unit);
        purchase.setRecipeId(recipeId);
        purchase.setIngredientId(ingredientId);
        return purchase;
    }

    /**
     * Sets the crossed-off flag on the same object and returns it, so it can wrap purchase()
     * inside the insert call.
     */
    private static PurchaseModel crossed(PurchaseModel purchase) {
        purchase.setDeleted(true);
        return purchase;
    }
}
