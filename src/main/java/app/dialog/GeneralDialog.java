/*
 * Shows one message in an untitled dialog with the app's dialog background and a single button
 * that closes it. The text travels in the fragment arguments under "message", so newInstance is
 * the way to create it, and the text survives recreation of the fragment.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solvotix.main.ui.R;

public class GeneralDialog extends DialogFragment {

    public static GeneralDialog newInstance(String message) {
        GeneralDialog dialog = new GeneralDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general_dialog, container);

        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        TextView message = view.findViewById(R.id.dialogMessage);
        // A missing or null argument yields a placeholder text instead of an empty label.
        String messageStr = getArguments().getString("message");

        message.setText(messageStr != null ? messageStr : "Error: Message not set");

        Button dismiss = view.findViewById(R.id.dismissButton);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes through the dialog itself; nothing is reported back to the host.
                getDialog().dismiss();
            }
        });


        return view;
    }
}
