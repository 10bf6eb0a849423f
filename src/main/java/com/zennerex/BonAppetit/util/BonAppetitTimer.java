/*
 * Counts down a number of seconds and reports each whole second to registered listeners. Only one
 * countdown exists at a time, because starting a new one cancels the previous. When the countdown
 * runs out, listeners receive onTimerCancel; if none are registered, a system notification is
 * posted instead, and tapping it opens MainActivity with the extra timer_notify.
 */
package com.zennerex.BonAppetit.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;

import java.util.ArrayList;

public class BonAppetitTimer {
    private InnerCountDownTimer mTimer;
    private ArrayList<TimerListener> mListeners = new ArrayList<>();
    private boolean isRunning = false;
    private Context mContext;
    public static final String LOG_TAG = "TimerTag";

    public BonAppetitTimer(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * time is in seconds; the millisecond product is computed as an int, so time must stay within
     * int range after multiplying by 1000.
     */
    public void startTimer(int time) {
        if (mTimer != null) {
            mTimer.cancel();
        }
        isRunning = true;
        mTimer = new InnerCountDownTimer(time * 1000, 1000);
        mTimer.start();
    }

    /**
     * CountDownTimer.cancel does not call onFinish, so stopping sends no onTimerCancel and no
     * notification.
     */
    public void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        isRunning = false;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Duplicates are allowed: a listener added twice is called twice per tick, and each remove
     * drops one occurrence.
     */
    public void addTimerListener(TimerListener listener) {
        mListeners.add(listener);
    }

    public void removeTimerListener(TimerListener listener) {
        mListeners.remove(listener);
    }

    public interface TimerListener {
        void onTick(long timeLeft);
        void onTimerCancel();
    }

    private class InnerCountDownTimer extends CountDownTimer {

        public InnerCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Integer division truncates, so 59999 ms left is reported as 59.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            Log.e(LOG_TAG, millisUntilFinished/1000 + " - time ");
            for (TimerListener listener : mListeners) {
                listener.onTick(millisUntilFinished/1000);
            }
        }

        @Override
        public void onFinish() {
            isRunning = false;
            if (mListeners.size() > 0) {
                for (TimerListener listener : mListeners) {
                    listener.onTimerCancel();
                }
            } else {
                sendNotification();
            }
        }
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent, and the fixed id 1 replaces an
     * earlier timer notification rather than stacking a new one.
     */
    private void sendNotification() {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("timer_notify", 1);
        PendingIntent pendingIntent;
        final String contentTitle = mContext.getResources().getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            pendingIntent = PendingIntent.getActivities(mContext, 0, new Intent[]{intent}, PendingIntent.FLAG_CANCEL_CURRENT);

        } else {
            pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentText(mContext.getResources().getString(R.string.timer_notify))
                .setContentTitle(contentTitle)
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_launcher)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(
                1,
                builder.build()
        );
    }
}
