/*
 * Drives MainActivity through server mode from end to end. Each test starts the loopback grill,
 * its cloud side and the external-IP service, connects over the local network, then works the
 * dialogs and buttons while checking both DataManager and the rows the Parse Server holds. The
 * helpers must run in order: connect hosts the monitor service, and enterServerMode stops that
 * monitor once ParseBackgroundService takes over. The polling waitFor idles the main looper
 * between checks so replies from other threads reach the UI. The later tests create
 * ParseBackgroundService directly and set its private fields by reflection, which reaches the
 * offline, key and location cases without a connected grill.
 */
package com.solvotix.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.data.DataManager;
import app.data.GrillUtils;
import app.data.RemoteManager;
import app.dialog.GeneralDialog;
import app.dialog.OnOffDialog;
import app.dialog.ServerModeDialog;
import app.dialog.SetTemperatureDialog;
import app.dialog.WarningDialog;
import extip.ExternalIpStandIn;
import grill.GrillStandIn;
import grill.GrillStandIn.Cloud;

/**
 * Server mode through the Parse Server on 127.0.0.1:1337 (bash stubs/parse/parse-stand-in.sh start),
 * from MainActivity's buttons and dialogs, with the grill stand-in and its cloud side and the
 * external-IP service on loopback. The phone is 127.0.0.9/8 on Wi-Fi "home"; the grill 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerModeTest extends LoopbackGrillTestCase {

    /**
     * Kept so tests can pause and resume MainActivity, which acts out the app going away and
     * coming back.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Hosted around the Connect tap in connect; enterServerMode stops it so that status can only
     * arrive through Parse.
     */
    private ServiceController<GrillMonitorService> monitor;
    /**
     * Hosted from the server-mode Connect click, or created directly by the later tests; the first
     * test replaces it when the app returns without it.
     */
    private ServiceController<ParseBackgroundService> parse;

    /**
     * Fails at once and names the start command, so a missing server is not mistaken for a timeout
     * in some later waitFor.
     */
    private static void parseServer() {
        try {
            Cloud.rest("GET", "/health", null);
        } catch (IOException e) {
            fail("The Parse Server is not running on 127.0.0.1:1337 (bash stubs/parse/parse-stand-in.sh start): " + e);
        }
    }

    /** The stand-ins and MainActivity on the Home tab, connected to the grill over the local network. */
    private void connect(String spec) throws Exception {
        // Checked first, so every later step can assume the server answers.
        parseServer();
        GrillStandIn grills = standIn(new GrillStandIn(spec));
        // The cloud side gets the same grill list as the local side, so both serve the same grill
        // objects.
        standIn(new Cloud(grills.grills));
        standIn(new ExternalIpStandIn());
        // Only the first grill of the spec is used; tests change its fields directly to act as the
        // grill.
        grill = grills.grills.get(0);
        controller = startMain();
        main = controller.get();
        // The service is hosted around the click that starts it, which gives the test a controller
        // it can stop later.
        monitor = host(GrillMonitorService.class, () -> click(R.id.connectButton));
        // The wait ends only when the remote link is up and DataManager names this grill, not when
        // just any connection exists.
        waitFor(() -> RemoteManager.getInstance().isConnected() && DataManager.getInstance().grillId.equals(grill.id));
    }

    /**
     * ServerModeDialog from Settings with Wi-Fi "home" (found by a scan that ends while the dialog is
     * open, if scanLater) and a password: command 115, then server mode.
     */
    private void enterServerMode(boolean scanLater) throws Exception {
        click(R.id.settingsTab);
        assertEquals(main.getString(R.string.server_mode), text(R.id.wifiSettingsButton));
        // The argument is true when the scan should finish before the dialog opens, and false when
        // it should finish while the dialog is open.
        scan(!scanLater);
        click(R.id.wifiSettingsButton);
        View dialog = dialog(ServerModeDialog.class);
        scanEndsAndHomeIsChosen(dialog);
        type(dialog, R.id.passwordEdit, "secret");
        parse = host(ParseBackgroundService.class, () -> dialog.findViewById(R.id.connectButton).performClick());
        // With the monitor stopped, Parse is the only path left for status, so the temperature
        // check below proves that path.
        stop(monitor);
        // linkMode 2 is server mode (1, the local link, is checked after leaving it); the key the
        // grill received must also be the app's encKey.
        waitFor(() -> DataManager.getInstance().linkMode == 2 && grill.serverKey.equals(DataManager.getInstance().encKey));
        // A temperature set after the switch must reach the display, so the value shown cannot be
        // left over from the local link.
        grill.grillTemp = 182;
        waitFor(() -> text(R.id.grillTempDisplay).equals("182\u00B0"));
    }

    /** Waits (idling the main looper) until the condition holds, doing the nudge every 1.5 s. */
    private void waitFor(BooleanSupplier condition, Runnable nudge) {
        // Both timers start on entry, so the first nudge comes about 1.5 s in; the 30 s limit
        // counts from entry, not from the last nudge.
        long start = System.currentTimeMillis(), nudged = start;
        while (!condition.getAsBoolean()) {
            // Idling before the time checks runs posted main-looper work, so a condition that work
            // meets ends the loop at the next check.
            idle();
            if (System.currentTimeMillis() > start + 30000) fail("timed out");
            if (System.currentTimeMillis() > nudged + 1500) {
                nudged = System.currentTimeMillis();
                nudge.run();
            }
            try {
                // The short sleep gives the loopback services and the app's threads time to answer
                // between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle after success runs any UI work posted along with the change just seen.
        idle();
    }

    /** Waits until the grill's status read through Parse holds, tapping the Home panel's refresh button. */
    private void refreshedUntil(BooleanSupplier condition) {
        // Repeated taps cover a grill change that reaches the server after an earlier refresh has
        // already read it.
        waitFor(condition, () -> click(R.id.connectButton));
    }

    /**
     * Wraps IOException in an unchecked exception, so these reads can be used inside waitFor
     * lambdas.
     */
    private static String rest(String path) {
        try {
            return Cloud.rest("GET", path, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The current installation row as the server returns it; tests read its channels, warningShown
     * and warningMask.
     */
    private static String installation() {
        return rest("/installations/" + ParseInstallation.getCurrentInstallation().getObjectId());
    }

    private static String remoteGrill(String remoteId) {
        // The where clause is URL-encoded JSON, for example {"remoteId":"12345678127.0.0.1"};
        // order=-createdAt with limit=1 returns only the newest matching RemoteGrill.
        return rest("/classes/RemoteGrill?order=-createdAt&limit=1&where=" + URLEncoder.encode("{\"remoteId\":\"" + remoteId + "\"}", StandardCharsets.UTF_8));
    }

    @Test
    public void serverModeIsEnteredFromSettingsShowsTheGrillThroughParseAndIsLeft() throws Exception {
        connect("GMG12345678@127.0.0.2,heatRate=0");
        // the phone's external address, from the ServerIP row and the external-IP service
        waitFor(() -> DataManager.getInstance().externalIp.equals("127.0.0.1"));
        enterServerMode(true);

        String key = "12345678127.0.0.1"; // the grill's serial and the external address
        // The key is saved in preferences, and the grill received the SSID picked in the dialog
        // and the typed password.
        assertEquals(key, prefs().getString("serverModeKey", ""));
        assertEquals("home|secret", grill.wifiSsid + "|" + grill.wifiPassword);
        String row = remoteGrill(key);
        assertEquals(grill.serverKey, Cloud.field(row, "encKey"));
        // Checked as raw JSON: the ACL holds the current Parse user alone, with read and write.
        assertTrue(row, row.contains("\"ACL\":{\"" + ParseUser.getCurrentUser().getObjectId() + "\":{\"read\":true,\"write\":true}}"));
        // In server mode a refresh reports through a toast when the grill was last seen.
        click(R.id.connectButton);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.grill_last_seen)));
        // The installation subscribes to the channel GMG plus the key, here GMG12345678127.0.0.1.
        waitFor(() -> Cloud.list(installation(), "channels").contains("GMG" + key));

        // the app comes back without its service: a new one finds the same RemoteGrill, and gives it
        // back an encKey it has lost
        String id = parse.get().grillObject.getObjectId();
        // Removes encKey on the server with Parse's Delete operator, so the test can see the new
        // service write it back.
        Cloud.rest("PUT", "/classes/RemoteGrill/" + id, "{\"encKey\":{\"__op\":\"Delete\"}}");
        controller.pause();
        stop(parse);
        // The old service is stopped before the resume, so the service hosted here is a new one
        // started by the resume.
        parse = host(ParseBackgroundService.class, () -> controller.resume());
        // The new service must find the existing RemoteGrill by its objectId rather than create
        // another one.
        waitFor(() -> parse.get().grillObject != null && id.equals(parse.get().grillObject.getObjectId()));
        waitFor(() -> grill.serverKey.equals(Cloud.field(remoteGrill(key), "encKey")));
        grill.grillTemp = 190;
        // A new grill temperature reaches the display through the restored row.
        refreshedUntil(() -> text(R.id.grillTempDisplay).equals("190\u00B0"));
        assertEquals(main.getString(R.string.leave_server_mode), text(R.id.wifiSettingsButton));

        click(R.id.wifiSettingsButton);
        // Confirming the dialog a second time leaves server mode: the saved key is cleared and the
        // grill's serverKey is emptied.
        dialog(ServerModeDialog.class).findViewById(R.id.connectButton).performClick();
        waitFor(() -> prefs().getString("serverModeKey", "").isEmpty() && grill.serverKey.isEmpty());
        Intent stopped;
        // Stopped services are read in order until ParseBackgroundService appears, because other
        // services may be listed before it.
        do stopped = shadowOf(app).getNextStoppedService(); while (!stopped.getComponent().getClassName().equals(ParseBackgroundService.class.getName()));
        assertEquals(1, DataManager.getInstance().linkMode);
        // Leaving server mode also removes the channel subscription.
        waitFor(() -> !Cloud.list(installation(), "channels").contains("GMG" + key));
    }

    @Test
    public void remoteCommandsGoThroughAppCommandsToTheGrill() throws Exception {
        connect("GMG12345678@127.0.0.2,board=2,api=5,heatRate=0"); // a grill that offers smoke
        // Waits until api version 5 has been read before switching to server mode.
        waitFor(() -> DataManager.getInstance().apiVersion == 5);
        enterServerMode(false);
        // This time the key is the serial followed by the installation's objectId, not the
        // external address.
        assertEquals("12345678" + ParseInstallation.getCurrentInstallation().getObjectId(), prefs().getString("serverModeKey", ""));

        int[] buttons = {R.id.smokeButton, R.id.confirmButton, R.id.confirmButton};
        // Round i taps buttons[i] and expects power[i] on both the grill and DataManager; each
        // round starts from the state the one before it left.
        int[] power = {3, 2, 1}; // smoke, off (the fan runs while the grill is hot), on
        for (int i = 0; i < 3; i++) {
            click(R.id.powerButton);
            dialog(OnOffDialog.class).findViewById(buttons[i]).performClick();
            // Copied to a local, because the lambda needs a value that does not change.
            int expected = power[i];
            refreshedUntil(() -> grill.power == expected && DataManager.getInstance().powerState == expected);
        }
        int[] targets = {R.id.grillTempButton, R.id.foodTemp1Button};
        for (int i = 0; i < 2; i++) {
            click(targets[i]);
            View set = dialog(SetTemperatureDialog.class);
            // 225 goes to the grill target and 165 to the probe 1 target.
            type(set, R.id.temperatureEdit, i == 0 ? "225" : "165");
            set.findViewById(R.id.confirmButton).performClick();
            // The dialog detaching shows it has closed before the next one opens.
            waitFor(() -> !set.isAttachedToWindow());
        }
        // Both targets are checked on the grill itself, after they travelled through app commands.
        waitFor(() -> grill.grillTarget == 225 && grill.probe1Target == 165);

        ListView profiles = main.findViewById(R.id.profileListView);
        // Row 1 is the profile that later shows up as grill.profile 1 and selectedProfileId 1.
        profiles.getAdapter().getView(1, null, profiles).performClick();
        // Robolectric only records the started intent, so ProfileViewActivity is built from it by
        // hand.
        android.app.Activity screen = Robolectric.buildActivity(ProfileViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView startStop = screen.findViewById(R.id.startStopProfileButton);
        startStop.performClick();
        dialog(screen, "fragment_start_profile_dialog").findViewById(R.id.confirmButton).performClick();
        waitFor(() -> grill.profile == 1 && startStop.getText().toString().equals(main.getString(R.string.stop_profile)));
        // DataManager learns the selected profile only from a refreshed status.
        refreshedUntil(() -> DataManager.getInstance().selectedProfileId == 1);
        startStop.performClick();
        // Stopping sets the grill's profile to -1, which means no profile, and turns the button
        // back to Start.
        waitFor(() -> grill.profile == -1 && startStop.getText().toString().equals(main.getString(R.string.start_profile)));
    }

    private void push(String action, String data) {
        // Sent within the app's package the way Parse delivers a push, with the JSON under
        // KEY_PUSH_DATA; the idle runs the receivers.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data));
        idle();
    }

    /** Parse's intent for the dismissed push; the service start it asks for, hosted. */
    private void dismiss(String alert, int startId) {
        // A dismissed notification arrives as ACTION_PUSH_DELETE, and the app answers by asking to
        // start ParseBackgroundService.
        push(ParsePushBroadcastReceiver.ACTION_PUSH_DELETE, alert);
        Intent start;
        // Started intents are skipped until one carries repeatAlert; its value must be 0, and the
        // default of 2 cannot pass.
        do start = started(ParseBackgroundService.class); while (!start.hasExtra("repeatAlert"));
        assertEquals(0, start.getIntExtra("repeatAlert", 2));
        // A startId above 0 delivers the request to the hosted service; with 0 the request is only
        // checked.
        if (startId > 0) parse.withIntent(start).startCommand(0, startId);
    }

    private String repeatAlert() {
        // Read as a string from the newest row for the saved key; the tests expect "1", "0" or
        // "-1".
        return Cloud.field(remoteGrill(prefs().getString("serverModeKey", "")), "repeatAlert");
    }

    @Test
    public void alertsRepeatWhileTheAppIsAwayAndPushesBecomeNotifications() throws Exception {
        connect("GMG12345678@127.0.0.2,api=1,heatRate=0");
        enterServerMode(false);
        // Pausing the app sets repeatAlert to 1 on the row.
        controller.pause();
        waitFor(() -> "1".equals(repeatAlert()));

        String alert = "{\"title\":\"Food Alert!\",\"alert\":\"Probe 1 reached 165\",\"action\":\"com.solvotix.main.ui.alert\"}";
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, alert);
        // The push becomes notification id 4, with the push's title and alert as its texts.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
        assertNotNull(notification);
        assertEquals("Food Alert!", shadowOf(notification).getContentTitle().toString());
        assertEquals("Probe 1 reached 165", shadowOf(notification).getContentText().toString());
        // The push's action is also rebroadcast within the package, carrying the same JSON.
        Intent inApp = shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.solvotix.main.ui.alert".equals(i.getAction())).findFirst().get();
        assertEquals(app.getPackageName(), inApp.getPackage());
        assertEquals(alert, inApp.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA));

        dismiss(alert, 2); // no more repeats of it
        // A dismissal delivered to the service sets the row's repeatAlert to 0.
        waitFor(() -> "0".equals(repeatAlert()));
        DataManager.getInstance().linkMode = 0; // as in a new process, where only the saved key tells server mode
        // Here the request must still carry repeatAlert 0, as checked inside dismiss.
        dismiss(alert, 0);

        controller.resume();
        // Resuming sets repeatAlert to -1.
        waitFor(() -> "-1".equals(repeatAlert()));
        click(R.id.disableMultipleGrillsButton); // repeat alerts off
        assertFalse(prefs().getBoolean("repeatAlerts", true));
        controller.pause();
        // With repeat alerts off, the dismissal leaves the object's repeatAlert at -1 rather than
        // setting it to 0.
        dismiss(alert, 3);
        assertEquals(-1, parse.get().grillObject.getInt("repeatAlert"));
    }

    @Test
    public void warningsShownAndDismissedAreKeptOnTheInstallation() throws Exception {
        // A grill that reports warnings opens WarningDialog as soon as it connects.
        connect("GMG12345678@127.0.0.2,warnings=1");
        View warning = dialog(WarningDialog.class);
        // The shown warning is recorded on the installation: warningShown true, and warningMask 1,
        // the grill's warning value.
        waitFor(() -> installation().contains("\"warningShown\":true") && "1".equals(Cloud.field(installation(), "warningMask")));
        // The grill's warnings are cleared before the dismiss tap.
        grill.warnings = 0;
        warning.findViewById(R.id.dismissButton).performClick();
        waitFor(() -> installation().contains("\"warningShown\":false"));

        // a warning the monitor posts while the app is away is synced when the app comes back
        controller.pause();
        grill.warnings = 2;
        // While the app is paused, the monitor posts the new warning as notification 1.
        waitFor(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1) != null);
        stop(monitor);
        // Before the resume, the monitor is stopped and ActivityManager reports no running
        // services.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        controller.resume();
        // The mask becomes 2, the warning that was posted while the app was away.
        waitFor(() -> "2".equals(Cloud.field(installation(), "warningMask")));
    }

    @Test
    public void aRemoteStartThatFailsLeavesNoProfileSelected() throws Exception {
        parseServer();
        main = startMain().get();
        // Server mode and power on are set without any grill, so the start goes to the server for
        // a RemoteGrill id it does not have.
        DataManager.getInstance().linkMode = 2;
        DataManager.getInstance().powerState = 1;
        DataManager.getInstance().remoteGrillId = "noSuchGrill"; // a RemoteGrill the server does not have
        ListView profiles = main.findViewById(R.id.profileListView);
        profiles.getAdapter().getView(1, null, profiles).performClick();
        android.app.Activity screen = Robolectric.buildActivity(ProfileViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.startStopProfileButton).performClick();
        dialog(screen, "fragment_start_profile_dialog").findViewById(R.id.confirmButton).performClick();
        // The failed start shows the cannot-update dialog.
        dialog(screen, "fragment_cannot_update_command");
        // selectedProfileId stays -1, so no profile counts as selected after the failure.
        assertEquals(-1, DataManager.getInstance().selectedProfileId);
    }

    /** ParseBackgroundService with a RemoteGrill that was not saved, and MainActivity in server mode. */
    private ParseBackgroundService remoteStatus() {
        // The service is created rather than started through the app; the test fills in its
        // grillObject itself.
        parse = created(ParseBackgroundService.class);
        // Saved before MainActivity starts, because the saved key is what puts it in server mode.
        prefs().edit().putString("serverModeKey", "12345678abc").apply();
        main = startMain().get();
        parse.get().grillObject = ParseObject.create("RemoteGrill");
        // key1 is the key the tests seal their payloads with.
        parse.get().grillObject.put("encKey", "key1");
        return parse.get();
    }

    private static void payload(ParseBackgroundService service, String status, String key) throws Exception {
        // The status is sealed with the given key and set as encPayload; refreshStatus(true) reads
        // it, and the idle lets the UI update.
        service.grillObject.put("encPayload", Cloud.seal(status, key));
        service.refreshStatus(true);
        idle();
    }

    @Test
    public void theGrillCountsAsOfflineThreeMinutesAfterItsPayloadLastChanged() throws Exception {
        ParseBackgroundService service = remoteStatus();
        // A payload sealed with the object's encKey counts as a report, so the toast and the
        // display both update.
        payload(service, "UE182000070000070000100001-10!", "key1");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.grill_last_seen)));
        assertEquals("182\u00B0", text(R.id.grillTempDisplay));
        Field lastSeen = ParseBackgroundService.class.getDeclaredField("lastSeen");
        lastSeen.setAccessible(true);
        // lastSeen is private and set by reflection to 179000 ms ago, one second under the
        // three-minute limit.
        lastSeen.set(service, new Date(System.currentTimeMillis() - 179000));
        service.refreshStatus(true);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.grill_last_seen)));

        // 180000 ms is exactly three minutes, so the grill now counts as offline: offline toast,
        // disconnected dialog, and the connect label in white.
        lastSeen.set(service, new Date(System.currentTimeMillis() - 180000));
        service.refreshStatus(true);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.grill_last_seen_offline)));
        assertEquals(main.getString(R.string.grill_disconnected), text(dialog(GeneralDialog.class), R.id.dialogMessage));
        assertEquals(ContextCompat.getColor(main, R.color.white), color(R.id.connectLabel));

        // A payload that differs from the last one counts as seen again.
        payload(service, "UE183000070000070000100001-10!", "key1"); // a new report
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.grill_last_seen)));
    }

    @Test
    public void aPayloadThatDoesNotOpenWithTheKeyIsNoReport() throws Exception {
        ParseBackgroundService service = remoteStatus();
        // Sealed with a different key, so there is no report: the not-seen toast shows and
        // grillTemp stays 0.
        payload(service, "UE182000070000070000100001-10!", "other");
        assertEquals(main.getString(R.string.grill_not_seen), ShadowToast.getTextOfLatestToast());
        assertEquals(0, DataManager.getInstance().grillTemp);

        payload(service, "UE182000070000070000100001-10!", "key1");
        Field lastSeen = ParseBackgroundService.class.getDeclaredField("lastSeen");
        lastSeen.setAccessible(true);
        // The valid payload set lastSeen, and the test keeps that exact Date object.
        Date seen = (Date) lastSeen.get(service);
        payload(service, "UE199000070000070000100001-10!", "other");
        service.grillObject.put("encPayload", "not a sealed payload");
        service.refreshStatus(true);
        // Neither the wrong-key payload nor a string that is not sealed at all may replace
        // lastSeen or change grillTemp from 182.
        assertSame(seen, lastSeen.get(service));
        assertEquals(182, DataManager.getInstance().grillTemp);
    }

    @Test
    public void theGrillIsStartedOnlyFromItsOwnLocation() throws Exception {
        parseServer();
        parse = created(ParseBackgroundService.class);
        // an external-IP service that does not answer is an unknown location
        try (ServerSocket silent = new ServerSocket()) {
            // Address reuse lets the port bind again right after an earlier socket on it closed.
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress("127.0.0.1", ExternalIpStandIn.PORT));
            // A location error is expected here; the socket closes when the block ends, so the
            // external-IP service can bind the port next.
            start("127.0.0.1", "12345678127.0.0.1", null);
        }
        standIn(new ExternalIpStandIn());
        // grillIP, server mode key, start sent
        String[][] cases = {{"127.0.0.1", "12345678Xy7", "UK001!"}, {"10.0.0.5", "12345678127.0.0.1", "UK001!"}, {"10.0.0.5", "12345678Xy7", null}};
        for (String[] c : cases) start(c[0], c[1], c[2]);
    }

    /** Power on in server mode (what 2) for a grill at that address with that key: the start command, or a location error. */
    private void start(String grillIp, String serverModeKey, String sent) throws Exception {
        // The count is taken first, so only a new broadcast counts.
        int before = locationErrors();
        parse.get().grillObject = ParseObject.create("RemoteGrill");
        parse.get().grillObject.put("grillIP", grillIp);
        Field key = ParseBackgroundService.class.getDeclaredField("serverModeKey");
        key.setAccessible(true);
        key.set(parse.get(), serverModeKey);
        // Message 2 goes through the service's Messenger, the way a bound client sends it.
        new Messenger(parse.get().onBind(null)).send(Message.obtain(null, 2));
        // Ends on either outcome: a new location error, or appCommands appearing.
        waitFor(() -> locationErrors() > before || parse.get().grillObject.getList("appCommands") != null);
        // appCommands must hold exactly the expected command, or be absent when a location error
        // is expected.
        assertEquals(sent == null ? null : Collections.singletonList(sent), parse.get().grillObject.getList("appCommands"));
    }

    /** An external-IP service whose reply states a longer address than it holds; counts the connections the app closed. */
    private static ServerSocket shortReplies(AtomicInteger closed) throws IOException {
        ServerSocket service = new ServerSocket();
        service.setReuseAddress(true);
        service.bind(new InetSocketAddress("127.0.0.1", ExternalIpStandIn.PORT));
        // Reads the request up to '!' or end of stream, sends the reply, then reads until the app
        // closes its end; only then is closed counted, so the counter proves the app closed the
        // connection.
        Thread thread = new Thread(() -> {
            while (!service.isClosed()) {
                try (Socket caller = service.accept()) {
                    for (int b = 0; b != '!' && b != -1; ) b = caller.getInputStream().read();
                    caller.getOutputStream().write("GIP40127.0.0.1".getBytes(StandardCharsets.US_ASCII));
                    while (caller.getInputStream().read() != -1) ;
                    closed.incrementAndGet();
                } catch (IOException e) {
                    // the test closed the service
                }
            }
        });
        // A daemon thread cannot keep the JVM alive while it waits in accept; closing the socket
        // ends the loop.
        thread.setDaemon(true);
        thread.start();
        return service;
    }

    @Test
    public void aReplyShorterThanItsStatedLengthGivesNoAddressAndNoStart() throws Exception {
        parseServer();
        parse = created(ParseBackgroundService.class);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on other threads never reach JUnit, so the default handler collects
        // them; finally puts the old handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        AtomicInteger closed = new AtomicInteger();
        try (ServerSocket service = shortReplies(closed)) {
            GrillUtils.fetchExternalIp(); // as the monitor does when it connects
            // Ends when the app has closed the connection or when a thread has crashed.
            waitFor(() -> closed.get() > 0 || !crashes.isEmpty());
            // Comparing with "[]" puts any crash into the failure message.
            assertEquals("[]", crashes.toString());
            // A reply shorter than its stated length leaves the external address empty.
            assertEquals("", DataManager.getInstance().externalIp);
            start("127.0.0.1", "12345678127.0.0.1", null); // an unknown location
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * JUnit makes a new instance for each test, so the receiver and its count start fresh for
     * every test.
     */
    private BroadcastReceiver locationErrorCounter;
    private int locationErrorCount;

    /**
     * The location errors broadcast since the first call, counted as they are delivered on the main
     * looper (the service's thread adds to Robolectric's list of sent broadcasts while it is read).
     */
    private int locationErrors() {
        // Registered on the first call, so counting starts there; start reads the count before
        // sending and again while waiting.
        if (locationErrorCounter == null) {
            locationErrorCounter = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts on the same action without locationError set are not counted.
                    if (intent.getBooleanExtra("locationError", false)) locationErrorCount++;
                }
            };
            // An exported or not-exported flag must be given when a receiver is registered at
            // runtime on recent API levels.
            app.registerReceiver(locationErrorCounter, new IntentFilter("com.solvotix.main.ui.background"), Context.RECEIVER_EXPORTED);
        }
        return locationErrorCount;
    }
}
