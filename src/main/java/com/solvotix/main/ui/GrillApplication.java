/*
 * Runs once per process before any screen. The Parse and grill-link settings come from string
 * resources, and channels are created only on Android 8 and later, where notifications need them.
 */
package com.solvotix.main.ui;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.parse.Parse;
import com.parse.ParseUser;

import app.data.ConnectionManager;

/**
 * The app's start: connects the Parse SDK to the server named in res/values/settings.xml, signs
 * in an automatic user (RemoteGrill objects carry a user-only ACL), points the grill link at the
 * grill's own access point, and creates the notification channels the services post to (grill
 * warnings on one of their own, with the warning sound).
 */
public class GrillApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // ParseTestReset undoes this and the initialisation so that tests can start the
        // Application again.
        ParseUser.enableAutomaticUser();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        ConnectionManager.getInstance().host = getString(R.string.grill_access_point);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // The plain channel has low importance, so its notifications make no sound. The
            // audible one, which the timer's end notification uses in HomeToolsTest, has high
            // importance.
            manager.createNotificationChannel(new NotificationChannel("gmg_channel_id",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel("gmg_channel_id_audible",
                    getString(R.string.warn_title), NotificationManager.IMPORTANCE_HIGH));
            NotificationChannel warnings = new NotificationChannel("gmg_channel_id_warning",
                    getString(R.string.warn_title), NotificationManager.IMPORTANCE_HIGH);
            // A channel's sound is fixed once the channel exists on the device, so a different
            // warning sound needs a new channel id.
            warnings.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.warning_sound),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            manager.createNotificationChannel(warnings);
        }
    }
}
