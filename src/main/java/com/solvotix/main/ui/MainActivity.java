/*
 * Runs the app's main four-page screen and sends the user's grill actions either straight to the
 * grill over a local link, as numbered RemoteManager commands, or in server mode (linkMode 2) as
 * message codes to a bound background service. Three broadcast receivers are registered in
 * onResume and removed in onPause. They turn timer ticks, connection progress, errors and status
 * from the services into dialogs and home-panel redraws, and refreshGrillUi draws that panel from
 * the DataManager instance. Replies to local commands arrive in MessageHandler, which updates
 * power state and targets and reconnects after settings or firmware commands. Timer, stopwatch,
 * unit, mode and credential state lives in one private SharedPreferences file, so onResume and
 * restoreHomePanel can rebuild the panel when the activity returns.
 */
package com.solvotix.main.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.data.CloudSync;
import app.data.ConnectionManager;
import app.data.DataManager;
import app.data.Encryptor;
import app.data.GrillUtils;
import app.data.RemoteManager;
import app.dialog.DeleteProfileDialog;
import app.dialog.ExplainPermissionDialog;
import app.dialog.GeneralDialog;
import app.dialog.ImportProfileDialog;
import app.dialog.IpSelectDialog;
import app.dialog.OnOffDialog;
import app.dialog.PromptPasswordDialog;
import app.dialog.SelectFirmwareDialog;
import app.dialog.SelectGrillDialog;
import app.dialog.ServerModeDialog;
import app.dialog.SetAdjustmentDialog2;
import app.dialog.SetDurationDialog;
import app.dialog.SetTemperatureDialog;
import app.dialog.UpdateGrillDialog;
import app.dialog.WarningDialog;
import app.dialog.WifiErrorDialog;
import app.dialog.WifiProgressDialog;
import app.dialog.WifiSettingsDialog;

import app.ui.fragment.HomeFragment;
import app.ui.fragment.ProfilesFragment;
import app.ui.fragment.RecipesFragment;
import app.ui.fragment.SettingsFragment;

import com.solvotix.main.ui.supportcenter.AppSupportActivity;
import com.solvotix.main.ui.supportcenter.GrillSupportActivity;
import com.solvotix.main.ui.supportcenter.TutorialActivity;
import com.parse.ParseInstallation;
import com.parse.ParsePush;

import util.FontUtil;
import adapter.CurrentProfileAdapter;
import app.model.Profile;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Implements the listener interfaces of the home and settings pages and of each dialog it opens,
 * so every dialog result comes back here as a method call that either updates DataManager, sends a
 * command or message, or opens the next dialog.
 */
public class MainActivity extends AppCompatActivity implements HomeFragment.HomeFragmentListener, SettingsFragment.SettingsFragmentListener, SetDurationDialog.SetDurationDialogListener, WifiSettingsDialog.WiFiSettingsDialogListener, SelectGrillDialog.SelectGrillDialogListener, WifiErrorDialog.WifiErrorDialogListener, OnOffDialog.OnOffDialogListener, SetTemperatureDialog.SetTemperatureListener, DeleteProfileDialog.DeleteProfileListener, UpdateGrillDialog.UpdateGrillDialogListener, PromptPasswordDialog.PromptPasswordDialogListener, SelectFirmwareDialog.SelectFirmwareDialogListener, ServerModeDialog.ServerModeDialogListener, SetAdjustmentDialog2.SetAdjustmentListener, ExplainPermissionDialog.ExplainPermissionListener, IpSelectDialog.IpSelectListener, ImportProfileDialog.ImportProfileListener {

    /**
     * Set to this activity in onCreate before anything reads it. initReloadAnimation and every
     * color or drawable lookup use it, so it must be assigned first.
     */
    private Context appContext;
    /**
     * Private preference file opened in onCreate and again in onResume. It holds the unit choice,
     * timer and stopwatch state, the server mode key, the device id, the encrypted passwords keyed
     * by network name and the on/off settings.
     */
    private SharedPreferences prefs;

    /**
     * Mirrors the stopwatchAndTimerVisible preference. onResume recomputes the timer text only
     * while it is true; restoreHomePanel and toggleStopwatchAndTimerVisibility set it.
     */
    private boolean stopwatchAndTimerVisible = false;
    /**
     * True from a start in toggleTimer until a stop there or a zero countdown. setTimer ignores
     * taps while it is true, so the duration cannot be changed under a running countdown.
     */
    private boolean timerRunning = false;
    /**
     * Countdown left in milliseconds, since onResume and restoreHomePanel subtract
     * System.currentTimeMillis differences from it. A value of 0 makes toggleTimer take its stop
     * branch.
     */
    private long timerRemaining = 0;
    /**
     * Mirrors the stopwatchRunning preference; resetStopwatch acts only while it is false.
     */
    private boolean stopwatchRunning = false;
    /**
     * Milliseconds counted so far. The Chronometer base is set to elapsedRealtime minus this
     * value, so the display resumes from it instead of from zero.
     */
    private long stopwatchElapsed = 0;
    /**
     * Copy of the acceptedWarning2 preference; onResume re-reads it and opens WarningActivity
     * while it is false.
     */
    private boolean warningAccepted = false;
    /**
     * Unit flag for labels. refresh and restoreHomePanel assign it from isCelsius inside their if
     * conditions, and tempChangeToC and tempChangeToF flip it and write the preference.
     */
    private boolean celsius = false;
    /**
     * Set true as soon as connectButtonPressed starts the monitor service, before the grill has
     * answered, and false by resetToDisconnectedUi and enterServerMode. Because of that,
     * ensureGrillConnected also checks RemoteManager. Monitor status broadcasts are ignored while
     * it is false.
     */
    private boolean grillConnected = false;
    /**
     * Stops a second WifiErrorDialog from being stacked on the first. Set when one is shown and
     * cleared only by onDismissClicked.
     */
    private boolean wifiErrorShown = false;
    /**
     * True only while camera holds an opened camera in torch mode; onPause and the second toggle
     * release it and clear this flag.
     */
    private boolean flashlightOn = false;
    /**
     * Last grillDisconnected extra from the background service; in server mode refreshGrillUi uses
     * it to pulse the refresh icon.
     */
    private boolean grillDisconnected = false;
    /**
     * Profile id the current adapter was built for, or -1 when none is built. refreshGrillUi
     * builds a new adapter only when the selected id differs from this.
     */
    private int currentProfileIndex = -1;
    /**
     * Bound to currentProfileListView; refreshGrillUi calls notifyDataSetChanged on it only when
     * it was already built for the selected id.
     */
    private CurrentProfileAdapter profileAdapter;

    private ImageButton homeTabButton;
    private ImageButton profilesTabButton;
    private ImageButton recipesTabButton;
    private ImageButton settingsTabButton;
    private TextView homeTabText;
    private TextView profilesTabText;
    private TextView recipesTabText;
    private TextView settingsTabText;
    /**
     * Pages by index: 0 home, 1 profiles, 2 recipes, 3 settings. The tab handlers,
     * handleLaunchIntent and onBackPressed rely on these positions.
     */
    private ViewPager pager;
    private TabsAdapter pagerAdapter;
    /**
     * Opened by toggleFlashlight only when the camera permission is granted, and released by the
     * second toggle or by onPause.
     */
    private Camera camera;

    /**
     * Receives the replies to every RemoteManager.sendAsync call made here. It is built while the
     * activity is constructed on the main thread, so the default Handler constructor ties it to
     * that thread's looper and replies run on the UI thread.
     */
    private final MessageHandler commandHandler = new MessageHandler(this);
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected of the monitor binding;
     * onPasswordEntered and onGrillSelected send through it.
     */
    private Messenger monitorMessenger = null;
    /**
     * Messenger to the background service used in server mode. Power, temperature, refresh and
     * leave requests go through it as message codes.
     */
    private Messenger backgroundMessenger = null;
    /**
     * At most one progress dialog is held. showWifiProgress dismisses the old one before showing
     * the next, and each final monitor state dismisses it.
     */
    private WifiProgressDialog wifiProgressDialog = null;
    /**
     * Each holds the result of the last bindService call, so unbindService is called only for a
     * live binding; unbinding a connection that is not bound throws IllegalArgumentException.
     */
    private boolean monitorBound = false, backgroundBound = false;
    /**
     * Two-layer icon and its reversing task, built once by initReloadAnimation and used by
     * refreshGrillUi to pulse the refresh button when the grill reports a disconnect in server
     * mode.
     */
    private TransitionDrawable reloadDrawable = null;
    private Runnable reverseReloadTask = null;
    private Handler animationHandler = null;


    /**
     * Handles broadcasts on the timer action by passing the intent to handleTimerBroadcast, which
     * reads its countdown extra.
     */
    private final BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleTimerBroadcast(intent);
        }
    };

    /**
     * Handles broadcasts on the monitor action. A non-zero wifiProgress extra is a connection
     * step. Otherwise a non-zero wifiError opens the error dialog once. Anything else is a status
     * update that shows warnings and redraws the home controls.
     */
    private final BroadcastReceiver monitorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra("wifiProgress", 0);
            int error = intent.getIntExtra("wifiError", 0);
            String message = "";
            int resId = 0;
            DialogFragment dialog;

            FragmentManager fm = getSupportFragmentManager();

            // This check runs on every monitor broadcast, before the progress and error handling.
            // It repeats while externalIp stays empty and linkMode is not 0. externalIp must not
            // be null here.
            if (DataManager.getInstance().externalIp.equals("") && DataManager.getInstance().linkMode != 0)
                GrillUtils.fetchExternalIp();


            // Progress wins over error: when wifiProgress is non-zero, wifiError is not looked at.
            // Codes 1 to 4 and 9 to 11 swap the spinner text, and 5 to 8 end the spinner and open
            // the next step. Any other non-zero code changes nothing.
            if (progress != 0)
                switch (progress) {
                    case 1:
                        showWifiProgress(R.string.searching_grills_network);
                        break;
                    case 2:
                        showWifiProgress(R.string.searching_grills_local);
                        break;
                    case 3:
                        showWifiProgress(R.string.switching_grill_mode);
                        break;
                    case 4:
                        showWifiProgress(R.string.connecting_grill);
                        break;
                    case 5:
                        dismissWifiProgress();
                        message = context.getString(R.string.connected);
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        // Setting linkMode to 1 here also replaces a 0 chosen in
                        // connectButtonPressed, so the external IP check above runs again on later
                        // broadcasts while externalIp is still empty.
                        DataManager.getInstance().linkMode = 1;
                        break;
                    case 6:
                        dismissWifiProgress();
                        // Non-cancelable, so the user must answer through onPasswordEntered or
                        // onPasswordCancelled.
                        dialog = PromptPasswordDialog.newInstance();
                        dialog.setCancelable(false);
                        dialog.show(fm, "fragment_prompt_pass_dialog");
                        break;
                    case 7:
                        dismissWifiProgress();
                        // The grill ids travel in the wifiGrillIds extra. Without it, the
                        // grill_list_error message is shown after the switch and the connection is
                        // toggled.
                        ArrayList<String> grillIds = intent.getStringArrayListExtra("wifiGrillIds");
                        if (grillIds != null) {
                            // The choice comes back through onGrillSelected, or onCancel when none
                            // is picked.
                            dialog = SelectGrillDialog.newInstance(grillIds);
                            dialog.setCancelable(false);
                            dialog.show(fm, "fragment_select_grill_dialog");
                        } else
                            resId = R.string.grill_list_error;
                        break;
                    case 8:
                        dismissWifiProgress();
                        // No grill found: setting resId triggers the message and the disconnect
                        // handling after the switch.
                        resId = R.string.no_grills_found;
                        break;
                    case 9:
                        showWifiProgress(R.string.retrying_connection);
                        break;
                    case 10:
                        showWifiProgress(R.string.attempt_connect);
                        break;
                    case 11:
                        showWifiProgress(R.string.getting_external_ip);
                }
            else if (error != 0 && !wifiErrorShown) {
                dismissWifiProgress();
                wifiErrorShown = true;
                WifiErrorDialog errorDialog = new WifiErrorDialog();
                dialog = errorDialog;
                dialog.setCancelable(false);
                // The error code is handed to the dialog before show. Its dismiss button reaches
                // onDismissClicked, which allows the next error dialog.
                errorDialog.showError(error);
                dialog.show(fm, "fragment_wifi_error");
            } else {
                // Any status broadcast ends a pending spinner, even before grillConnected is
                // checked.
                dismissWifiProgress();

                if (!grillConnected) return;

                if (DataManager.getInstance().hasWarnings()) {
                    // Each index gets a warning dialog tagged with that index. A new one is shown
                    // only when nothing is found under that tag or the found fragment fails the
                    // isAdded() check, so repeated updates do not stack copies.
                    ArrayList<Integer> indices = DataManager.getInstance().getBitIndices();
                    for (int i = 0; i < indices.size(); i++) {
                        Fragment existing = fm.findFragmentByTag("warning_dialog_err" + indices.get(i).toString());
                        if (existing == null || !existing.isAdded()) {
                            WarningDialog warningDialog = WarningDialog.newInstance(indices.get(i));
                            warningDialog.setCancelable(false);
                            warningDialog.show(fm, "warning_dialog_err" + indices.get(i).toString());
                        }
                    }
                }
                // Redrawn on every status broadcast after the warnings, from the temperatures,
                // targets and power state in DataManager.
                refreshGrillUi();
            }

            // resId is set only by progress 7 without a list and by progress 8. After the message,
            // connectButtonPressed runs; in local mode with grillConnected true it stops the
            // monitor service and resets the home panel. On API 33 and above without the
            // notification permission, that call only asks for the permission.
            if (resId != 0) {
                dialog = GeneralDialog.newInstance(appContext.getResources().getString(resId));
                dialog.setCancelable(false);
                dialog.show(fm, "fragment_general_dialog");

                connectButtonPressed(findViewById(R.id.connectButton));
            }
        }
    };

    /**
     * Handles broadcasts on the background action. The extras are checked in a fixed order:
     * leaveServerMode, then updateError, then locationError, and only a broadcast with none of
     * them is treated as a status update.
     */
    private final BroadcastReceiver backgroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogFragment dialog;

            if (intent.hasExtra("leaveServerMode")) {
                // A value of -1 means the grill reported it cannot leave. The message is shown,
                // but the app still leaves server mode locally. Any other value, including the
                // default 1, leaves without a message.
                int resId = intent.getIntExtra("leaveServerMode", 1);
                if (resId == -1) {
                    FragmentManager fm = getSupportFragmentManager();
                    dialog = GeneralDialog.newInstance(getResources().getString(R.string.grill_cannot_leave));
                    dialog.setCancelable(false);
                    dialog.show(fm, "fragment_general_dialog");
                }
                leaveServerMode();
            } else if (intent.getBooleanExtra("updateError", false)) {
                FragmentManager fm = getSupportFragmentManager();
                dialog = GeneralDialog.newInstance(getResources().getString(R.string.cannot_update_command));
                dialog.setCancelable(false);
                dialog.show(fm, "fragment_general_dialog");
            } else if (intent.getBooleanExtra("locationError", false)) {
                FragmentManager fm = getSupportFragmentManager();
                dialog = GeneralDialog.newInstance(getResources().getString(R.string.location_error));
                dialog.setCancelable(false);
                dialog.show(fm, "fragment_general_dialog");
            } else {
                // Status update: a missing grillDisconnected extra counts as connected. The flag
                // is stored before refreshGrillUi runs, so the refresh icon reflects it.
                grillDisconnected = intent.getBooleanExtra("grillDisconnected", false);

                refreshGrillUi();

                // Only broadcasts with showToast set report to the user. A disconnect opens a
                // dialog, and the lastUpdated text, when present, is shown as a centered toast.
                if (intent.getBooleanExtra("showToast", false)) {
                    if (grillDisconnected) {
                        FragmentManager fm = getSupportFragmentManager();
                        dialog = GeneralDialog.newInstance(getResources().getString(R.string.grill_disconnected));
                        dialog.setCancelable(false);
                        dialog.show(fm, "fragment_general_dialog");
                    }
                    String message = intent.getStringExtra("lastUpdated");
                    if (message != null)
                        showCenteredToast(message);
                }
            }
        }
    };

    /**
     * Binding to the monitor service. As soon as the binder arrives it is wrapped in a Messenger
     * and message code 3 is sent; a failed send is only logged.
     */
    private final ServiceConnection monitorConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            monitorMessenger = new Messenger(binder);
            Message msg = Message.obtain(null, 3);

            try {
                monitorMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("MainActivity", e.getLocalizedMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the connection drops; a later bind from onResume or
            // connectButtonPressed sets it again.
            monitorMessenger = null;
        }
    };

    /**
     * Binding to the background service for server mode; on connect it sends message code 6 in the
     * same way and prints a failed send.
     */
    private final ServiceConnection backgroundConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            backgroundMessenger = new Messenger(binder);
            Message msg = Message.obtain(null, 6);

            try {
                backgroundMessenger.send(msg);
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            backgroundMessenger = null;
        }
    };


    /**
     * Returns the home controls to the not-connected look. Readings show the empty placeholder,
     * grillConnected becomes false, RemoteManager is stopped, the profile area shows only its
     * select button, power is drawn off, each target button reads Set and the second probe row is
     * hidden. It stops no service itself; the callers do that.
     */
    private void resetToDisconnectedUi() {
        ImageButton connectButton = findViewById(R.id.connectButton);
        TextView connectLabel = findViewById(R.id.connectLabel);
        TextView grillTempDisplay = findViewById(R.id.grillTempDisplay);
        Button grillTempButton = findViewById(R.id.grillTempButton);
        TextView foodTemp1Label = findViewById(R.id.foodTemp1Label);
        TextView foodTemp1Display = findViewById(R.id.foodTemp1Display);
        Button foodTemp1Button = findViewById(R.id.foodTemp1Button);
        LinearLayout foodTemp2Layout = findViewById(R.id.foodTemp2Layout);
        TextView foodTemp2Display = findViewById(R.id.foodTemp2Display);
        Button foodTemp2Button = findViewById(R.id.foodTemp2Button);

        grillTempDisplay.setText(getString(R.string.empty_temp));
        foodTemp1Display.setText(getString(R.string.empty_temp));
        foodTemp2Display.setText(getString(R.string.empty_temp));

        grillConnected = false;
        connectButton.setImageResource(R.drawable.gmg_wifi_off);
        connectLabel.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
        RemoteManager.getInstance().stop();

        Button selectProfileButton = findViewById(R.id.selectProfileButton);
        ListView currentProfileListView = findViewById(R.id.currentProfileListView);
        LinearLayout profileNameLayout = findViewById(R.id.profileNameLayout);
        TextView grillFanModeView = findViewById(R.id.grillFanModeView);

        selectProfileButton.setVisibility(View.VISIBLE);
        currentProfileListView.setVisibility(View.GONE);
        profileNameLayout.setVisibility(View.GONE);
        grillFanModeView.setVisibility(View.GONE);

        ImageButton powerButton = findViewById(R.id.powerButton);
        TextView powerLabel = findViewById(R.id.powerLabel);
        powerButton.setImageResource(R.drawable.gmg_power_off);
        powerLabel.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));

        grillTempButton.setText(R.string.set);
        grillTempButton.setBackgroundResource(R.drawable.gmg_button_bg);

        // The first probe label follows the current unit, while the grill label keeps whatever it
        // showed.
        foodTemp1Label.setText(getString(celsius ? R.string.food_temp_c : R.string.food_temp_f));
        foodTemp1Button.setText(R.string.set);
        foodTemp1Button.setBackgroundResource(R.drawable.gmg_button_bg);
        foodTemp2Layout.setVisibility(View.GONE);
        foodTemp2Button.setText(R.string.set);
        foodTemp2Button.setBackgroundResource(R.drawable.gmg_button_bg);
    }

    /**
     * Does nothing when no progress dialog is held. The field is cleared, so a second call is a
     * no-op.
     */
    private void dismissWifiProgress() {
        if (wifiProgressDialog != null) {
            wifiProgressDialog.dismiss();
            wifiProgressDialog = null;
        }
    }

    /**
     * Gate for the grill control buttons. In server mode it passes at once. Otherwise it fails
     * with a not-connected message while grillConnected is false, or with a WifiErrorDialog when
     * RemoteManager's link is down and no error dialog is up. When the link is down but an error
     * dialog is already shown, it passes.
     */
    private boolean ensureGrillConnected() {
        if (DataManager.getInstance().linkMode == 2) return true;

        String message;
        DialogFragment dialog;
        String tag;

        if (!grillConnected) {
            message = getResources().getString(R.string.grill_not_connected);
            dialog = GeneralDialog.newInstance(message);
            tag = "fragment_general_dialog";
        } else if (!RemoteManager.getInstance().isConnected() && !wifiErrorShown) {
            wifiErrorShown = true;
            dialog = new WifiErrorDialog();
            tag = "fragment_wifi_error";
        } else return true;

        // Both failure dialogs are non-cancelable, so they close only through their own buttons.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), tag);

        return false;
    }


    /**
     * Must be paired with registerReceivers: onPause removes all three and onResume adds them
     * back, so the receivers run only while the activity is in the foreground. Unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    private void unregisterReceivers() {
        // unregister broadcast receivers
        unregisterReceiver(timerReceiver);
        unregisterReceiver(monitorReceiver);
        unregisterReceiver(backgroundReceiver);
    }


    /**
     * The action strings here must match the ones the services broadcast on; a mismatch leaves the
     * screen without updates but raises no error.
     */
    private void registerReceivers() {
        // register timer broadcast receiver
        registerLocalReceiver(
            timerReceiver,
            new IntentFilter("com.solvotix.main.ui.timer")
        );

        // register monitor broadcast receiver
        registerLocalReceiver(
            monitorReceiver,
            new IntentFilter("com.solvotix.main.ui.monitor")
        );


        // register background broadcast receiver
        registerLocalReceiver(
            backgroundReceiver,
            new IntentFilter("com.solvotix.main.ui.background")
        );
    }


    /**
     * From API 33 the export flag is passed, so the receiver gets only this app's broadcasts;
     * older versions use the two-argument call, which has no such flag.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }


    /**
     * Leaves server mode after the background service reports it, including when it reports that
     * the grill cannot leave. It clears the stored key, drops the binding, stops the service and
     * returns the settings button, connect button and home panel to local, disconnected state.
     */
    private void leaveServerMode() {
        // linkMode is set back to 1 before the button updates below, so they draw the non-server
        // layout.
        DataManager.getInstance().linkMode = 1;

        // unsubscribe from push notifications
        ParsePush.unsubscribeInBackground("GMG" + prefs.getString("serverModeKey", ""));

        // The key is cleared only after the unsubscribe above has read it. onResume treats an
        // empty key as local mode and stops a background service that is still running.
        prefs.edit().putString("serverModeKey", "").apply();

        // unbind from background service
        unbindService(backgroundConnection);
        backgroundBound = false;

        // stop background service
        stopService(new Intent(MainActivity.this, ParseBackgroundService.class));

        updateWifiSettingsButton();
        updateConnectButton();
        resetToDisconnectedUi();
    }


    /**
     * Handles the intent that started or reused the activity. Only intents with data are acted on.
     * The text after the first "?profile=" is taken as a profile code, so ".../x?profile=ab12"
     * gives "ab12". When that marker is missing, indexOf returns -1 and the substring starts at
     * index 8 of the full URL.
     */
    private void handleLaunchIntent(Intent launchIntent) {
        String action = launchIntent.getAction();
        Uri uri = launchIntent.getData();

        if(uri != null) {
            String url = uri.toString();
            String code = url.substring(url.indexOf("?profile=") + 9);

            // Page 1 is the profiles list, which onImportProfile refreshes after a successful
            // import.
            pager.setCurrentItem(1);

            // show dialog to import profile
            FragmentManager fm = getSupportFragmentManager();
            DialogFragment dialog = ImportProfileDialog.newInstance(code);
            dialog.show(fm, "fragment_import_profile_dialog");
        }
        else Log.e("MainActivity", String.format("Action: %s", action));
    }


    /**
     * Builds the icon used in server mode: a TransitionDrawable between the normal and red reload
     * images, plus a task that plays it back. The Handler is created here on the main thread, so
     * the posted task runs there.
     */
    private void initReloadAnimation() {
        // initialize objects for connect button icon animation
        Drawable[] layers = {
                ContextCompat.getDrawable(appContext, R.drawable.disc_reload), ContextCompat.getDrawable(appContext, R.drawable.disc_reload_red)};
        reloadDrawable = new TransitionDrawable(layers);
        reverseReloadTask = new Runnable() {
            @Override
            public void run() {
                reloadDrawable.reverseTransition(1500);
            }
        };
        animationHandler = new Handler();
    }


    /**
     * Looks for a running service whose class name equals serviceClass's. Since API 26,
     * getRunningServices reports only the caller's own services, which covers the three services
     * this activity starts.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }

        return false;
    }


    /**
     * Draws the connect button from linkMode and grillConnected. In server mode it is a green
     * refresh button; otherwise it is a connect button that is green when connected and dimmed
     * when not. The label text is reset each call, and its color follows the same state.
     */
    private void updateConnectButton() {
        int color;
        TextView label = findViewById(R.id.connectLabel);
        ImageButton button = findViewById(R.id.connectButton);

        if(DataManager.getInstance().linkMode == 2) {
            button.setImageResource(R.drawable.gmg_reload_icon);
            label.setText(R.string.refresh);
            color = ContextCompat.getColor(appContext, R.color.green);
        }
        else {
            label.setText(R.string.connect);
            if (!grillConnected) {
                button.setImageResource(R.drawable.gmg_wifi_off);
                color = ContextCompat.getColor(appContext, R.color.transparent_white);
            } else {
                button.setImageResource(R.drawable.gmg_wifi_on);
                color = ContextCompat.getColor(appContext, R.color.green);
            }
        }

        label.setTextColor(color);
    }


    /**
     * The same button has three roles. It enters server mode when connected locally with linkMode
     * 1, leaves server mode when linkMode is 2, and opens Wi-Fi settings otherwise.
     */
    private void updateWifiSettingsButton() {
        // Padding is given in dp and converted to pixels for the current screen; for example, 26
        // dp becomes 52 px at a density of 2.0.
        Resources r = getResources();
        int paddingTop = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 26, r.getDisplayMetrics());
        int paddingBottom = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());

        Button wifiSettingsButton = findViewById(R.id.wifiSettingsButton);

        int paddingRight;

        // Right padding differs per role, 12, 11 or 20 dp. It is applied after the background,
        // because setting a background resource can replace the view's padding with the
        // drawable's.
        if (grillConnected && DataManager.getInstance().linkMode == 1) {
            paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics());

            wifiSettingsButton.setBackgroundResource(R.drawable.enter_server_bg);
            wifiSettingsButton.setText(R.string.server_mode);
        } else if(DataManager.getInstance().linkMode == 2){
            // Leave server mode button configuration
            paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, r.getDisplayMetrics());

            wifiSettingsButton.setBackgroundResource(R.drawable.leave_server_bg);
            wifiSettingsButton.setText(R.string.leave_server_mode);
            wifiSettingsButton.setPadding(0, paddingTop, paddingRight, paddingBottom);

            // Server mode shows the repeat-alerts setting in the shared settings row and returns
            // before the multiple-grills version is drawn.
            updateRepeatAlertsSection();
            return;
        } else {
            // Wi-Fi settings button configuration
            paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());

            wifiSettingsButton.setBackgroundResource(R.drawable.enter_server_bg);
            wifiSettingsButton.setText(R.string.wifi_settings);
        }

        wifiSettingsButton.setPadding(0, paddingTop, paddingRight, paddingBottom);

        // Every other role shows the multiple-grills setting in that row.
        updateMultipleGrillsSection();
    }


    /**
     * Draws the shared settings row as the multiple-grills choice from enableMultipleGrills, with
     * default false. The same label and two buttons serve as the repeat-alerts choice in server
     * mode, so the label text and padding are reset here.
     */
    private void updateMultipleGrillsSection() {
        //update text for setting label
        TextView enableMultipleGrillsLabel = findViewById(R.id.multipleGrillsLabel);
        enableMultipleGrillsLabel.setText(R.string.multi_grill_settings);
        enableMultipleGrillsLabel.setPadding(0, 0, 0, 0);
        ImageButton enableMultipleGrillsButton = findViewById(R.id.enableMultipleGrillsButton);
        ImageButton disableMultipleGrillsButton = findViewById(R.id.disableMultipleGrillsButton);

        if(prefs.getBoolean("enableMultipleGrills", false)) {
            enableMultipleGrillsButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
            disableMultipleGrillsButton.setBackgroundResource(R.drawable.gmg_button_bg);
        } else {
            enableMultipleGrillsButton.setBackgroundResource(R.drawable.gmg_button_bg);
            disableMultipleGrillsButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
        }

        // The bottom padding is copied to all four sides of both buttons after their backgrounds
        // change, so both keep equal padding whatever the drawables carry.
        int px = enableMultipleGrillsButton.getPaddingBottom();
        enableMultipleGrillsButton.setPadding(px, px, px, px);
        disableMultipleGrillsButton.setPadding(px, px, px, px);
    }


    /**
     * Server-mode version of the shared settings row, selected from repeatAlerts with default
     * true. The label gets side padding of three times the button padding, for example 30 px on
     * each side when the buttons have 10 px.
     */
    private void updateRepeatAlertsSection() {
        //update text for setting label
        TextView repeatAlertsLabel = findViewById(R.id.multipleGrillsLabel);
        repeatAlertsLabel.setText(R.string.repeat_alerts);
        ImageButton enableRepeatAlertsButton = findViewById(R.id.enableMultipleGrillsButton);
        ImageButton disableRepeatAlertsButton = findViewById(R.id.disableMultipleGrillsButton);

        if(prefs.getBoolean("repeatAlerts", true)) {
            enableRepeatAlertsButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
            disableRepeatAlertsButton.setBackgroundResource(R.drawable.gmg_button_bg);
        } else {
            enableRepeatAlertsButton.setBackgroundResource(R.drawable.gmg_button_bg);
            disableRepeatAlertsButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
        }

        int px = enableRepeatAlertsButton.getPaddingBottom();
        repeatAlertsLabel.setPadding(px * 3, 0, px * 3, 0);
        enableRepeatAlertsButton.setPadding(px, px, px, px);
        disableRepeatAlertsButton.setPadding(px, px, px, px);
    }


    /**
     * Switches from local control to server mode after command 115 is answered. The panel is reset
     * first, which also marks the grill disconnected and stops RemoteManager. Then linkMode
     * becomes 2, the key is stored, the local monitor service is unbound and stopped, and the
     * background service is started and bound. A grillId shorter than 11 characters makes the
     * substring below throw StringIndexOutOfBoundsException.
     */
    private void enterServerMode() {
        resetToDisconnectedUi();

        // change the link mode to server mode from local mode
        DataManager.getInstance().linkMode = 2;

        // the server mode key starts with characters 3 to 11 of the grill id
        String serial = DataManager.getInstance().grillId.substring(3, 11);

        String serverModeKey = "";

        // With apiVersion 1 or more, the key is the serial plus this install's Parse object
        // id. Otherwise it is the serial plus externalIp. leaveServerMode uses the same key,
        // behind a fixed prefix, as the push channel name.
        if (DataManager.getInstance().apiVersion >= 1)
            serverModeKey = serial + ParseInstallation.getCurrentInstallation().getObjectId();
        else
            serverModeKey = serial + DataManager.getInstance().externalIp;

        // Storing the key is what makes onResume restore server mode when the activity comes back,
        // and it is the key leaveServerMode later unsubscribes.
        prefs.edit().putString("serverModeKey", serverModeKey).apply();

        // Called after linkMode is 2, so it draws the leave-server-mode role and the repeat-alerts
        // row.
        updateWifiSettingsButton();

        // have we been connected to the grill?
        if (isServiceRunning(GrillMonitorService.class)) {
            if (monitorBound) {
                unbindService(monitorConnection);
                monitorBound = false;
            }
            stopService(new Intent(this, GrillMonitorService.class));
        }

        // resetToDisconnectedUi already cleared this flag. updateConnectButton then draws the
        // server-mode refresh button.
        grillConnected = false;
        RemoteManager.getInstance().stop();
        updateConnectButton();

        // start background service
        Intent i = new Intent(MainActivity.this, ParseBackgroundService.class);
        // The service is both started and bound. onPause only unbinds it, and the started state
        // keeps it running while the activity is away.
        startService(i);

        backgroundBound = (bindService(i, backgroundConnection, BIND_AUTO_CREATE));
    }


    /**
     * Stores password encrypted under the network name key itself. The passphrase is a UUID built
     * from the hash codes of the install's deviceId and of key, so it changes with the network
     * name. deviceId is a random UUID created on first use and kept in the same preferences. If
     * encryption throws, the error is logged and no password is written.
     */
    private void saveEncryptedCredential(String key, String password) {
        String deviceId = prefs.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }

        // Written on every call; when it already existed, the same value is written back.
        prefs.edit().putString("deviceId", deviceId).apply();

        UUID uuid = new UUID(deviceId.hashCode(), key.hashCode());
        try {
            String encPw = new Encryptor(uuid.toString()).encrypt(password);
            prefs.edit().putString(key, encPw).apply();
        } catch (Exception e) {
            Log.e("MainActivity", e.getLocalizedMessage());
        }
    }


    /**
     * Shows message in a short toast with a center alignment span. It is used for the lastUpdated
     * text from background status broadcasts.
     */
    private void showCenteredToast(String message) {
        Spannable centeredText = new SpannableString(message);
        centeredText.setSpan(
            new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, message.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE
        );
        Toast.makeText(this, centeredText, Toast.LENGTH_SHORT).show();
    }


    /**
     * Decides what happens when the user asks to update the grill. Server mode and a local link
     * that is down only show a message. With a live local link, fine location must be granted
     * before UpdateGrillDialog opens. Request code 2 equals the ExplainPermissionDialog tag, which
     * onExplanationAccepted maps back to the same request.
     */
    private void startGrillUpdate(boolean force) {
        String message;

        // We are attempting to update a grill
        if(DataManager.getInstance().linkMode == 2) {
            // the app is in server mode
            message = getResources().getString(R.string.update_grill_server_mode);
        }
        else {
            // the app is in local mode
            if(RemoteManager.getInstance().isConnected()) {
                if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Explain/request location permission
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                        message = getResources().getString(R.string.location_explanation);
                        DialogFragment dialog = ExplainPermissionDialog.newInstance(message, 2);
                        dialog.setCancelable(false);
                        dialog.show(getSupportFragmentManager(), "fragment_explain_perm_dialog");
                    }
                    else ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        2);
                }
                else {
                    // The dialog's flag is true when grillModel equals "BG" or force is set.
                    // updateGrill passes false, so through that path only the model decides it.
                    UpdateGrillDialog dialog = UpdateGrillDialog.newInstance(DataManager.getInstance().grillModel.equals("BG") || force);
                    dialog.setCancelable(false);
                    dialog.show(getSupportFragmentManager(), "fragment_update_grill_dialog");
                }
                // Every live-link path returns here, so the general message below is shown only
                // for server mode or a link that is down.
                return;
            }
            else
                message = getResources().getString(R.string.update_grill_not_connected);
        }

        DialogFragment dialog = GeneralDialog.newInstance(message);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "fragment_general_dialog");
    }


    /**
     * Replaces any shown progress dialog with one showing the string promptId. It is
     * non-cancelable, so only dismissWifiProgress or onResume close it.
     */
    private void showWifiProgress(int promptId) {
        FragmentManager fm = getSupportFragmentManager();

        dismissWifiProgress();
        wifiProgressDialog = WifiProgressDialog.newInstance(appContext.getResources().getString(promptId));
        wifiProgressDialog.setCancelable(false);
        wifiProgressDialog.show(fm, "fragment_wifi_progress");
    }


    /**
     * Redraws the home controls from DataManager. powerState 1 and 3 count as powered on, 3 being
     * smoke mode, and powerState 2 shows fan mode.
     */
    private void refreshGrillUi() {
        String str;

        ImageButton powerButton = findViewById(R.id.powerButton);
        TextView grillTempDisplay = findViewById(R.id.grillTempDisplay);
        Button grillTempButton = findViewById(R.id.grillTempButton);
        TextView foodTemp1Display = findViewById(R.id.foodTemp1Display);
        TextView foodTemp1Label = findViewById(R.id.foodTemp1Label);
        Button foodTemp1Button = findViewById(R.id.foodTemp1Button);
        LinearLayout foodTemp2Layout = findViewById(R.id.foodTemp2Layout);
        TextView foodTemp2Label = findViewById(R.id.foodTemp2Label);
        TextView foodTemp2Display = findViewById(R.id.foodTemp2Display);
        Button foodTemp2Button = findViewById(R.id.foodTemp2Button);

        // powerButton is part of the home page. Until that page's view exists, findViewById
        // returns null and nothing is redrawn.
        if(powerButton == null)
            return;
        ((TextView) findViewById(R.id.grillTempLabel)).setText(celsius ? R.string.grill_temp_c : R.string.grill_temp_f);

        // probeType 3 shows the second probe row with numbered labels; any other value hides it
        // and uses the single-probe label.
        if(DataManager.getInstance().probeType == 3) {
            foodTemp2Layout.setVisibility(View.VISIBLE);
            foodTemp1Label.setText(getString(celsius ? R.string.food_temp1_c : R.string.food_temp1_f));
            foodTemp2Label.setText(getString(celsius ? R.string.food_temp2_c : R.string.food_temp2_f));
        } else {
            foodTemp2Layout.setVisibility(View.GONE);
            foodTemp1Label.setText(getString(celsius ? R.string.food_temp_c : R.string.food_temp_f));
        }

        TextView powerLabel = findViewById(R.id.powerLabel);
        // powerState 1 and 3 light the power button; 0, 2 and any other value draw it off.
        if(DataManager.getInstance().powerState == 1 || DataManager.getInstance().powerState == 3) {
            powerButton.setImageResource(R.drawable.gmg_power_on);
            powerLabel.setTextColor(ContextCompat.getColor(appContext, R.color.green));
        }
        else {
            powerButton.setImageResource(R.drawable.gmg_power_off);
            powerLabel.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
        }

        // Readings are shown as three zero-padded digits and a degree sign in the US locale. A
        // value of 75 from displayTemp becomes "075°", and the digits stay ASCII whatever the
        // device locale.
        str = String.format(Locale.US,
                "%03d\u00B0", DataManager.getInstance().displayTemp(DataManager.getInstance().grillTemp));
        grillTempDisplay.setText(str);

        // readings above the limit mean no probe value
        if(DataManager.getInstance().foodTemp1 <= DataManager.getInstance().probeReadingLimit) {
            str = String.format(Locale.US,
                    "%03d\u00B0", DataManager.getInstance().displayTemp(DataManager.getInstance().foodTemp1));
            foodTemp1Display.setText(str);
        } else {
            foodTemp1Display.setText(getString(R.string.empty_temp));
        }

        // The same limit rule applies to the second probe, even while its row is hidden.
        if(DataManager.getInstance().foodTemp2 <= DataManager.getInstance().probeReadingLimit) {
            str = String.format(Locale.US,
                    "%03d\u00B0", DataManager.getInstance().displayTemp(DataManager.getInstance().foodTemp2));
            foodTemp2Display.setText(str);
        } else {
            foodTemp2Display.setText(getString(R.string.empty_temp));
        }

        if (DataManager.getInstance().powerState == 1 || DataManager.getInstance().powerState == 3) {
            // In smoke mode the grill button shows grillTarget as a percentage, for example 45
            // shows "45%". In normal mode it shows grillTarget as a temperature.
            if (DataManager.getInstance().powerState == 3) {
                // newGrillTarget is reset to the confirmed target on each redraw while powered, so
                // it matches grillTarget until onTemperatureSet stores a new request.
                DataManager.getInstance().newGrillTarget = DataManager.getInstance().grillTarget;
                str = String.format(Locale.US, "%d%%", DataManager.getInstance().grillTarget);
                grillTempButton.setText(str);
                grillTempButton.setBackgroundResource(R.drawable.gmg_temperature_button_bg_selected);
            } else if (DataManager.getInstance().grillTarget == 0) {
                grillTempButton.setText(R.string.set);
                grillTempButton.setBackgroundResource(R.drawable.gmg_button_bg);
            } else {
                DataManager.getInstance().newGrillTarget = DataManager.getInstance().grillTarget;
                str = String.format(Locale.US,
                        "%03d\u00B0", DataManager.getInstance().displayTemp(DataManager.getInstance().grillTarget));
                grillTempButton.setText(str);
                grillTempButton.setBackgroundResource(R.drawable.gmg_temperature_button_bg_selected);
            }
            // Food targets of 0 count as unset, matching onTemperatureSet, which lets 0 through
            // without clamping.
            if (DataManager.getInstance().foodTarget1 != 0) {
                str = String.format(Locale.US,
                        "%03d\u00B0", DataManager.getInstance().displayTemp(DataManager.getInstance().foodTarget1));
                foodTemp1Button.setText(str);
                foodTemp1Button.setBackgroundResource(R.drawable.gmg_temperature_button_bg_selected);
            } else {
                foodTemp1Button.setText(R.string.set);
                foodTemp1Button.setBackgroundResource(R.drawable.gmg_button_bg);
            }
            if (DataManager.getInstance().foodTarget2 != 0) {
                str = String.format(Locale.US,
                        "%03d\u00B0", DataManager.getInstance().displayTemp(DataManager.getInstance().foodTarget2));
                foodTemp2Button.setText(str);
                foodTemp2Button.setBackgroundResource(R.drawable.gmg_temperature_button_bg_selected);
            } else {
                foodTemp2Button.setText(R.string.set);
                foodTemp2Button.setBackgroundResource(R.drawable.gmg_button_bg);
            }
        } else {
            // While off or in fan mode (powerState 2), each target button reads Set, even if
            // DataManager still holds targets.
            grillTempButton.setText(R.string.set);
            grillTempButton.setBackgroundResource(R.drawable.gmg_button_bg);

            foodTemp1Button.setText(R.string.set);
            foodTemp1Button.setBackgroundResource(R.drawable.gmg_button_bg);

            foodTemp2Button.setText(R.string.set);
            foodTemp2Button.setBackgroundResource(R.drawable.gmg_button_bg);
        }

        Button selectProfileButton = findViewById(R.id.selectProfileButton);
        ListView currentProfileListView = findViewById(R.id.currentProfileListView);
        LinearLayout profileNameLayout = findViewById(R.id.profileNameLayout);
        TextView grillFanModeView = findViewById(R.id.grillFanModeView);


        // Fan and smoke modes replace the profile area with a mode message. currentProfileIndex is
        // reset, so the adapter is rebuilt when a profile shows again.
        if(DataManager.getInstance().powerState == 2 || DataManager.getInstance().powerState == 3) {
            currentProfileIndex = -1;
            selectProfileButton.setVisibility(View.GONE);
            currentProfileListView.setVisibility(View.GONE);
            profileNameLayout.setVisibility(View.GONE);
            grillFanModeView.setVisibility(View.VISIBLE);

            String mode = (DataManager.getInstance().powerState == 3 ? getString(R.string.smoke_mode_active) : getString(R.string.fan_mode_active));

            grillFanModeView.setText(mode);
        } else {
            // An id outside the profile list, such as -1 after the selected profile was deleted,
            // counts as no selection and shows the select button.
            if (DataManager.getInstance().selectedProfileId < 0 || DataManager.getInstance().selectedProfileId >= DataManager.getInstance().profiles.size()) {
                currentProfileIndex = -1;
                selectProfileButton.setVisibility(View.VISIBLE);
                currentProfileListView.setVisibility(View.GONE);
                profileNameLayout.setVisibility(View.GONE);
                grillFanModeView.setVisibility(View.GONE);
            } else {
                selectProfileButton.setVisibility(View.GONE);
                currentProfileListView.setVisibility(View.VISIBLE);
                profileNameLayout.setVisibility(View.VISIBLE);
                grillFanModeView.setVisibility(View.GONE);

                Profile profile = DataManager.getInstance().profiles.get(DataManager.getInstance().selectedProfileId);

                TextView currentProfileNameText = findViewById(R.id.currentProfileName);
                currentProfileNameText.setText(profile.name);

                // A new selection builds a new adapter for that profile; the same selection only
                // asks the existing adapter to redraw.
                if (currentProfileIndex != DataManager.getInstance().selectedProfileId) {
                    profileAdapter = new CurrentProfileAdapter(MainActivity.this, profile);
                    currentProfileListView.setAdapter(profileAdapter);
                    currentProfileIndex = DataManager.getInstance().selectedProfileId;
                } else
                    profileAdapter.notifyDataSetChanged();
            }
        }

        // In server mode the connect button is the refresh button. A reported disconnect plays the
        // transition over 1500 ms, the posted task reverses it after the same delay, and the label
        // turns white; otherwise the plain green icon is shown.
        if(DataManager.getInstance().linkMode == 2) {
            ImageButton updateButton = findViewById(R.id.connectButton);
            TextView updateLabel = findViewById(R.id.connectLabel);
            int color;

            if(grillDisconnected) {
                updateButton.setImageDrawable(reloadDrawable);
                reloadDrawable.reverseTransition(1500);
                animationHandler.postDelayed(reverseReloadTask, 1500);
                color = ContextCompat.getColor(appContext, R.color.white);
            }
            else {
                updateButton.setImageResource(R.drawable.gmg_reload_icon);
                color = ContextCompat.getColor(appContext, R.color.green);
            }

            updateLabel.setTextColor(color);
        }
    }


    /**
     * Applies one countdown tick. An intent without extras is ignored. With extras, a missing
     * countdown reads as 0 and is handled as a finished timer.
     */
    private void handleTimerBroadcast(Intent i) {
        Bundle extras = i.getExtras();

        if(extras != null) {
            long countdown = i.getLongExtra("countdown", 0);
            TextView duration = findViewById(R.id.timerDisplay);
            duration.setText(GrillUtils.formatDuration(countdown));

            // Kept in timerRemaining, so a later stop in toggleTimer saves the last tick as
            // durationLeft.
            timerRemaining = countdown;
            // The countdown has finished
            if(countdown == 0) {
                ImageButton toggleTimerButton = findViewById(R.id.toggleTimerButton);
                toggleTimerButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_control_start_icon));
                Button setTimerButton = findViewById(R.id.setTimerButton);
                setTimerButton.setEnabled(true);
                setTimerButton.setAlpha(1f);
                // The timer service is stopped as soon as a tick reports zero, and the set button
                // is enabled again.
                stopService(new Intent(MainActivity.this, TimerService.class));
                timerRunning = false;
            }
        }
    }


    @Override
    public void onDurationSelected(long duration) {
        // Only stores and shows the new duration; the countdown starts later through toggleTimer.
        timerRemaining = duration;
        TextView timerDisplay = findViewById(R.id.timerDisplay);
        timerDisplay.setText(GrillUtils.formatDuration(timerRemaining));

        // Saves the new duration as not running, with the pause stamp cleared. onResume and
        // restoreHomePanel restore the timer from these keys.
        prefs.edit()
            .putLong("durationLeft", duration)
            .putLong("timerTimePaused", 0)
            .putBoolean("timerRunning", false)
        .apply();
    }


    /**
     * Turns the grill on. In server mode it sends message code 2 to the background service.
     * Locally it dims and disables the power button and sends command 101, whose reply in
     * MessageHandler enables the button again whether or not the grill answered.
     */
    @Override
    public void onTurnOn() {
        if(DataManager.getInstance().linkMode == 2) {
            Message msg = Message.obtain(null, 2);

            try {
                backgroundMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            ImageButton powerButton = findViewById(R.id.powerButton);
            powerButton.setAlpha(0.5f);
            powerButton.setEnabled(false);
            RemoteManager.getInstance().sendAsync(101, this, commandHandler);
        }
    }


    /**
     * Same pattern for turning off: code 3 in server mode, command 103 locally.
     */
    @Override
    public void onTurnOff() {
        if(DataManager.getInstance().linkMode == 2) {
            Message msg = Message.obtain(null, 3);

            try {
                backgroundMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            ImageButton powerButton = findViewById(R.id.powerButton);
            powerButton.setAlpha(0.5f);
            powerButton.setEnabled(false);
            RemoteManager.getInstance().sendAsync(103, this, commandHandler);
            // grillTarget is cleared as soon as the command is sent, without waiting for the reply.
            DataManager.getInstance().grillTarget = 0;
        }
    }


    /**
     * Smoke-mode start: code 8 in server mode, command 109 locally. A reply to 109 sets powerState
     * to 3.
     */
    @Override
    public void onTurnOnWithSmoke() {
        if(DataManager.getInstance().linkMode == 2) {
            Message msg = Message.obtain(null, 8);

            try {
                backgroundMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            ImageButton powerButton = findViewById(R.id.powerButton);
            powerButton.setAlpha(0.5f);
            powerButton.setEnabled(false);
            RemoteManager.getInstance().sendAsync(109, this, commandHandler);
        }
    }


    /**
     * Sends a new target; selector 1 is the grill, 2 the first probe and 3 the second. Server mode
     * passes temperature and selector unchanged in arg1 and arg2. Locally the value is clamped and
     * stored in DataManager, since sendAsync receives only the command code.
     */
    @Override
    public void onTemperatureSet(int temperature, int selector) {
        if(DataManager.getInstance().linkMode == 2) {
            Message msg = Message.obtain(null, 4);
            msg.arg1 = temperature;
            msg.arg2 = selector;

            try {
                backgroundMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            int command = 100;

            // For the grill, smoke mode clamps to the fan speed range and other modes to the grill
            // range. Example: with minGrillTemp 150 and maxGrillTemp 500, a request of 100 is sent
            // as 150 and 600 as 500.
            if(selector == 1) {
                if(DataManager.getInstance().powerState == 3) {
                    temperature = Math.max(temperature, DataManager.getInstance().minFanSpeed);
                    temperature = Math.min(temperature, DataManager.getInstance().maxFanSpeed);
                }
                else {
                    temperature = Math.max(temperature, DataManager.getInstance().minGrillTemp);
                    temperature = Math.min(temperature, DataManager.getInstance().maxGrillTemp);
                }
                // Held until reply 100 arrives. On success MessageHandler copies newGrillTarget
                // into grillTarget.
                DataManager.getInstance().newGrillTarget = temperature;
            }
            else {
                // Zero passes unchanged. Any other value below minFoodTemp is raised to it, and
                // values above maxFoodTemp are capped.
                if (temperature < DataManager.getInstance().minFoodTemp && temperature != 0)
                    temperature = DataManager.getInstance().minFoodTemp;
                else if (temperature > DataManager.getInstance().maxFoodTemp)
                    temperature = DataManager.getInstance().maxFoodTemp;
                // Unlike the grill target, food targets are written to DataManager before the
                // reply arrives; a missing reply only shows a toast.
                if (selector == 2) {
                    DataManager.getInstance().foodTarget1 = temperature;
                    command = 107;
                } else if (selector == 3) {
                    DataManager.getInstance().foodTarget2 = temperature;
                    command = 108;
                } else
                    return;
            }

            // Reached only for selectors 1 to 3; any other selector has already returned without
            // sending.
            RemoteManager.getInstance().sendAsync(command, this, commandHandler);

        }
    }


    /**
     * Deletes the profile at index profileID and keeps ids equal to list positions. Example: with
     * ids 0 to 3, deleting 1 lowers the ids at positions 1 to 3 to 0, 1 and 2, then removes
     * position 1, leaving 0, 1, 2. A selected id of 3 becomes 2, 1 becomes -1, and 0 stays.
     * Out-of-range ids do nothing.
     */
    @Override
    public void onDeleteProfile(int profileID) {
        if (profileID >= 0 && profileID < DataManager.getInstance().profiles.size()) {
            // Move up all profiles after this one
            for (int i = profileID; i < DataManager.getInstance().profiles.size(); i++) {
                DataManager.getInstance().profiles.get(i).id--;
            }
            // delete profile
            DataManager.getInstance().profiles.remove(profileID);
            // The selection follows its profile's new id; deleting the selected one clears it.
            int selected = DataManager.getInstance().selectedProfileId;
            if (selected >= profileID) DataManager.getInstance().setSelectedProfile(selected == profileID ? -1 : selected - 1);
            // save profiles and refresh the profile list
            DataManager.getInstance().saveProfiles(getApplicationContext());
            // The profiles page is looked up by the tag FragmentPagerAdapter gives it:
            // android:switcher: plus the pager id and position 1.
            String name = pagerAdapter.fragmentTag(pager.getId(), 1);
            ((ProfilesFragment) getSupportFragmentManager()
                .findFragmentByTag(name))
                .refreshList();
        }
    }


    /**
     * The adjustment travels through DataManager.newTempAdjustment because sendAsync carries only
     * command 123. The reply only reports a missing answer.
     */
    @Override
    public void onAdjustmentSet(int adjustment) {
        DataManager.getInstance().newTempAdjustment = adjustment;
        RemoteManager.getInstance().sendAsync(123, this, commandHandler);
    }


    @Override
    public void updateGrill() {
        startGrillUpdate(false);
    }


    /**
     * The chosen firmware is stored for command 120. Its reply shows a toast and reconnects.
     */
    @Override
    public void onFirmwareSelected(String firmware) {
        DataManager.getInstance().selectedFirmware = firmware;
        RemoteManager.getInstance().sendAsync(120, this, commandHandler);
    }


    /**
     * Only asks the background service to leave, with code 7. The local switch happens when the
     * service answers with a leaveServerMode broadcast, handled by backgroundReceiver.
     */
    @Override
    public void onLeaveServerMode() {
        Message msg = Message.obtain(null, 7);
        try {
            backgroundMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * tag is the permission request ExplainPermissionDialog was opened for: 1 camera, 2 fine
     * location, 3 notifications. The same numbers serve as the request codes. Tag 3 does nothing
     * below API 33, where that permission does not exist.
     */
    @Override
    public void onExplanationAccepted(int tag) {
        switch (tag) {
            case 1:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);

                break;
            case 2:
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);

                break;
            case 3:
                if(Build.VERSION.SDK_INT >= 33)
                    ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3);

                break;
            default:
                Log.e("PERMISSION ERROR", "Unknown Permission Tag from ExplainPermissionDialog");
        }
    }


    /**
     * Opens the address choice only while not connected; the dialog continues through onConnect.
     */
    @Override
    public void connect() {
        if(!grillConnected) {
            FragmentManager fm = getSupportFragmentManager();
            DialogFragment dialog = IpSelectDialog.newInstance();
            dialog.show(fm, "fragment_ip_select_dialog");
        }
    }


    /**
     * connectButtonPressed does not read its view argument, so null is passed.
     */
    @Override
    public void onConnect() {
        connectButtonPressed(null);
    }


    /**
     * Answer to the password dialog opened on progress 6. The password is saved encrypted, then
     * sent in the wifiPassword bundle entry with message code 1 to the monitor service.
     */
    @Override
    public void onPasswordEntered(String ssid, String password) {
        saveEncryptedCredential(ssid, password);
        Bundle bundle = new Bundle();
        bundle.putString("wifiPassword", password);

        Message msg = Message.obtain(null, 1);
        msg.setData(bundle);

        try {
            monitorMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e("MainActivity", e.getLocalizedMessage());
        }
    }


    /**
     * Clears the guard, so the next Wi-Fi error can open a dialog again.
     */
    @Override
    public void onDismissClicked() {
        wifiErrorShown = false;
    }


    /**
     * Declining the password shows a message and calls connectButtonPressed, which in local mode
     * with grillConnected true stops the monitor service and resets the panel.
     */
    @Override
    public void onPasswordCancelled() {
        FragmentManager fm = getSupportFragmentManager();
        String message = getResources().getString(R.string.password_declined);

        DialogFragment dialog = GeneralDialog.newInstance(message);
        dialog.setCancelable(false);
        dialog.show(fm, "fragment_general_dialog");
        connectButtonPressed(findViewById(R.id.connectButton));
    }


    /**
     * The same ending applies when no grill is chosen from the list.
     */
    @Override
    public void onCancel() {
        String message = getResources().getString(R.string.no_grill_selected);
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment dialog = GeneralDialog.newInstance(message);
        dialog.setCancelable(false);
        dialog.show(fm, "fragment_general_dialog");
        connectButtonPressed(findViewById(R.id.connectButton));
    }


    @Override
    public void onConfirm(String ssid, String password, boolean force) {
        saveEncryptedCredential(ssid, password);
        // The server host is fixed. wifiSsid and wifiPassword carry the network and password for
        // commands 114 and 120.
        DataManager.getInstance().serverHost = "203.0.113.10";
        DataManager.getInstance().wifiSsid = ssid;
        DataManager.getInstance().wifiPassword = password;
        // The update starts at once when forced, when firmwareVersion is empty, or when
        // firmwareType is -1. Otherwise the firmware must be picked first, which later sends 120.
        if (force || DataManager.getInstance().firmwareVersion.equalsIgnoreCase("") || DataManager.getInstance().firmwareType == -1)
            RemoteManager.getInstance().sendAsync(114, this, commandHandler);
        else {
            FragmentManager fm = getSupportFragmentManager();
            DialogFragment dialog = SelectFirmwareDialog.newInstance();
            dialog.setCancelable(false);
            dialog.show(fm, "fragment_select_firmware_dialog");
        }

        // Buttons are redrawn right after the request; the connection state changes only when
        // MessageHandler handles the reply.
        updateConnectButton();
        updateWifiSettingsButton();
    }


    /**
     * Sends the chosen grill id in the grillID bundle entry with message code 2 to the monitor
     * service.
     */
    @Override
    public void onGrillSelected(String grillID) {
        Bundle bundle = new Bundle();
        bundle.putString("grillID", grillID);

        Message msg = Message.obtain(null, 2);
        msg.setData(bundle);

        try {
            monitorMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e("MainActivity", e.getLocalizedMessage());
        }
    }


    /**
     * Stores the network for command 115, whose reply makes MessageHandler call enterServerMode.
     */
    @Override
    public void onWifiSelected(String wifiSSID, String wifiPassword) {
        saveEncryptedCredential(wifiSSID, wifiPassword);
        DataManager.getInstance().wifiSsid = wifiSSID;
        DataManager.getInstance().wifiPassword = wifiPassword;
        RemoteManager.getInstance().sendAsync(115, this, commandHandler);
    }


    /**
     * Stores the network for command 116, whose reply reconnects through connectButtonPressed.
     */
    @Override
    public void onConnect(String wifiSSID, String wifiPassword) {
        saveEncryptedCredential(wifiSSID, wifiPassword);
        DataManager.getInstance().wifiSsid = wifiSSID;
        DataManager.getInstance().wifiPassword = wifiPassword;
        RemoteManager.getInstance().sendAsync(116, this, commandHandler);
        updateConnectButton();
        updateWifiSettingsButton();
    }


    /**
     * When importProfile returns false, nothing is saved and a long toast reports the failure.
     */
    @Override
    public void onImportProfile(JSONObject profile) {
        if(DataManager.getInstance().importProfile(profile)) {
            DataManager.getInstance().saveProfiles(this);
            // TabsAdapter keeps page 1 whether it built it or found it restored.
            pagerAdapter.profilesFragment.refreshList();
        }
        else {
            Toast.makeText(
                this,
                R.string.import_profile_error,
            Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Opens the about screen, sliding it in from the right while this one holds.
     */
    public void aboutGMGButtonPressed(View view) {
        startActivity(new Intent(this, AboutGMGActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }


    /**
     * Opens the app support screen with the same slide transition.
     */
    public void appSupportButtonPressed(View view) {
        startActivity(new Intent(this, AppSupportActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }


    /**
     * Handles the connect or refresh button. On API 33 and above the notification permission comes
     * first: without it, the tap only explains or requests it and nothing connects. In server mode
     * the tap asks the background service to refresh, starting it again first if it has stopped.
     * Locally the tap toggles, starting the monitor service when not connected and stopping it
     * when connected.
     */
    public void connectButtonPressed(View view) {
        String message;

        if(Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                message = getResources().getString(R.string.notification_explanation);
                DialogFragment dialog = ExplainPermissionDialog.newInstance(message, 3);
                dialog.setCancelable(false);
                dialog.show(getSupportFragmentManager(), "fragment_explain_perm_dialog");
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3);
        }
        else if(DataManager.getInstance().linkMode == 2) {
            // If the background service is gone, it is started and bound again and the user is
            // told to retry, because messages cannot be sent until onServiceConnected sets
            // backgroundMessenger.
            if(!isServiceRunning(ParseBackgroundService.class)) {
                Intent i = new Intent(MainActivity.this, ParseBackgroundService.class);
                startService(i);
                backgroundBound = (bindService(i, backgroundConnection, BIND_AUTO_CREATE));
                Toast.makeText(this, R.string.refresh_error, Toast.LENGTH_SHORT).show();
                return;
            }
            // Message code 1 asks the background service for a refresh.
            Message msg = Message.obtain(null, 1);

            try {
                backgroundMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("MainActivity", e.getLocalizedMessage());
            }
        }
        else {
            // In local mode, every tap recomputes linkMode. It becomes 0 when the connection host
            // equals the fixed address compared here, and 1 otherwise. The monitor receiver calls
            // fetchExternalIp only while linkMode is not 0.
            DataManager.getInstance().linkMode = ConnectionManager.getInstance().host.equals(getString(R.string.grill_access_point)) ? 0 : 1;

            if (!grillConnected) {
                // Start services
                if (isServiceRunning(GrillMonitorService.class))
                    stopService(new Intent(this, GrillMonitorService.class));
                // A monitor service that is still running is stopped first, so each connect begins
                // with a fresh start of the service.
                Intent intent = new Intent(this, GrillMonitorService.class);
                startService(intent);
                // grillConnected is set right after the bind request, before the grill answers;
                // the progress and error broadcasts then report the result.
                monitorBound = (bindService(intent, monitorConnection, BIND_AUTO_CREATE));
                grillConnected = true;
                ImageButton connectButton = findViewById(R.id.connectButton);
                TextView connectLabel = findViewById(R.id.connectLabel);
                connectButton.setImageResource(R.drawable.gmg_wifi_on);
                connectLabel.setTextColor(ContextCompat.getColor(appContext, R.color.green));
            } else {
                // Disconnect path: the service is unbound only if bound, then stopped.
                if (isServiceRunning(GrillMonitorService.class)) {
                    if (monitorBound) {
                        unbindService(monitorConnection);
                        monitorBound = false;
                    }
                    stopService(new Intent(this, GrillMonitorService.class));
                }
                // No longer connected - Update buttons
                resetToDisconnectedUi();
            }
        }
    }


    /**
     * Opens the profile editor with the same slide transition.
     */
    public void createProfileButtonPressed(View view) {
        startActivity(new Intent(this, ProfileViewActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }


    /**
     * Selects the off button of the shared settings row. In server mode that row is repeat alerts,
     * so repeatAlerts is written instead of enableMultipleGrills, and no service is restarted.
     */
    public void disableMultipleGrills(View view) {
        ImageButton enableMultipleGrillsButton = findViewById(R.id.enableMultipleGrillsButton);
        ImageButton disableMultipleGrillsButton = findViewById(R.id.disableMultipleGrillsButton);

        // Padding is read before the background change and put back after it, because a background
        // resource with its own padding replaces the view's padding.
        int px = enableMultipleGrillsButton.getPaddingBottom();

        enableMultipleGrillsButton.setBackgroundResource(R.drawable.gmg_button_bg);
        enableMultipleGrillsButton.setPadding(px, px, px, px);
        disableMultipleGrillsButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
        disableMultipleGrillsButton.setPadding(px, px, px, px);

        if(DataManager.getInstance().linkMode == 2) {
            prefs.edit().putBoolean("repeatAlerts", false).apply();
        } else {
            prefs.edit().putBoolean("enableMultipleGrills", false).apply();

            // Restart and re-bind the monitor service if it is running
            if (isServiceRunning(GrillMonitorService.class)) {
                if (monitorBound) {
                    unbindService(monitorConnection);
                    monitorBound = false;
                }
                stopService(new Intent(this, GrillMonitorService.class));
                Intent intent = new Intent(this, GrillMonitorService.class);
                startService(intent);
                monitorBound = (bindService(intent, monitorConnection, BIND_AUTO_CREATE));
            }
        }
    }


    /**
     * Turns profile notifications off in enableProfileNotifications and, while the monitor service
     * runs, stops, starts and binds it again.
     */
    public void disableNotifications(View view) {
        ImageButton enableNotificationsButton = findViewById(R.id.enableNotificationsButton);
        ImageButton disableNotificationsButton = findViewById(R.id.disableNotificationsButton);

        int px = enableNotificationsButton.getPaddingBottom();

        enableNotificationsButton.setBackgroundResource(R.drawable.gmg_button_bg);
        enableNotificationsButton.setPadding(px, px, px, px);
        disableNotificationsButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
        disableNotificationsButton.setPadding(px, px, px, px);

        prefs.edit().putBoolean("enableProfileNotifications", false).apply();

        // Restart and re-bind the monitor service if it is running
        if (isServiceRunning(GrillMonitorService.class)) {
            if (monitorBound) {
                unbindService(monitorConnection);
                monitorBound = false;
            }
            stopService(new Intent(this, GrillMonitorService.class));
            Intent intent = new Intent(this, GrillMonitorService.class);
            startService(intent);
            monitorBound = (bindService(intent, monitorConnection, BIND_AUTO_CREATE));
        }
    }


    /**
     * Puts the profiles page into edit mode: the pressed edit button hides and the save button
     * appears. The page is found by its pager tag and cast to ProfilesFragment. The offscreen
     * limit of 3 keeps all four pages alive once built, so the lookup finds it after the pager has
     * built it.
     */
    public void editButtonPressed(View view) {
        Button saveButton;

        view.setVisibility(View.INVISIBLE);
        saveButton = findViewById(R.id.saveButton);
        saveButton.setVisibility(View.VISIBLE);
        String name = pagerAdapter.fragmentTag(pager.getId(), 1);
        ((ProfilesFragment) getSupportFragmentManager()
                .findFragmentByTag(name))
                .startEditing();
    }


    /**
     * Mirror of disableMultipleGrills. In server mode it sets repeatAlerts to true; otherwise it
     * sets enableMultipleGrills to true and restarts the monitor service in the same way.
     */
    public void enableMultipleGrills(View view) {
        ImageButton enableMultipleGrillButton = findViewById(R.id.enableMultipleGrillsButton);
        ImageButton disableMultipleGrillButton = findViewById(R.id.disableMultipleGrillsButton);

        int px = enableMultipleGrillButton.getPaddingBottom();

        enableMultipleGrillButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
        enableMultipleGrillButton.setPadding(px, px, px, px);
        disableMultipleGrillButton.setBackgroundResource(R.drawable.gmg_button_bg);
        disableMultipleGrillButton.setPadding(px, px, px, px);

        if(DataManager.getInstance().linkMode == 2) {
            prefs.edit().putBoolean("repeatAlerts", true).apply();
        } else {
            prefs.edit().putBoolean("enableMultipleGrills", true).apply();

            // Restart and re-bind the monitor service if it is running
            if (isServiceRunning(GrillMonitorService.class)) {
                if (monitorBound) {
                    unbindService(monitorConnection);
                    monitorBound = false;
                }
                stopService(new Intent(this, GrillMonitorService.class));
                Intent intent = new Intent(this, GrillMonitorService.class);
                startService(intent);
                monitorBound = (bindService(intent, monitorConnection, BIND_AUTO_CREATE));
            }
        }
    }


    /**
     * Mirror of disableNotifications, with enableProfileNotifications set to true.
     */
    public void enableNotifications(View view) {
        ImageButton enableNotificationsButton = findViewById(R.id.enableNotificationsButton);
        ImageButton disableNotificationsButton = findViewById(R.id.disableNotificationsButton);

        int px = enableNotificationsButton.getPaddingBottom();

        enableNotificationsButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
        enableNotificationsButton.setPadding(px, px, px, px);
        disableNotificationsButton.setBackgroundResource(R.drawable.gmg_button_bg);
        disableNotificationsButton.setPadding(px, px, px, px);

        prefs.edit().putBoolean("enableProfileNotifications", true).apply();

        // Unbinding before the stop and binding after the start keep monitorBound in step with the
        // live binding.
        if (isServiceRunning(GrillMonitorService.class)) {
            if (monitorBound) {
                unbindService(monitorConnection);
                monitorBound = false;
            }
            stopService(new Intent(this, GrillMonitorService.class));
            Intent intent = new Intent(this, GrillMonitorService.class);
            startService(intent);
            monitorBound = (bindService(intent, monitorConnection, BIND_AUTO_CREATE));
        }
    }


    /**
     * Opens the food target dialog for selector 2 when the grill passes ensureGrillConnected and
     * is on or smoking; otherwise it explains that the grill is off. The chosen value returns
     * through onTemperatureSet.
     */
    public void foodTemp1ButtonPressed(View view) {
        DialogFragment dialog;
        String tag;

        if(ensureGrillConnected()) {
            if (DataManager.getInstance().powerState == 1 || DataManager.getInstance().powerState == 3) {
                dialog = SetTemperatureDialog.newInstance(2);
                tag = "fragment_set_temperature_dialog";
            } else {
                String message = getResources().getString(R.string.grill_not_on);
                dialog = GeneralDialog.newInstance(message);
                dialog.setCancelable(false);
                tag = "fragment_general_dialog";
            }

            dialog.show(getSupportFragmentManager(), tag);
        }
    }


    /**
     * Same flow for the second probe, with selector 3.
     */
    public void foodTemp2ButtonPressed(View view) {
        DialogFragment dialog;
        String tag;

        if(ensureGrillConnected()) {
            if (DataManager.getInstance().powerState == 1 || DataManager.getInstance().powerState == 3) {
                dialog = SetTemperatureDialog.newInstance(3);
                tag = "fragment_set_temperature_dialog";
            } else {
                String message = getResources().getString(R.string.grill_not_on);
                dialog = GeneralDialog.newInstance(message);
                dialog.setCancelable(false);
                tag = "fragment_general_dialog";
            }

            dialog.show(getSupportFragmentManager(), tag);
        }
    }


    /**
     * Opens the grill support screen with the same slide transition.
     */
    public void grillSupportButtonPressed(View view) {
        startActivity(new Intent(this, GrillSupportActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }


    /**
     * Same flow for the grill target with selector 1. In smoke mode, onTemperatureSet clamps the
     * value to the fan speed range.
     */
    public void grillTempButtonPressed(View view) {
        DialogFragment dialog;
        String tag;

        if(ensureGrillConnected()) {
            if (DataManager.getInstance().powerState == 1 || DataManager.getInstance().powerState == 3) {
                dialog = SetTemperatureDialog.newInstance(1);
                tag = "fragment_set_temperature_dialog";
            } else {
                String message = getResources().getString(R.string.grill_not_on);
                dialog = GeneralDialog.newInstance(message);
                dialog.setCancelable(false);
                tag = "fragment_general_dialog";
            }

            dialog.show(getSupportFragmentManager(), tag);
        }
    }


    /**
     * Settings page callback. Only the non-default states are drawn here: Celsius selected and
     * notifications off. Missing multiple-grills and repeat-alerts preferences are seeded with
     * false and true, the same defaults their readers use, before updateWifiSettingsButton draws
     * the shared row.
     */
    @Override
    public void refresh() {
        // Reconfigure the Settings fragment to reflect configuration stored in Shared Preferences
        if (celsius = prefs.getBoolean("isCelsius", false)) {
            // The if condition also assigns celsius from isCelsius, so the flag is updated even
            // when this branch is skipped.
            ImageButton tempChangeToFButton = findViewById(R.id.tempFahrenheitButton);
            ImageButton tempChangeToCButton = findViewById(R.id.tempCelsiusButton);

            int px = tempChangeToFButton.getPaddingBottom();

            tempChangeToFButton.setBackgroundResource(R.drawable.gmg_button_bg);
            tempChangeToFButton.setPadding(px, px, px, px);
            tempChangeToCButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
            tempChangeToCButton.setPadding(px, px, px, px);
        }
        if (!prefs.getBoolean("enableProfileNotifications", true)) {
            ImageButton enableNotificationsButton = findViewById(R.id.enableNotificationsButton);
            ImageButton disableNotificationsButton = findViewById(R.id.disableNotificationsButton);

            int px = enableNotificationsButton.getPaddingBottom();

            enableNotificationsButton.setBackgroundResource(R.drawable.gmg_button_bg);
            enableNotificationsButton.setPadding(px, px, px, px);
            disableNotificationsButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
            disableNotificationsButton.setPadding(px, px, px, px);
        }
        if(!prefs.contains("enableMultipleGrills"))
            prefs.edit().putBoolean("enableMultipleGrills", false).apply();
        if(!prefs.contains("repeatAlerts"))
            prefs.edit().putBoolean("repeatAlerts", true).apply();

        updateWifiSettingsButton();
    }


    /**
     * Tab buttons move the pager only when another page is showing; the page listener in onCreate
     * redraws the tab icons.
     */
    public void homeTabPressed(View view) {
        if (pager.getCurrentItem() != 0)
            pager.setCurrentItem(0);
    }


    public void profilesTabPressed(View view) {
        if (pager.getCurrentItem() != 1)
            pager.setCurrentItem(1);
    }


    public void powerButtonPressed(View view) {
        if (ensureGrillConnected()) {
            // A grill that is on (1) or smoking (3) is offered turning off (mode 2), any other
            // turning on (mode 1).
            int powerState = DataManager.getInstance().powerState;
            DialogFragment dialog = OnOffDialog.newInstance(powerState == 1 || powerState == 3 ? 2 : 1);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "fragment_on_off_dialog");
        }
    }


    public void recipesTabPressed(View view) {
        if (pager.getCurrentItem() != 2)
            pager.setCurrentItem(2);
    }


    /**
     * Resets the display and the kept time only while the stopwatch is stopped; a running
     * stopwatch keeps counting.
     */
    public void resetStopwatch(View view) {
        if(!stopwatchRunning) {
          Chronometer stopwatchDisplay = findViewById(R.id.stopwatchDisplay);
            stopwatchDisplay.setBase(SystemClock.elapsedRealtime());
            stopwatchElapsed = 0;
            stopwatchDisplay.setText(R.string.zero_time);
        }
    }


    /**
     * Ends profile editing: the save button hides, the edit button shows and the profiles page's
     * finishEditing runs.
     */
    public void saveButtonPressed(View view) {
        Button editButton;

        view.setVisibility(View.INVISIBLE);
        editButton = findViewById(R.id.editButton);
        editButton.setVisibility(View.VISIBLE);
        String name = pagerAdapter.fragmentTag(pager.getId(), 1);
        ((ProfilesFragment) getSupportFragmentManager()
                .findFragmentByTag(name))
                .finishEditing();
    }


    /**
     * Jumps to the profiles page so a profile can be chosen there.
     */
    public void selectProfileButtonPressed(View view) {
        pager.setCurrentItem(1);
    }


    /**
     * Opens the duration picker only while the timer is stopped; the result comes back through
     * onDurationSelected.
     */
    public void setTimer(View view) {
        if(!timerRunning) {
            FragmentManager fm = getSupportFragmentManager();
            SetDurationDialog dialog = new SetDurationDialog();
            dialog.show(fm, "fragment_set_duration");
        }
    }


    /**
     * The shared settings row is redrawn on a tab tap as well as by the page listener for position
     * 3.
     */
    public void settingsTabPressed(View view) {
        if (pager.getCurrentItem() != 3) {
            pager.setCurrentItem(3);
            updateWifiSettingsButton();
        }
    }


    public void tempAdjustButtonPressed(View view) {
        FragmentManager fm = getSupportFragmentManager();
        String message;
        DialogFragment dialog;
        // tag starts as the general dialog tag; only the adjustment dialog sets its own.
        String tag = "fragment_general_dialog";

        // The checks run in order. A remote link must be up, then firmware options win when
        // apiVersion is 1 or more, then board 2 is refused, and the adjustment dialog needs a
        // tempAdjustment other than -1.
        if(!RemoteManager.getInstance().isConnected()) {
            message = getResources().getString(R.string.error_adjustment_not_connected);
            dialog = GeneralDialog.newInstance(message);
            dialog.setCancelable(false);
        }
        else if(DataManager.getInstance().apiVersion >= 1) {
            startActivity(new Intent(MainActivity.this, FirmwareOptionsActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
            return;
        }
        else if (DataManager.getInstance().boardType == 2){
            message = getResources().getString(R.string.firmware_options_not_supported);
            dialog = GeneralDialog.newInstance(message);
            dialog.setCancelable(false);
            tag = "fragment_general_dialog";
        } else if(DataManager.getInstance().tempAdjustment != -1) {
            // SetAdjustmentDialog2 returns through onAdjustmentSet, which sends command 123.
            dialog = SetAdjustmentDialog2.newInstance();
            dialog.setCancelable(false);
            tag = "fragment_set_adjustment_dialog";
        }
        else {
            message = getResources().getString(R.string.error_adjustment_not_detected);
            dialog = GeneralDialog.newInstance(message);
            dialog.setCancelable(false);
        }

        dialog.show(fm, tag);
    }


    public void tempChangeToC(View view) {
        if (!celsius) {
            celsius = true;
            // useCelsius is 1 while Celsius is selected and 0 for Fahrenheit. onCreate maps the
            // isCelsius preference the same way.
            DataManager.getInstance().useCelsius = 1;

            //update button
            ImageButton tempChangeToFButton = findViewById(R.id.tempFahrenheitButton);
            ImageButton tempChangeToCButton = findViewById(R.id.tempCelsiusButton);

            int px = tempChangeToFButton.getPaddingBottom();

            tempChangeToFButton.setBackgroundResource(R.drawable.gmg_button_bg);
            tempChangeToFButton.setPadding(px, px, px, px);
            tempChangeToCButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
            tempChangeToCButton.setPadding(px, px, px, px);

            //update labels on the grill controls tab
            TextView grillTempLabel = findViewById(R.id.grillTempLabel);
            TextView foodTemp1Label = findViewById(R.id.foodTemp1Label);
            TextView foodTemp2Label = findViewById(R.id.foodTemp2Label);
            // When connected, refreshGrillUi rewrites the labels and redraws readings and targets
            // through displayTemp; otherwise only the three labels change.
            if (grillConnected) {
                refreshGrillUi();
            } else {
                grillTempLabel.setText(R.string.grill_temp_c);
                foodTemp1Label.setText(R.string.food_temp_c);
                foodTemp2Label.setText(R.string.food_temp2_c);
            }

            // The preference is written last; onCreate, refresh and restoreHomePanel read it back.
            prefs.edit().putBoolean("isCelsius", true).apply();
        }
    }


    /**
     * Mirror of tempChangeToC: celsius and useCelsius are cleared and the Fahrenheit labels are
     * used.
     */
    public void tempChangeToF(View view) {
        if (celsius) {
            celsius = false;
            DataManager.getInstance().useCelsius = 0;

            //update button
            ImageButton tempChangeToFButton = findViewById(R.id.tempFahrenheitButton);
            ImageButton tempChangeToCButton = findViewById(R.id.tempCelsiusButton);

            int px = tempChangeToFButton.getPaddingBottom();

            tempChangeToFButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
            tempChangeToFButton.setPadding(px, px, px, px);
            tempChangeToCButton.setBackgroundResource(R.drawable.gmg_button_bg);
            tempChangeToCButton.setPadding(px, px, px, px);

            //update labels on the grill controls tab
            TextView grillTempLabel = findViewById(R.id.grillTempLabel);
            TextView foodTemp1Label = findViewById(R.id.foodTemp1Label);
            TextView foodTemp2Label = findViewById(R.id.foodTemp2Label);
            if (grillConnected) {
                refreshGrillUi();
            } else {
                grillTempLabel.setText(R.string.grill_temp_f);
                foodTemp1Label.setText(R.string.food_temp_f);
                foodTemp2Label.setText(R.string.food_temp2_f);
            }

            prefs.edit().putBoolean("isCelsius", false).apply();
        }
    }

    public void wifiSettingsButtonPressed(View view) {
        DialogFragment dialog;
        // The roles follow updateWifiSettingsButton: entering server mode while connected locally
        // with linkMode 1, leaving it with linkMode 2, and the grill's Wi-Fi settings otherwise.
        // Entering and the Wi-Fi settings wait for a grill that answers (leaving always passes).
        if (!ensureGrillConnected())
            return;
        else if ((grillConnected && DataManager.getInstance().linkMode == 1) || DataManager.getInstance().linkMode == 2)
            dialog = ServerModeDialog.newInstance();
        else
            dialog = WifiSettingsDialog.newInstance();
        // Both roles share one dialog tag, and neither dialog can be cancelled by tapping outside.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "fragment_wifi_settings_dialog");
    }

    /**
     * On the recipes page the back key goes to that page's own handler. Everywhere else the task
     * moves to the background instead of finishing the activity.
     */
    @Override
    public void onBackPressed() {
        if(pager != null && pagerAdapter != null && pagerAdapter.recipesFragment != null)
            if(pager.getCurrentItem() == 2) {
                pagerAdapter.recipesFragment.handleBack();
                return;
            }

        moveTaskToBack(true);
    }


    /**
     * Builds the screen. appContext must be set before initReloadAnimation, which reads it, and
     * prefs must be open before the unit and warning flags are read. The pager keeps all four
     * pages, and a monitor service left running without a live RemoteManager link is stopped
     * before any launch link is handled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appContext = this;
        initReloadAnimation();

        FontUtil.applyFont(this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.ttf");

        getWindow().getDecorView().setBackgroundResource(R.drawable.gmg_bg);

        // useCelsius follows isCelsius as 1 or 0 before any page draws a temperature.
        prefs = getSharedPreferences("com.solvotix.main.ui", MODE_PRIVATE);
        if (prefs.getBoolean("isCelsius", false))
            DataManager.getInstance().useCelsius = 1;
        else
            DataManager.getInstance().useCelsius = 0;
        warningAccepted = prefs.getBoolean("acceptedWarning2", false);
        // Only acceptedWarning2 is read; a leftover acceptedWarning entry is deleted.
        if (prefs.contains("acceptedWarning"))
            prefs.edit().remove("acceptedWarning").apply();

        homeTabButton = findViewById(R.id.homeTab);
        profilesTabButton = findViewById(R.id.profilesTab);
        recipesTabButton = findViewById(R.id.recipesTab);
        settingsTabButton = findViewById(R.id.settingsTab);
        homeTabText = findViewById(R.id.homeTabText);
        profilesTabText = findViewById(R.id.profilesTabText);
        recipesTabText = findViewById(R.id.recipesTabText);
        settingsTabText = findViewById(R.id.settingsTabText);
        pagerAdapter = new TabsAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // A limit of 3 with four pages keeps each page's fragment once built, which the tag
        // lookups for the profiles page rely on.
        pager.setOffscreenPageLimit(3);

        // Each page change redraws all four tab icons and label colors, highlighting the selected
        // one; the settings page also redraws the shared settings row.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        homeTabButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_tab_controls_hover));
                        profilesTabButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_tab_profiles));
                        recipesTabButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.tab_recipes));
                        settingsTabButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_tab_more));
                        homeTabText.setTextColor(ContextCompat.getColor(appContext, R.color.green_dark));
                        profilesTabText.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
                        recipesTabText.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
                        settingsTabText.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
                        break;
                    case 1:
                        homeTabButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_tab_controls));
                        profilesTabButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_tab_profiles_hover));
                        recipesTabButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.tab_recipes));
                        settingsTabButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_tab_more));
                        homeTabText.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
                        profilesTabText.setTextColor(ContextCompat.getColor(appContext, R.color.green_dark));
                        recipesTabText.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
                        settingsTabText.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
                        break;
                    case 2:
                        homeTabButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_tab_controls));
                        profilesTabButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_tab_profiles));
                        recipesTabButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.tab_recipes_hover));
                        settingsTabButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_tab_more));
                        homeTabText.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
                        profilesTabText.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
                        recipesTabText.setTextColor(ContextCompat.getColor(appContext, R.color.green_dark));
                        settingsTabText.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
                        break;
                    case 3:
                        homeTabButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_tab_controls));
                        profilesTabButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_tab_profiles));
                        recipesTabButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.tab_recipes));
                        settingsTabButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_tab_more_hover));
                        homeTabText.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
                        profilesTabText.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
                        recipesTabText.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
                        settingsTabText.setTextColor(ContextCompat.getColor(appContext, R.color.green_dark));
                        updateWifiSettingsButton();
                        break;
                }
            }
        });

        // If the service is running but grill is not connected - Stop the service
        if(isServiceRunning(GrillMonitorService.class)) {
            // At creation monitorBound is still false, so this only stops the service;
            // grillConnected takes RemoteManager's state.
            grillConnected = RemoteManager.getInstance().isConnected();
            if(!grillConnected) {
                if(monitorBound) {
                    unbindService(monitorConnection);
                    monitorBound = false;
                }
                stopService(new Intent(this, GrillMonitorService.class));
            }
        }

        // Handles a profile link that launched the activity; onNewIntent does the same for later
        // links.
        handleLaunchIntent(getIntent());
    }


    /**
     * Returns true without adding items, so no menu entries appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        handleLaunchIntent(newIntent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }


    /**
     * Leaves the foreground in this order: appInForeground is cleared, the background service gets
     * code 5, the receivers are removed, both services are unbound, and a lit flashlight is
     * switched off and released.
     */
    @Override
    protected void onPause() {
        super.onPause();

        DataManager.getInstance().appInForeground = false;

        // Code 5 is sent before the unbind below.
        if(backgroundBound && backgroundMessenger != null) {
            Message msg = Message.obtain(null, 5);

            try {
                backgroundMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        unregisterReceivers();

        if (monitorBound) {
            unbindService(monitorConnection);
            monitorBound = false;
        }

        if (backgroundBound) {
            unbindService(backgroundConnection);
            backgroundBound = false;
        }

        if(flashlightOn) {
            camera.stopPreview();
            camera.release();
            flashlightOn = false;
            ImageButton flashlightButton = findViewById(R.id.flashlightButton);
            TextView flashlightText = findViewById(R.id.flashlightLabel);
            flashlightButton.setImageResource(R.drawable.gmg_flashlight_off);
            flashlightText.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
        }
    }


    /**
     * Returns to the foreground. It stops a monitor service left without a connection or binds a
     * running one again, opens the warning screen until it is accepted and the tutorial once,
     * restores the timer text, restores or tears down server mode from the stored key, registers
     * the receivers and loads profiles when none are in memory.
     */
    @Override
    protected void onResume() {
        super.onResume();

        DataManager.getInstance().appInForeground = true;

        // If grill is not connected and the service is still running - Stop the service
        if(isServiceRunning(GrillMonitorService.class)) {
            // grillConnected is false after a process start unless onCreate found a live link, so
            // a service left from before is stopped here.
            if (!grillConnected)
                stopService(new Intent(this, GrillMonitorService.class));
        }

        // A running service that is not bound is bound again. Otherwise a leftover progress dialog
        // is dismissed, since progress broadcasts were not received while the receivers were
        // removed.
        if (!monitorBound && isServiceRunning(GrillMonitorService.class)) {
            Intent i = new Intent(MainActivity.this, GrillMonitorService.class);
            monitorBound = (bindService(i, monitorConnection, BIND_AUTO_CREATE));
        } else {
            if (wifiProgressDialog != null) {
                wifiProgressDialog.dismiss();
                wifiProgressDialog = null;
            }
        }

        // The warning flag is reassigned inside the condition. Until acceptedWarning2 is true,
        // WarningActivity opens on every resume and the tutorial waits.
        prefs = getSharedPreferences("com.solvotix.main.ui", MODE_PRIVATE);
        if(!(warningAccepted = prefs.getBoolean("acceptedWarning2", false))) {
            startActivity(new Intent(this, WarningActivity.class));
        }
        else if(!prefs.getBoolean("shownTutorial", false)) {
            // shownTutorial is written before the tutorial opens, so it appears only once even if
            // the user leaves it early.
            prefs.edit()
                .putBoolean("shownTutorial", true)
            .apply();
            startActivity(new Intent(this, TutorialActivity.class));
        }

        // warningPosted is consumed here and triggers a single cloud sync.
        if(DataManager.getInstance().warningPosted) {
            DataManager.getInstance().warningPosted = false;
            CloudSync.getInstance().sync();
        }

        //set timer UI elements
        if (stopwatchAndTimerVisible) {
            TextView timerDisplay = findViewById(R.id.timerDisplay);
            // A running timer's remaining time is recomputed from its start stamp. Example:
            // durationLeft 600000 saved with a timerTimePaused stamp 120000 ms ago shows 480000. A
            // missing stamp defaults to now, giving no elapsed time.
            if (prefs.getBoolean("timerRunning", false)) {
                long duration = prefs.getLong("durationLeft", 0);
                long timePaused = prefs.getLong("timerTimePaused", System.currentTimeMillis());
                duration -= System.currentTimeMillis() - timePaused;
                timerDisplay.setText(GrillUtils.formatDuration(duration));
                timerRemaining = duration;
            } else {
                timerRemaining = prefs.getLong("durationLeft", 0);
                timerDisplay.setText(GrillUtils.formatDuration(timerRemaining));
                // A stopped timer at zero gets its controls and service reset, as at the end of a
                // countdown.
                if (timerRemaining == 0) {
                    ImageButton toggleTimerButton = findViewById(R.id.toggleTimerButton);
                    toggleTimerButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_control_start_icon));
                    Button setTimerButton = findViewById(R.id.setTimerButton);
                    setTimerButton.setEnabled(true);
                    setTimerButton.setAlpha(1f);
                    stopService(new Intent(MainActivity.this, TimerService.class));
                    timerRunning = false;
                }
            }
        }

        // A non-empty serverModeKey keeps server mode across restarts: linkMode becomes 2, and the
        // background service is started and bound. With no key, a background service that is still
        // running is unbound and stopped.
        if(!prefs.getString("serverModeKey", "").equalsIgnoreCase("")) {
            DataManager.getInstance().linkMode = 2;
            Intent i = new Intent(MainActivity.this, ParseBackgroundService.class);
            startService(i);
            backgroundBound = (bindService(i, backgroundConnection, BIND_AUTO_CREATE));

        } else if(isServiceRunning(ParseBackgroundService.class)) {
            if (backgroundBound) {
                unbindService(backgroundConnection);
                backgroundBound = false;

            }
            stopService(new Intent(this, ParseBackgroundService.class));
        }

        // Registered only after the bindings above; onPause removes them again.
        registerReceivers();

        // The Parse installation gets a lastUpdated date on each resume and is saved in the
        // background.
        ParseInstallation.getCurrentInstallation().put("lastUpdated", new Date());
        ParseInstallation.getCurrentInstallation().saveInBackground();

        // Profiles are loaded from storage only when the list in memory is empty.
        if(DataManager.getInstance().profiles.size() == 0)
            DataManager.getInstance().loadProfiles(
                    getApplicationContext()
            );
    }


    /**
     * Home page callback that rebuilds the home panel from preferences: the connect button, the
     * stopwatch, the timer rows and state, the unit labels and whether the flashlight is
     * available.
     */
    @Override
    public void restoreHomePanel() {
        ImageButton button;
        TextView label;

        label = findViewById(R.id.connectLabel);
        button = findViewById(R.id.connectButton);
        if (grillConnected) {
            //Set button to Connected Image
            button.setImageResource(R.drawable.gmg_wifi_on);
            label.setTextColor(ContextCompat.getColor(appContext, R.color.green));
        } else {
            button.setImageResource(R.drawable.gmg_wifi_off);
            label.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
        }

        stopwatchRunning = prefs.getBoolean("stopwatchRunning", false);
        stopwatchElapsed = prefs.getLong("stopwatchTime", 0);
        // Start/Stop Stopwatch and Timers
        stopwatchAndTimerVisible = prefs.getBoolean("stopwatchAndTimerVisible", false);
        // When the saved state is visible, toggleStopwatchAndTimerVisibility is called to show the
        // rows. That method decides by the stopwatch layout's current visibility, so it shows the
        // rows only if they are GONE at this point.
        if (stopwatchAndTimerVisible) {
            toggleStopwatchAndTimerVisibility(null);
        } else {
            Button selectProfileButton = findViewById(R.id.selectProfileButton);
            LinearLayout profileNameLayout = findViewById(R.id.profileNameLayout);
            LinearLayout stopwatchLayout = findViewById(R.id.stopwatchLayout);
            ImageButton stopwatchAndTimerButton = findViewById(R.id.stopwatchAndTimerButton);
            LinearLayout timerLayout = findViewById(R.id.timerLayout);
            TextView grillFanModeView = findViewById(R.id.grillFanModeView);
            TextView timersLabel = findViewById(R.id.timersLabel);
            // The hidden state is written back unchanged, and the same margins as the hidden
            // branch of toggleStopwatchAndTimerVisibility are applied: 27 dp above the select
            // button and fan text, 17 dp above the profile name, and 35 dp on each side of the fan
            // text.
            prefs.edit().putBoolean("stopwatchAndTimerVisible", stopwatchAndTimerVisible).apply();
            stopwatchLayout.setVisibility(View.GONE);
            timerLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams selectProfileLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            selectProfileLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, getResources().getDisplayMetrics());
            selectProfileLayoutParams.setMargins(0, px, 0, 0);
            selectProfileButton.setLayoutParams(selectProfileLayoutParams);
            LinearLayout.LayoutParams grillFanModeTextViewLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int pxGrillFanModeText = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
            grillFanModeTextViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            grillFanModeTextViewLayoutParams.setMargins(pxGrillFanModeText, px, pxGrillFanModeText, 0);
            grillFanModeView.setLayoutParams(grillFanModeTextViewLayoutParams);
            LinearLayout.LayoutParams profileNameLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            profileNameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            int pxProfileNameLayout = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, getResources().getDisplayMetrics());
            profileNameLayoutParams.setMargins(0, pxProfileNameLayout, 0, 0);
            profileNameLayout.setLayoutParams(profileNameLayoutParams);
            stopwatchAndTimerButton.setImageResource(R.drawable.gmg_timer_off);
            timersLabel.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
        }
        // Start/Stop Stopwatch
        Chronometer stopwatchDisplay = findViewById(R.id.stopwatchDisplay);
        if (stopwatchRunning) {
            button = findViewById(R.id.resetStopwatchButton);
            ImageButton toggleStopwatchButton = findViewById(R.id.toggleStopwatchButton);
            toggleStopwatchButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_control_stop_icon));
            button.setEnabled(false);
            button.setAlpha(0.5f);
            // A running stopwatch adds the time since its saved start stamp. Example:
            // stopwatchTime 30000 saved at stamp T and restored at T + 10000 gives 40000, and the
            // Chronometer base is set 40000 ms before now. A missing stamp adds 0.
            long timeDiff = System.currentTimeMillis();
            timeDiff -= prefs.getLong("timePaused", timeDiff);
            stopwatchElapsed += timeDiff;
            stopwatchDisplay.setBase(SystemClock.elapsedRealtime() - stopwatchElapsed);
            stopwatchDisplay.start();
        } else {
            // A stopped stopwatch only shows its kept time.
            stopwatchDisplay.setBase(SystemClock.elapsedRealtime() - stopwatchElapsed);
            String time = GrillUtils.formatDuration(SystemClock.elapsedRealtime() - stopwatchDisplay.getBase());
            stopwatchDisplay.setText(time);
        }
        // start/stop timer
        TextView timerDisplay = findViewById(R.id.timerDisplay);
        // A running timer is restored by computing what is left and calling toggleTimer. With
        // timerRunning false, that call takes the start branch, saving the new remaining time with
        // a fresh stamp and starting TimerService if it is not running. When the clamp below made
        // it 0, toggleTimer takes the stop branch instead.
        if (prefs.getBoolean("timerRunning", false)) {
            long duration = prefs.getLong("durationLeft", 0);
            long timePaused = prefs.getLong("timerTimePaused", System.currentTimeMillis());
            duration -= System.currentTimeMillis() - timePaused;
            // A timer that ran out while the app was away shows as ended; the toggle then stops it.
            if (duration < 0) duration = 0;
            timerDisplay.setText(GrillUtils.formatDuration(duration));
            timerRemaining = duration;
            toggleTimer(null);
        } else {
            timerRemaining = prefs.getLong("durationLeft", 0);
            timerDisplay.setText(GrillUtils.formatDuration(timerRemaining));
        }
        // switch labels to Celsius if selected
        if(celsius = prefs.getBoolean("isCelsius", false)) {
            TextView grillTempLabel = findViewById(R.id.grillTempLabel);
            TextView foodTempLabel = findViewById(R.id.foodTemp1Label);
            TextView foodTemp2Label = findViewById(R.id.foodTemp2Label);
            grillTempLabel.setText(R.string.grill_temp_c);
            foodTempLabel.setText(R.string.food_temp_c);
            foodTemp2Label.setText(R.string.food_temp2_c);
        }
        // Check if device has a camera flash
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            ImageButton flashlightButton = findViewById(R.id.flashlightButton);
            flashlightButton.setAlpha(0.3f);
            TextView flashlightLabel = findViewById(R.id.flashlightLabel);
            flashlightLabel.setAlpha(0.3f);
        }
        // Drawn last so linkMode decides between connect and refresh, replacing the connect look
        // set at the top.
        updateConnectButton();
    }


    /**
     * Shows or hides the stopwatch and timer rows, deciding by the stopwatch layout's visibility
     * rather than the field, and writes the new state to preferences. Showing them tightens the
     * margins to 10 dp above the select button and fan text and none above the profile name;
     * hiding restores 27 and 17 dp.
     */
    public void toggleStopwatchAndTimerVisibility(View view) {
        Button selectProfileButton = findViewById(R.id.selectProfileButton);
        LinearLayout profileNameLayout = findViewById(R.id.profileNameLayout);
        LinearLayout stopwatchLayout = findViewById(R.id.stopwatchLayout);
        ImageButton stopwatchAndTimerButton = findViewById(R.id.stopwatchAndTimerButton);
        TextView timersLabel = findViewById(R.id.timersLabel);
        LinearLayout timerLayout = findViewById(R.id.timerLayout);
        TextView grillFanModeView = findViewById(R.id.grillFanModeView);
        if (stopwatchLayout.getVisibility() == View.GONE) {
            stopwatchAndTimerVisible = true;
            prefs.edit().putBoolean("stopwatchAndTimerVisible", stopwatchAndTimerVisible).apply();
            stopwatchLayout.setVisibility(View.VISIBLE);
            timerLayout.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams selectProfileLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            selectProfileLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            selectProfileLayoutParams.setMargins(0, px, 0, 0);
            selectProfileButton.setLayoutParams(selectProfileLayoutParams);
            LinearLayout.LayoutParams profileNameLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            profileNameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            int pxProfileNameLayout = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            profileNameLayoutParams.setMargins(0, pxProfileNameLayout, 0, 0);
            profileNameLayout.setLayoutParams(profileNameLayoutParams);
            LinearLayout.LayoutParams grillFanModeTextViewLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int pxGrillFanModeTextViewLayoutParams = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
            grillFanModeTextViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            grillFanModeTextViewLayoutParams.setMargins(pxGrillFanModeTextViewLayoutParams, px, pxGrillFanModeTextViewLayoutParams, 0);
            grillFanModeView.setLayoutParams(grillFanModeTextViewLayoutParams);
            stopwatchAndTimerButton.setImageResource(R.drawable.gmg_timer_on);
            timersLabel.setTextColor(ContextCompat.getColor(appContext, R.color.green));
        } else {
            stopwatchAndTimerVisible = false;
            prefs.edit().putBoolean("stopwatchAndTimerVisible", stopwatchAndTimerVisible).apply();
            stopwatchLayout.setVisibility(View.GONE);
            timerLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams selectProfileLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            selectProfileLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
           int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, getResources().getDisplayMetrics());
            selectProfileLayoutParams.setMargins(0, px, 0, 0);
            selectProfileButton.setLayoutParams(selectProfileLayoutParams);
            LinearLayout.LayoutParams grillFanModeTextViewLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int pxGrillFanModeTextViewLayoutParams = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
            grillFanModeTextViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            grillFanModeTextViewLayoutParams.setMargins(pxGrillFanModeTextViewLayoutParams, px, pxGrillFanModeTextViewLayoutParams, 0);
            grillFanModeView.setLayoutParams(grillFanModeTextViewLayoutParams);
            LinearLayout.LayoutParams profileNameLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            profileNameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            int pxProfileNameLayout = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, getResources().getDisplayMetrics());
            profileNameLayoutParams.setMargins(0, pxProfileNameLayout, 0, 0);
            profileNameLayout.setLayoutParams(profileNameLayoutParams);
            stopwatchAndTimerButton.setImageResource(R.drawable.gmg_timer_off);
            timersLabel.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
        }
    }


    /**
     * Switches the torch. Without a flash it only explains. With camera permission it opens the
     * camera, starts a preview on a SurfaceTexture with texture name 0 and sets torch mode, or
     * stops and releases the camera. Without permission it explains or requests it with code 1.
     * The IOException from setPreviewTexture is passed to the caller.
     */
    public void toggleFlashlight(View view) throws IOException {
        DialogFragment dialog;
        String tag;

        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            String message = getResources().getString(R.string.flashlight_not_supported);
            dialog = GeneralDialog.newInstance(message);
            dialog.setCancelable(false);
            tag = "fragment_general_dialog";
        }
        else {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                ImageButton flashlightButton = findViewById(R.id.flashlightButton);
                TextView flashlightText = findViewById(R.id.flashlightLabel);
                if (!flashlightOn) {
                    // Camera.open() opens the first back-facing camera and returns null when the
                    // device has none.
                    camera = Camera.open();
                    camera.setPreviewTexture(new SurfaceTexture(0));
                    camera.startPreview();
                    flashlightButton.setImageResource(R.drawable.gmg_flashlight_on);
                    flashlightText.setTextColor(ContextCompat.getColor(appContext, R.color.green));
                    Camera.Parameters params = camera.getParameters();
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(params);
                    flashlightOn = true;
                } else {
                    flashlightButton.setImageResource(R.drawable.gmg_flashlight_off);
                    flashlightText.setTextColor(ContextCompat.getColor(appContext, R.color.transparent_white));
                    camera.stopPreview();
                    camera.release();
                    flashlightOn = false;
                }

                return;
            }
            else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                String message = getResources().getString(R.string.flashlight_explanation);
                dialog = ExplainPermissionDialog.newInstance(message, 1);
                dialog.setCancelable(false);
                tag = "fragment_explain_perm_dialog";
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1);
                return;
            }
        }

        dialog.show(getSupportFragmentManager(), tag);
    }


    /**
     * Starts or stops the stopwatch. Stopping keeps the elapsed time from the Chronometer base,
     * and starting sets the base that far back. Both write running state, kept time and a stamp,
     * so restoreHomePanel can add the time since the stamp while it runs.
     */
    public void toggleStopwatch(View view) {
        Chronometer stopwatchDisplay;
        ImageButton button, toggleStopwatchButton;

        stopwatchDisplay = findViewById(R.id.stopwatchDisplay);
        button = findViewById(R.id.resetStopwatchButton);
        toggleStopwatchButton = findViewById(R.id.toggleStopwatchButton);

        // if the stopwatch is running - Stop it
        if(stopwatchRunning) {
            toggleStopwatchButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_control_start_icon));
            button.setEnabled(true);
            button.setAlpha(1f);
            // Elapsed time is taken from the base before the stop; a base 45000 ms before now
            // stores 45000.
            stopwatchElapsed = SystemClock.elapsedRealtime() - stopwatchDisplay.getBase();
            stopwatchDisplay.stop();
            stopwatchRunning = false;
            prefs.edit().putBoolean("stopwatchRunning", stopwatchRunning)
                    .putLong("stopwatchTime", stopwatchElapsed)
                    .putLong("timePaused", System.currentTimeMillis())
                    .apply();
        }
        // else - Start the stopwatch
        else {
            toggleStopwatchButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_control_stop_icon));
            button.setEnabled(false);
            button.setAlpha(0.5f);
            stopwatchDisplay.setBase(SystemClock.elapsedRealtime() - stopwatchElapsed);
            stopwatchDisplay.start();
            stopwatchRunning = true;
            // The time kept before the pause is saved with the start stamp, so a restore adds
            // the running time to it.
            prefs.edit().putBoolean("stopwatchRunning", stopwatchRunning)
                    .putLong("stopwatchTime", stopwatchElapsed)
                    .putLong("timePaused", System.currentTimeMillis())
                    .apply();

        }

    }


    /**
     * Starts or stops the countdown. A timer with 0 left takes the stop branch even when not
     * running, so a tap on start with no duration only resets the controls.
     */
    public void toggleTimer(View view) {
        ImageButton toggleTimerButton = findViewById(R.id.toggleTimerButton);
        Button setTimerButton = findViewById(R.id.setTimerButton);

        // if the timer is running or the time remaining is zero - Stop it
        if(timerRunning || timerRemaining == 0) {
            setTimerButton.setEnabled(true);
            setTimerButton.setAlpha(1f);
            toggleTimerButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_control_start_icon));
            // Stopping saves what is left and clears the stamp, so onResume and restoreHomePanel
            // show durationLeft as it is.
            stopService(new Intent(this, TimerService.class));
            prefs.edit()
                .putBoolean("timerRunning", false)
                .putLong("durationLeft", timerRemaining)
                .putLong("timerTimePaused", 0)
            .apply();
            timerRunning = false;
        }
        // else - Start the timer
        else {
            setTimerButton.setEnabled(false);
            setTimerButton.setAlpha(0.5f);
            toggleTimerButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gmg_control_stop_icon));
            // TimerService is started only if it is not already running, with the remaining time
            // in timerDuration. The stamp saved below lets a later resume subtract the time that
            // has passed.
            if(!isServiceRunning(TimerService.class)) {
                Intent serviceIntent = new Intent(this, TimerService.class);
                serviceIntent.putExtra("timerDuration", timerRemaining);
                startService(serviceIntent);
            }
            prefs.edit()
                .putBoolean("timerRunning", true)
                .putLong("durationLeft", timerRemaining)
                .putLong("timerTimePaused", System.currentTimeMillis())
            .apply();
            timerRunning = true;
        }
    }


    /**
     * Provides the four tab pages and keeps the profiles and recipes fragments it creates or
     * restores, so other code can reach them directly.
     */
    public static class TabsAdapter extends FragmentPagerAdapter {
        /**
         * Filled by getItem or instantiateItem once position 1 is built; onImportProfile calls it
         * directly.
         */
        ProfilesFragment profilesFragment;
        /**
         * Filled once position 2 is built; onBackPressed checks it for null before using it.
         */
        RecipesFragment recipesFragment;

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public int getCount() {
            // Four pages: home, profiles, recipes and settings.
            return 4;
        }


        /**
         * Builds the tag FragmentPagerAdapter gives each page it adds: android:switcher: plus the
         * pager view id and the item id, which by default equals the position. The tag lookups for
         * the profiles page depend on this match.
         */
        private String fragmentTag(int viewId, int position) {
            return "android:switcher:" + viewId + ":" + position;
        }


        /**
         * A recreated activity gets its pages back from the fragment manager without getItem, so
         * the profiles and recipes pages are kept here too.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            if (position == 1) profilesFragment = (ProfilesFragment) page;
            if (position == 2) recipesFragment = (RecipesFragment) page;
            return page;
        }


        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return HomeFragment.newInstance();
                case 1:
                    // profilesFragment and recipesFragment stay null until positions 1 and 2 have
                    // been instantiated. onBackPressed checks recipesFragment for null.
                    profilesFragment = ProfilesFragment.newInstance();
                    return profilesFragment;
                case 2:
                    recipesFragment = RecipesFragment.newInstance();
                    return recipesFragment;
                case 3:
                    return SettingsFragment.newInstance();
            }
            // Positions outside 0 to 3 give null; getCount keeps the pager within that range.
            return null;
        }
    }


    /**
     * Handles replies to local commands sent with sendAsync; msg.what is the command code and a
     * null msg.obj means no response. It holds the activity only weakly, so a pending reply does
     * not keep a destroyed activity alive, and replies that arrive after it is gone are dropped.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<MainActivity> activityRef;

        MessageHandler(MainActivity activityInstance) {
            activityRef = new WeakReference<>(activityInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();

            if(null == activity)
                return;

            // Looked up on each reply. Power replies enable the button again after onTurnOn,
            // onTurnOff or onTurnOnWithSmoke dimmed it, whether or not the grill answered.
            ImageButton powerButton = activity.findViewById(R.id.powerButton);
            TextView powerLabel = activity.findViewById(R.id.powerLabel);
            int color;
            String message;

            switch (msg.what) {
                case 101:
                    if (msg.obj == null) {
                        message = activity.getString(R.string.no_response);
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only an answered command changes powerState, so a failed one leaves the
                        // old state and icon.
                        DataManager.getInstance().powerState = 1;
                        powerButton.setImageResource(R.drawable.gmg_power_on);
                        color = ContextCompat.getColor(activity, R.color.green);
                        powerLabel.setTextColor(color);
                    }
                    powerButton.setEnabled(true);
                    powerButton.setAlpha(1f);
                    break;
                case 103:
                    if (msg.obj != null) {
                        DataManager.getInstance().powerState = 0;
                        powerButton.setImageResource(R.drawable.gmg_power_off);
                        color = ContextCompat.getColor(activity, R.color.transparent_white);
                        powerLabel.setTextColor(color);
                    } else {
                        message = activity.getString(R.string.no_response);
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                    powerButton.setEnabled(true);
                    powerButton.setAlpha(1f);
                    break;
                // Food and adjustment replies only report a missing answer; their values were
                // stored before sending.
                case 107:
                case 108:
                case 123:
                    if (msg.obj == null) {
                        message = activity.getString(R.string.no_response);
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 100:
                    // The grill target becomes the requested one only after a reply, so a lost
                    // reply keeps the old target.
                    if (msg.obj != null)
                        DataManager.getInstance().grillTarget = DataManager.getInstance().newGrillTarget;
                    else {
                        message = activity.getString(R.string.no_response);
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }

                    break;
                case 109:
                    if (msg.obj != null) {
                        DataManager.getInstance().powerState = 3;
                        powerButton.setImageResource(R.drawable.gmg_power_on);
                        color = ContextCompat.getColor(activity, R.color.green);
                        powerLabel.setTextColor(color);
                    } else {
                        message = activity.getString(R.string.no_response);
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }

                    powerButton.setEnabled(true);
                    powerButton.setAlpha(1f);
                    break;
                case 114:
                    message = activity.getString(R.string.attempting_grill_update);
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                // Commands 114 and 116 both end by calling connectButtonPressed. In local mode
                // that call toggles the connection off, and a second call connects again.
                case 116:
                    // reconnect after the grill settings were sent
                    activity.connectButtonPressed(activity.findViewById(R.id.connectButton));
                    // Runs only if the first call left the grill disconnected, so a first call
                    // that disconnected is followed by a fresh connect.
                    if (!activity.grillConnected) activity.connectButtonPressed(activity.findViewById(R.id.connectButton));
                    break;
                // msg.obj is not checked here, so server mode is entered on any 115 reply.
                case 115:
                    activity.enterServerMode();
                    break;
                // Reply to the firmware choice: the same toast and connect pair as commands 114
                // and 116.
                case 120:
                    message = activity.getString(R.string.attempting_grill_update);
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    activity.connectButtonPressed(activity.findViewById(R.id.connectButton));
                    if (!activity.grillConnected) activity.connectButtonPressed(activity.findViewById(R.id.connectButton));
                    break;
            }
        }
    }
}
