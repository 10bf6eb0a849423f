/*
 * Presents a sharing screen with buttons for several social networks and a close button. show()
 * keeps the success listener and image URL in static fields before starting the activity, which
 * fades in on first creation. A network click disables its button and hands the shared text and
 * postingListener to that network's posting helper; when posting ends the buttons are re-enabled,
 * and on success the screen closes and the stored listener is notified. The finish() override
 * turns off the exit transition.
 */
package com.zennerex.BonAppetit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.posting.FacebookPosting;
import com.zennerex.BonAppetit.posting.PostingListener;
import com.zennerex.BonAppetit.posting.TwitterPosting;
import com.zennerex.BonAppetit.posting.VkPosting;

public class SharingActivity extends Activity implements View.OnClickListener {

    ImageButton mBtnVk;
    ImageButton mBtnFb;
    ImageButton mBtnTwitter;
    ImageButton mBtnOdnoklassniki;
    Button mClose;
    FrameLayout mMainLayout;
    /**
     * Static so the caller's listener and image reach the instance the system creates after
     * show().
     */
    private static OnSharingSuccessListener mListener;
    private static String imageUrl;

    public static void show(Activity activity, String imageUrl, OnSharingSuccessListener listener) {
        SharingActivity.mListener = listener;
        SharingActivity.imageUrl = imageUrl;
        Intent intent = new Intent(activity.getApplicationContext(), SharingActivity.class);
        activity.startActivityForResult(intent, 0);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sharing_activity_layout);
        initViews();
        // The fade-in is skipped when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            ViewTreeObserver observer = mMainLayout.getViewTreeObserver();
            assert observer != null;
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed before animating so the fade starts once, on the first frame.
                    mMainLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                    Animation animation = new AlphaAnimation(0f, 1f);
                    animation.setDuration(350);
                    animation.setInterpolator(new DecelerateInterpolator());
                    mMainLayout.startAnimation(animation);
                    return true;
                }
            });
        }
    }

    private void initViews() {
        mBtnVk = (ImageButton) this.findViewById(R.id.sharing_vk);
        mBtnFb = (ImageButton) this.findViewById(R.id.sharing_fb);
        mBtnTwitter = (ImageButton) this.findViewById(R.id.sharing_twitter);
        mBtnOdnoklassniki = (ImageButton) this.findViewById(R.id.sharing_odnoklassniki);
        mClose = (Button) this.findViewById(R.id.sharing_close);
        mMainLayout = (FrameLayout) this.findViewById(R.id.sharing_main_layout);

        mBtnVk.setOnClickListener(this);
        mBtnFb.setOnClickListener(this);
        mBtnTwitter.setOnClickListener(this);
        mBtnOdnoklassniki.setOnClickListener(this);
        mClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sharing_close: {
                // Cancelling reports RESULT_CANCELED to the caller's onActivityResult.
                setResult(RESULT_CANCELED);
                finish();
                break;
            }
            case R.id.sharing_fb: {
                // Disabling the tapped button blocks repeat posts until onEndPosting re-enables
                // it.
                mBtnFb.setEnabled(false);
                FacebookPosting.publicPost(this, (String)getText(R.string.sharing_get_text), imageUrl,postingListener);
                break;
            }
            case R.id.sharing_twitter: {
                mBtnTwitter.setEnabled(false);
                // Twitter is given only the text, not the image URL.
                TwitterPosting.publicPost(this, (String)getText(R.string.sharing_get_text),postingListener);
                break;
            }
            case R.id.sharing_vk: {
                mBtnVk.setEnabled(false);
                VkPosting.publicPost(this, (String)getText(R.string.sharing_get_text), imageUrl,postingListener);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Close, back and posting success all pass through here, so each of those exits runs without a
     * transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,0);
    }


    public interface OnSharingSuccessListener {
        void onSuccess();
    }

    private PostingListener postingListener=new PostingListener() {
        @Override
        public void onSuccess() {
            // The screen is finished before the caller's listener runs.
            finish();
            mListener.onSuccess();
        }

        @Override
        public void onEndPosting() {
            // Re-enables all four network buttons, including ones this attempt did not disable, so
            // any network can be tried again.
            mBtnVk.setEnabled(true);
            mBtnFb.setEnabled(true);
            mBtnTwitter.setEnabled(true);
            mBtnOdnoklassniki.setEnabled(true);
        }
    };

}
