/*
 * Drives MainActivity end to end against GrillStandIn grills on loopback. Each test starts the
 * grills from spec strings, then starts MainActivity, taps buttons or fills dialogs, and polls
 * with waitFor until the GrillStandIn.Grill fields or the DataManager and RemoteManager singletons
 * show the effect. Taps that start GrillMonitorService go through host, so the service is already
 * created and its binder registered when the app binds. Two tests call the packet parser and the
 * target clamping directly, without any grill. The base class stops services, grills and threads
 * after every test.
 */
package com.solvotix.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

import app.data.ConnectionManager;
import app.data.DataManager;
import app.data.RemoteManager;
import app.dialog.GeneralDialog;
import app.dialog.IpSelectDialog;
import app.dialog.OnOffDialog;
import app.dialog.SelectFirmwareDialog;
import app.dialog.SelectGrillDialog;
import app.dialog.SetAdjustmentDialog2;
import app.dialog.SetTemperatureDialog;
import app.dialog.UpdateGrillDialog;
import app.dialog.WarningDialog;
import app.dialog.WifiErrorDialog;
import app.dialog.WifiSettingsDialog;
import grill.GrillStandIn;

/**
 * The local grill link, each feature from MainActivity's buttons and dialogs against the grill
 * stand-in on loopback: the phone is 127.0.0.9/8 on Wi-Fi "home" (so discovery broadcasts to
 * 127.255.255.255), grills are at 127.0.0.2 and 127.0.0.3, the grill's access point 127.0.0.254.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalGrillTest extends LoopbackGrillTestCase {

    /**
     * Kept so a test can close the grills mid-way and make every grill stop answering.
     */
    private GrillStandIn grills;

    /** Starts the stand-in and MainActivity on the Home tab; the first grill is grill. */
    private void start(String... specs) throws Exception {
        // Registering through standIn makes stopAll close the grills even when an assertion fails
        // first.
        grills = standIn(new GrillStandIn(specs));
        // With no specs grill stays null, so connect, which reads grill.grillTemp, can't be used
        // in that case.
        grill = grills.grills.isEmpty() ? null : grills.grills.get(0);
        // Set last, so the grills are already listening when the activity is created.
        main = startMain().get();
    }

    private void tapConnect() {
        // A plain click connects; a long press opens IpSelectDialog instead.
        host(main.findViewById(R.id.connectButton));
    }

    /** Taps the view, playing the host's part for the monitor service the tap starts and binds. */
    private void host(View tap) {
        // host creates the monitor before the click, runs it, and only then delivers the start
        // command.
        host(GrillMonitorService.class, () -> {
            tap.performClick();
            // peek leaves the intent queued, so host's started() can still consume it after this
            // check.
            assertEquals(GrillMonitorService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        });
    }

    /** Connects and waits for the grill's status on the panel. */
    private void connect() {
        tapConnect();
        // The panel pads the rounded temperature to three digits, so the default grill shows
        // "070°"; matching it proves a status reply was parsed, not only that the link is up.
        waitFor(() -> RemoteManager.getInstance().isConnected() && text(R.id.grillTempDisplay).equals(String.format(Locale.US, "%03d\u00B0", Math.round(grill.grillTemp))));
    }

    /** After a reply to 114, 116 or 120 the app connects again: the monitor is started anew and the link shown on. */
    private void reconnects(int startsBefore) {
        // Comparing the total against the count taken before the action detects a new start even
        // though earlier intents were already consumed.
        waitFor(() -> shadowOf(app).getAllStartedServices().size() > startsBefore);
        assertEquals(ContextCompat.getColor(main, R.color.green), color(R.id.connectLabel));
    }

    @Test
    public void connectFindsTheGrillByBroadcastAndASecondTapDisconnects() throws Exception {
        // A single grill, found through the discovery broadcast.
        start("GMG12345678@127.0.0.2");
        connect();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.connected)));
        assertEquals("127.0.0.2", ConnectionManager.getInstance().host);
        assertEquals("GMG12345678", DataManager.getInstance().grillId);
        assertEquals("070\u00B0", text(R.id.grillTempDisplay));

        // The same button disconnects on a second tap: the monitor is stopped and the panel falls
        // back to the empty temperature string.
        click(R.id.connectButton);
        assertEquals(GrillMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(RemoteManager.getInstance().isConnected());
        assertEquals(main.getString(R.string.empty_temp), text(R.id.grillTempDisplay));
    }

    @Test
    public void connectGoesToTheAddressTypedInIpSelectDialog() throws Exception {
        start("GMG12345678@127.0.0.2", "GMG87654321@127.0.0.3");
        main.findViewById(R.id.connectButton).performLongClick();
        View typed = dialog(IpSelectDialog.class);
        int[] fields = {R.id.ipInput1, R.id.ipInput2, R.id.ipInput3, R.id.ipInput4};
        for (int i = 0; i < 4; i++) type(typed, fields[i], "127.0.0.3".split("\\.")[i]);
        host(typed.findViewById(R.id.connectButton));
        // The typed address is stored under "reservedIP".
        assertEquals("127.0.0.3", prefs().getString("reservedIP", ""));
        waitFor(() -> DataManager.getInstance().grillId.equals("GMG87654321"));
        assertEquals("127.0.0.3", ConnectionManager.getInstance().host);
    }

    @Test
    public void withMultipleGrillsTheChoiceInSelectGrillDialogIsConnected() throws Exception {
        start("GMG12345678@127.0.0.2", "GMG87654321@127.0.0.3");
        // With multiple grills enabled, connect offers a choice instead of taking the first grill
        // found.
        click(R.id.enableMultipleGrillsButton);
        tapConnect();
        View choice = dialog(SelectGrillDialog.class);
        Spinner spinner = choice.findViewById(R.id.grillSelector);
        assertEquals(2, spinner.getCount());
        // Items are ids without the "GMG" prefix; matching by value picks the right row whatever
        // order the replies came in.
        for (int i = 0; i < 2; i++) if (spinner.getItemAtPosition(i).equals("87654321")) spinner.setSelection(i);
        choice.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> DataManager.getInstance().grillId.equals("GMG87654321") && RemoteManager.getInstance().isConnected());
        assertEquals("127.0.0.3", ConnectionManager.getInstance().host);
    }

    @Test
    public void monitorProgressAndErrorsShowAsDialogs() throws Exception {
        // No grills at all, so discovery gets no answer.
        start();
        tapConnect();
        // On "home", finding nothing shows GeneralDialog and the connect label stays transparent
        // white.
        assertEquals(main.getString(R.string.no_grills_found), text(dialog(GeneralDialog.class), R.id.dialogMessage));
        assertEquals(ContextCompat.getColor(main, R.color.transparent_white), color(R.id.connectLabel));

        wifi("GMG_12345678"); // the grill's own access point, where no grill answers
        tapConnect();
        // On the grill's access point the same failure shows WifiErrorDialog instead.
        assertEquals(main.getString(R.string.ptop_error_content), text(dialog(WifiErrorDialog.class), R.id.error_content));
    }

    @Test
    public void livePanelShowsTheGrillAndItsWarnings() throws Exception {
        // Fields after the address set what the grill reports: readings, targets, power, profile,
        // step and warnings.
        start("GMG12345678@127.0.0.2,type=3,power=1,heatRate=0,grillTemp=231,grillTarget=225,probe1=140,probe1Target=165,"
                + "probe2=120,probe2Target=170,profile=1,step=1,warnings=1");
        connect();
        int[] shown = {R.id.grillTempDisplay, R.id.grillTempButton, R.id.foodTemp1Display, R.id.foodTemp1Button, R.id.foodTemp2Display, R.id.foodTemp2Button};
        String[] values = {"231", "225", "140", "165", "120", "170"};
        // Each reading and target shows as three digits and a degree sign, in the order of shown.
        for (int i = 0; i < shown.length; i++) assertEquals(values[i] + "\u00B0", text(shown[i]));
        assertEquals(ContextCompat.getColor(main, R.color.green), color(R.id.powerLabel));
        // profile=1 appears by name as "Pulled Pork".
        assertEquals("Pulled Pork", text(R.id.currentProfileName));
        ListView steps = main.findViewById(R.id.currentProfileListView);
        // step=1 marks row 1 as the current step, while row 0 keeps its marker hidden.
        assertEquals(View.VISIBLE, steps.getAdapter().getView(1, null, steps).findViewById(R.id.stepRowNowText).getVisibility());
        assertEquals(View.GONE, steps.getAdapter().getView(0, null, steps).findViewById(R.id.stepRowNowText).getVisibility());

        // warnings=1 surfaces as fan overload twice: in WarningDialog, and as notification 0 whose
        // channel plays raw warning_sound.
        assertEquals(main.getString(R.string.warn_fan_overload), text(dialog(WarningDialog.class), R.id.warningMessage));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(0) != null);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals(main.getString(R.string.warn_fan_overload), shadowOf(notification).getContentText().toString());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.warning_sound),
                notifications.getNotificationChannel(notification.getChannelId()).getSound());
    }

    @Test
    public void powerOnWithSmokeOffAndOn() throws Exception {
        start("GMG12345678@127.0.0.2,board=2,api=5,heatRate=0");
        connect();
        int[] buttons = {R.id.smokeButton, R.id.confirmButton, R.id.confirmButton};
        // Power expected after each choice: smoke gives 3, confirm from smoke gives 0, confirm
        // again gives 1.
        int[] power = {3, 0, 1};
        for (int i = 0; i < 3; i++) {
            click(R.id.powerButton);
            dialog(OnOffDialog.class).findViewById(buttons[i]).performClick();
            // An effectively final copy, so the lambda can capture it.
            int expected = power[i];
            // Also waiting for the power button to be enabled keeps the next pass from clicking a
            // disabled button.
            waitFor(() -> grill.power == expected && main.findViewById(R.id.powerButton).isEnabled());
            // DataManager takes over the grill's power value from its reply.
            assertEquals(expected, DataManager.getInstance().powerState);
        }
        assertEquals(ContextCompat.getColor(main, R.color.green), color(R.id.powerLabel));
    }

    @Test
    public void grillAndProbeTargetsAreSet() throws Exception {
        start("GMG12345678@127.0.0.2,type=3,power=1,heatRate=0");
        connect();
        int[] buttons = {R.id.grillTempButton, R.id.foodTemp1Button, R.id.foodTemp2Button};
        String[] values = {"300", "165", "180"};
        for (int i = 0; i < 3; i++) {
            // All three buttons open SetTemperatureDialog; the button decides which target the
            // entry sets.
            click(buttons[i]);
            View set = dialog(SetTemperatureDialog.class);
            type(set, R.id.temperatureEdit, values[i]);
            set.findViewById(R.id.confirmButton).performClick();
            // Waiting until the view is detached keeps the next dialog lookup from returning this
            // closing one.
            waitFor(() -> !set.isAttachedToWindow());
        }
        // The grill side is checked once, after all three dialogs.
        waitFor(() -> grill.grillTarget == 300 && grill.probe1Target == 165 && grill.probe2Target == 180);
        // The app's grillTarget changes only when a later status reply reports 300.
        waitFor(() -> DataManager.getInstance().grillTarget == 300);
    }

    @Test
    public void temperatureAdjustmentIsSentFromSetAdjustmentDialog2() throws Exception {
        start("GMG12345678@127.0.0.2");
        connect();
        // The default grill reports 20, read before the dialog opens.
        waitFor(() -> DataManager.getInstance().tempAdjustment == 20);
        click(R.id.tempAdjustButton);
        View adjust = dialog(SetAdjustmentDialog2.class);
        // The grill stores 20 plus the entry: -5 gives 15 here, and 0 gives 20 below.
        type(adjust, R.id.adjustmentEdit, "-5");
        adjust.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> grill.adjustment == 15);

        // in Celsius the grill's value is not preselected: the dialog shows 0, and 0 is what it sends
        click(R.id.settingsTab);
        click(R.id.tempCelsiusButton);
        click(R.id.homeTab);
        click(R.id.tempAdjustButton);
        adjust = dialog(SetAdjustmentDialog2.class);
        assertEquals("0", text(adjust, R.id.adjustmentEdit));
        adjust.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> grill.adjustment == 20);
    }

    @Test
    public void newerGrillsAreAdjustedInFirmwareOptions() throws Exception {
        // With api=1 the adjust button opens FirmwareOptionsActivity instead of a dialog.
        start("GMG12345678@127.0.0.2,api=1");
        connect();
        waitFor(() -> DataManager.getInstance().apiVersion == 1 && DataManager.getInstance().tempAdjustment == 20);
        click(R.id.tempAdjustButton);
        // Robolectric records but doesn't launch the requested activity, so it is built from the
        // recorded intent.
        Activity options = Robolectric.buildActivity(FirmwareOptionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        options.findViewById(R.id.adjustmentButton).performClick();
        // That screen uses framework dialog fragments, found by tag.
        View adjust = dialog(options, "fragment_set_adjustment");
        type(adjust, R.id.adjustmentEdit, "-5");
        adjust.findViewById(R.id.confirmButton).performClick();
        // The screen shows the entered -5 while the grill stores 15.
        waitFor(() -> grill.adjustment == 15 && text(options, R.id.currentAdjustmentText).contains("-5"));
    }

    @Test
    public void wifiSettingsGoToTheGrillOnItsAccessPoint() throws Exception {
        // Here the grill answers at the access point address while the phone is joined to
        // "GMG_12345678".
        start("GMG12345678@127.0.0.254");
        wifi("GMG_12345678");
        connect();
        // linkMode is 0 after connecting through the grill's access point.
        assertEquals(0, DataManager.getInstance().linkMode);
        // Starting with an empty scan means "home" reaches the list only from the scan that ends
        // while the dialog is open.
        scan(false);
        click(R.id.wifiSettingsButton);
        View settings = dialog(WifiSettingsDialog.class);
        scanEndsAndHomeIsChosen(settings);
        // The symbols in the password check that it reaches the grill unchanged.
        type(settings, R.id.passwordEdit, "smoke!ring|2");
        // Counted before the tap, so reconnects sees the new start.
        int starts = shadowOf(app).getAllStartedServices().size();
        settings.findViewById(R.id.connectButton).performClick();
        waitFor(() -> grill.wifiSsid.equals("home") && grill.wifiPassword.equals("smoke!ring|2"));
        reconnects(starts);
        // The dialog has unregistered its scan receiver by the time it closes.
        assertFalse(scanReceiverLeft());
    }

    @Test
    public void serverModeWaitsForAGrillThatAnswers() throws Exception {
        start("GMG12345678@127.0.0.2");
        connect();
        click(R.id.connectButton);
        grills.close(); // the grill is off when the app connects again
        // With no grill answering, this connect attempt fails.
        tapConnect();
        click(R.id.wifiSettingsButton);
        dialog(WifiErrorDialog.class);
        // The failed link shows WifiErrorDialog, and no Wi-Fi settings dialog is added.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("fragment_wifi_settings_dialog"));
    }

    @Test
    public void firmwareUpdateSendsTheFirmwareChosenInSelectFirmwareDialog() throws Exception {
        start("GMG12345678@127.0.0.2");
        connect();
        // The default grill reports model "JB".
        waitFor(() -> DataManager.getInstance().grillModel.equals("JB"));
        scan(false);
        // A long press opens UpdateGrillDialog.
        main.findViewById(R.id.updateGrillButton).performLongClick();
        View update = dialog(UpdateGrillDialog.class);
        scanEndsAndHomeIsChosen(update);
        assertEquals("home", ((Spinner) update.findViewById(R.id.wifiSelector)).getSelectedItem());
        type(update, R.id.passwordEdit, "secret");
        update.findViewById(R.id.confirmButton).performClick();
        // The scan receiver is gone once the Wi-Fi step is confirmed, before the firmware is
        // chosen.
        assertFalse(scanReceiverLeft());
        int starts = shadowOf(app).getAllStartedServices().size();
        dialog(SelectFirmwareDialog.class).findViewById(R.id.confirmButton).performClick();
        // The firmware preselected in SelectFirmwareDialog reaches the grill together with the
        // Wi-Fi name and password.
        waitFor(() -> grill.updateFirmware.equals("JB01SUF0") && grill.wifiSsid.equals("home") && grill.wifiPassword.equals("secret"));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.attempting_grill_update)));
        reconnects(starts);
    }

    @Test
    public void firmwareUpdateOfABigGrillIsSentAtOnce() throws Exception {
        start("GMG12345678@127.0.0.2,model=BG");
        connect();
        waitFor(() -> DataManager.getInstance().grillModel.equals("BG"));
        main.findViewById(R.id.updateGrillButton).performLongClick();
        View update = dialog(UpdateGrillDialog.class);
        // For model BG the dialog has the big_pig_title.
        assertEquals(main.getString(R.string.big_pig_title), text(update, R.id.titleTextView));
        update.findViewById(R.id.confirmButton).performClick();
        // For BG no firmware name is sent, only an update host, and no firmware dialog appears in
        // between.
        waitFor(() -> grill.wifiSsid.equals("home") && grill.updateFirmware.isEmpty() && !grill.updateHost.isEmpty());
    }

    @Test
    public void profileStartsAndStopsOnTheGrill() throws Exception {
        start("GMG12345678@127.0.0.2,power=1,heatRate=0");
        connect();
        ListView profiles = main.findViewById(R.id.profileListView);
        // Clicking row 1 asks for ProfileViewActivity.
        profiles.getAdapter().getView(1, null, profiles).performClick();
        Activity screen = Robolectric.buildActivity(ProfileViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView startStop = screen.findViewById(R.id.startStopProfileButton);
        startStop.performClick();
        dialog(screen, "fragment_start_profile_dialog").findViewById(R.id.confirmButton).performClick();
        waitFor(() -> grill.profile == 1 && startStop.getText().toString().equals(main.getString(R.string.stop_profile)));
        // The started profile reaches the grill as three steps, with a grill target of 380.
        assertEquals(3, grill.steps.size());
        assertEquals(380, grill.grillTarget);

        startStop.performClick();
        // Stopping sets the grill's profile to -1, and the button returns to start_profile.
        waitFor(() -> grill.profile == -1 && startStop.getText().toString().equals(main.getString(R.string.start_profile)));
    }

    @Test
    public void statusPacketsOfAnotherFormatChangeNothing() {
        RemoteManager link = RemoteManager.getInstance();
        DataManager data = DataManager.getInstance();
        // Layout: "UE", six three-digit values, power, profile running, a three-digit warning
        // mask, probe type, a two-digit profile id, the step, then "!".
        assertTrue(link.parseUePacket(("UE231225140165120170" + "1" + "1" + "005" + "3" + "01" + "2" + "!").getBytes()));
        int[] read = {data.grillTemp, data.grillTarget, data.foodTemp1, data.foodTarget1, data.foodTemp2, data.foodTarget2,
                data.powerState, data.profileRunning, data.warningMask, data.probeType, data.selectedProfileId, data.profileStep};
        assertEquals("[231, 225, 140, 165, 120, 170, 1, 1, 5, 3, 1, 2]", Arrays.toString(read));
        // Each packet breaks one rule: one character short, "x" in a digit, "?" as the end mark,
        // or "UV" as the header.
        for (String bad : new String[]{"UE23122514016512017011005301!", "UE2312251401651201701100530x2!", "UE231225140165120170110053012?",
                "UV231225140165120170110053012!"}) {
            assertFalse(bad, link.parseUePacket(bad.getBytes()));
        }
        // A rejected packet leaves the values from the good packet in place.
        assertEquals(231, data.grillTemp);
        assertEquals(2, data.profileStep);
    }

    @Test
    public void targetsAreClampedToTheGrillsRange() {
        // Only the activity is started; no grill and no link are needed.
        main = startMain().get();
        DataManager data = DataManager.getInstance();
        data.powerState = 1;
        // Grill targets with power 1 are held between 150 and 550: 600 becomes 550 and 100 becomes
        // 150.
        main.onTemperatureSet(600, 1);
        assertEquals(550, data.newGrillTarget);
        main.onTemperatureSet(100, 1);
        assertEquals(150, data.newGrillTarget);
        data.powerState = 3; // smoke: the grill value is a fan speed in percent
        main.onTemperatureSet(200, 1);
        assertEquals(100, data.newGrillTarget);
        // Probe targets: 50 is raised to 100, 0 stays 0, and 300 is lowered to 250.
        main.onTemperatureSet(50, 2);
        assertEquals(100, data.foodTarget1);
        main.onTemperatureSet(0, 2);
        assertEquals(0, data.foodTarget1);
        main.onTemperatureSet(300, 3);
        assertEquals(250, data.foodTarget2);
    }

    @Test
    public void aGrillThatStopsAnsweringGetsNoResponse() throws Exception {
        start("GMG12345678@127.0.0.2,type=3,power=1,heatRate=0");
        connect();
        // The grill stops answering after the link is up.
        grills.close();
        click(R.id.foodTemp2Button);
        View set = dialog(SetTemperatureDialog.class);
        type(set, R.id.temperatureEdit, "170");
        set.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> ShadowToast.showedToast(main.getString(R.string.no_response)));
        // After no_response the link counts as down.
        assertFalse(RemoteManager.getInstance().isConnected());
    }
}
