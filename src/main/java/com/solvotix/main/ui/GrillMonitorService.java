/*
 * Runs a foreground service whose background thread finds a grill on the local network, keeps a
 * RemoteManager connection to it, and polls it every five seconds, broadcasting status to the UI
 * and posting notifications. At start the thread restores alert and profile state from
 * SharedPreferences and waits for Wi-Fi. It then picks a host: the fixed access-point address when
 * the SSID carries the checked prefix, otherwise a direct connect attempt followed by UDP
 * discovery on the subnet. When several grills answer in multiple-grill mode, it blocks until a
 * bound client sends a choice through the Messenger, which handleServiceMessage stores in
 * pendingGrillId. Grill, probe and profile alert flags are written back to preferences so that a
 * restarted thread does not alert again for a target it already announced.
 */
package com.solvotix.main.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import app.data.ConnectionManager;
import app.data.DataManager;
import app.data.GrillUtils;
import app.data.MeatResources;
import app.data.RemoteManager;
import app.model.Profile;

public class GrillMonitorService extends Service {

    /**
     * The running poll loop. onStartCommand builds a new thread only when this is null or
     * finished, so repeated start commands reuse a live loop.
     */
    private Thread monitorThread;
    /**
     * One Intent is reused for every status broadcast. Extras are only ever added or overwritten,
     * never removed, so values such as grillTemp or wifiGrillIds stay on later broadcasts until
     * replaced.
     */
    private Intent broadcastIntent = new Intent("com.solvotix.main.ui.monitor");
    /**
     * Assigned at the start of the monitor thread. discoverGrills and the check and notify methods
     * read it, so they need the thread to have started first.
     */
    private SharedPreferences prefs;

    private Context context = this;
    /**
     * Set only by onDestroy. It is checked by the Wi-Fi wait loop, the poll loop and the grill
     * selection wait.
     */
    private boolean stopped = false;

    /**
     * -1 means no step is tracked yet. When no profile is running, the poll loop resets it to 0
     * and profileId to -1.
     */
    private int profileStep = -1;
    private int profileId = -1;

    /**
     * Read from "enableProfileNotifications" with a default of true. It gates the grill and probe
     * alerts as well as the profile step alerts.
     */
    private boolean profileNotificationsEnabled = false;
    private boolean profileLoaded = false;
    private boolean stepStarted = false;

    /**
     * True means no grill alert is pending for grillTargetTemp. grillTargetTemp holds the last
     * target seen, so a new target can be detected.
     */
    private boolean setTempReached = false;
    private int grillTargetTemp = 0;

    /**
     * The same pair for the first food probe, compared with foodTarget1.
     */
    private boolean foodProbeTempReached = false;
    private int foodTargetTemp = 0;

    /**
     * The same pair for the second probe, which is checked only when probeType is 3.
     */
    private boolean foodProbeTempReached2 = false;
    private int foodTargetTemp2 = 0;

    /**
     * Changes discovery. In this mode sendAndReceiveDiscovery keeps probing to collect more
     * answers, and more than one answer leads to selectGrill.
     */
    private boolean multipleGrillsEnabled = false;
    /**
     * Set false when a connect-with-discovery run starts, and set true by a successful
     * connectToGrill or by the first connection check after host selection.
     */
    private boolean grillConnected = false;
    private String wifiSsid = "";

    /**
     * Discovery results, at most one entry per grill id, in first-seen order. The list is cleared
     * before rediscovery after a dropped connection.
     */
    private ArrayList<GrillInfo> grills = new ArrayList<>();
    /**
     * Kept as a field so sendAndReceiveDiscovery can use the socket that discoverGrills opens. It
     * is closed at the end of each discovery.
     */
    private DatagramSocket socket = null;

    /**
     * Its binder is handed to clients in onBind, and messages sent through it reach
     * handleServiceMessage.
     */
    private final Messenger messenger = new Messenger(new ServiceHandler(this));

    /**
     * Once true, the poll loop exits. This class only ever sets it to true.
     */
    private boolean noGrillFound = false;
    /**
     * Empty means no selection has arrived. The handler writes it and the monitor thread reads it
     * while polling in selectGrill.
     */
    private String pendingGrillId = "";
    /**
     * Tells a dropped connection, which may trigger rediscovery, from a connection that has not
     * been made yet, which gets a plain reconnect.
     */
    private boolean wasConnected = false;
    /**
     * Counts sync 122 requests since the thread started, capping them at three.
     */
    private int adjustmentRequests = 0;

    /**
     * Holds only a weak reference, so a pending message or client does not keep the service object
     * alive. Messages that arrive after the service is collected are dropped.
     */
    static class ServiceHandler extends Handler {

        private final WeakReference<GrillMonitorService> service;

        ServiceHandler(GrillMonitorService service) {
            this.service = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            GrillMonitorService receiverInstance = service.get();
            if (receiverInstance != null) {
                // Delegates to the service. Because the Handler was built with the no-argument
                // constructor during field setup, this runs on the main looper, not the monitor
                // thread.
                receiverInstance.handleServiceMessage(msg);
            }
        }

    }

    /**
     * One discovery answer: the sender's address with the leading slash removed, and the reply
     * text cut to at most 11 characters.
     */
    private class GrillInfo {

        public String ip;
        public String grillId;
        public boolean active;

        public GrillInfo(String ip, String grillId, boolean active) {
            this.ip = ip;
            this.grillId = grillId;
            this.active = active;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the Messenger, so all of their commands go through
        // handleServiceMessage.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Only sets the flag. The thread exits at its next check, which can be seconds away, or
        // later while it is blocked in discovery or connect retries.
        stopped = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on every start command, even when the thread is already alive. connectToGrill later
        // switches the transport to UDP.
        RemoteManager.getInstance().setUdp(false);
        if (monitorThread == null || !monitorThread.isAlive()) {
            // The service enters the foreground before the thread starts. The poll loop reposts
            // the same id each cycle to refresh the temperature text.
            startForeground(5123, buildForegroundNotification());
            monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    prefs = context.getSharedPreferences("com.solvotix.main.ui", Context.MODE_PRIVATE);

                    profileNotificationsEnabled = prefs.getBoolean("enableProfileNotifications", true);

                    // The current field values are the defaults, so a first run keeps -1 for the
                    // id and the step.
                    profileId = prefs.getInt("profileId", profileId);
                    profileStep = prefs.getInt("profileStep", profileStep);
                    stepStarted = prefs.getBoolean("stepStarted", stepStarted);

                    // Restoring the reached flags and the last targets means a target that was
                    // already announced is not announced again after a restart.
                    setTempReached = prefs.getBoolean("setTempReached", false);
                    grillTargetTemp = prefs.getInt("grillTargetTemp", 0);

                    foodProbeTempReached = prefs.getBoolean("foodProbeTempReached", false);
                    foodTargetTemp = prefs.getInt("foodTargetTemp", 0);

                    foodProbeTempReached2 = prefs.getBoolean("foodProbeTempReached2", false);
                    foodTargetTemp2 = prefs.getInt("foodTargetTemp2", 0);

                    multipleGrillsEnabled = prefs.getBoolean("enableMultipleGrills", false);

                    // Clearing these makes the first connected cycles request the firmware version,
                    // grill id and temperature adjustment again.
                    DataManager.getInstance().firmwareVersion = "";
                    DataManager.getInstance().grillId = "";
                    DataManager.getInstance().tempAdjustment = -1;

                    // Resetting here gives each new thread its own three adjustment requests.
                    adjustmentRequests = 0;

                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    // Waits until the connection info has a non-null SSID, broadcasting wifiError
                    // 1 every 5 s. If stopped is set first, wifiSsid keeps its earlier value.
                    while (!stopped) {
                        WifiInfo info = wifiManager.getConnectionInfo();
                        if (info != null) {
                            wifiSsid = info.getSSID();
                            if (wifiSsid != null) {
                                break;
                            }
                        }
                        broadcastIntent.putExtra("wifiError", 1);
                        broadcastIntent.putExtra("wifiProgress", 0);
                        sendBroadcast(broadcastIntent);
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            Log.e("GrillMonitorService", e.getLocalizedMessage());
                        }
                    }

                    // getSSID wraps UTF-8 names in double quotes, so a quoted name has its first
                    // and last characters removed before the prefix test.
                    if (wifiSsid.startsWith("\"") && wifiSsid.endsWith("\"")) {
                        wifiSsid = wifiSsid.substring(1, wifiSsid.length() - 1);
                    }

                    // Without the prefix, the phone is on some other network, so the code tries
                    // known addresses and then discovery. With the prefix, the host is simply set
                    // to the fixed address.
                    if (!wifiSsid.startsWith("GMG_")) {
                        broadcastIntent.putExtra("wifiError", 0);
                        broadcastIntent.putExtra("wifiProgress", 10);
                        sendBroadcast(broadcastIntent);
                        // In multiple-grill mode, only the fixed address is tried before
                        // discovery.
                        if (multipleGrillsEnabled) {
                            ConnectionManager.getInstance().host = getString(R.string.grill_access_point);
                            RemoteManager.getInstance().connect();
                            if (!RemoteManager.getInstance().isConnected()) {
                                // The failed attempt is stopped before discovery runs.
                                RemoteManager.getInstance().stop();
                                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                                if (dhcpInfo != null) {
                                    connectWithMultipleGrills(dhcpInfo);
                                }
                            }
                        } else {
                            // In single mode, the host left in ConnectionManager from earlier is
                            // tried first, then the fixed address if the host differs, and
                            // discovery only after both fail.
                            RemoteManager.getInstance().connect();
                            if (!RemoteManager.getInstance().isConnected()) {
                                RemoteManager.getInstance().stop();
                                if (!ConnectionManager.getInstance().host.equals(getString(R.string.grill_access_point))) {
                                    ConnectionManager.getInstance().host = getString(R.string.grill_access_point);
                                    RemoteManager.getInstance().connect();
                                }
                                if (!RemoteManager.getInstance().isConnected()) {
                                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                                    if (dhcpInfo != null) {
                                        connectWithSingleGrill(dhcpInfo);
                                    }
                                }
                            }
                        }
                    } else {
                        ConnectionManager.getInstance().host = getString(R.string.grill_access_point);
                    }

                    // linkMode is 0 when the host is the fixed address and 1 otherwise.
                    if (ConnectionManager.getInstance().host.equals(getString(R.string.grill_access_point))) {
                        DataManager.getInstance().linkMode = 0;
                    } else {
                        DataManager.getInstance().linkMode = 1;
                    }

                    // grillConnected is false unless connectToGrill succeeded. In that case one
                    // more connect is tried on the chosen host; otherwise the flag is set true.
                    if (!grillConnected) {
                        if (!RemoteManager.getInstance().isConnected()) {
                            RemoteManager.getInstance().connect();
                        } else {
                            grillConnected = true;
                        }
                    }

                    // Each cycle either reconnects or polls, then refreshes the foreground
                    // notification and sleeps 5 s. The loop ends on stopped or noGrillFound.
                    while (!stopped && !noGrillFound) {
                        if (!RemoteManager.getInstance().isConnected()) {
                            // Rediscovery happens only after an established connection drops, and
                            // only when the host is not the fixed address or the SSID lacks the
                            // prefix. A drop on the fixed address over a prefixed SSID falls to
                            // the plain reconnect branch.
                            if (wasConnected && (!ConnectionManager.getInstance().host.equals(getString(R.string.grill_access_point)) || !wifiSsid.startsWith("GMG_"))) {
                                wasConnected = false;
                                broadcastIntent.putExtra("wifiError", 0);
                                broadcastIntent.putExtra("wifiProgress", 9);
                                sendBroadcast(broadcastIntent);
                                // Cleared so that addresses from the earlier discovery are not
                                // offered again.
                                grills.clear();
                                try {
                                    Thread.sleep(800);
                                } catch (InterruptedException e) {
                                    Log.e("GrillMonitorService", e.getLocalizedMessage());
                                }
                                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                                if (dhcpInfo != null) {
                                    if (multipleGrillsEnabled) {
                                        connectWithMultipleGrills(dhcpInfo);
                                    } else {
                                        connectWithSingleGrill(dhcpInfo);
                                    }
                                }
                            } else {
                                // wasConnected stays false until a connected cycle sets it, so
                                // repeated failures keep taking this branch with wifiError 2.
                                wasConnected = false;
                                broadcastIntent.putExtra("wifiError", 2);
                                broadcastIntent.putExtra("wifiProgress", 0);
                                sendBroadcast(broadcastIntent);
                                RemoteManager.getInstance().connect();
                            }
                        } else {
                            wasConnected = true;

                            // Sent while tempAdjustment is unset, at most three times per run, each
                            // followed by a 500 ms pause.
                            if (DataManager.getInstance().tempAdjustment == -1 && adjustmentRequests < 3) {
                                adjustmentRequests++;
                                RemoteManager.getInstance().sendSync(122);
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    Log.e("GrillMonitorService", e.getLocalizedMessage());
                                }
                            }

                            // Repeated every cycle until a firmware version is known; grillId below
                            // follows the same rule.
                            if (DataManager.getInstance().firmwareVersion.equalsIgnoreCase("")) {
                                RemoteManager.getInstance().sendSync(119);
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    Log.e("GrillMonitorService", e.getLocalizedMessage());
                                }
                            }

                            if (DataManager.getInstance().grillId.equalsIgnoreCase("")) {
                                RemoteManager.getInstance().sendSync(118);
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    Log.e("GrillMonitorService", e.getLocalizedMessage());
                                }
                            }

                            // Sent on every connected cycle before the DataManager values below
                            // are read.
                            RemoteManager.getInstance().sendSync(102);

                            // profileRunning 1 follows the running profile; any other value
                            // watches the grill and probe targets instead.
                            if (DataManager.getInstance().profileRunning == 1) {
                                // Copied from DataManager on every cycle, before loadProfileState
                                // and the step comparison use it.
                                profileId = DataManager.getInstance().selectedProfileId;
                                // An extra request that is sent only while a profile runs.
                                RemoteManager.getInstance().sendSync(106);
                                // profileLoaded is never reset, so this runs once per service
                                // instance, the first time a running profile is seen.
                                if (!profileLoaded) {
                                    loadProfileState();
                                }
                                if (profileNotificationsEnabled) {
                                    // A changed profileStep means the stored step has ended;
                                    // notifyProfileFinished then stores the new step.
                                    if (profileStep != DataManager.getInstance().profileStep) {
                                        notifyProfileFinished();
                                    } else if (!stepStarted) {
                                        profileStep = DataManager.getInstance().profileStep;
                                        int grillTemp = DataManager.getInstance().grillTemp;
                                        // Guards the profile list index. The step index is checked
                                        // against the step count below.
                                        if (profileId < DataManager.getInstance().profiles.size() && profileId > -1) {
                                            Profile p = DataManager.getInstance().profiles.get(profileId);
                                            if (profileStep < p.steps.size()) {
                                                int stepTemp = p.steps.get(profileStep).grillTemp;
                                                if (stepTemp - 3 < grillTemp && grillTemp < stepTemp + 3) {
                                                    notifyProfileStepComplete();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Tracking is reset and stored once on leaving profile mode. The
                                // condition stops the preferences from being rewritten on every
                                // cycle.
                                if (profileId != -1 || profileStep != 0) {
                                    profileStep = 0;
                                    profileId = -1;
                                    stepStarted = false;
                                    prefs.edit()
                                            .putInt("profileId", profileId)
                                            .putInt("profileStep", profileStep)
                                            .putBoolean("stepStarted", stepStarted)
                                            .apply();
                                }
                                // The grill and the first probe are always checked here. The
                                // second probe is checked only for probeType 3.
                                checkGrillTemp();
                                checkFoodProbeTemp();
                                if (DataManager.getInstance().probeType == 3) {
                                    checkFoodProbeTemp2();
                                }
                            }

                            // A successful poll sends the grill temperature with both status
                            // extras set to zero.
                            broadcastIntent.putExtra("grillTemp", DataManager.getInstance().grillTemp);
                            broadcastIntent.putExtra("wifiError", 0);
                            broadcastIntent.putExtra("wifiProgress", 0);
                            sendBroadcast(broadcastIntent);
                            // Warning notifications are posted only while the grill reports warnings.
                            if (DataManager.getInstance().hasWarnings()) {
                                notifyWarnings();
                            }
                        }
                        // Runs on connected and disconnected cycles alike, so the foreground text
                        // always shows the latest grillTemp in DataManager.
                        startForeground(5123, buildForegroundNotification());
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            Log.e("GrillMonitorService", e.getLocalizedMessage());
                        }
                    }
                }
            });
            monitorThread.start();
        } else {
            // START_STICKY: the system may recreate the service after killing it.
            return START_STICKY;
        }
        return START_STICKY;
    }

    /**
     * Discovers grills and connects to the first entry in the list, which is the first id that
     * answered. With no answers it broadcasts progress 1, then progress 8 after 100 ms, and sets
     * noGrillFound, which ends the poll loop.
     */
    private void connectWithSingleGrill(DhcpInfo dhcpInfo) {
        grillConnected = false;
        // Runs before discovery with a 500 ms pause after it. Its result is not used in this
        // class.
        GrillUtils.fetchExternalIp();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.e("GrillMonitorService", e.getLocalizedMessage());
        }
        discoverGrills(dhcpInfo);
        if (grills.size() == 0) {
            broadcastIntent.putExtra("wifiError", 0);
            broadcastIntent.putExtra("wifiProgress", 1);
            sendBroadcast(broadcastIntent);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.e("GrillMonitorService", e.getLocalizedMessage());
            }
        }
        if (grills.size() > 0) {
            // connectToGrill uses the host set here and copies the grill id at the index it is
            // given, so the host and the index must refer to the same entry.
            ConnectionManager.getInstance().host = grills.get(0).ip;
            connectToGrill(wifiSsid, 0);
        } else {
            broadcastIntent.putExtra("wifiError", 0);
            broadcastIntent.putExtra("wifiProgress", 8);
            sendBroadcast(broadcastIntent);
            noGrillFound = true;
        }
    }

    /**
     * Like connectWithSingleGrill, but progress 1 is always broadcast. Exactly one answer connects
     * at once, several answers defer to selectGrill, and none sets noGrillFound.
     */
    private void connectWithMultipleGrills(DhcpInfo dhcpInfo) {
        grillConnected = false;
        GrillUtils.fetchExternalIp();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.e("GrillMonitorService", e.getLocalizedMessage());
        }
        discoverGrills(dhcpInfo);
        broadcastIntent.putExtra("wifiError", 0);
        broadcastIntent.putExtra("wifiProgress", 1);
        sendBroadcast(broadcastIntent);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Log.e("GrillMonitorService", e.getLocalizedMessage());
        }
        if (grills.size() == 1) {
            ConnectionManager.getInstance().host = grills.get(0).ip;
            connectToGrill(wifiSsid, 0);
        } else if (grills.size() > 1) {
            selectGrill();
        } else {
            broadcastIntent.putExtra("wifiError", 0);
            broadcastIntent.putExtra("wifiProgress", 8);
            sendBroadcast(broadcastIntent);
            noGrillFound = true;
        }
    }

    // Offers the discovered grill ids to the UI and waits until one is chosen via the messenger
    private void selectGrill() {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < grills.size(); i++) {
            // Drops the first three characters, the id prefix, so an 11-character id reaches the
            // UI as its last 8 characters.
            ids.add(grills.get(i).grillId.substring(3));
        }
        broadcastIntent.putExtra("wifiError", 0);
        broadcastIntent.putExtra("wifiProgress", 7);
        broadcastIntent.putStringArrayListExtra("wifiGrillIds", ids);
        sendBroadcast(broadcastIntent);
        String selectedId = "";
        try {
            // Blocks the monitor thread with no timeout until handleServiceMessage sets
            // pendingGrillId or the service stops. The id is cleared after use, so a later
            // selection waits again.
            while ("".equals(pendingGrillId) && !stopped) {
                Thread.sleep(1000);
            }
            // The prefix is added back so the choice can be compared with the stored ids. If
            // stopped ends the wait with no choice, the result is the bare prefix, which matches
            // no grill id.
            selectedId = "GMG" + pendingGrillId;
            pendingGrillId = "";
        } catch (InterruptedException e) {
            Log.e("GrillMonitorService", e.getLocalizedMessage());
        }
        boolean found = false;
        // The loop does not break after a match, but ids are unique in the list, so at most one
        // entry connects.
        for (int i = 0; i < grills.size(); i++) {
            if (grills.get(i).grillId.equals(selectedId)) {
                ConnectionManager.getInstance().host = grills.get(i).ip;
                connectToGrill(wifiSsid, i);
                found = true;
            }
        }
        if (!found) {
            // With no match, only the host is set. The connect attempt right after host selection
            // in the monitor thread then targets that first grill.
            ConnectionManager.getInstance().host = grills.get(0).ip;
        }
    }

    /**
     * Restarts RemoteManager in UDP mode and tries to connect up to 40 times, 1 s apart, so a
     * grill that never answers takes about 40 s. On failure nothing is broadcast and
     * grillConnected is left as it was.
     */
    private void connectToGrill(final String wifiSsid, final int i) {
        RemoteManager.getInstance().stop();
        RemoteManager.getInstance().setUdp(true);
        for (int attempt = 0; attempt < 40; attempt++) {
            RemoteManager.getInstance().connect();
            if (RemoteManager.getInstance().isConnected()) {
                broadcastIntent.putExtra("wifiError", 0);
                broadcastIntent.putExtra("wifiProgress", 5);
                // A non-empty grillId also keeps the main loop from sending sync 118.
                DataManager.getInstance().grillId = grills.get(i).grillId;
                sendBroadcast(broadcastIntent);
                grillConnected = true;
                break;
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e("GrillMonitorService", e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * DhcpInfo stores addresses little-endian, with the first octet in the lowest byte. Keeping
     * the network bits and setting every host bit gives the directed broadcast address. With a
     * 24-bit mask, the first three octets come from the device address and the last becomes 255.
     */
    private InetAddress computeBroadcastAddress(final DhcpInfo dhcpInfo) {
        int broadcast = (dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // Shifting by k*8 takes byte k, lowest first, which puts the first octet at index 0 as
            // getByAddress needs. It returns null if getByAddress fails.
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByAddress(quads);
        } catch (UnknownHostException e) {
            Log.e("GrillMonitorService", e.getLocalizedMessage());
        }
        return inetAddress;
    }

    // Sends the "UL!" probe on UDP port 8080 to the reserved address and to the subnet broadcast
    private void discoverGrills(final DhcpInfo dhcpInfo) {
        broadcastIntent.putExtra("wifiError", 0);
        broadcastIntent.putExtra("wifiProgress", 2);
        sendBroadcast(broadcastIntent);
        try {
            // The device's own address is passed on so that its own broadcast echo can be skipped.
            String ipAddr = getIpAddress(dhcpInfo);
            InetAddress inetAddr = InetAddress.getByName(ipAddr);
            InetAddress bcastAddr = computeBroadcastAddress(dhcpInfo);
            // The interface's broadcast address is used when one of its addresses matches the
            // device address textually. Otherwise the computed one is kept.
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(inetAddr);
            if (networkInterface != null) {
                for (InterfaceAddress interfaceAddr : networkInterface.getInterfaceAddresses()) {
                    if (interfaceAddr.getAddress().toString().equalsIgnoreCase(inetAddr.toString())) {
                        bcastAddr = interfaceAddr.getBroadcast();
                        break;
                    }
                }
            }
            // Each receive waits at most 500 ms, which bounds every reply loop in
            // sendAndReceiveDiscovery.
            socket = new DatagramSocket(null);
            socket.setSoTimeout(500);
            String reservedIP = prefs.getString("reservedIP", "192.168.16.254");
            // The unicast probe is sent only when the key has been saved. The default value passed
            // to getString is then never used.
            if (prefs.contains("reservedIP")) {
                InetAddress specificGrillAddr = InetAddress.getByName(reservedIP);
                DatagramPacket datagramPacket = new DatagramPacket("UL!".getBytes(), 3, specificGrillAddr, RemoteManager.PORT);
                sendAndReceiveDiscovery(datagramPacket, ipAddr);
            }
            // Broadcasting is enabled only after the optional unicast probe, and then the
            // subnet-wide probe is sent.
            socket.setBroadcast(true);
            DatagramPacket datagramPacket = new DatagramPacket("UL!".getBytes(), 3, bcastAddr, RemoteManager.PORT);
            sendAndReceiveDiscovery(datagramPacket, ipAddr);
        } catch (IOException e) {
            Log.e("GrillMonitorService", e.getLocalizedMessage());
        } finally {
            // Each discovery opens its own socket.
            if (socket != null) socket.close();
        }
    }

    // Collects answers whose first 11 characters start with "GMG" into the grill list, keyed by grill id
    private void sendAndReceiveDiscovery(final DatagramPacket datagramPacket, final String ipAddr) {
        // Sends the probe up to five times and reads up to 25 replies after each send, stopping at
        // the first 500 ms of silence. In single mode it stops after the first round that found
        // any grill. In multiple mode, found grills stop it after round index 3, so the probe is
        // sent four times, or five times when nothing answers.
        int retryCount = 0;
        while (retryCount < 5) {
            try {
                socket.send(datagramPacket);
                int replyCount = 0;
                while (replyCount < 25) {
                    try {
                        byte[] buffer = new byte[1024];
                        DatagramPacket datagramPacketResponse = new DatagramPacket(buffer, buffer.length);
                        socket.receive(datagramPacketResponse);
                        // A received packet's address prints as "/" followed by the numeric
                        // address, so the slash is removed before comparing it with ipAddr.
                        String grillIp = datagramPacketResponse.getAddress().toString().substring(1);
                        if (!grillIp.equalsIgnoreCase(ipAddr)) {
                            // getData returns the whole 1024-byte buffer, so the string includes
                            // trailing zero characters. Cutting it to 11 characters removes them
                            // from a full-length id.
                            String grillId = new String(datagramPacketResponse.getData());
                            if (grillId.length() > 11) {
                                grillId = grillId.substring(0, 11);
                            }
                            if (grillId.startsWith("GMG")) {
                                boolean found = false;
                                for (int i = 0; i < grills.size(); i++) {
                                    // A known id answering from a new address replaces its entry
                                    // in place, which keeps the first-seen order.
                                    if (grillId.equals(grills.get(i).grillId)) {
                                        found = true;
                                        if (!grillIp.equals(grills.get(i).ip)) {
                                            grills.set(i, new GrillInfo(grillIp, grillId, true));
                                        }
                                        break;
                                    }
                                }
                                if (!found) {
                                    grills.add(new GrillInfo(grillIp, grillId, true));
                                }
                            }
                        }
                        // Every datagram counts toward the 25-reply limit, including the device's
                        // own echoes and replies without the prefix.
                        replyCount++;
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                }
                if (grills.size() > 0) {
                    if (retryCount > 2) {
                        break;
                    }
                    if (!multipleGrillsEnabled) {
                        break;
                    }
                }
                retryCount++;
            } catch (IOException e) {
                // A send or receive failure other than a timeout ends this probe's retries.
                Log.e("GrillMonitorService", e.getLocalizedMessage());
                break;
            }
        }
    }

    // DhcpInfo holds the address in little-endian order, so the bytes are reversed
    private String getIpAddress(final DhcpInfo dhcpInfo) {
        // toByteArray gives the minimal big-endian two's-complement bytes of the little-endian
        // int, so reversing them yields the octets in network order.
        byte[] ipAddress = BigInteger.valueOf(dhcpInfo.ipAddress).toByteArray();
        byte[] addressBytes = new byte[ipAddress.length];
        for (int i = 0; i < ipAddress.length; i++) {
            addressBytes[addressBytes.length - 1 - i] = ipAddress[i];
        }
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            Log.e("GrillMonitorService", e.getLocalizedMessage());
            return "";
        }
        // The leading slash from toString is removed, leaving the dotted numeric address.
        return inetAddress.toString().substring(1);
    }

    /**
     * Posts one notification per active warning index, using the index as the notification id.
     * Different warnings therefore show side by side, and a warning still active next cycle
     * replaces its own notification.
     */
    private void notifyWarnings() {
        ArrayList<Integer> warningIndices = DataManager.getInstance().getBitIndices();
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 the channel's sound plays, not the one set below: this channel has it.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getBaseContext(), "gmg_channel_id_warning");
        String notificationText = "";
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        mBuilder.setContentIntent(contentIntent)
                .setContentTitle(getBaseContext().getResources().getString(R.string.warn_title))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(Uri.parse("android.resource://com.solvotix.main.ui/" + R.raw.warning_sound));
        for (int i = 0; i < warningIndices.size(); i++) {
            int index = warningIndices.get(i);
            switch (index) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // Indices 0 to 7 select their text and icon from the MeatResources arrays. The
                    // builder is shared across iterations, so each build uses the values set most
                    // recently.
                    notificationText = getResources().getString(MeatResources.warningTextIds[index]);
                    mBuilder.setContentText(notificationText)
                            .setSmallIcon(MeatResources.warningIcons[index]);
                    break;
            }
            mNM.notify(index, mBuilder.build());
            // Set after every posted warning. It is never cleared in this class.
            DataManager.getInstance().warningPosted = true;
        }
    }

    /**
     * Announces the end of the stored step, then adopts DataManager's current step and profile
     * with stepStarted false, so the next cycle can announce the new step's start. It returns
     * without notifying or storing anything when neither profile id indexes the list, so the step
     * difference remains for the next cycle.
     */
    private void notifyProfileFinished() {
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getBaseContext(), "gmg_channel_id_audible");
        String notificationText = "";
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (DataManager.getInstance().selectedProfileId >= 0 && DataManager.getInstance().selectedProfileId < DataManager.getInstance().profiles.size()) {
            // profileStep still holds the step that ended, shown one-based, so a stored step of 0
            // reads as step 1.
            notificationText = getResources().getString(R.string.step) + " " +
                    (profileStep + 1) + " " +
                    getResources().getString(R.string.of_the) + " " +
                    DataManager.getInstance().profiles.get(DataManager.getInstance().selectedProfileId).name +
                    " " + getResources().getString(R.string.profile_has_finished);
        } else if (profileId >= 0 && profileId < DataManager.getInstance().profiles.size()) {
            notificationText = getResources().getString(R.string.the) + " " + DataManager.getInstance().profiles.get(profileId).name +
                    " " + getResources().getString(R.string.profile_has_finished);
        } else {
            return;
        }
        mBuilder.setContentIntent(contentIntent)
                .setContentTitle(getBaseContext().getResources().getString(R.string.profile_step_completed))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(notificationText)
                .setSmallIcon(R.drawable.ic_stat_gmg_notification_icon);
        // Id 20 is shared by the grill, probe and profile alerts, so each new alert replaces the
        // previous one.
        mNM.notify(20, mBuilder.build());
        profileStep = DataManager.getInstance().profileStep;
        profileId = DataManager.getInstance().selectedProfileId;
        stepStarted = false;
        prefs.edit()
                .putInt("profileId", profileId)
                .putInt("profileStep", profileStep)
                .putBoolean("stepStarted", stepStarted)
                .apply();
    }

    /**
     * Announces the grill target. The text uses newGrillTarget through displayTemp, while
     * checkGrillTemp compares readings with grillTarget.
     */
    private void notifyGrillTempReached() {
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getBaseContext(), "gmg_channel_id_audible");
        String notificationText = "";
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notificationText = getResources().getString(R.string.the_grill_target_temp) + " "
                + DataManager.getInstance().displayTemp(DataManager.getInstance().newGrillTarget) + " ";
        // useCelsius 1 selects the Celsius sign. Any other value selects Fahrenheit.
        if (DataManager.getInstance().useCelsius == 1) {
            notificationText += getResources().getString(R.string.celsius_degree_sign);
        } else {
            notificationText += getResources().getString(R.string.fahrenheit_degree_sign);
        }
        notificationText += " " + getResources().getString(R.string.has_been_reached);
        mBuilder.setContentIntent(contentIntent)
                .setContentTitle(getBaseContext().getResources().getString(R.string.grill_temp_reached))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(notificationText)
                .setSmallIcon(R.drawable.ic_stat_gmg_notification_icon);
        mNM.notify(20, mBuilder.build());
    }

    /**
     * meatProbe true reports foodTarget1, and false reports foodTarget2.
     */
    private void notifyFoodProbeReached(boolean meatProbe) {
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getBaseContext(), "gmg_channel_id_audible");
        String notificationText = "";
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Shows the probe target, not the current reading.
        notificationText = getResources().getString(R.string.the_food_probe_target_temp) + " " + (
                meatProbe ? DataManager.getInstance().displayTemp(DataManager.getInstance().foodTarget1) : DataManager.getInstance().displayTemp(DataManager.getInstance().foodTarget2)
        ) + " ";
        if (DataManager.getInstance().useCelsius == 1) {
            notificationText += getResources().getString(R.string.celsius_degree_sign);
        } else {
            notificationText += getResources().getString(R.string.fahrenheit_degree_sign);
        }
        notificationText += " " + getResources().getString(R.string.has_been_reached);
        mBuilder.setContentIntent(contentIntent)
                .setContentTitle(getBaseContext().getResources().getString(R.string.food_probe_reached))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(notificationText)
                .setSmallIcon(R.drawable.ic_stat_gmg_notification_icon);
        mNM.notify(20, mBuilder.build());
    }

    /**
     * Announces the start of the step stored by the poll loop, shown one-based, then records it
     * with stepStarted true. When selectedProfileId is -1, the notification is posted with empty
     * text.
     */
    private void notifyProfileStepComplete() {
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getBaseContext(), "gmg_channel_id_audible");
        String notificationText = "";
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (DataManager.getInstance().selectedProfileId != -1) {
            notificationText = getResources().getString(R.string.step) + " " +
                    (profileStep + 1) + " " +
                    getResources().getString(R.string.of_the) + " " +
                    DataManager.getInstance().profiles.get(DataManager.getInstance().selectedProfileId).name +
                    " " + getResources().getString(R.string.profile_is_starting);
        }
        mBuilder.setContentIntent(contentIntent)
                .setContentTitle(getBaseContext().getResources().getString(R.string.profile_step_completed))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(notificationText)
                .setSmallIcon(R.drawable.ic_stat_gmg_notification_icon);
        mNM.notify(20, mBuilder.build());
        profileStep = DataManager.getInstance().profileStep;
        profileId = DataManager.getInstance().selectedProfileId;
        // stepStarted true stops further start notifications until profileStep changes.
        stepStarted = true;
        prefs.edit()
                .putInt("profileId", profileId)
                .putInt("profileStep", profileStep)
                .putBoolean("stepStarted", stepStarted)
                .apply();
    }

    /**
     * Alerts once when the grill reading comes strictly within 3 degrees of the target and is not
     * zero, and persists the flag. For a target of 250, readings of 248 to 252 alert. A target
     * change clears the flag so the new target can alert, while a zero target marks it reached in
     * memory, leaving no alert waiting.
     */
    private void checkGrillTemp() {
        // powerState 3 skips both the notification check and the target update.
        if (DataManager.getInstance().powerState == 3) {
            return;
        }
        int targetTemp = DataManager.getInstance().grillTarget;
        if (!setTempReached && profileNotificationsEnabled) {
            int grillTemp = DataManager.getInstance().grillTemp;
            if (targetTemp != 0 && grillTemp != 0) {
                if (targetTemp - 3 < grillTemp && grillTemp < targetTemp + 3) {
                    notifyGrillTempReached();
                    setTempReached = true;
                    prefs.edit()
                            .putBoolean("setTempReached", setTempReached)
                            .apply();
                }
            }
        }
        // The stored flag is written as false on every target change. Only the in-memory flag
        // reflects the zero-target case.
        if (targetTemp != grillTargetTemp) {
            setTempReached = false;
            grillTargetTemp = targetTemp;
            if (grillTargetTemp == 0) {
                setTempReached = true;
            }
            prefs.edit()
                    .putBoolean("setTempReached", false)
                    .putInt("grillTargetTemp", grillTargetTemp)
                    .apply();
        }
    }

    /**
     * Alerts once when the first probe reaches or passes its target, with no upper bound. A target
     * of 165 alerts at 165 and above. Zero readings or targets never alert. A new target resets
     * the flag and is stored, and a zero target counts as reached in memory.
     */
    private void checkFoodProbeTemp() {
        int foodTargetTempReading = DataManager.getInstance().foodTarget1;
        if (!foodProbeTempReached && profileNotificationsEnabled) {
            int foodTemp = DataManager.getInstance().foodTemp1;
            if (foodTargetTempReading != 0 && foodTemp != 0) {
                if (foodTargetTempReading <= foodTemp) {
                    notifyFoodProbeReached(true);
                    foodProbeTempReached = true;
                    prefs.edit()
                            .putBoolean("foodProbeTempReached", foodProbeTempReached)
                            .apply();
                }
            }
        }
        if (foodTargetTempReading != foodTargetTemp) {
            foodProbeTempReached = false;
            foodTargetTemp = foodTargetTempReading;
            if (foodTargetTemp == 0) {
                foodProbeTempReached = true;
            }
            prefs.edit()
                    .putBoolean("foodProbeTempReached", false)
                    .putInt("foodTargetTemp", foodTargetTemp)
                    .apply();
        }
    }

    private void checkFoodProbeTemp2() {
        // Same rules as the first probe.
        int foodTargetTempReading2 = DataManager.getInstance().foodTarget2;
        if (!foodProbeTempReached2 && profileNotificationsEnabled) {
            int foodTemp2 = DataManager.getInstance().foodTemp2;
            if (foodTargetTempReading2 != 0 && foodTemp2 != 0) {
                if (foodTargetTempReading2 <= foodTemp2) {
                    notifyFoodProbeReached(false);
                    foodProbeTempReached2 = true;
                    prefs.edit()
                            .putBoolean("foodProbeTempReached2", foodProbeTempReached2)
                            .apply();
                }
            }
        }
        if (foodTargetTempReading2 != foodTargetTemp2) {
            foodProbeTempReached2 = false;
            foodTargetTemp2 = foodTargetTempReading2;
            if (foodTargetTemp2 == 0) {
                foodProbeTempReached2 = true;
            }
            prefs.edit()
                    .putBoolean("foodProbeTempReached2", false)
                    .putInt("foodTargetTemp2", foodTargetTemp2)
                    .apply();
        }
    }

    /**
     * Rebuilds profile tracking from preferences when a running profile is first seen, stores the
     * result, and reloads every alert flag and target from preferences, overwriting what the
     * thread loaded at start.
     */
    private void loadProfileState() {
        profileId = prefs.getInt("profileId", -1);
        // The stored step is kept only when the stored id equals the selected profile and lies
        // between 0 and the profile count minus one. Otherwise tracking restarts at the current
        // profileStep with stepStarted false.
        if (profileId != DataManager.getInstance().selectedProfileId || profileId >= DataManager.getInstance().profiles.size() || profileId < 0) {
            profileId = DataManager.getInstance().selectedProfileId;
            profileStep = DataManager.getInstance().profileStep;
            stepStarted = false;
        } else {
            profileStep = prefs.getInt("profileStep", 0);
            stepStarted = prefs.getBoolean("stepStarted", false);
        }
        prefs.edit()
                .putInt("profileId", profileId)
                .putInt("profileStep", profileStep)
                .putBoolean("stepStarted", stepStarted)
                .apply();

        setTempReached = prefs.getBoolean("setTempReached", false);
        grillTargetTemp = prefs.getInt("grillTargetTemp", 0);
        foodProbeTempReached = prefs.getBoolean("foodProbeTempReached", false);
        foodTargetTemp = prefs.getInt("foodTargetTemp", 0);
        foodProbeTempReached2 = prefs.getBoolean("foodProbeTempReached2", false);
        foodTargetTemp2 = prefs.getInt("foodTargetTemp2", 0);
        profileLoaded = true;
    }

    /**
     * A silent, low-priority ongoing notification showing the current grill reading with a degree
     * sign. It is rebuilt on each cycle.
     */
    private Notification buildForegroundNotification() {
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getBaseContext(), "gmg_channel_id");
        final Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = null;
        // FLAG_IMMUTABLE is added from API 23 onward. Every MainActivity PendingIntent here uses
        // request code 0 with FLAG_UPDATE_CURRENT, so they all resolve to the same PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notificationBuilder.setContentIntent(contentIntent)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentText(getResources().getString(R.string.foreground_temp) + " " +
                        DataManager.getInstance().displayTemp(DataManager.getInstance().grillTemp) +
                        getResources().getString(R.string.degree_sign))
                .setTicker(getResources().getString(R.string.app_name))
                .setSound(null)
                .setSmallIcon(R.drawable.ic_stat_gmg_notification_icon);
        return notificationBuilder.build();
    }

    /**
     * what 1 and what 2 both supply the grill choice that selectGrill waits for, read from the
     * keys "wifiPassword" and "grillID". what 3 resends the shared broadcast Intent with whatever
     * extras it holds. Other values are ignored.
     */
    private void handleServiceMessage(Message msg) {
        switch (msg.what) {
            case 1:
                pendingGrillId = msg.getData().getString("wifiPassword");
                break;
            case 2:
                pendingGrillId = msg.getData().getString("grillID");
                break;
            case 3:
                sendBroadcast(broadcastIntent);
                break;
        }
    }

}
