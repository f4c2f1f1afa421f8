/*
 * A dialog that shows one message given at creation. newInstance stores it in the fragment
 * arguments under "message", and onCreateView reads it back into the layout's text view.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solvotix.main.ui.R;

public class WifiProgressDialog extends DialogFragment {

    /**
     * Keeping the message in arguments lets it be read again if the fragment is recreated.
     */
    static public WifiProgressDialog newInstance(String message)
    {
        WifiProgressDialog frag = new WifiProgressDialog();

        Bundle args = new Bundle();
        args.putString("message", message);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        String message;
        View v = inflater.inflate(R.layout.fragment_wifi_progress_dialog, container);

        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        TextView messageTextView = v.findViewById(R.id.dialogMessage);

        message = getArguments().getString("message");
        // A missing message shows fixed error text rather than an empty dialog.
        if(message == null) message = "Error: Message not set";
        messageTextView.setText(message);

        return v;
    }
}
