/*
 * Shows a message explaining a permission request and, once the user dismisses it, reports the
 * caller's tag back to the host activity. The message and tag travel in the arguments from
 * newInstance to onCreateView, and onAttach binds the host as the listener beforehand. The tag is
 * not interpreted here; it is only handed back so the host can tell which request to continue.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.solvotix.main.ui.R;

public class ExplainPermissionDialog extends DialogFragment {

    private ExplainPermissionListener listener;
    /**
     * Read from the arguments in onCreateView; it is 0 when the argument is absent.
     */
    private int permissionTag;

    /* Interface for communication with base activity */
    public interface ExplainPermissionListener {
        void onExplanationAccepted(int permissionTag);
    }

    public ExplainPermissionDialog() {
        // Required empty public constructor
    }

    /**
     * code is stored under "permissionTag" and returned unchanged through onExplanationAccepted.
     */
    public static ExplainPermissionDialog newInstance(String message, int code) {
        ExplainPermissionDialog dialog = new ExplainPermissionDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putInt("permissionTag", code);
        dialog.setArguments(args);
        return dialog;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            // Verify that the host activity implements the callback interface
            try {
                listener = (ExplainPermissionListener) activity;
            } catch (ClassCastException e) {
                // Rethrown with the host's name, so a host lacking the callback fails at attach
                // time rather than on the button press.
                throw new ClassCastException(activity.toString() + " must implement ExplainPermissionDialog.ExplainPermissionListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_general_dialog, container);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        TextView dialogText = root.findViewById(R.id.dialogMessage);

        String message = getArguments().getString("message");
        permissionTag = getArguments().getInt("permissionTag");
        // A null or missing message shows a fixed error text instead of an empty box.
        dialogText.setText((message == null) ? "Error: Message not set" : message);

        Button dismissButton = root.findViewById(R.id.dismissButton);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The host is notified before the dialog closes, so it can start the permission
                // request while the explanation is still on screen.
                listener.onExplanationAccepted(permissionTag);
                getDialog().dismiss();
            }
        });

        return root;
    }
}
