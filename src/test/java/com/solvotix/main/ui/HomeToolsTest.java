/*
 * Each test drives MainActivity through open, which destroys the previous instance before starting
 * another, so only what the app saved in preferences or singletons survives a reopen. The
 * singletons are reset only between tests. Time is advanced with idleFor on the main looper's
 * clock. Services are built by hand from the recorded start intents, because Robolectric only
 * records them. bindable lets bindService succeed with a Messenger whose handler ignores the
 * messages.
 */
package com.solvotix.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.data.DataManager;
import app.data.GrillUtils;

/** The Home tab's timer, stopwatch and flashlight and the Settings tab's units and switches. */
@RunWith(RobolectricTestRunner.class)
public class HomeToolsTest extends AppTestCase {

    private ActivityController<MainActivity> controller;

    private MainActivity open() {
        if (controller != null) controller.pause().stop().destroy();
        controller = startMain();
        return controller.get();
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return text(controller.get(), id);
    }

    /** Taps the view and runs the main looper. */
    private void click(int id) {
        controller.get().findViewById(id).performClick();
        idle();
    }

    /** The service's side of a bind: a Messenger that takes the activity's messages. */
    private void bindable(Class<?> service) {
        // A bare Handler is enough: the test only needs the bind to succeed, not to read the
        // messages.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
    }

    @Test
    public void timerCountsDownInItsServiceAndEndsWithANotification() {
        MainActivity main = open();
        click(R.id.stopwatchAndTimerButton);
        click(R.id.setTimerButton);
        ((NumberPicker) dialogView(main, "fragment_set_duration").findViewById(R.id.minutePicker)).setValue(1);
        dialogView(main, "fragment_set_duration").findViewById(R.id.confirmButton).performClick();
        // One minute on the picker is 60000 ms, shown as 00:01:00 and later sent as the
        // timerDuration extra.
        assertEquals("00:01:00", text(R.id.timerDisplay));

        click(R.id.toggleTimerButton);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(60000L, started.getLongExtra("timerDuration", 0));
        // startCommand(0, 1) means no flags and start id 1; the countdown then advances only as
        // the looper clock does.
        ServiceController<TimerService> service = Robolectric.buildService(TimerService.class, started).create().startCommand(0, 1);
        try {
            // Half the minute passes: 60 s minus 30 s leaves 00:00:30, and setting a new time is
            // blocked meanwhile.
            idleFor(30000);
            assertEquals("00:00:30", text(R.id.timerDisplay));
            assertFalse(main.findViewById(R.id.setTimerButton).isEnabled());

            // reopened while it runs, the app hands the service the rest: still one tick a second
            main = open();
            // The reopened activity starts the service again; delivering that intent as start id 2
            // hands over the remaining time.
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            long ticks = timerBroadcasts();
            idleFor(10000);
            // 10 s should give about 10 broadcasts, and the delta of 1 allows 9 to 11; two
            // countdowns running at once would show as about 20.
            assertEquals(10, timerBroadcasts() - ticks, 1);

            // 20 s were left, so 31 s passes the end with a second to spare.
            idleFor(31000);
            assertEquals("00:00:00", text(R.id.timerDisplay));
            assertTrue(main.findViewById(R.id.setTimerButton).isEnabled());
            assertFalse(prefs().getBoolean("timerRunning", true));
            // The end notification has id 0 and uses the audible channel that GrillApplication
            // creates.
            Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
            assertEquals("gmg_channel_id_audible", done.getChannelId());
        } finally {
            // Destroyed in finally, so a failed assertion does not leave the service ticking.
            service.destroy();
        }
    }

    private long timerBroadcasts() {
        // Counts every broadcast recorded so far, so callers compare two counts.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.solvotix.main.ui.timer".equals(i.getAction())).count();
    }

    @Test
    public void timerReopenedAfterTimeAwayGoesOnWithTheRestOrShowsItEnded() {
        long now = System.currentTimeMillis();
        // Simulates a timer paused 15 s ago with 60 s left; the app should resume with about 45 s.
        prefs().edit().putBoolean("stopwatchAndTimerVisible", true).putBoolean("timerRunning", true)
                .putLong("durationLeft", 60000).putLong("timerTimePaused", now - 15000).apply();
        open();
        long rest = shadowOf(app).getNextStartedService().getLongExtra("timerDuration", 0);
        // The upper bound 45000 is exact; the lower bound leaves room for the real wall-clock time
        // spent in the test.
        assertTrue(rest + "", rest > 35000 && rest <= 45000);
        assertEquals(GrillUtils.formatDuration(rest), text(R.id.timerDisplay));

        // The timer ran out two minutes ago while its service was gone.
        prefs().edit().putBoolean("timerRunning", true).putLong("durationLeft", 60000)
                .putLong("timerTimePaused", now - 120000).apply();
        MainActivity main = open();
        // 60 s left minus 120 s away is below zero, so the opened screen shows zero, clears the
        // running flag and starts no service.
        assertEquals("00:00:00", text(R.id.timerDisplay));
        assertTrue(main.findViewById(R.id.setTimerButton).isEnabled());
        assertFalse(prefs().getBoolean("timerRunning", true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopwatchRunsStopsResetsAndIsKeptWhenTheAppIsReopened() {
        MainActivity main = open();
        click(R.id.stopwatchAndTimerButton);
        assertEquals(View.VISIBLE, main.findViewById(R.id.timerLayout).getVisibility());
        click(R.id.toggleStopwatchButton);
        // 65 s of looper time gives 00:01:05 once stopped, and the reopened screen must show that
        // saved value.
        idleFor(65000);
        click(R.id.toggleStopwatchButton);
        open();
        assertEquals("00:01:05", text(R.id.stopwatchDisplay));

        click(R.id.toggleStopwatchButton);
        main = open(); // at once, before a tick of the running stopwatch is saved
        Chronometer stopwatch = main.findViewById(R.id.stopwatchDisplay);
        // Right after a reopen, the running stopwatch must already include the 65 s from before.
        assertTrue(SystemClock.elapsedRealtime() - stopwatch.getBase() >= 65000);
        idleFor(30000);
        main = open();
        stopwatch = main.findViewById(R.id.stopwatchDisplay);
        // Kept by the last tick (up to a second before) and its wall-clock stamp; the wall clock runs on
        // while the test runs.
        long elapsed = SystemClock.elapsedRealtime() - stopwatch.getBase();
        // 65 s plus 30 s is 95 s; the lower bound allows the saved tick to be up to a second old,
        // and the upper bound allows for the real time the test takes.
        assertTrue(elapsed + "", elapsed >= 94000 && elapsed < 105000);

        click(R.id.toggleStopwatchButton);
        // Stopped first, then reset, which shows zero_time and leaves zero for the next open.
        click(R.id.resetStopwatchButton);
        assertEquals(main.getString(R.string.zero_time), text(R.id.stopwatchDisplay));
        main = open();
        assertEquals("00:00:00", text(R.id.stopwatchDisplay));

        click(R.id.stopwatchAndTimerButton);
        // The same button that showed the panel now hides both the stopwatch and the timer.
        assertEquals(View.GONE, main.findViewById(R.id.stopwatchLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.timerLayout).getVisibility());
    }

    @Test
    public void flashlightTurnsTheTorchOnAndOff() {
        // Both are granted before the screen is opened, so the first tap turns the torch on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = open();
        click(R.id.flashlightButton);
        // Read by reflection, since the test has no other handle on the camera.
        Camera camera = ReflectionHelpers.getField(main, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        click(R.id.flashlightButton);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void flashlightWithoutFlashSaysSoAndWithoutPermissionExplainsOrAsks() {
        MainActivity main = open();
        // Without the flash feature the button is drawn at 30% opacity, and a tap only explains
        // why.
        assertEquals(0.3f, main.findViewById(R.id.flashlightButton).getAlpha(), 0.001f);
        click(R.id.flashlightButton);
        assertEquals(main.getString(R.string.flashlight_not_supported),
                text(dialogView(main, "fragment_general_dialog"), R.id.dialogMessage));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // With a rationale due, the tap shows the explanation first, and dismissing it asks for
        // CAMERA.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        click(R.id.flashlightButton);
        View explain = dialogView(main, "fragment_explain_perm_dialog");
        assertEquals(main.getString(R.string.flashlight_explanation),
                text(explain, R.id.dialogMessage));
        explain.findViewById(R.id.dismissButton).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // The earlier request is kept to prove that the next tap makes a new one.
        Object asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // Without a rationale due, the tap asks at once, with request code 1.
        click(R.id.flashlightButton);
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void unitButtonsSwitchTheLabelsAndAreKept() {
        MainActivity main = open();
        click(R.id.tempCelsiusButton);
        assertEquals(main.getString(R.string.grill_temp_c), text(R.id.grillTempLabel));
        assertEquals(main.getString(R.string.food_temp2_c), text(R.id.foodTemp2Label));
        // useCelsius is an int flag, 1 for Celsius and 0 for Fahrenheit, and the choice is saved
        // under isCelsius.
        assertEquals(1, DataManager.getInstance().useCelsius);
        // Reopening checks that the Celsius choice was kept, through the food probe 1 label.
        main = open();
        assertEquals(main.getString(R.string.food_temp_c), text(R.id.foodTemp1Label));

        click(R.id.tempFahrenheitButton);
        assertEquals(main.getString(R.string.grill_temp_f), text(R.id.grillTempLabel));
        assertEquals(main.getString(R.string.food_temp_f), text(R.id.foodTemp1Label));
        assertEquals(0, DataManager.getInstance().useCelsius);
        assertFalse(prefs().getBoolean("isCelsius", true));
    }

    @Test
    public void unitSwitchWhileConnectedConvertsTheShownValuesAndLabels() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bindable(GrillMonitorService.class);
        MainActivity main = open();
        click(R.id.connectButton);
        // The grill's last reading, in Fahrenheit as the grill sends it.
        DataManager dm = DataManager.getInstance();
        // The readings are set directly in DataManager after connecting, as if the grill had sent
        // them.
        dm.powerState = 1;
        dm.grillTemp = 212;
        dm.grillTarget = 225;
        dm.foodTemp1 = 140;
        click(R.id.tempCelsiusButton);
        // 212 F is 100 C; the target 225 F is 107.2 C, shown as 107; 140 F is 60 C, padded to
        // three digits as 060.
        assertEquals("100\u00B0", text(R.id.grillTempDisplay));
        assertEquals("107\u00B0", text(R.id.grillTempButton));
        assertEquals("060\u00B0", text(R.id.foodTemp1Display));
        assertEquals(main.getString(R.string.grill_temp_c), text(R.id.grillTempLabel));
        // Switching back shows the Fahrenheit values again, not a second conversion of the Celsius
        // ones.
        click(R.id.tempFahrenheitButton);
        assertEquals("212\u00B0", text(R.id.grillTempDisplay));
        assertEquals(main.getString(R.string.grill_temp_f), text(R.id.grillTempLabel));
    }

    @Test
    public void notificationAndMultipleGrillSwitchesAreSavedAndTheRowIsRepeatAlertsInServerMode() {
        MainActivity main = open();
        click(R.id.disableNotificationsButton);
        assertFalse(prefs().getBoolean("enableProfileNotifications", true));
        click(R.id.enableNotificationsButton);
        assertTrue(prefs().getBoolean("enableProfileNotifications", false));
        click(R.id.enableMultipleGrillsButton);
        assertTrue(prefs().getBoolean("enableMultipleGrills", false));
        assertEquals(main.getString(R.string.multi_grill_settings), text(R.id.multipleGrillsLabel));

        // A stored server-mode key makes the reopened screen run in server mode, with
        // ParseBackgroundService bindable for it.
        prefs().edit().putString("serverModeKey", "GMG12345678127.0.0.1").apply();
        bindable(ParseBackgroundService.class);
        main = open();
        // In server mode the same row becomes repeat alerts: its switch writes repeatAlerts, while
        // enableMultipleGrills keeps its value.
        assertEquals(main.getString(R.string.repeat_alerts), text(R.id.multipleGrillsLabel));
        click(R.id.disableMultipleGrillsButton);
        assertFalse(prefs().getBoolean("repeatAlerts", true));
        assertTrue(prefs().getBoolean("enableMultipleGrills", false));
    }
}
