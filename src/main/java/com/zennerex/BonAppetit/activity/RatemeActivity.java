/*
 * Shows a rate-the-app screen now and then and records the user's answer in the default
 * SharedPreferences. show() is called from another activity and counts its calls under one key.
 * When the count reaches five it starts this activity and starts over from zero. The buttons then
 * either leave the counter running or overwrite it with -1 through disable(), after which show()
 * returns at once.
 */
package com.zennerex.BonAppetit.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.util.Utils;

/**
 * Asks the user to rate the app. Button 1 opens the store page, button 2 (or back) asks again
 * later, button 3 never asks again.
 */
public class RatemeActivity extends Activity {

	private static final String LAUNCH_COUNT = "rateme_launch_count";
	private static final int LAUNCHES_PER_PROMPT = 5;

	/**
	 * Counts the calls in the default preferences and opens the prompt on every fifth one. A
	 * negative count, stored after rating or "never", stops counting for good.
	 */
	public static void show(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int count = prefs.getInt(LAUNCH_COUNT, 0);
		if (count < 0) {
			return;
		}
		count++;
		if (count >= LAUNCHES_PER_PROMPT) {
			// Reset before saving, so calls 1 to 4 store 1 to 4, call 5 stores 0 and shows the
			// prompt, and the next prompt comes on call 10.
			count = 0;
			activity.startActivity(new Intent(activity.getApplicationContext(), RatemeActivity.class));
		}
		// Saved on both paths; apply() writes in the background and show() does not wait for it.
		prefs.edit().putInt(LAUNCH_COUNT, count).apply();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rateme_activity_layout);

		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turned off before leaving for the store page, so rating never brings the prompt
				// back.
				disable();
				Utils.showAppInGooglePlay(RatemeActivity.this, R.string.google_play_package_name);
				finish();
			}
		});
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The counter stays at the 0 stored when the prompt opened, so the prompt shows
				// again five calls later.
				finish();
			}
		});
		findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disable();
				finish();
			}
		});
	}

	private void disable() {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(LAUNCH_COUNT, -1).apply();
	}
}
