/*
 * A Wi-Fi picker dialog that also shows the current firmware text and returns the chosen network,
 * the typed password and the bigPig flag to the host activity through onConfirm. onCreate
 * registers a receiver for scan results. onCreateView calls refreshScan once, and each refreshScan
 * posts a startScan one second later, whose broadcast calls refreshScan again. refreshScan either
 * rebuilds scanResults and the spinner from scratch or merges fresh results into both. Both lists
 * are kept in the same order, so a spinner position names the matching ScanResult whenever real
 * networks are listed. Choosing a network fills the password field from an encrypted value kept in
 * shared preferences.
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

import app.data.DataManager;
import app.data.Encryptor;
import app.data.GrillUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class UpdateGrillDialog extends DialogFragment {

    private UpdateGrillDialogListener listener;
    private Spinner networkSpinner;
    private EditText passwordField;
    private TextView signalStrengthView;
    private TextView signalHintView;
    /**
     * Read from the fragment arguments in onCreate. It swaps the title and message text in
     * onCreateView and is passed back unchanged in onConfirm.
     */
    private boolean bigPig;
    /**
     * Holds one entry per non-empty SSID, in spinner order. It is null before the first build and
     * empty while the spinner shows only the placeholder text.
     */
    private List<ScanResult> scanResults = null;
    private WifiManager wifiManager;

    private Handler handler;
    private Runnable scanRunnable;
    /**
     * Backed by a growable list, because updateSignalStrength appends SSIDs to it with add.
     */
    private ArrayAdapter<String> adapter;
    private SharedPreferences prefs;
    /**
     * The activity captured in onCreate. The receiver must be unregistered on this same object in
     * onDestroy.
     */
    private Context context;

    /**
     * Fires on every scan-results broadcast, including results from scans this dialog did not
     * start.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            refreshScan();
        }
    };

    public interface UpdateGrillDialogListener {
        void onConfirm(String ssid, String password, boolean bigPig);
    }

    /**
     * Rebuilds scanResults from the system's latest results, keeping the first result for each
     * SSID in the order returned. For example, [A at -50, hidden, A at -70, B] becomes [A at -50,
     * B]. It then installs a new spinner adapter with those SSIDs, or with a single placeholder
     * entry when nothing is left.
     */
    private void updateNetworkList()
    {
        List<ScanResult> updatedResults = wifiManager.getScanResults();
        boolean exists = false;

        scanResults = new ArrayList<>();

        for(int i = 0; i < updatedResults.size(); i++) {

            // Results with an empty SSID are dropped, so they never reach the spinner or
            // onConfirm.
            if (updatedResults.get(i).SSID.equals(""))
                continue;

            exists = false;
            // A linear search, so an SSID seen earlier in this batch is not added again.
            for (int j = 0; j < scanResults.size(); j++) {
                if (scanResults.get(j).SSID.equals(updatedResults.get(i).SSID)) {
                    exists = true;
                    break;
                }
            }

            if(!exists) scanResults.add(updatedResults.get(i));
        }

        String[] spinnerArray;
        if (scanResults != null && scanResults.size() > 0) {
            spinnerArray = new String[scanResults.size()];

            for (int i = 0; i < scanResults.size(); i++) {
                spinnerArray[i] = scanResults.get(i).SSID;
            }

            // Shows index 0 because a new adapter starts its selection at the first item.
            // calculateSignalLevel with 100 levels gives a value from 0 to 99.
            int signalStrength = WifiManager.calculateSignalLevel(scanResults.get(0).level, 100);
            signalStrengthView.setText("Signal Strength: " + signalStrength + "%");
            signalHintView.setText(R.string.signal_strength_hint);
        }
        else
        {
            // The placeholder is only a spinner label. scanResults stays empty, so the item
            // listener and the confirm button treat it as no selection.
            spinnerArray = new String[]{"No Networks Detected"};
            signalHintView.setText(R.string.no_results_hints);
        }

        // Copied into an ArrayList because the fixed-size list from Arrays.asList would throw on
        // the later adapter.add. Replacing the adapter also resets the spinner selection.
        adapter =
                new ArrayAdapter<>(getDialog().getContext(), R.layout.gmg_spinner, new ArrayList<>(Arrays.asList(spinnerArray)));
        adapter.setDropDownViewResource(R.layout.gmg_spinner_dropdown);
        networkSpinner.setAdapter(adapter);
    }

    /**
     * The flag is stored in the arguments under "useBigPig", which onCreate reads back. Creating
     * the dialog through this method is what makes getArguments non-null there.
     */
    static public UpdateGrillDialog newInstance(boolean bigPig)
    {
        UpdateGrillDialog frag = new UpdateGrillDialog();

        Bundle args = new Bundle();
        args.putBoolean("useBigPig", bigPig);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Runs from the scan broadcast and once from onCreateView. The list is built again while it
     * holds only the placeholder. Each pass schedules the next startScan, so the scans form a
     * chain spaced by about one second.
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
     * Merges new results into scanResults in place. Matching SSIDs replace their entry and new
     * SSIDs are appended to it and to the spinner, so existing positions never shift.
     */
    private void updateSignalStrength()
    {
        List<ScanResult> updatedResults = wifiManager.getScanResults();

        // Within one batch the inner loop does not stop at a match, so a later result for the same
        // SSID overwrites an earlier one. With [A, B] held and a batch of [B at -60, C, B at -40],
        // B ends at -40 and C is added at index 2.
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
                scanResults.add(sr);
                // Appending to the adapter in step with scanResults keeps positions aligned. add
                // also refreshes the spinner.
                adapter.add(sr.SSID);
            }
        }

        // A selection outside scanResults, such as none at all, shows the no-signal text instead
        // of reading a result.
        int index = networkSpinner.getSelectedItemPosition();
        if(index < 0 || index >= scanResults.size()) {
            signalStrengthView.setText(R.string.no_signal_strength);
            return;
        }

        int signalStrength = WifiManager.calculateSignalLevel(scanResults.get(index).level, 100);
        signalStrengthView.setText("Signal Strength: " + signalStrength + "%");
    }

    @Override
    public void onDestroyView() {
        // With handler null, later refreshScan calls no longer schedule further scans once the
        // view is gone.
        super.onDestroyView();
        scanRunnable = null;
        handler = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, on the same context object.
        context.unregisterReceiver(scanReceiver);
    }

    @Override
    public void onAttach(Context context) {
        // Only an Activity context is checked and kept as the listener. Any other context leaves
        // listener unset.
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        if(context instanceof Activity)
        {
            Activity a = (Activity)context;
            try {
                // Keep the host as the listener so we can send events to it
                listener = (UpdateGrillDialogListener)a;
            } catch (ClassCastException e) {
                // The context doesn't implement the interface, throw exception
                throw new ClassCastException(a.toString()
                        + " must implement UpdateGrillDialog.UpdateGrillDialogListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // Requires arguments set by newInstance.
        bigPig = getArguments().getBoolean("useBigPig");
        // The activity is saved in context here, and the same object is used for the receiver and
        // the system service.
        prefs = (context = getActivity()).getSharedPreferences("com.solvotix.main.ui", Context.MODE_PRIVATE);

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Registered for the whole fragment lifetime, from here until onDestroy.
        context.registerReceiver(
                scanReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Always replaced below. The initial value is never shown.
        String currentFirmware = "";

        View v = inflater.inflate(R.layout.fragment_update_grill_dialog, container);

        signalHintView = v.findViewById(R.id.signalStrengthHint);
        signalStrengthView = v.findViewById(R.id.signalStrength);

        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        networkSpinner = v.findViewById(R.id.wifiSelector);

        // The handler and runnable must exist before the first refreshScan, or that first pass
        // would not schedule the next scan.
        handler = new Handler();
        scanRunnable = new Runnable() {
            public void run() {
                wifiManager.startScan();
            }
        };

        // The first pass uses whatever results the system already holds, and it also starts the
        // scan chain.
        refreshScan();

        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // While only the placeholder is listed, there is no ScanResult to look up and the
                // password field is left unchanged.
                if(scanResults.size() == 0) return;

                String ssid = scanResults.get(position).SSID;
                // Preferences hold the encrypted password under the SSID itself. An empty default
                // means nothing is saved for that network.
                String pw = prefs.getString(ssid, "");

                if(pw.length() > 0) {
                    // A device id is created once and saved, so later lookups use the same one.
                    String deviceId = prefs.getString("deviceId", null);

                    if(deviceId == null)
                    {
                        deviceId = UUID.randomUUID().toString();
                    }

                    prefs.edit().putString("deviceId", deviceId).apply();

                    // Saved passwords are keyed by the device id and the SSID
                    String key = new UUID(deviceId.hashCode(), ssid.hashCode()).toString();

                    // The key is a UUID built from the device id hash as the high bits and the
                    // SSID hash as the low bits, so each network gets its own key.
                    try {
                        pw = new Encryptor(key).decrypt(pw);
                    } catch (Exception ex) {
                        // A saved password that does not decrypt is logged and left out.
                        Log.e("UpdateGrillDialog", "saved password unreadable", ex);
                        pw = "";
                    }
                }

                // Empty when nothing is saved or decryption failed, which clears the text from any
                // earlier network.
                passwordField.setText(pw);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                passwordField.setText("");
            }
        });

        // Firmware details come from the shared DataManager instance, which is filled elsewhere.
        currentFirmware = DataManager.getInstance().firmwareVersion;

        // An empty firmwareVersion means the version is unknown. A value of -1 in grillUnit or
        // firmwareType selects the plain "v" + version form.
        if (currentFirmware.equals(""))
            currentFirmware = getString(R.string.unknown_firmware);
        else if (DataManager.getInstance().grillUnit != -1 && DataManager.getInstance().firmwareType != -1)
            currentFirmware = GrillUtils.getVersionText(context);
        else
            currentFirmware = "v" + DataManager.getInstance().firmwareVersion;

        TextView currentFWTextView = v.findViewById(R.id.currentFirmwareContent);
        currentFWTextView.setText(currentFirmware);

        // For bigPig the layout's title and message are replaced and the message is shown in red.
        if(bigPig)
        {
            TextView titleTextView = v.findViewById(R.id.titleTextView);

            titleTextView.setText(getString(R.string.big_pig_title));

            TextView content = v.findViewById(R.id.messageTextView);
            content.setText(getString(R.string.big_pig_content));
            content.setTextColor(getResources().getColor(R.color.red));
        }

        passwordField = v.findViewById(R.id.passwordEdit);
        ((CheckBox)v.findViewById(R.id.showPasswordCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Changing the input type resets the cursor, so the selection is saved first and
                // restored afterwards.
                int start = passwordField.getSelectionStart();
                int end = passwordField.getSelectionEnd();
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                passwordField.setSelection(start, end);

            }
        });

        Button confirmButton = v.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a selection that indexes a real ScanResult reaches the host. With the
                // placeholder shown, scanResults is empty and no callback runs.
                if(networkSpinner.getSelectedItemPosition() >= 0 && networkSpinner.getSelectedItemPosition() < scanResults.size())
                {
                    listener.onConfirm(
                            scanResults.get(networkSpinner.getSelectedItemPosition()).SSID,
                            passwordField.getText().toString(),
                            bigPig
                            );

                }

                // The dialog closes whether or not onConfirm was called.
                getDialog().dismiss();
            }
        });

        Button cancelButton = v.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        return v;
    }
}
