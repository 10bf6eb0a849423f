// Stand-in for Instagram posting, which cannot be had here: a post never goes through.
package com.zennerex.BonAppetit.posting;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * The caller waits for no answer, so a post that does not go through leaves nothing to tell.
 */
public class InstagramPosting {
    public static void publicPost(Activity activity, String text, Bitmap bitmap) {
    }
}
