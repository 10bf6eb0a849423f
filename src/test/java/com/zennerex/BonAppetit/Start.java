/*
 * Runs the app's launch once on a fixed 360x640dp xhdpi screen with native graphics, then turns
 * the main looper so pending work can finish. It then walks the main window's view tree, printing
 * every visible text and each category tile's caption, and draws the whole decor view into a
 * bitmap that is written out as a PNG. Both the walk and the drawing depend on the start having
 * laid the window out, because the bitmap takes its size from the decor view.
 */
package com.zennerex.BonAppetit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennerex.BonAppetit.view.CategoryMenuImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 * The app's start under its host: the content server stand-in, then the launcher. Prints what
 * the main screen shows and saves its picture as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        AppHost.server();
        MainActivity main = AppHost.start();
        // Lets the image loader's fetches land before the picture is taken.
        for (int i = 0; i < 20; i++) {
            AppHost.idle();
        }
        View root = main.getWindow().getDecorView();
        System.out.println("Main screen of " + main.getString(R.string.app_name) + ":");
        printTexts(root);
        // The size comes from the laid-out decor view, and ARGB_8888 keeps alpha. A zero width or
        // height would make createBitmap throw, so the window must already be laid out here.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or FileOutputStream throws FileNotFoundException.
        File file = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the format ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks depth-first in child order. A view with no visible part on screen makes
     * getGlobalVisibleRect return false, and its whole subtree is skipped with it.
     */
    private static void printTexts(View view) throws Exception {
        if (!view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof CategoryMenuImageView) {
            // The tiles draw their captions themselves.
            Field caption = CategoryMenuImageView.class.getDeclaredField("mCaption");
            caption.setAccessible(true);
            System.out.println("  [" + caption.get(view) + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
