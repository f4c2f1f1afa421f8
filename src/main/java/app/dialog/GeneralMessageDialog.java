/*
 * Shows a single text message with one button that closes the dialog, with no host callback.
 * Unlike the other dialogs it extends the platform android.app.DialogFragment, so it must be shown
 * through the platform fragment manager rather than the androidx one.
 */
package app.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solvotix.main.ui.R;

public class GeneralMessageDialog extends DialogFragment {


    public GeneralMessageDialog() {
        // Required empty public constructor
    }

    /**
     * The message is kept in the arguments so it survives recreation through the empty
     * constructor.
     */
    public static GeneralMessageDialog newInstance(String message) {
        GeneralMessageDialog dialog = new GeneralMessageDialog();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_general_dialog, container);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        TextView dialogText = root.findViewById(R.id.dialogMessage);

        String message = getArguments().getString("message");
        // A null or missing message shows a fixed error text instead of an empty box.
        dialogText.setText((message == null) ? "Error: Message not set" : message);

        Button dismissButton = root.findViewById(R.id.dismissButton);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return root;
    }
}
