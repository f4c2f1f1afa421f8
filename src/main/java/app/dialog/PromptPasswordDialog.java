/*
 * Asks for the password of the Wi-Fi network the device is connected to and hands the network name
 * and typed password back to the hosting activity. onCreate stores the activity as the context.
 * onCreateView uses that context to query WifiManager for the SSID and build the prompt text. A
 * checkbox toggles whether the password is visible, and the two buttons report either the entered
 * pair or a cancel before closing the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solvotix.main.ui.R;

public class PromptPasswordDialog extends DialogFragment {


    /**
     * Set in onCreate and used by onCreateView, which runs after it in the fragment lifecycle.
     */
    private Context context;

    public interface PromptPasswordDialogListener {
        void onPasswordCancelled();
        void onPasswordEntered(String ssid, String password);
    }

    private EditText passwordField;
    private PromptPasswordDialogListener listener;

    /**
     * Holds the name shown in the prompt, so the confirm handler reports exactly the network the
     * user was asked about.
     */
    private String ssid = "";

    public static PromptPasswordDialog newInstance(){
        return new PromptPasswordDialog();
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        if(context instanceof Activity){

            Activity activity = (Activity)context;
            if(!(activity instanceof PromptPasswordDialogListener)){
                throw new ClassCastException(activity.toString() + " must implement PromptPasswordDialog.PromptPasswordDialogListener");
            }

            listener = (PromptPasswordDialogListener)activity;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_prompt_password_dialog, container);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        ssid = wifi.getConnectionInfo().getSSID();
        // getSSID wraps names in double quotes, so "\"HomeNet\"" becomes HomeNet here; any quote
        // characters inside the name are stripped too.
        ssid = ssid.replaceAll("\"", "");

        ((TextView)rootView.findViewById(R.id.promptPasswordMessage)).setText(context.getString(R.string.prompt_password_prefix)
                + " "
                + ssid
                + " "
                + context.getString(R.string.prompt_password_suffix));

        passwordField = rootView.findViewById(R.id.passwordEdit);
        ((CheckBox)rootView.findViewById(R.id.showPasswordCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changing the input type can move the cursor, so the selection is saved here and
                // restored after the switch.
                int start = passwordField.getSelectionStart();
                int end = passwordField.getSelectionEnd();

                // TYPE_CLASS_TEXT is combined with each variation because a variation has no
                // effect without its class.
                if(isChecked)
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                else
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

                passwordField.setSelection(start, end);
            }
        });

        rootView.findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is passed on exactly as typed, with no check for an empty value.
                listener.onPasswordEntered(ssid, passwordField.getText().toString());
                getDialog().dismiss();
            }
        });

        rootView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPasswordCancelled();
                getDialog().dismiss();
            }
        });


        return rootView;
    }















}
