/*
 * Shows the hint layout for three seconds and then closes itself; show() starts it for a result
 * with transitions switched off.
 */
package com.zennerex.BonAppetit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zennerex.BonAppetit.R;

public class HintActivity extends Activity {

	public static void show(Activity activity) {
		Intent intent = new Intent(activity.getApplicationContext(), HintActivity.class);
		activity.startActivityForResult(intent, 0);
		activity.overridePendingTransition(0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hint_activity_layout);

		// The Handler binds to the looper of the thread running onCreate, which is the main
		// thread, so finish() is called on the UI thread.
		new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                /* Close this activity after 3 seconds */
                finish();
            }
        }, 3000);
	}
}
