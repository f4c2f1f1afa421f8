/*
 * An error dialog that picks its message from a numeric code and offers two actions. The dismiss
 * button tells the host activity through onDismissClicked before closing. The settings button
 * opens the system Wi-Fi settings and leaves the dialog open. showError may be called before or
 * after the view exists, and onCreateView replays the stored code once the text view is found.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solvotix.main.ui.R;

public class WifiErrorDialog extends DialogFragment {

    private WifiErrorDialogListener listener;
    /**
     * Stays null until onCreateView finds it. showError checks for this.
     */
    TextView errorContentView;
    /**
     * Defaults to 0, which matches neither case, so the layout's own text is shown.
     */
    private int errorCode;

    public interface WifiErrorDialogListener {
        void onDismissClicked();
    }

    /**
     * Until onCreateView has set errorContentView the code is kept, and onCreateView shows it.
     * Codes other than 1 and 2 leave the current text unchanged.
     */
    public void showError(int errorCode)
    {
        this.errorCode = errorCode;
        if(errorContentView == null) return;

        switch(errorCode)
        {
            case 1:
            {
                errorContentView.setText(R.string.unable_to_get_wifi_info);
            }
            break;
            case 2:
            {
                errorContentView.setText(R.string.ptop_error_content);
            }
            break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        if(context instanceof Activity)
        {
            Activity a = (Activity)context;
            try {
                // Keep the host as the listener so we can send events to it
                listener = (WifiErrorDialogListener)a;
            } catch (ClassCastException e) {
                // The context doesn't implement the interface, throw exception
                throw new ClassCastException(a.toString()
                        + " must implement WifiErrorDialog.WifiErrorDialogListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_wifi_error, container);

        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        Button dismiss = v.findViewById(R.id.dismissButton);
        dismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The host is told first, then the dialog closes.
                listener.onDismissClicked();
                getDialog().dismiss();
            }
        });

        Button settings = v.findViewById(R.id.wifiSettingsButton);
        settings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the system Wi-Fi screen without closing this dialog, so it is still there
                // on return.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        errorContentView = v.findViewById(R.id.error_content);
        // Applies a code set through showError before the view existed.
        showError(errorCode);

        return v;
    }
}
