/*
 * Shows a pop-up column of buttons, labelled from string resource ids, that slides in from the
 * bottom or drops from the top below a copy of the caller's top bar. show() stores the click
 * listener in a static field and passes labels, placement and the caller's caption as extras. Each
 * button's id is its index in the label array, so a click reports that index to the listener and
 * then plays the slide-out before finishing. Back presses and the hide icon take the same animated
 * path.
 */
package com.zennerex.BonAppetit.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.component.TopBar;
import com.zennerex.BonAppetit.util.Utils;

public class PopupMenuActivity extends Activity {
	/**
	 * Static so show() can hand it to the instance the system creates; it stays set until the next
	 * show() replaces it.
	 */
	private static OnPopupMenuClickListener onPopupMenuClickListener;
	private boolean isBottom;
	private String mCaption;
	
	/**
	 * The listener runs before the hide animation starts, so the caller reacts while the menu is
	 * still on screen.
	 */
	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (onPopupMenuClickListener != null) {
				onPopupMenuClickListener.onClick(view.getId());
			}
			hideWithAnimate();
		}
	};

	public static void show(Activity activity, int[] buttonsNames, boolean isBottom, OnPopupMenuClickListener onPopupMenuClickListener) {
		PopupMenuActivity.onPopupMenuClickListener = onPopupMenuClickListener;
		Intent intent = new Intent(activity, PopupMenuActivity.class);
		intent.putExtra("names", buttonsNames);
		intent.putExtra("is_bottom", isBottom);
		// The caller must be a MainActivity; any other Activity fails this cast.
		MainActivity mainActivity=((MainActivity)activity);
		String caption=mainActivity.getTopBar().getCaption();
		intent.putExtra("caption", caption);
		activity.startActivityForResult(intent,0);
		activity.overridePendingTransition(0, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_menu_dialog);
		int buttonsNames[] = null;
		Bundle bundle = getIntent().getExtras();
		// Without extras, buttonsNames stays null, no buttons are added and isBottom stays false,
		// but the entry animation is still set up.
		if (bundle != null) {
			buttonsNames = bundle.getIntArray("names");
			isBottom = bundle.getBoolean("is_bottom");
			mCaption=bundle.getString("caption");
		}
		if (buttonsNames != null) {
			final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.buttons_layout);
			if (isBottom) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
				/* Align bottom of button layout */
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				linearLayout.setLayoutParams(lp);
			}
			else {
				// Top placement builds a top bar in main_layout carrying the caller's caption, so
				// the menu appears under a matching bar.
				TopBar topBar = new TopBar(getLayoutInflater(), (ViewGroup) findViewById(R.id.main_layout));
				topBar.setCaption(mCaption);
				topBar.addBackButton().setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The back arrow finishes at once, skipping the slide-out that the hide
						// icon and the system back key play.
						finish();
					}
				});
				
				ImageButton imageButton = topBar.addImageButton(false);
				imageButton.setImageResource(R.drawable.icon_popup_hide);
				imageButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						hideWithAnimate();
					}
				});
				linearLayout.setBackgroundResource(R.drawable.popup_bg_top);
			}
			for (int i = 0; i < buttonsNames.length; i++) {
				addButton(linearLayout, i, buttonsNames[i]);
			}
		}
		showWithAnimate();
	}

	private Button addButton(LinearLayout linearLayout, int id, int textId) {
		// Inflating with a root attaches the new button and returns the root, so the button is
		// fetched as the layout's last child.
		getLayoutInflater().inflate(R.layout.popup_button_layout, linearLayout);
		Button button = (Button) linearLayout.getChildAt(linearLayout.getChildCount() - 1);
		// The index becomes the view id, which the shared click listener passes on; for example
		// the third label reports 2.
		button.setId(id);
		button.setText(textId);
		button.setOnClickListener(onButtonClickListener);
		// Only the first button gets extra spacing: 4dp above it, plus 4dp below it when the menu
		// is at the top.
		if (id == 0) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();
			if (id == 0) {
				if (isBottom) {
					lp.topMargin = Utils.DPtoPixels(this, 4);
				} else {
					lp.topMargin = Utils.DPtoPixels(this, 4);
					lp.bottomMargin = Utils.DPtoPixels(this, 4);
				}
			}
			button.setLayoutParams(lp);
		}
		return button;
	}

	@Override
	public void onBackPressed() {
		hideWithAnimate();
	}

	public interface OnPopupMenuClickListener {
		void onClick(int id);
	}

	/**
	 * Waits for the first pre-draw so buttonsLayout has a measured height to slide from; the
	 * listener removes itself so the animation plays once.
	 */
	private void showWithAnimate() {
		final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		final View shadow = findViewById(R.id.shadow_view_dialog);
		final LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);

		ViewTreeObserver viewTreeObserver = mainLayout.getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){

            @Override
            public boolean onPreDraw() {
            	mainLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                if(Utils.isAndroid3_0()) {
        			Animation animation = new AlphaAnimation(0f, 1f);
        			animation.setDuration(250);
        			animation.setInterpolator(new DecelerateInterpolator());
        			shadow.startAnimation(animation);

        			// The start offset is one layout height beyond the anchored edge: a 300px
        			// layout at the bottom starts 300px lower, at the top 300px higher, and both
        			// settle at 0 over 250ms.
        			float position = isBottom ? (float) buttonsLayout.getHeight() : -buttonsLayout.getHeight();
        			Animation slideInAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.f, Animation.ABSOLUTE, 0.f, Animation.ABSOLUTE, position, Animation.ABSOLUTE, 0.f);
        			slideInAnimation.setDuration(250);
        			slideInAnimation.setInterpolator(new DecelerateInterpolator());
        			buttonsLayout.startAnimation(slideInAnimation);
                }
                return true;
            }
        });
	}

	private void hideWithAnimate() {
		// When Utils.isAndroid3_0() is false the menu closes with no animation.
		if (Utils.isAndroid3_0()) {
			final View shadow = findViewById(R.id.shadow_view_dialog);
			final LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);

			Animation animation = new AlphaAnimation(1f, 0f);
			animation.setDuration(250);
			animation.setInterpolator(new DecelerateInterpolator());
			shadow.startAnimation(animation);

			float position = isBottom ? (float) buttonsLayout.getHeight() : -buttonsLayout.getHeight();
			// A property animation moves the buttons so its end callback can finish the activity
			// after the slide-out; the transition is disabled so the slide is the only exit
			// effect.
			buttonsLayout.animate().translationY(position).setDuration(250).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					finish();
					overridePendingTransition(0, 0);
				}
			}).start();
		} else {
			finish();
		}
	}
}
