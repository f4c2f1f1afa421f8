/*
 * Handles Parse push messages. When a push arrives, it reads the JSON payload's title and its
 * optional action, re-sends the action as a broadcast inside this app, and posts the notification
 * itself under an ID chosen by the title, if a stored preference allows it. When a push is
 * dismissed, it may start ParseBackgroundService with a repeatAlert extra. Both paths read the
 * same preferences file as the service, and neither calls the superclass method.
 */
package com.solvotix.main.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import android.app.Notification;

import com.parse.ParsePushBroadcastReceiver;

import app.data.DataManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GMGPushBroadcastReceiver extends ParsePushBroadcastReceiver {

    /**
     * When a push is dismissed while linkMode is 2, starts ParseBackgroundService with repeatAlert
     * 0. Pushes titled "Example Cooker Co" are left alone.
     */
    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        String title;
        // KEY_PUSH_DATA holds the push payload as a JSON string; without it there is no title to
        // test, so nothing is started.
        String notifData = intent.getStringExtra(KEY_PUSH_DATA);
        if (notifData == null) {
            Log.e("GMGPushBroadcastRecvr","Can not get push data from intent.");
            return;
        } else {
            try {
                JSONObject jsonDictionary = new JSONObject(notifData);
                // getString throws JSONException when the key is missing, so a payload without a
                // title goes on with an empty title, which never matches the excluded title below.
                title = jsonDictionary.getString("title");
            } catch (JSONException e) {
                Log.e("GMGPushBroadcastRecvr","Unexpected JSONException when receiving push data: ", e);
                title="";
            }
        }
        // In a process started for the push, linkMode is still 0: the saved key tells server mode.
        SharedPreferences prefs = context.getSharedPreferences("com.solvotix.main.ui", Context.MODE_PRIVATE);
        if ((DataManager.getInstance().linkMode == 2 || !prefs.getString("serverModeKey", "").isEmpty()) && !title.equals("Example Cooker Co")) {
            Intent dismissIntent = new Intent(context, ParseBackgroundService.class);
            dismissIntent.putExtra("repeatAlert", 0);
            context.startService(dismissIntent);
        }
    }

    /**
     * Posts the notification from getNotification under an ID picked from the title, so a later
     * push with the same title replaces the earlier one. For example, "Food Alert!" gives 4, and a
     * missing or unknown title gives 1. A non-null action is re-sent first as a broadcast. Nothing
     * is posted when enableProfileNotifications is false.
     */
    @Override
    protected void onPushReceive(Context context, Intent intent) {
        Log.e("GMGPushBroadcastRecvr","GOT PUSH");
        String title="", action=null;
        JSONObject jsonDictionary = null;
        String notifData = intent.getStringExtra(KEY_PUSH_DATA);
        if (notifData == null) {
            Log.e("GMGPushBroadcastRecvr","Can not get push data from intent.");
            return;
        } else {
            try {
                jsonDictionary = new JSONObject(notifData);
                title = jsonDictionary.getString("title");
            } catch (JSONException e) {
                Log.e("GMGPushBroadcastRecvr","Unexpected JSONException when receiving push data: ", e);
                title = "";
            }
        }

        if (jsonDictionary != null)
            action = jsonDictionary.optString("action", null);
        if (action != null) {
            Bundle extras = intent.getExtras();
            Intent broadcastIntent = new Intent();
            // The relay copies every extra of the incoming intent, push data included, and
            // setPackage keeps it inside this app.
            broadcastIntent.putExtras(extras);
            broadcastIntent.setAction(action);
            broadcastIntent.setPackage(context.getPackageName());
            context.sendBroadcast(broadcastIntent);
        }
        Notification notification = getNotification(context, intent);
        if (notification == null || context == null) return;
        SharedPreferences prefs = context.getSharedPreferences("com.solvotix.main.ui", Context.MODE_PRIVATE);
        if (prefs.getBoolean("enableProfileNotifications", true)) {
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int notifID;
            switch (title) {
                case "Warning!":
                    notifID = 2;
                    break;
                case "Profile Alert!":
                    notifID = 3;
                    break;
                case "Food Alert!":
                    notifID = 4;
                    break;
                default:
                    notifID = 1;
            }
            try {
                nm.notify(notifID, notification);
            } catch (SecurityException se) {
                // Some devices refuse the default vibration: retry once with sound and lights only.
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                nm.notify(notifID, notification);
            }
        }
    }
}
