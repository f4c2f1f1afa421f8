/*
 * Runs one countdown in a started service and can resume it after the system restarts the process.
 * A start intent supplies the duration. A null intent means a system restart, and the countdown is
 * rebuilt from the saved remaining time minus the time elapsed since its stamp. Each tick checks
 * the "timerRunning" flag and refreshes the foreground notification. This class only reads that
 * flag and clears it on finish, so a caller must set it to true before starting, or the first tick
 * stops the service.
 */
package com.solvotix.main.ui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.data.GrillUtils;

/**
 * Foreground countdown service. On every tick it writes the remaining time and a wall-clock stamp
 * to the "com.solvotix.main.ui" preferences, so a system restart can resume the countdown. Each
 * tick is also broadcast with the "com.solvotix.main.ui.timer" action.
 */
public class TimerService extends Service {

    /**
     * One intent is reused for every broadcast. Its "countdown" extra is overwritten on each tick
     * and set to 0 on finish, so receivers always read the latest value.
     */
    Intent timerIntent = new Intent("com.solvotix.main.ui.timer");
    SharedPreferences preferences;

    /**
     * Holds millisUntilFinished from the most recent tick.
     */
    long timeLeft = 0;
    CountDownTimer countDownTimer= null;

    Context context = this;

    /**
     * Uses the channel with sound set to null. It is re-posted under the same foreground id on
     * every tick, so the new time replaces the old text instead of adding notifications.
     */
    private Notification buildNotification(String formattedTime) {
        NotificationCompat.Builder
                builder = new NotificationCompat.Builder(getBaseContext(), "gmg_channel_id");

        builder
                .setContentIntent(createPendingIntent(new Intent(this, MainActivity.class)))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(formattedTime + " " + getResources().getString(R.string.foreground_timer))
                .setTicker(getResources().getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_stat_gmg_notification_icon)
                .setSound(null);

        return builder.build();
    }

    private PendingIntent createPendingIntent(Intent i){

        // On API 23 and later the PendingIntent is immutable; older versions fall back to
        // FLAG_UPDATE_CURRENT. Every call shares request code 0, and every caller here passes an
        // intent for MainActivity.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        return PendingIntent.getActivity(getBaseContext(),0,i,flags);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = context.getSharedPreferences("com.solvotix.main.ui", Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {

        // Cancelling stops further ticks, so no callback writes preferences or calls
        // startForeground once the service is destroyed.
        if (countDownTimer!=null){
            countDownTimer.cancel();
        }

        super.onDestroy();
    }

    @SuppressLint("NewApi")
    private void showAudibleNotification(String msg){
        // Versions before Jelly Bean take the legacy Notification.Builder path with the same
        // content.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
            showLegacyNotification(msg);
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getBaseContext(), "gmg_channel_id_audible");

        PendingIntent pendingIntent = createPendingIntent(new Intent(this, MainActivity.class));

        mBuilder
                .setContentTitle("Acme Smokers")
                .setContentText(msg)
                .setSmallIcon(R.drawable.ic_stat_gmg_notification_icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Id 0 is shared with showLegacyNotification, so a new finish notice replaces one that has
        // not been dismissed yet.
        notificationManager.notify(0, mBuilder.build());

    }
    private void showLegacyNotification(String msg){

        PendingIntent pendingIntent =
                createPendingIntent(new Intent(this, MainActivity.class));

        Notification n = new Notification.Builder(this)
                .setContentTitle("Acme Smokers")
                .setContentText(msg)
                .setSmallIcon(R.drawable.ic_stat_gmg_notification_icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).getNotification();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, n);
    }

    private void stopTimer(){
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        long timerDuration;

        if (intent == null){
            // Restarted by the system: resume from the saved remaining time

            long durationLeft = preferences.getLong("durationLeft", 0);
            boolean timerRunning = preferences.getBoolean("timerRunning", false);

            // Nothing to resume: either no time was saved or the flag was cleared. NOT_STICKY
            // keeps the system from recreating the service again.
            if (durationLeft == 0 || !timerRunning){
                return START_NOT_STICKY;
            }

            // If the stamp is missing it defaults to now, so the elapsed time is 0 and the full
            // saved time is used.
            long timePaused = preferences.getLong("timerTimePaused", System.currentTimeMillis());
            long deltaMs = System.currentTimeMillis() - timePaused;

            // Example: 600000 ms saved with a stamp 45000 ms old gives 555000 ms. If more time has
            // passed than was left, the result is negative. It still passes the nonzero check
            // below, and CountDownTimer then calls onFinish at once.
            timerDuration = durationLeft - deltaMs;
        }
        else{
            timerDuration = intent.getLongExtra("timerDuration", 0);
        }

        if (timerDuration != 0){
            // Each start command replaces the running timer, so only one counts down.
            if (countDownTimer != null) countDownTimer.cancel();
            countDownTimer =
            new CountDownTimer(timerDuration, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    // This runs on every tick, so clearing "timerRunning" in the preferences stops
                    // the countdown within about a second without any call to the service.
                    if (!preferences.getBoolean("timerRunning", false)){
                        cancel();
                        stopTimer();
                        return;
                    }

                    timeLeft = millisUntilFinished;

                    preferences.edit().putLong("durationLeft",timeLeft).
                            putLong("timerTimePaused",System.currentTimeMillis()).apply();

                    timerIntent.putExtra("countdown", millisUntilFinished);
                    sendBroadcast(timerIntent);

                    // For any duration of a second or more, the first tick arrives right after
                    // start, so the service becomes foreground at once. Later calls only update
                    // the text.
                    startForeground(5124, buildNotification(GrillUtils.formatDuration(millisUntilFinished)));

                }

                @Override
                public void onFinish() {
                    // Zeroing the saved time and the flag means a later system restart finds
                    // nothing to resume.
                    preferences.edit().putLong("durationLeft",0).
                            putLong("timerTimePaused",0).
                            putBoolean("timerRunning", false).apply();
                    showAudibleNotification("Your timer is finished!");
                    timerIntent.putExtra("countdown", 0);
                    sendBroadcast(timerIntent);
                    stopTimer();
                }
            };

            countDownTimer.start();
        }
        else{
            // This is reached when a start intent carries no "timerDuration" extra.
            Log.w("TimerService","Timer set to 0");
        }

        // START_STICKY asks the system to recreate the service after it is killed and to call this
        // method with a null intent, which is the resume branch above.
        return START_STICKY;
    }
}
