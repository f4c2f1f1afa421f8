/*
 * The worker thread started from onStartCommand calls loadGrill on each pass. The first pass
 * queries this installation's RemoteGrill record through GrillFetchCallback and GrillSaveCallback,
 * and later passes refetch the cached grillObject; both paths end in refreshStatus or
 * handleGrillError. grillObject is the state shared by every command: each command edits its
 * fields, appends a code to its appCommands list and saves. refreshStatus decrypts encPayload with
 * PayloadCipher, passes it to RemoteManager and reports how long ago the payload last changed.
 * Commands other than a reload skip the record while grillObject is null.
 */
package com.solvotix.main.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.data.DataManager;
import app.data.PayloadCipher;
import app.data.RemoteManager;

/**
 * Started and bound service. It polls the RemoteGrill object every 5 seconds, keeps a foreground
 * temperature notification, and turns Messenger messages into grill commands. Status goes out as
 * broadcasts with action "com.solvotix.main.ui.background".
 */
public class ParseBackgroundService extends Service {
    /**
     * Keys requested by the first RemoteGrill query; selectKeys limits the returned record to
     * these fields.
     */
    private static final String[] objectKeys = {"appCommands","instObjectId","encPayload","repeatAlert",
                    "encKey","grillIP","lastAlertedTemp","lastAlertedFood","lastAlertedFood2","lastAlertedStep"};

    private Thread workerThread;
    /**
     * Reused for every status broadcast, so extras set by an earlier refresh, such as lastUpdated,
     * stay on later broadcasts. addCommand reads grillDisconnected back from it as the latest
     * known state.
     */
    private Intent broadcastIntent = new Intent("com.solvotix.main.ui.background");
    private Context appContext = this;
    /**
     * Set by onDestroy and checked by the worker loop, which stops before its next pass once this
     * is true.
     */
    private boolean destroyed = false;
    private SharedPreferences prefs;
    private PayloadCipher cipher;
    /**
     * Loaded by the worker thread from preferences. It names the push channel, is stored as
     * remoteId on a new record, and its text from index 8 on is one of the accepted matches in
     * startGrill.
     */
    private String serverModeKey = "";
    //Parse stuff
    ParseObject grillObject = null;
    // App messaging
    private final Messenger messenger = new Messenger(new ServiceHandler(this));
    /**
     * The last encrypted payload and the time it changed. lastSeen moves only when the payload
     * text differs, so an unchanged record ages toward the offline limit.
     */
    private String lastPayload = null;
    private Date lastSeen = null;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Holds the service through a WeakReference so queued messages do not keep it from being
     * collected; messages that arrive after that are dropped.
     */
    static class ServiceHandler extends Handler {
        private final WeakReference<ParseBackgroundService> service;

        ServiceHandler(ParseBackgroundService service) {
            this.service = new WeakReference(service);
        }

        public void handleMessage(Message msg){
            ParseBackgroundService boundService = service.get();
            if(boundService != null) {
                boundService.dispatchMessage(msg);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = appContext.getSharedPreferences("com.solvotix.main.ui", Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Runs for each start request. A null intent, as on a sticky restart, skips the repeatAlert
     * step. A missing extra reads as 2, which leaves repeatAlert alone, so a dismissal's 0 is
     * applied. A new worker thread starts only when none exists or the last one has ended.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            int repeatAlert = intent.getIntExtra("repeatAlert", 2);
            if (repeatAlert != 2) {
                setRepeatAlert(repeatAlert);
            }
        }

        // startForeground runs on every start request before the worker starts, and again after
        // each loop pass, so the notification text shows the current grill temperature.
        startForeground(5124, buildNotification());

        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new Thread(new Runnable() {
                public void run() {
                //Lets call everything off main thread.
                    serverModeKey = prefs.getString("serverModeKey","");
                    // Without a saved server mode key the thread ends here without polling. A
                    // later start request can then start a new thread, because this one is no
                    // longer alive.
                    if (serverModeKey.equals("")) {
                        Log.e("ParseBackgroundService", "No server mode key.");
                        return;
                    } else {
                        ParsePush.subscribeInBackground("GMG" + serverModeKey);
                    }

                    // Main worker loop
                    while (!destroyed) {
                        // asynchronous
                        loadGrill(false);
                        // loadGrill only starts the Parse request, so a new pass begins every 5 s
                        // whether or not the last request has finished; these loop calls broadcast
                        // with showToast false.
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            Log.e("ParseBackgroundService", e.getLocalizedMessage());
                        }
                        startForeground(5124, buildNotification());
                    }
                }
            });
            workerThread.start();
        }
        return Service.START_STICKY;
    }

    /**
     * Builds the ongoing notification that opens MainActivity. It reads grillTemp from DataManager
     * when called, so the text is only as fresh as the last rebuild.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(this.getBaseContext(), "gmg_channel_id");
        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent resultPendingIntent;
        // FLAG_IMMUTABLE exists from API 23 on, so older releases get only FLAG_UPDATE_CURRENT.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            resultPendingIntent = PendingIntent.getActivity(this.getBaseContext(),0,resultIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        else {
            resultPendingIntent = PendingIntent.getActivity(this.getBaseContext(),0,resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        mBuilder.setContentIntent(resultPendingIntent);

        mBuilder.setContentTitle(this.getResources().getString(R.string.app_name));

        mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        mBuilder.setContentText(this.getResources().getString(R.string.foreground_temp) + " " + DataManager.getInstance().displayTemp(DataManager.getInstance().grillTemp) + this.getResources().getString(R.string.degree_sign));

        mBuilder.setTicker(this.getResources().getString(R.string.app_name));

        mBuilder.setSound(null);
        mBuilder.setSmallIcon(R.drawable.ic_stat_gmg_notification_icon);

        return mBuilder.build();
    }

    //Parse Callbacks

    private void loadGrill(final boolean showToast) {
        // With no record yet, it queries RemoteGrill by this installation's objectId and passes
        // the first match to GrillFetchCallback. Otherwise it refetches the cached record in place
        // and refreshes status from it. When no record matches, the query reports
        // OBJECT_NOT_FOUND, which leads to handleGrillError.
        if (grillObject == null) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("RemoteGrill");
            query.whereEqualTo("instObjectId", ParseInstallation.getCurrentInstallation().getObjectId());
            query.selectKeys(Arrays.asList(objectKeys));
            query.getFirstInBackground(new GrillFetchCallback(this,showToast));
        } else {
            grillObject.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject o, ParseException e) {
                    if (e == null) {
                        refreshStatus(showToast);
                    } else {
                        handleGrillError(showToast, e);
                    }
                }
            });
        }
    }

    /**
     * OBJECT_NOT_FOUND means this installation has no record yet, so a new RemoteGrill is built
     * that only the current user can read and write, seeded from local preferences, and saved. Any
     * other error is broadcast with grillDisconnected false and the caller's showToast.
     */
    final void handleGrillError (boolean showToast, ParseException e) {
        if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
            ParseACL acl = new ParseACL();
            acl.setPublicReadAccess(false);
            acl.setPublicWriteAccess(false);
            acl.setReadAccess(ParseUser.getCurrentUser(), true);
            acl.setWriteAccess(ParseUser.getCurrentUser(), true);
            // grillObject is set before the save finishes, so the next loop pass refetches this
            // object instead of querying again.
            grillObject = ParseObject.create("RemoteGrill");
            grillObject.setACL(acl);
            grillObject.put("remoteId", serverModeKey);
            grillObject.put("instObjectId", ParseInstallation.getCurrentInstallation().getObjectId());
            grillObject.put("encKey", DataManager.getInstance().encKey);
            grillObject.add("appCommands", "URCV!");
            prefs = appContext.getSharedPreferences("com.solvotix.main.ui", Context.MODE_PRIVATE);
            // A target already reached locally is stored as the last alerted value, and 0 means
            // nothing was alerted. Example: setTempReached true and grillTargetTemp 225 store
            // lastAlertedTemp 225.
            if (prefs.getBoolean("setTempReached", false)) {
                grillObject.put("lastAlertedTemp", prefs.getInt("grillTargetTemp", 0));
            } else {
                grillObject.put("lastAlertedTemp", 0);
            }
            if (prefs.getBoolean("foodProbeTempReached", false)) {
                grillObject.put("lastAlertedFood", prefs.getInt("foodTargetTemp", 0));
            } else {
                grillObject.put("lastAlertedFood", 0);
            }
            if (prefs.getBoolean("foodProbeTempReached2", false)) {
                grillObject.put("lastAlertedFood2", prefs.getInt("foodTargetTemp2", 0));
            } else {
                grillObject.put("lastAlertedFood2", 0);
            }
            // -1 is stored when no profile step is saved.
            grillObject.put("lastAlertedStep", prefs.getInt("profileStep", -1));
            grillObject.put("lastProfileId", DataManager.getInstance().selectedProfileId);
            grillObject.put("repeatAlert", -1);
            grillObject.put("alertProfileFinished", true);

            grillObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // On success the new objectId goes to DataManager. Status is not refreshed
                        // here, only on a later pass.
                        DataManager.getInstance().remoteGrillId = grillObject.getObjectId();
                    } else {
                        Log.e("ParseBackgroundService", e.getLocalizedMessage() + " code: " + e.getCode());
                    }
                }
            });
        } else {
            broadcastIntent.putExtra("grillDisconnected", false);
            broadcastIntent.putExtra("showToast", showToast);
            sendBroadcast(broadcastIntent);
            Log.e("ParseBackgroundService", e.getLocalizedMessage() + " code: " + e.getCode());
        }
    }

    /**
     * Decrypts encPayload with a cipher built from the record's encKey on the first call and
     * reused on later calls, then reports last-seen status. A failed decrypt leaves payload null,
     * so lastSeen does not move, but a status broadcast still goes out.
     */
    final void refreshStatus(boolean showToast) {
        String binaryPayload = grillObject.getString("encPayload");
        byte[] payload = null;
        try {
            if (cipher == null) {
                cipher = new PayloadCipher(grillObject.getString("encKey"));
            }
            payload = cipher.decrypt(binaryPayload);
        } catch (Exception e) {
            Log.e("SERVER DECRYPT", e.toString());
        }
        if (payload != null) {
            RemoteManager.getInstance().parseUePacket(payload);
            if (lastPayload == null) {
                lastPayload = binaryPayload;
                lastSeen = new Date();
            } else if (!lastPayload.equals(binaryPayload)) {
                lastPayload = binaryPayload;
                lastSeen = new Date();
            }
        }

        if (lastSeen == null) {
            // No one ever seen.
            broadcastIntent.putExtra("grillDisconnected", false);
            broadcastIntent.putExtra("lastUpdated", appContext.getString(R.string.grill_not_seen));
        } else {
            Date now = new Date();
            long difference = now.getTime() - lastSeen.getTime();
            // toMinutes truncates: a gap of 179 s gives 2 and counts as online, while 180 s gives
            // 3 and marks the grill disconnected.
            long minutes = TimeUnit.MILLISECONDS.toMinutes(difference);
            // Locale.US fixes the text of the pattern, such as AM/PM, while the time zone is the
            // device's.
            SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy h:mm a", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
            if (minutes >= 3) {
                broadcastIntent.putExtra("grillDisconnected", true);
                broadcastIntent.putExtra("lastUpdated", appContext.getString(R.string.grill_last_seen_offline) + sdf.format(lastSeen));
            } else {
                broadcastIntent.putExtra("grillDisconnected", false);
                broadcastIntent.putExtra("lastUpdated", appContext.getString(R.string.grill_last_seen) + sdf.format(lastSeen));
            }
        }
        broadcastIntent.putExtra("showToast", showToast);
        sendBroadcast(broadcastIntent);
    }

    //Action Handler
    private void dispatchMessage(Message msg) {
        // msg.what picks the command, and codes outside 1 to 8 are ignored. Code 4 takes the
        // target in arg1 and the selector in arg2, then falls into code 5, so setting a
        // temperature also asks for repeatAlert 1, which setRepeatAlert may still change to -1.
        switch (msg.what) {
            case 1:
                loadGrill(true);
                break;
            case 2:
                startGrill();
                break;
            case 3:
                finishGrill();
                break;
            case 4:
                setTemperature(msg.arg1, msg.arg2);
                // Fallthrough
            case 5:
                setRepeatAlert(1);
                break;
            case 6:
                setRepeatAlert(-1);
                break;
            case 7:
                leaveServerMode();
                break;
            case 8:
                stopGrill();
                break;
            default:
                break;
        }
    }

    //Commands
    private void leaveServerMode() {
        // Broadcasts leaveServerMode 1, or -1 when the grill was never seen or has not been seen
        // for 3 or more minutes. With no record loaded it sends 1 and leaves preferences
        // unchanged.
        Intent serviceIntent = new Intent("com.solvotix.main.ui.background");
        serviceIntent.putExtra("leaveServerMode", 1);
        if (grillObject != null) {
            int lastAlertedTemp = grillObject.getInt("lastAlertedTemp");
            int lastAlertedFood = grillObject.getInt("lastAlertedFood");
            int lastAlertedFood2 = grillObject.getInt("lastAlertedFood2");
            int lastAlertedStep = grillObject.getInt("lastAlertedStep");

            // Copies the record's last alerted values into the local target keys and sets every
            // reached flag to true; a missing field reads as 0 from getInt.
            prefs.edit().putInt("grillTargetTemp", lastAlertedTemp).
                    putInt("foodTargetTemp", lastAlertedFood).
                    putInt("foodTargetTemp2", lastAlertedFood2).
                    putInt("profileStep", lastAlertedStep).
                    putBoolean("setTempReached", true).
                    putBoolean("foodProbeTempReached", true).
                    putBoolean("foodProbeTempReached2", true).apply();
            grillObject.add("appCommands", "UWFM!");
            if (lastSeen != null) {
                Date now = new Date();
                long difference = now.getTime() - lastSeen.getTime();
                long minutes = TimeUnit.MILLISECONDS.toMinutes(difference);
                if (minutes >= 3) {
                    serviceIntent.putExtra("leaveServerMode", -1);
                }
            } else {
                serviceIntent.putExtra("leaveServerMode", -1);
            }
            // saveEventually queues the change if it cannot be saved now.
            grillObject.saveEventually();
        }
        sendBroadcast(serviceIntent);
    }

    /**
     * Callers check grillObject for null first. If the last status broadcast marked the grill
     * disconnected, a disconnected notice with showToast true goes out at once. The save still
     * runs, and only a failed save broadcasts updateError.
     */
    private void addCommand (String command) {
        grillObject.add("appCommands", command);
        if (broadcastIntent.getBooleanExtra("grillDisconnected", false)) {
            Intent serviceIntent = new Intent("com.solvotix.main.ui.background");
            serviceIntent.putExtra("grillDisconnected", true);
            serviceIntent.putExtra("showToast", true);
            sendBroadcast(serviceIntent);
        }
        grillObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Intent serviceIntent = new Intent("com.solvotix.main.ui.background");
                    serviceIntent.putExtra("updateError", true);
                    sendBroadcast(serviceIntent);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Does nothing until a record is loaded. Example: a dismissal asks for 0, but with
     * repeatAlerts off or the app in the foreground, -1 is stored instead. The save has no
     * callback, so a failure is not reported.
     */
    private void setRepeatAlert (int value) {
        if (grillObject != null) {
            // Repeats are forced off (-1) when the user disabled them or the app is in the
            // foreground.
            boolean enableRepeat = prefs.getBoolean("repeatAlerts", true);
            if (!enableRepeat || DataManager.getInstance().appInForeground)
                value = -1;
            grillObject.put("repeatAlert", value);
            grillObject.saveInBackground();
        }
    }

    /**
     * selector picks the target: 1 is the grill, 2 the food probe, 3 the second food probe, and other
     * values do nothing. The value is padded to three digits: 225 gives "UT225!" and 7 gives
     * "UT007!". 1000 gives "UT1000!", since %03d never truncates.
     */
    private void setTemperature (int targetTemp, int selector) {
        String tempCmd;
        // The stored target field and the appended command go out together in addCommand's save.
        if (grillObject != null) {
            if (selector == 1) {
                grillObject.put("setGrillTemp", targetTemp);
                tempCmd = String.format(Locale.US,"UT%03d!", targetTemp);
            } else if (selector == 2) {
                grillObject.put("setFoodTemp", targetTemp);
                tempCmd = String.format(Locale.US,"UF%03d!", targetTemp);
            } else if (selector == 3) {
                grillObject.put("setFoodTemp2", targetTemp);
                tempCmd = String.format(Locale.US,"Uf%03d!", targetTemp);
            } else {
                return;
            }
            addCommand(tempCmd);
        } else {
            Log.e("ParseBackgroundService","Null Grill Object on Set Temperature.");
        }
    }

    /**
     * Clears every alert marker and the profile before queueing UK002!. finishGrill does the same
     * with UK004!, and startGrill does it with UK001! when the address matches.
     */
    private void stopGrill() {
        if (grillObject != null) {
            grillObject.put("lastAlertedTemp", 0);
            grillObject.put("lastAlertedFood",0);
            grillObject.put("lastAlertedFood2",0);
            grillObject.put("lastAlertedStep", 0);
            grillObject.put("lastProfileId", -1);
            grillObject.put("alertProfileFinished", true);
            addCommand("UK002!");
        } else {
            Log.e("ParseBackgroundService","Null Grill Object on Stop Grill.");
        }
    }

    /**
     * Reads the balancer address and port from the first ServerIP record. Then, on an AsyncTask
     * thread, it asks that server for the address it reports, and starts the grill only if that
     * address matches the record's grillIP or the key's text from index 8 on. A failed ServerIP
     * query ends with no broadcast; a mismatch or a failed exchange broadcasts locationError.
     */
    private void startGrill() {
        if (grillObject != null) {
            ParseQuery<ParseObject> serverQuery = ParseQuery.getQuery("ServerIP");
            serverQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject serverParse, ParseException parseErr) {
                    if (parseErr == null) {
                        DataManager.getInstance().loadBalancerAddress = serverParse.getString("loadBalancerAddr");
                        DataManager.getInstance().serverPort = serverParse.getString("serverPort");

                        // Cmd to server

                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The socket is closed however the exchange ends.
                                try (Socket sock = new Socket()) {
                                    int serverPort = Integer.parseInt(DataManager.getInstance().serverPort);
                                    InetAddress addr = InetAddress.getByName(DataManager.getInstance().loadBalancerAddress);

                                    // The connect gives up after 500 ms.
                                    sock.connect(new InetSocketAddress(addr, serverPort), 500);
                                    // A service that does not answer ends there too, after 10 s.
                                    sock.setSoTimeout(10000);
                                    PrintWriter out = new PrintWriter(sock.getOutputStream(), false);
                                    BufferedReader responseReader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                                    // PrintWriter is not auto-flushing, so the request is only
                                    // sent by the flush after the 100 ms pause.
                                    out.write("GMGIP!");
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException ie) {
                                        ie.printStackTrace();
                                    }
                                    out.flush();     //Flush the output stream
                                    char response[] = new char[30];
                                    // A single read of up to 30 chars; slots it does not fill stay
                                    // '\0', so the reply carries its own length.
                                    responseReader.read(response, 0, 30);
                                    String strResponse = new String(response);
                                    if (strResponse.startsWith("GIP")) {
                                        strResponse = strResponse.substring(3);
                                        // Example: the reply "GIP07ABCDEFG" drops GIP, reads the
                                        // length 07 and takes the next seven chars, ABCDEFG, as
                                        // the address.
                                        int ipLen = Integer.parseInt(strResponse.substring(0, 2));
                                        String gmgIP = strResponse.substring(2, 2 + ipLen);
                                        // The comparison ignores case; a matching address is
                                        // stored as externalIp before the start command is queued.
                                        if (gmgIP.equalsIgnoreCase(grillObject.getString("grillIP")) || gmgIP.equalsIgnoreCase(serverModeKey.substring(8))) {
                                            DataManager.getInstance().externalIp = gmgIP;
                                            grillObject.put("lastAlertedTemp", 0);
                                            grillObject.put("lastAlertedFood", 0);
                                            grillObject.put("lastAlertedFood2", 0);
                                            grillObject.put("lastAlertedStep", 0);
                                            grillObject.put("lastProfileId", -1);
                                            grillObject.put("alertProfileFinished", true);

                                            addCommand("UK001!");
                                        } else {
                                            Intent serviceIntent = new Intent("com.solvotix.main.ui.background");
                                            serviceIntent.putExtra("locationError", true);
                                            sendBroadcast(serviceIntent);
                                        }

                                    } else {
                                        Intent serviceIntent = new Intent("com.solvotix.main.ui.background");
                                        serviceIntent.putExtra("locationError", true);
                                        sendBroadcast(serviceIntent);
                                        System.out.println("Error, response was: " + strResponse);
                                    }
                                    responseReader.close();
                                    out.close();
                                    sock.close();
                                } catch (IOException | IndexOutOfBoundsException | NumberFormatException e1) {
                                    // A reply without a two-digit length or shorter than it
                                    // states is an unknown location too.
                                    Intent serviceIntent = new Intent("com.solvotix.main.ui.background");
                                    serviceIntent.putExtra("locationError", true);
                                    sendBroadcast(serviceIntent);
                                    e1.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });

        } else {
            // With no record loaded, the failure is reported as updateError, not locationError.
            Intent serviceIntent = new Intent("com.solvotix.main.ui.background");
            serviceIntent.putExtra("updateError", true);
            sendBroadcast(serviceIntent);
            Log.e("ParseBackgroundService","Null Grill Object on Start Grill.");
        }
    }

    /**
     * The same reset as stopGrill; only the queued command differs.
     */
    private void finishGrill() {
        if (grillObject != null) {
            grillObject.put("lastAlertedTemp", 0);
            grillObject.put("lastAlertedFood",0);
            grillObject.put("lastAlertedFood2",0);
            grillObject.put("lastAlertedStep", 0);
            grillObject.put("lastProfileId", -1);
            grillObject.put("alertProfileFinished", true);
            addCommand("UK004!");
        } else {
            Log.e("ParseBackgroundService","Null Grill Object on Stop Grill.");
        }
    }
}
