/*
 * Shows one of two dialogs, chosen when the view is created. In the connect form it lists nearby
 * Wi-Fi networks, fills in a saved password for the chosen one, and passes the SSID and typed
 * password to the host activity. In the other form it only asks the host to leave server mode. In
 * the connect form a scan-results broadcast drives refreshNetworks, which rebuilds or updates the
 * list and schedules another startScan a second later, so scanning repeats while the dialog is
 * open. scanResults and ssidList stay index-aligned with the spinner positions.
 */
package app.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.data.DataManager;
import app.data.Encryptor;

import com.solvotix.main.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Dialog that either lets the user pick a Wi-Fi network and password (server mode) or asks them to
 * confirm leaving server mode. Which of the two it shows depends on DataManager's linkMode when
 * the view is created.
 */
public class ServerModeDialog extends DialogFragment {
  /**
   * Set in onAttach only when the host is an Activity, which must implement the interface or
   * attaching throws.
   */
  private ServerModeDialogListener listener;
  /**
   * True when the connect form is shown; fixed in onCreateView and read again in onDestroyView to
   * tell whether the receiver was registered.
   */
  private boolean serverMode;
  private Context context;
  private TextView signalStrengthView;
  private TextView signalHintView;
  private Spinner networkSpinner;
  private EditText passwordField;
  private WifiManager wifiManager;
  /**
   * Deduplicated results with non-empty SSIDs, where index i matches spinner position i and
   * ssidList entry i; stays null until the first refresh.
   */
  private List<ScanResult> scanResults = null;
  private ArrayAdapter<String> networkAdapter;
  /**
   * The same list the spinner adapter holds, so updateNetworks can append to it and only notify;
   * when no network is found it holds a single placeholder with no matching scan result.
   */
  private ArrayList<String> ssidList;
  /**
   * Repeat-scan loop; once the handler is null, refreshNetworks schedules no further scans.
   */
  private Handler scanHandler;
  private Runnable scanTask;
  private SharedPreferences prefs;
  private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent intent) {
      // Each scan-results broadcast refreshes the list and, while the handler is set, schedules
      // the next scan.
      refreshNetworks();
    }
  };

  /**
   * onWifiSelected gets the chosen SSID and the password field's text as typed; onLeaveServerMode
   * carries no data.
   */
  public interface ServerModeDialogListener {
    void onWifiSelected(String ssid, String pass);

    void onLeaveServerMode();
  }

  // New dialogs are instantiated with this method
  public static ServerModeDialog newInstance() {
    return new ServerModeDialog();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof Activity) {
      Activity activity = (Activity) context;

      try {
        listener = (ServerModeDialogListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(
            activity.toString()
                + " must implement ServerModeDialog.ServerModeDialogListener");
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    // Cached because the receiver must be registered and unregistered on the same context.
    context = getActivity();
    prefs =
        context.getSharedPreferences("com.solvotix.main.ui", Context.MODE_PRIVATE);
    wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view =
        inflater.inflate(R.layout.fragment_server_mode_dialog, container);

    // Apply the dialog background
    getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

    // linkMode 2 means the grill is already in server mode, so the dialog offers to leave it
    serverMode =
        DataManager.getInstance().linkMode != 2;

    TextView sTitle = view.findViewById(R.id.serverModeTitle);
    TextView sContent = view.findViewById(R.id.serverModeMessage);
    TextView sDisclaimer = view.findViewById(R.id.serverModeDisclaimer);
    passwordField = view.findViewById(R.id.passwordEdit);
    CheckBox showPassword = view.findViewById(R.id.showPasswordCheckBox);
    networkSpinner = view.findViewById(R.id.wifiSelector);
    Button connectButton = view.findViewById(R.id.connectButton);
    signalHintView = view.findViewById(R.id.signalStrengthHint);
    signalStrengthView = view.findViewById(R.id.signalStrength);

    if (serverMode) {
      sTitle.setText(R.string.server_mode);
      sContent.setText(R.string.server_mode_content);
      sDisclaimer.setText(R.string.server_mode_disclaimer);
      connectButton.setText(R.string.connect);
      passwordField.setVisibility(View.VISIBLE);
      showPassword.setVisibility(View.VISIBLE);
      networkSpinner.setVisibility(View.VISIBLE);
      scanHandler = new Handler();
      scanTask = new Runnable() {
        @Override
        public void run() {
          // Results arrive later through the SCAN_RESULTS_AVAILABLE_ACTION broadcast, not from
          // this call.
          wifiManager.startScan();
        }
      };
      // Fills the spinner from whatever results the system already holds, and starts the loop by
      // posting scanTask.
      refreshNetworks();
      // Registered only in the connect form; onDestroyView unregisters under the same condition.
      context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

      networkSpinner
          .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                AdapterView<?> parentView, View selectedItemView, int position,
                long id) {
              // With no real networks the only item is the placeholder, which has no scan result
              // to read.
              if (scanResults.size() == 0)
                return;
              String ssid = scanResults.get(position).SSID;
              // Saved passwords are stored encrypted under the SSID as the preference key; the
              // empty default means none is saved.
              String pw = prefs.getString(ssid, "");
              signalStrengthView.setText("Signal Strength: " +
                  WifiManager.calculateSignalLevel(
                      scanResults.get(position).level, 100) +
                  "%");
              if (pw.length() > 0) {
                // A per-install id is created once and persisted, so later reads derive the same
                // key.
                String deviceId = prefs.getString("deviceId", null);
                if (deviceId == null) {
                  deviceId = UUID.randomUUID().toString();
                }
                prefs.edit().putString("deviceId", deviceId).apply();
                // The key is a UUID whose high and low halves are the two hash codes, each
                // sign-extended from int to long, so the same device id and SSID always give the
                // same key string.
                String key = new UUID(deviceId.hashCode(),
                    ssid.hashCode())
                                 .toString();
                // A saved password that does not decrypt is logged and left out.
                try {
                  Encryptor encryptor = new Encryptor(key);
                  pw = encryptor.decrypt(pw);
                } catch (Exception e) {
                  Log.e("ServerModeDialog", "saved password unreadable", e);
                  pw = "";
                }
              }
              // An empty string clears the field when nothing was saved or decryption failed.
              passwordField.setText(pw);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
              passwordField.setText("");
            }
          });

      showPassword.setOnCheckedChangeListener(
          new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                CompoundButton buttonView, boolean isChecked) {
              // Changing the input type resets the cursor, so the selection is saved first and
              // restored after.
              int start = passwordField.getSelectionStart();
              int end = passwordField.getSelectionEnd();
              passwordField.setInputType(
                  isChecked ? InputType.TYPE_CLASS_TEXT |
                          InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                            InputType.TYPE_CLASS_TEXT |
                          InputType.TYPE_TEXT_VARIATION_PASSWORD);
              passwordField.setSelection(start, end);
            }
          });
    } else {
      signalHintView.setVisibility(View.GONE);
      signalStrengthView.setVisibility(View.GONE);
      passwordField.setVisibility(View.GONE);
      showPassword.setVisibility(View.GONE);
      networkSpinner.setVisibility(View.GONE);
      connectButton.setText(R.string.confirm);
      sTitle.setText(R.string.leave_server_mode);
      sContent.setText(R.string.wifi_mode_content);
      sDisclaimer.setText(R.string.wifi_mode_disclaimer);
    }

    connectButton.setOnClickListener(new View.OnClickListener() {
      // send Wi-fi info back and dismiss dialog
      // connectButton switches to CONFIRM button if in wifi mode
      public void onClick(View v) {
        // Stops the rescan loop, since refreshNetworks only posts while the handler is non-null.
        scanTask = null;
        scanHandler = null;
        if (serverMode) {
          // With only the placeholder listed, position 0 is not below the empty list's size, so
          // nothing is sent but the dialog still closes.
          if (networkSpinner.getSelectedItemPosition() >= 0 &&
              networkSpinner.getSelectedItemPosition() < scanResults.size()) {
            listener.onWifiSelected(
                scanResults.get(networkSpinner.getSelectedItemPosition()).SSID,
                passwordField.getText().toString());
          }
        } else {
          listener.onLeaveServerMode();
        }

        getDialog().dismiss();
      }
    });

    Button cancelButton = view.findViewById(R.id.cancelButton);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        getDialog().dismiss();
      }
    });

    return view;
  }

  /**
   * Rebuilds both lists from the system's latest results, dropping empty SSIDs and keeping the
   * first result of each repeated SSID; for example results A, B, A give A, B. It then installs a
   * new adapter over ssidList.
   */
  private void loadNetworks() {
    boolean found;
    List<ScanResult> scanned = wifiManager.getScanResults();
    scanResults = new ArrayList<ScanResult>();
    for (int i = 0; i < scanned.size(); ++i) {
      if (!scanned.get(i).SSID.equals("")) {
        found = false;
        // ignore networks whose SSID is already listed
        for (int j = 0; j < scanResults.size(); ++j) {
          if (scanResults.get(j).SSID.equals(scanned.get(i).SSID)) {
            found = true;
          }
        }
        if (!found) {
          scanResults.add(scanned.get(i));
        }
      }
    }

    if (scanResults != null && scanResults.size() > 0) {
      ssidList = new ArrayList<String>(scanResults.size());
      for (int j = 0; j < scanResults.size(); ++j) {
        ssidList.add(scanResults.get(j).SSID);
      }
      // show the signal strength of the first network
      signalStrengthView.setText("Signal Strength: " +
          WifiManager.calculateSignalLevel(scanResults.get(0).level, 100) +
          "%");
      signalHintView.setText(R.string.server_strength_hint);
    } else {
      // The placeholder goes only into ssidList; scanResults stays empty, so the next refresh
      // calls loadNetworks again.
      ssidList = new ArrayList<String>();
      ssidList.add("No Networks Detected");
      signalHintView.setText(R.string.no_results_hints);
    }

    // Create an ArrayAdapter using the string array and a default spinner
    // layout
    networkAdapter =
        new ArrayAdapter<String>(getDialog().getContext(), R.layout.gmg_spinner,
            ssidList);
    // Specify the layout to use when the list of choices appears
    networkAdapter.setDropDownViewResource(R.layout.gmg_spinner_dropdown);
    // Apply the adapter to the spinner
    networkSpinner.setAdapter(networkAdapter);
  }

  /**
   * Only the first call, or one while no network is listed, replaces the adapter. Later calls
   * update the lists in place, so the spinner selection is kept.
   */
  private void refreshNetworks() {
    // Reloading while empty also replaces the placeholder, which updateNetworks would otherwise
    // keep alongside new entries, out of step with scanResults.
    if (scanResults == null || scanResults.isEmpty())
      loadNetworks();
    else
      updateNetworks();
    // Each refresh schedules the next scan a second later, and the broadcast that scan produces
    // calls back here.
    if (scanHandler != null)
      scanHandler.postDelayed(scanTask, 1000);
  }

  /**
   * Replaces known SSIDs in place with their newest result and appends new SSIDs to both lists at
   * the same index, so existing spinner positions keep pointing at the same network. It then shows
   * the signal of the selected network.
   */
  private void updateNetworks() {
    List<ScanResult> scanned = wifiManager.getScanResults();
    for (int i = 0; i < scanned.size(); ++i) {
      ScanResult result = scanned.get(i);
      if (!result.SSID.equals("")) {
        boolean isFound = false;
        for (int j = 0; j < scanResults.size(); ++j) {
          if (scanResults.get(j).SSID.equals(result.SSID)) {
            scanResults.set(j, result);
            isFound = true;
          }
        }

        if (!isFound) {
          ssidList.add(result.SSID);
          scanResults.add(result);
        }
      }
    }
    int selectedAP = networkSpinner.getSelectedItemPosition();
    signalStrengthView.setText("Signal Strength: " +
        WifiManager.calculateSignalLevel(
            scanResults.get(selectedAP).level, 100) +
        "%");
    // ssidList is the adapter's own list, so notifying is enough to show appended names.
    networkAdapter.notifyDataSetChanged();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    scanTask = null;
    scanHandler = null;
    // Only the connect form registered the receiver, so only that form unregisters it.
    if (serverMode) context.unregisterReceiver(scanReceiver);
  }
}
