// Stand-in for VK posting, which cannot be had here: a post never goes through.
package com.zennerex.BonAppetit.posting;

import android.app.Activity;

public class VkPosting {
    /**
     * Unset unless a test sets it; nothing in the app does.
     */
    private static boolean isPostAccepted;

    /**
     * Test hook: while true, a post goes through.
     */
    public static void setPostAccepted(boolean accepted) {
        isPostAccepted = accepted;
    }

    /**
     * Answers at once: onSuccess only when a test has made posts go through, then always
     * onEndPosting.
     */
    public static void publicPost(Activity activity, String text, String imageUrl, PostingListener listener) {
        if (isPostAccepted) {
            listener.onSuccess();
        }
        listener.onEndPosting();
    }
}
