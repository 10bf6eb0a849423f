/*
 * Shows a sheet of three buttons over a shadow and lets the user take a photo with the camera app
 * or pick one from the gallery, then finishes with the result. onCreate wires the buttons and, on
 * first creation only, slides the sheet in. onClick launches the camera or a picker, and
 * onActivityResult turns what comes back into a result intent carrying "photo_uri",
 * "gallery_photo_uri" or "remote_photo_uri". mSavePhotoUri is shared by onClick, onActivityResult
 * and the saved state, so the target file outlives a recreation while the camera app is in front.
 */
package com.zennerex.BonAppetit.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.util.FileUtils;
import com.zennerex.BonAppetit.util.Utils;

import java.io.File;
import java.io.IOException;

public class TakePhotoActivity extends Activity implements View.OnClickListener {

    /**
     * Request codes that tell onActivityResult which of the two launches is returning.
     */
    private static final int TAKE_SHOT = 0;
    private static final int FROM_GALLERY = 1;

    /**
     * File URI the camera writes into. It is set just before capture, saved and restored across
     * recreation, and its file is deleted when a result is not OK.
     */
    private Uri mSavePhotoUri;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_taking_dialog);



        // The activity may be rebuilt while the camera app runs; without this the TAKE_SHOT result
        // would report a null URI.
        if (savedInstanceState != null) {
            mSavePhotoUri = savedInstanceState.getParcelable("photo_uri");

        }

        final LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);
        final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_layout);

        final View shadowView = findViewById(R.id.shadow_view_dialog);

        buttonsLayout.findViewById(R.id.take_shot_btn).setOnClickListener(this);
        buttonsLayout.findViewById(R.id.from_gallery_btn).setOnClickListener(this);
        buttonsLayout.findViewById(R.id.cancel_btn).setOnClickListener(this);

        // The entrance animation runs only on first creation, not when the activity is restored.
        if (savedInstanceState == null) {
            ViewTreeObserver vto = mainLayout.getViewTreeObserver();
            assert vto != null;
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Heights are known only once layout is done, so the animation waits for the
                    // first pre-draw and removes the listener so it runs a single time.
                    mainLayout.getViewTreeObserver().removeOnPreDrawListener(this);

                    //Animate shadow
                    Animation alphaAnimation = new AlphaAnimation(0, 1);
                    alphaAnimation.setDuration(350L);
                    alphaAnimation.setInterpolator(new DecelerateInterpolator());
                    shadowView.startAnimation(alphaAnimation);

                    //Animate buttons
                    if (Build.VERSION.SDK_INT < 11) {
                        Animation animation = new TranslateAnimation(0, 0, buttonsLayout.getHeight(), 0);
                        animation.setDuration(350L);
                        animation.setInterpolator(new DecelerateInterpolator());
                        buttonsLayout.startAnimation(animation);
                    } else {
                        // Pushes the buttons down by their own height and then animates back to 0;
                        // for a height of 300 px the sheet starts 300 px lower.
                        buttonsLayout.setTranslationY(buttonsLayout.getHeight());
                        buttonsLayout.animate().setDuration(350L).translationY(0).setInterpolator(new DecelerateInterpolator());
                    }

                    // Returning true lets the current frame draw.
                    return true;
                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.take_shot_btn:
                intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                try {
                    // If the file cannot be created, the capture does not start, as the picture
                    // would have nowhere to go.
                    File imagefile = FileUtils.createImageFile(null);

                    // With EXTRA_OUTPUT the camera saves into this file, so the result is read
                    // from mSavePhotoUri and not from the returned intent.
                    mSavePhotoUri = Uri.fromFile(imagefile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mSavePhotoUri);
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
                startActivityForResult(intent, TAKE_SHOT);
                break;
            case R.id.from_gallery_btn:

                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), FROM_GALLERY);
                break;
            case R.id.cancel_btn:

                // The result is set before the exit animation; finish() runs when that animation
                // ends.
                setResult(RESULT_CANCELED);
                hideWithAnimate();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than OK, for either request, deletes whatever file mSavePhotoUri names
        // and finishes without the exit animation.
        if (resultCode != RESULT_OK) {

            if (mSavePhotoUri != null) {

                File fileToDelete = new File(mSavePhotoUri.getPath());
                if (fileToDelete.exists()) {
                    fileToDelete.delete();
                }

            }
            setResult(RESULT_CANCELED);

            finish();
            return;
        }
        Intent result = null;
        switch (requestCode) {
            case TAKE_SHOT:

                // The action string and the "photo_uri" extra are what the caller reads for a
                // camera shot.
                result = new Intent("getting_photo_intent");
                result.putExtra("photo_uri", mSavePhotoUri);
                break;

            case FROM_GALLERY:

                // When data is null, result stays null and RESULT_OK is sent with no intent.
                if (data != null) {

                    Uri uri_take_from_gallery = data.getData();
                    result = buildIntentFromUri(uri_take_from_gallery);

                }
                break;
        }

        // result is null here if the gallery gave no data or buildIntentFromUri found no row.
        setResult(RESULT_OK, result);
        finish();
    }

    private void checkFileExtension(Uri uri)
    {
        File file = new File(uri.getPath());

        Uri newuri = Uri.fromFile(file);



        ContentResolver cR = getContentResolver();

        cR.getType(newuri);


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the capture target so the restore in onCreate can read it back.
        outState.putParcelable("photo_uri", mSavePhotoUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * Resolves a picked content URI by querying its DATA and DISPLAY_NAME columns. A local path
     * gives "gallery_photo_uri" as a Uri, and an http path or a null path gives "remote_photo_uri"
     * as a String. A row with no DATA column but a DISPLAY_NAME gives "remote_photo_uri" as the
     * content Uri. A null or empty cursor returns null.
     */
    private Intent buildIntentFromUri(Uri contentUri) {

        Intent resultIntent = new Intent("getting_photo_intent");


        String[] proj = {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);


        if (cursor != null && cursor.moveToFirst()) {


            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (columnIndex != -1) {

                String path = cursor.getString(columnIndex);

                if (path != null && !path.startsWith("http")) {

                    resultIntent.putExtra("gallery_photo_uri", Uri.parse(path));
                } else {

                    resultIntent.putExtra("remote_photo_uri", path);
                }
            } else if (cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME) != -1) {

                resultIntent.putExtra("remote_photo_uri", contentUri);
            }
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
            resultIntent = null;
        }
        return resultIntent;
    }

    @Override
    public void onBackPressed() {
        hideWithAnimate();

    }

    @Override
    public void finish() {
        super.finish();
        // Suppresses the system window transition, since the sheet animates itself.
        overridePendingTransition(0, 0);
    }

    private void hideWithAnimate() {
        // When Utils.isAndroid4_0() is false, the activity finishes at once with no exit
        // animation.
        if (Utils.isAndroid4_0()) {
            final View shadowView = findViewById(R.id.shadow_view_dialog);
            final LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);

            //Animate shadow
            Animation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(250L);
            alphaAnimation.setInterpolator(new DecelerateInterpolator());
            shadowView.startAnimation(alphaAnimation);

            //Animate buttons
            float y_val = (float) buttonsLayout.getHeight();

            buttonsLayout.animate().translationY(y_val).setDuration(250L).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // finish() waits for the 250 ms slide, which matches the shadow fade.
                    finish();
                    overridePendingTransition(0, 0);
                }
            }).start();
        } else finish();
    }
}
