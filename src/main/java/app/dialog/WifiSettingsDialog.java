/*
 * A Wi-Fi connection dialog that lists nearby networks, fills in saved passwords and passes the
 * chosen SSID and password to the host activity through onConnect. A receiver registered in
 * onCreate calls refreshScan on each scan broadcast. Each refreshScan either rebuilds the list or
 * merges new results, then schedules another startScan one second later. ssidList backs the
 * spinner adapter and is kept in the same order as scanResults, so spinner positions index
 * scanResults directly while real networks are shown. Picking a network updates the signal text
 * and decrypts any stored password for it.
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

import com.solvotix.main.ui.R;

import app.data.Encryptor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WifiSettingsDialog extends DialogFragment {

    private WiFiSettingsDialogListener listener;
    private Spinner networkSpinner;
    private EditText passwordField;
    private TextView signalStrengthView;
    /**
     * One entry per non-empty SSID, in spinner order. It is null before the first build and empty
     * while only the placeholder is listed.
     */
    private List<ScanResult> scanResults = null;
    private WifiManager wifiManager;
    private Handler handler;
    private Runnable scanRunnable;
    /**
     * The list the adapter displays. updateSignalStrength appends to it directly, so the adapter
     * must be told afterwards.
     */
    private ArrayList<String> ssidList;
    private ArrayAdapter<String> adapter;
    private TextView signalHintView;
    private SharedPreferences prefs;
    /**
     * The activity saved in onCreate. onDestroy must unregister the receiver on this same object.
     */
    private Context context;

    /**
     * Every scan-results broadcast reaches this, not just results from scans this dialog started.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            refreshScan();
        }
    };

    public interface WiFiSettingsDialogListener {
        void onConnect(String SSID, String password);
    }

    /**
     * Keeps the first result for each non-empty SSID in the order the system returns them. For
     * example, [A at -50, A at -70, B] becomes [A at -50, B]. It then swaps in a new adapter over
     * ssidList, or over a one-item placeholder list when nothing is left.
     */
    private void updateNetworkList()
    {
        List<ScanResult> updatedResults = wifiManager.getScanResults();
        boolean exists = false;

        scanResults = new ArrayList<>();

        for(int i = 0; i < updatedResults.size(); i++) {

            // Networks with an empty SSID are not listed.
            if (updatedResults.get(i).SSID.equals(""))
                continue;

            exists = false;
            for (int j = 0; j < scanResults.size(); j++) {
                if (scanResults.get(j).SSID.equals(updatedResults.get(i).SSID)) {
                    exists = true;
                    break;
                }
            }

            if(!exists) scanResults.add(updatedResults.get(i));
        }

        if (scanResults != null && scanResults.size() > 0) {
            ssidList = new ArrayList<> (scanResults.size());
            for(int i = 0; i < scanResults.size(); i++) {
                ssidList.add(scanResults.get(i).SSID);
            }

            // Index 0 matches the first item, which a new adapter selects. The 100 levels give 0
            // to 99.
            int signalStrength = WifiManager.calculateSignalLevel(scanResults.get(0).level, 100);
            signalStrengthView.setText("Signal Strength: " + signalStrength + "%");
            signalHintView.setText(R.string.signal_strength_hint);
        }
        else
        {
            ssidList = new ArrayList<> ();
            // Only a display label. scanResults stays empty, so the handlers below treat the
            // spinner as having no real selection.
            ssidList.add("No Networks Detected");
            signalHintView.setText(R.string.no_results_hints);
        }

        // Replacing the adapter restarts the spinner at its first item.
        adapter =
                new ArrayAdapter<>(getDialog().getContext(), R.layout.gmg_spinner, ssidList);
        adapter.setDropDownViewResource(R.layout.gmg_spinner_dropdown);
        networkSpinner.setAdapter(adapter);
    }

    /**
     * No arguments are needed, so a plain instance is returned.
     */
    static public WifiSettingsDialog newInstance()
    {
        return new WifiSettingsDialog();
    }

    /**
     * Called by the scan broadcast and once from onCreateView. The list is built again while it
     * holds only the placeholder. Each pass schedules the next startScan about one second later.
     */
    private void refreshScan()
    {
        if(scanResults == null || scanResults.isEmpty()) {
            updateNetworkList();
        }
        else {
            updateSignalStrength();
        }

        // Start another scan in a second while the view is alive
        if(handler != null) handler.postDelayed(scanRunnable, 1000);
    }

    /**
     * Merges the latest results in place. A known SSID has its entry replaced, with the last one
     * in the batch winning, and a new SSID is appended to both lists. Existing positions never
     * move. With [A, B] held and a batch [C, B at -40], B takes the new level and C becomes index
     * 2.
     */
    private void updateSignalStrength()
    {
        List<ScanResult> updatedResults = wifiManager.getScanResults();

        for(int i = 0; i < updatedResults.size(); i++) {

            ScanResult sr = updatedResults.get(i);
            if (sr.SSID.equals("")) continue;

            boolean exists = false;
            for (int j = 0; j < scanResults.size(); j++) {
                if (scanResults.get(j).SSID.equals(sr.SSID)) {
                    exists = true;
                    scanResults.set(j, sr);
                }
            }

            if(!exists) {
                ssidList.add(sr.SSID);
                scanResults.add(sr);
            }
        }

        // A position outside scanResults shows the no-signal text.
        int index = networkSpinner.getSelectedItemPosition();
        if(index < 0 || index >= scanResults.size()) {
            signalStrengthView.setText(R.string.no_signal_strength);
        }
        else
        {
            int signalStrength = WifiManager.calculateSignalLevel(scanResults.get(index).level, 100);
            signalStrengthView.setText("Signal Strength: " + signalStrength + "%");
        }

        // Needed because ssidList was changed behind the adapter's back.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Nulling handler stops refreshScan from posting more scans after the view is destroyed.
        super.onDestroyView();
        scanRunnable = null;
        handler = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, on the same context object.
        context.unregisterReceiver(scanReceiver);
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement WiFiSettingsDialogListener, otherwise attaching fails
        // with ClassCastException.
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        if(context instanceof Activity)
        {
            Activity a = (Activity)context;
            try {
                // Keep the host as the listener so we can send events to it
                listener = (WiFiSettingsDialogListener)a;
            } catch (ClassCastException e) {
                // The context doesn't implement the interface, throw exception
                throw new ClassCastException(a.toString()
                        + " must implement WifiSettingsDialog.WiFiSettingsDialogListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        prefs = (context = getActivity()).getSharedPreferences("com.solvotix.main.ui", Context.MODE_PRIVATE);

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Stays registered until onDestroy.
        context.registerReceiver(
                scanReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_wifi_settings_dialog, container);

        signalHintView = v.findViewById(R.id.signalStrengthHint);
        signalStrengthView = v.findViewById(R.id.signalStrength);

        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        networkSpinner = v.findViewById(R.id.wifiSelector);

        // These must be set before the first refreshScan, or that pass would not start the scan
        // chain.
        handler = new Handler();
        scanRunnable = new Runnable() {
            public void run() {
                wifiManager.startScan();
            }
        };

        // Fills the spinner from results the system already holds and starts periodic scanning.
        refreshScan();

        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // With only the placeholder there is no ScanResult, so nothing is updated.
                if(scanResults.size() == 0) return;

                String ssid = scanResults.get(position).SSID;
                String pw = prefs.getString(ssid, "");
                // The signal text follows the new selection right away, without waiting for the
                // next scan.
                signalStrengthView.setText("Signal Strength: " +
                        WifiManager.calculateSignalLevel(scanResults.get(position).level, 100) + "%");

                if(pw.length() > 0) {
                    // The device id is created once and saved, so the same key can be rebuilt
                    // later.
                    String deviceId = prefs.getString("deviceId", null);

                    if(deviceId == null)
                    {
                        deviceId = UUID.randomUUID().toString();
                    }

                    prefs.edit().putString("deviceId", deviceId).apply();

                    // Saved passwords are keyed by the device id and the SSID
                    String key = new UUID(deviceId.hashCode(), ssid.hashCode()).toString();

                    // The key is a UUID built from the device id hash as the high bits and the
                    // SSID hash as the low bits.
                    try {
                        pw = new Encryptor(key).decrypt(pw);
                    } catch (Exception ex) {
                        // A saved password that does not decrypt is logged and left out.
                        Log.e("WifiSettingsDialog", "saved password unreadable", ex);
                        pw = "";
                    }
                }

                // An empty value clears any password left from the previous network.
                passwordField.setText(pw);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                passwordField.setText("");
            }
        });

        passwordField = v.findViewById(R.id.passwordEdit);
        ((CheckBox)v.findViewById(R.id.showPasswordCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // setInputType moves the cursor, so the selection is saved and put back around it.
                int start = passwordField.getSelectionStart();
                int end = passwordField.getSelectionEnd();
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                passwordField.setSelection(start, end);

            }
        });

        Button confirmButton = v.findViewById(R.id.connectButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a real network selected, the dialog just closes without calling
                // onConnect.
                if(networkSpinner.getSelectedItemPosition() < 0 || networkSpinner.getSelectedItemPosition() >= scanResults.size())
                {
                    getDialog().dismiss();
                    return;
                }

                if(!scanResults.get(networkSpinner.getSelectedItemPosition()).SSID.equals("No Network Detected")) {

                    // The dialog is dismissed before the host receives the SSID and the typed
                    // password.
                    getDialog().dismiss();
                    listener.onConnect(
                            scanResults.get(networkSpinner.getSelectedItemPosition()).SSID,
                            passwordField.getText().toString()
                    );
                }
            }
        });

        Button cancelButton = v.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes without notifying the host.
                getDialog().dismiss();
            }
        });

        return v;
    }
}
