/*
 * Runs the notes tab under Robolectric with native graphics, so real bitmaps are encoded and
 * decoded. It covers the split between plain and recipe notes; creating, editing, stepping through
 * and deleting notes; swipe-to-remove; and adding photos from the camera or the gallery. Photos go
 * through TakePhotoActivity: Robolectric's shadows capture its launch and result, and the test
 * feeds them back into the main activity by hand. MediaHost, registered under the "media"
 * authority, serves the files the camera writes and the gallery picks, keyed by their index in one
 * shared static list. Saves, crops and loads finish later, so most steps end in settle or a
 * bounded polling loop before asserting.
 */
package com.zennerex.BonAppetit;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerex.BonAppetit.activity.PhotoBrowseActivity;
import com.zennerex.BonAppetit.activity.TakePhotoActivity;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.fragment.NoteEditFragment;
import com.zennerex.BonAppetit.fragment.NoteListFragment;
import com.zennerex.BonAppetit.model.Note;
import com.zennerex.BonAppetit.view.TouchImageView;
import com.zennerex.BonAppetit.widget.NoteImgLayout;
import com.zennerex.BonAppetit.widget.NoteLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notes of the bottom bar's fourth tab (jobs J32-J35). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotesTest {

    /**
     * Holds the activity started for each test; every helper looks its views up here.
     */
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        // isFromList is static, so it is set to true before every test and each test starts from
        // the same value, whatever earlier tests left.
        Field isFromList = NoteEditFragment.class.getDeclaredField("isFromList");
        isFromList.setAccessible(true);
        isFromList.set(null, true);
        AppHost.server();
        main = AppHost.start();
        // The file list is static, so it is cleared before each test, and indices, and with them
        // Uri endings, restart at 0.
        MediaHost.files.clear();
        Robolectric.setupContentProvider(MediaHost.class, "media");
    }

    @Test
    public void twoListsSplitByRecipe() throws Exception {
        // One plain note and one note tied to recipe 1; each tab must list only its own kind.
        addNote("Купить муку", 1000);
        Note recipeNote = new Note(DbAdapter.getRecipeModelById(main, 1));
        recipeNote.addText("Меньше свёклы");
        DbAdapter.insertNote(main, recipeNote);
        openNotes();

        ListView list = shownList();
        assertEquals(1, list.getCount());
        assertEquals("Купить муку", text(list.getChildAt(0), R.id.main_note_name));
        // The add button shows only on the plain-notes tab; the recipe tab hides it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.topbar_right_imagebutton).getVisibility());

        main.findViewById(R.id.tab_recipes).performClick();
        settle();
        list = shownList();
        assertEquals(1, list.getCount());
        assertEquals("Борщ", text(list.getChildAt(0), R.id.recipe_note_title));
        assertEquals("Меньше свёклы", text(list.getChildAt(0), R.id.recipe_note_subtitle));
        assertEquals(View.GONE, main.findViewById(R.id.topbar_right_imagebutton).getVisibility());
    }

    @Test
    public void aNoteWhoseLastPictureHasNoSmallCopyStillLoads() throws Exception {
        // The last picture's small path is empty; the list must still load, and the two text parts
        // join into one title, "Тесто" plus " на ночь".
        Note note = new Note(1000);
        note.addText("Тесто");
        note.addImg("/sdcard/a.jpg", "/sdcard/a_small.jpg");
        note.addText(" на ночь");
        note.addImg("/sdcard/b.jpg", "");
        DbAdapter.insertNote(main, note);
        openNotes();

        assertEquals(1, shownList().getCount());
        assertEquals("Тесто на ночь", text(shownList().getChildAt(0), R.id.main_note_name));
    }

    @Test
    public void createNoteFromEmptyList() throws Exception {
        openNotes();
        // With no notes, the empty layout and its first-note button are shown instead of rows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_list_layout).getVisibility());
        main.findViewById(R.id.first_note_button).performClick();
        settle();
        assertTrue(AppHost.shown(main) instanceof NoteEditFragment);
        assertEquals(main.getString(R.string.new_note), main.getTopBar().getCaption());

        firstField().setText("Тесто на ночь");
        back();

        Cursor c = notes();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Тесто на ночь", c.getString(c.getColumnIndex("text")));
        // A recipe_id of -1 marks a note tied to no recipe.
        assertEquals(-1, c.getInt(c.getColumnIndex("recipe_id")));
        c.close();
        assertTrue(AppHost.shown(main) instanceof NoteListFragment);
        assertEquals(1, shownList().getCount());
    }

    @Test
    public void editStepThroughAndDelete() throws Exception {
        // Dated 3000, 2000 and 1000, so the list shows them newest first and row 0 is the first
        // note, where previous is disabled.
        int first = addNote("первая", 3000);
        int second = addNote("вторая", 2000);
        int third = addNote("третья", 1000);
        openNotes();

        openRow(0);
        assertEquals("первая", firstField().getText().toString());
        assertFalse(main.findViewById(R.id.prev_note).isEnabled());
        firstField().setText("первая правка");
        back();
        assertTrue(AppHost.shown(main) instanceof NoteListFragment);
        assertEquals("первая правка", textOf(first));

        openRow(0);
        main.findViewById(R.id.next_note).performClick();
        settle();
        assertEquals("вторая", firstField().getText().toString());
        back();
        assertTrue(AppHost.shown(main) instanceof NoteListFragment);

        // A note opened from the list after stepping still goes back to the list. Saving dates
        // the note anew, so the note saved last heads the list.
        openRow(0);
        assertEquals("вторая", firstField().getText().toString());
        back();
        assertTrue(AppHost.shown(main) instanceof NoteListFragment);

        // After the two saves above, the order is the second note, the edited first, then the
        // third; row 1 steps next to the third, the last note, where next is disabled.
        openRow(1);
        main.findViewById(R.id.next_note).performClick();
        settle();
        assertEquals("третья", firstField().getText().toString());
        assertFalse(main.findViewById(R.id.next_note).isEnabled());
        // Deleting from the editor returns to the list, removes only that row and leaves two
        // notes.
        main.findViewById(R.id.del_note).performClick();
        settle();
        assertTrue(AppHost.shown(main) instanceof NoteListFragment);
        assertNull(textOf(third));
        assertEquals("вторая", textOf(second));
        assertEquals(2, shownList().getCount());
    }

    @Test
    public void swipeRevealsRemoveButtonThatDeletes() throws Exception {
        // The note dated 2000 heads the list, so the one to remove is row 1.
        int kept = addNote("оставить", 2000);
        int gone = addNote("удалить", 1000);
        openNotes();
        ListView list = shownList();
        View row = list.getChildAt(1);
        View remove = row.findViewById(R.id.note_remove_btn);
        assertEquals(View.GONE, remove.getVisibility());

        // A right-to-left drag from x 300 to x 60 across row 1's centre, all events sharing down
        // time t, must reveal the remove button without opening the note.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(list, t, MotionEvent.ACTION_DOWN, 300, y);
        touch(list, t, MotionEvent.ACTION_MOVE, 300, y);
        touch(list, t, MotionEvent.ACTION_MOVE, 150, y);
        touch(list, t, MotionEvent.ACTION_UP, 60, y);
        assertEquals(View.VISIBLE, remove.getVisibility());
        assertTrue(AppHost.shown(main) instanceof NoteListFragment);

        remove.performClick();
        // Removal completes later, so this polls at most 50 settles until the provider no longer
        // has the row.
        for (int i = 0; i < 50 && textOf(gone) != null; i++) {
            settle();
        }
        assertNull(textOf(gone));
        assertEquals("оставить", textOf(kept));
        // One more settle lets the list reload after the row is gone.
        settle();
        assertEquals(1, shownList().getCount());
    }

    @Test
    public void cameraPhotoIsSavedShownFullScreenAndRemoved() throws Exception {
        openNotes();
        // On the plain-notes list, the right top-bar button starts a new note.
        main.findViewById(R.id.topbar_right_imagebutton).performClick();
        settle();
        firstField().setText("Пирог");

        TakePhotoActivity take = openPhotoChooser();
        take.findViewById(R.id.take_shot_btn).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(take).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The output Uri is one of MediaHost's, so writing a 640x480 JPEG through the resolver
        // fills the file that Uri indexes, as a camera would.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            jpeg().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(take).receiveResult(camera.intent, Activity.RESULT_OK, null);
        NoteImgLayout photo = returnPhoto(take);
        String shot = MediaHost.file(output).getPath();
        // The note keeps the shot's file path as the big picture.
        assertEquals(shot, photo.getBigUrl());
        back();

        Cursor c = notes();
        c.moveToFirst();
        assertEquals(shot, c.getString(c.getColumnIndex("big_imgs")));
        // Saving stores a cropped copy's path in small_imgs, and that file must be non-empty.
        String crop = c.getString(c.getColumnIndex("small_imgs"));
        c.close();
        assertTrue(new File(crop).length() > 0);

        // Reopening shows the crop as the small picture; a click opens PhotoBrowseActivity, whose
        // width of 640 shows it loaded the full picture rather than the crop.
        openRow(0);
        photo = photo();
        assertEquals(crop, photo.getSmallUrl());
        photo.performClick();
        Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PhotoBrowseActivity.class.getName(), browse.getComponent().getClassName());
        PhotoBrowseActivity browser = Robolectric.buildActivity(PhotoBrowseActivity.class, browse).setup().get();
        TouchImageView image = (TouchImageView) browser.findViewById(R.id.image);
        // The browser loads its bitmap later, so this polls at most 50 idles until it is a
        // BitmapDrawable.
        for (int i = 0; i < 50 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
            AppHost.idle();
        }
        assertEquals(640, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        browser.findViewById(R.id.close_image).performClick();
        assertTrue(browser.isFinishing());

        ((ViewGroup) photo).getChildAt(1).performClick();
        assertNull(photo.getParent());
        back();
        c = notes();
        c.moveToFirst();
        assertEquals("", c.getString(c.getColumnIndex("big_imgs")));
        c.close();
    }

    @Test
    public void galleryPhotoIsCopiedIntoTheNote() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            jpeg().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Files were cleared in setup, so this first file gets the Uri ending in /0.
        Uri pickedUri = MediaHost.add(picked);
        openNotes();
        main.findViewById(R.id.topbar_right_imagebutton).performClick();
        settle();

        TakePhotoActivity take = openPhotoChooser();
        take.findViewById(R.id.from_gallery_btn).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(take).getNextStartedActivityForResult();
        // The gallery button starts a chooser whose wrapped EXTRA_INTENT is the ACTION_PICK
        // request.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(take).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(pickedUri));
        NoteImgLayout photo = returnPhoto(take);

        File copy = new File(photo.getBigUrl());
        // The picked file is copied into a folder named BonAppetit with the same byte length, and
        // the note stores the copy's path.
        assertEquals("BonAppetit", copy.getParentFile().getName());
        assertEquals(picked.length(), copy.length());
        back();
        Cursor c = notes();
        c.moveToFirst();
        assertEquals(copy.getPath(), c.getString(c.getColumnIndex("big_imgs")));
        c.close();
    }

    @Test
    public void aPickedFileThatIsNoPictureIsReported() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            // These bytes are no image, so decoding the pick fails and the app shows the
            // no_connection toast, polled for at most 20 settles.
            out.write("no picture".getBytes());
        }
        Uri pickedUri = MediaHost.add(picked);
        openNotes();
        main.findViewById(R.id.topbar_right_imagebutton).performClick();
        settle();

        TakePhotoActivity take = openPhotoChooser();
        take.findViewById(R.id.from_gallery_btn).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(take).getNextStartedActivityForResult();
        shadowOf(take).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(pickedUri));
        deliver(take);
        for (int i = 0; i < 20 && ShadowToast.getLatestToast() == null; i++) {
            settle();
        }
        assertEquals(main.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyNoteAndCancelledCameraLeaveNothing() throws Exception {
        openNotes();
        main.findViewById(R.id.topbar_right_imagebutton).performClick();
        settle();

        TakePhotoActivity take = openPhotoChooser();
        take.findViewById(R.id.take_shot_btn).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(take).getNextStartedActivityForResult();
        // The camera's output file exists before the camera answers; a cancel must finish the
        // chooser and delete that file.
        File output = MediaHost.file((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(output.exists());
        shadowOf(take).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertTrue(take.isFinishing());
        assertFalse(output.exists());
        deliver(take);
        settle();
        NoteLayout layout = (NoteLayout) main.findViewById(R.id.note_layout);
        // Two children means no picture view was added to the note.
        assertEquals(2, layout.getChildCount());

        back();
        assertTrue(AppHost.shown(main) instanceof NoteListFragment);
        Cursor c = notes();
        // A note left with no text and no picture is not saved.
        assertEquals(0, c.getCount());
        c.close();
    }

    /**
     * Plays the device's media store: it scans the files the app hands to the camera (as a device
     * does for a file Uri of an app made for Android 10 or older), opens them to the camera and
     * names them to the gallery's pick.
     */
    public static class MediaHost extends ContentProvider {
        /**
         * A file's index in this list is the last path segment of its Uri; the list is static so
         * the provider instance and the test's static helpers share it.
         */
        static final List<File> files = new ArrayList<>();

        static Uri add(File file) {
            files.add(file);
            return Uri.parse("content://media/external/images/media/" + (files.size() - 1));
        }

        /**
         * Parses the last path segment as an index; a non-numeric or out-of-range segment throws.
         */
        static File file(Uri uri) {
            return files.get(Integer.parseInt(uri.getLastPathSegment()));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only "scan_file" fills the bundle, with arg taken as a file path and the new Uri
            // under EXTRA_STREAM; any other method gets an empty bundle.
            Bundle out = new Bundle();
            if ("scan_file".equals(method)) {
                out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
            }
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the indexed file in the requested mode, so the app's "w" write during a camera
            // shot lands in the real file.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the selection and builds one row of path then name, so the caller's
            // projection must name exactly two columns in that order or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            File file = file(uri);
            cursor.addRow(new Object[]{file.getAbsolutePath(), file.getName()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as a JPEG, including the non-picture file in the failing-pick
            // test.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private TakePhotoActivity openPhotoChooser() throws Exception {
        main.findViewById(R.id.ed_button).performClick();
        // peek leaves the request queued so deliver can take it later and answer it.
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(TakePhotoActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(TakePhotoActivity.class, started.intent).setup().get();
    }

    /** Hands the chooser's result to the note and waits for the photo to be cropped in. */
    private NoteImgLayout returnPhoto(TakePhotoActivity take) throws Exception {
        assertEquals(Activity.RESULT_OK, shadowOf(take).getResultCode());
        deliver(take);
        NoteImgLayout photo = null;
        // Polls at most 100 settles until the note shows a picture whose crop path is set.
        for (int i = 0; i < 100 && (photo == null || photo.getSmallUrl() == null); i++) {
            settle();
            photo = photo();
        }
        assertNotNull(photo);
        assertTrue(new File(photo.getSmallUrl()).length() > 0);
        return photo;
    }

    /** Hands what the finished chooser set as its result back to the note's screen. */
    private void deliver(TakePhotoActivity take) {
        assertTrue(take.isFinishing());
        // Consumes the request queued by openPhotoChooser, so deliver answers it only once per
        // opened chooser.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, shadowOf(take).getResultCode(), shadowOf(take).getResultIntent());
    }

    private NoteImgLayout photo() {
        // Returns the note's first picture view, or null when the note has none.
        NoteLayout layout = (NoteLayout) main.findViewById(R.id.note_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof NoteImgLayout) {
                return (NoteImgLayout) layout.getChildAt(i);
            }
        }
        return null;
    }

    private static Bitmap jpeg() {
        // A 640x480 single-colour bitmap; its width of 640 is what the full-screen check expects.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        return bitmap;
    }

    private int addNote(String text, long date) {
        Note note = new Note(date);
        note.addText(text);
        // Returns the id insertNote gives the new row, used later by textOf.
        return DbAdapter.insertNote(main, note);
    }

    private Cursor notes() {
        // Returns all note rows; the caller must close the cursor.
        return main.getContentResolver().query(DbAdapter.buildUri("notes"), null, null, null, null);
    }

    private String textOf(int id) {
        Cursor c = main.getContentResolver().query(DbAdapter.buildUri("notes"), null,
                "_id=?", new String[]{String.valueOf(id)}, null);
        // Null when no row has that id, which is how the tests detect a deleted note.
        String text = c.moveToFirst() ? c.getString(c.getColumnIndex("text")) : null;
        c.close();
        return text;
    }

    private void openNotes() throws Exception {
        // Index 3 is the fourth tab, the notes.
        AppHost.tapTab(main, 3);
        settle();
        assertTrue(AppHost.shown(main) instanceof NoteListFragment);
    }

    private void openRow(int position) throws Exception {
        ListView list = shownList();
        // Clicks the row with its own adapter id, as a real tap on that row would.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        settle();
        assertTrue(AppHost.shown(main) instanceof NoteEditFragment);
    }

    /** The TopBar's back button, which saves the note and returns to the list; waits for the save. */
    private void back() throws Exception {
        main.findViewById(R.id.topbar_left_button).performClick();
        // Sleeping gives threads outside the main looper 200 ms to run before settle drains the
        // looper.
        Thread.sleep(200);
        settle();
    }

    private ListView shownList() {
        ViewGroup root = (ViewGroup) main.findViewById(R.id.notes_fragment_layout);
        // Child 1 of the notes layout is the list that is shown.
        return (ListView) root.getChildAt(1);
    }

    private EditText firstField() {
        // Child 1 of the note layout is the first text field.
        return (EditText) ((NoteLayout) main.findViewById(R.id.note_layout)).getChildAt(1);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        // Each event is stamped with the current time but shares downTime, and is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets the loaders, worker threads and the next layout pass run. */
    private static void settle() throws InterruptedException {
        AppHost.idle();
        // Idles, moves the main looper's clock on 50 ms so delayed posts run, then idles again for
        // the work they queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        AppHost.idle();
    }
}
