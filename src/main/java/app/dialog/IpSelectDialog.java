/*
 * Lets the user enter a reserved IPv4 address as four fields, stored as dotted text under
 * "reservedIP" in the app's private preferences. onCreate opens the preferences, onCreateView
 * fills the fields from any saved value and wires three buttons, and onDetach drops the listener.
 * Connect saves or removes the address and then tells the host through onConnect. Clear removes
 * the address and closes without notifying; cancel only closes.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.solvotix.main.ui.R;

public class IpSelectDialog extends DialogFragment {

    private IpSelectListener listener;
    /**
     * Opened in onCreate, so onCreateView and the click handlers can use it.
     */
    private SharedPreferences prefs;
    /**
     * Views from the current layout, read when connect is pressed.
     */
    private EditText ip1Input, ip2Input, ip3Input, ip4Input;

    /* Interface for communication with base activity */
    public interface IpSelectListener {
        void onConnect();
    }

    public IpSelectDialog() {
        // Required empty public constructor
    }

    public static IpSelectDialog newInstance() {
        return new IpSelectDialog();
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            // Verify that the host activity implements the callback interface
            try {
                listener = (IpSelectListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement IpSelectDialog.IpSelectListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        prefs = getContext().getSharedPreferences("com.solvotix.main.ui", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_ip_select_dialog, container);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        ip1Input = root.findViewById(R.id.ipInput1);
        ip2Input = root.findViewById(R.id.ipInput2);
        ip3Input = root.findViewById(R.id.ipInput3);
        ip4Input = root.findViewById(R.id.ipInput4);

        String ipStr = prefs.getString("reservedIP", "");

        // An empty value means no saved address, and the fields keep their layout defaults.
        if (ipStr.length() > 0) {
            String[] segs = ipStr.split("\\.");
            if (segs.length == 4) {
                ip1Input.setText(segs[0]);
                ip2Input.setText(segs[1]);
                ip3Input.setText(segs[2]);
                ip4Input.setText(segs[3]);
            }
        }

        Button cancelButton = root.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        Button clearButton = root.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prefs.edit().remove("reservedIP").apply();
                getDialog().dismiss();
            }
        });

        Button connectButton = root.findViewById(R.id.connectButton);
        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Any empty field counts as no address: "192", "168", "1", "" removes the saved
                // value instead of storing "192.168.1.".
                boolean clear = (ip1Input.getText().length() <= 0 ||
                        ip2Input.getText().length() <= 0 ||
                        ip3Input.getText().length() <= 0 ||
                        ip4Input.getText().length() <= 0);

                if (clear) {
                    prefs.edit().remove("reservedIP").apply();
                } else {
                    String ipVal = String.format("%s.%s.%s.%s", ip1Input.getText().toString(), ip2Input.getText().toString(),
                            ip3Input.getText().toString(), ip4Input.getText().toString());
                    prefs.edit().putString("reservedIP", ipVal).apply();
                }

                getDialog().dismiss();
                // apply updates the in-memory preferences at once, so the host sees the new value
                // when it reads it here, after the dialog is dismissed.
                listener.onConnect();
            }
        });

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment no longer refers to the activity.
        listener = null;
    }
}
