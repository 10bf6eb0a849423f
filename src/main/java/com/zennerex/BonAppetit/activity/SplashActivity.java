/*
 * Shows a splash screen while a background task prepares the database file and starts loading
 * category images, then opens MainActivity. Static flags make the work run once per process: a
 * recreated splash does not start a second task, and once the task has ended any new splash
 * forwards straight to MainActivity. The task keeps the splash up for at least SPLASH_DELAY
 * milliseconds and then starts ApiManager.
 */
package com.zennerex.BonAppetit.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.api.ApiManager;
import com.zennerex.BonAppetit.api.model.CategoryModel;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.database.DbLoader;
import com.zennerex.BonAppetit.imagecache_lite.ImageLoader;
import com.zennerex.BonAppetit.util.SWAsyncTask;

import java.util.ArrayList;

public class SplashActivity extends Activity {
    private static final String TAG = "SPLASH";
    private final long SPLASH_DELAY = 1000;

    /**
     * Tells us downloading async task was started?
     */
    private static boolean isAsyncTaskStarted = false;
    /**
     * Tells us downloading async task was ended?
     */
    private static boolean isAsyncTaskEnded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        // Set by splashClose(), so after the first completion the splash finishes immediately.
        if (isAsyncTaskEnded) {
            splashClose();
            return;
        }
        // Guards against a second task when the activity is recreated while the first is still
        // running.
        if (!isAsyncTaskStarted) {
            isAsyncTaskStarted = true;
            new SplashAsyncTask(this).executeOnExecutor(SWAsyncTask.THREAD_POOL_EXECUTOR, "Download theme");
        }
    }

    private void splashClose() {
        // Recording the end here lets later SplashActivity instances skip straight to
        // MainActivity.
        isAsyncTaskEnded = true;
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    class SplashAsyncTask extends SWAsyncTask<String, Integer, String> {

        private final Context context;

        public SplashAsyncTask(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            final long start = System.currentTimeMillis();
            DbLoader.initFile(getApplicationContext());
            // The category query and image requests are posted to the UI thread and not awaited,
            // so only initFile counts toward the measured time.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<CategoryModel> list = DbAdapter.getCategories(context);
                    if (list != null && list.size() > 0) {
                        ImageLoader imageLoader = ImageLoader.getInstance(context);
                        for (CategoryModel categoryModel : list) {
                            imageLoader.getBitmap(categoryModel.getImageUrl(), 0, null);
                        }
                    }
                }
            });
            // Pads the run to SPLASH_DELAY: if initFile took 300ms the thread sleeps 700ms, and at
            // 1000ms or more it does not sleep. An interrupt ends the wait early and the task
            // still completes.
            final long time = System.currentTimeMillis() - start;
            if (time < SPLASH_DELAY) {
                try {
                    Thread.sleep(SPLASH_DELAY - time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // ApiManager is started only after the database setup and the splash delay.
            ApiManager.start(context, null);
            splashClose();
        }

    }
}
