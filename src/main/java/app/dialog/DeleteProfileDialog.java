/*
 * Confirmation dialog for deleting one profile. newInstance stores the profile id in the
 * arguments, onAttach binds the host activity as the listener, and onCreateView reads the id back
 * and wires the two buttons. Confirm hands the id to the host through onDeleteProfile and then
 * closes; cancel only closes, so the host is not told.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.solvotix.main.ui.R;

public class DeleteProfileDialog extends DialogFragment {

    /**
     * Set only in onAttach and only when the context is an Activity; the confirm handler relies on
     * it being non-null.
     */
    private DeleteProfileListener listener;
    private int profileId;

    /* Interface for communication with base activity */
    public interface DeleteProfileListener {
        void onDeleteProfile(int profileId);
    }

    public DeleteProfileDialog() {
        // Required empty public constructor
    }

    /**
     * The id goes into the arguments rather than a field, so it is kept when the system recreates
     * the fragment through the empty constructor.
     */
    public static DeleteProfileDialog newInstance(int id) {
        DeleteProfileDialog dialog = new DeleteProfileDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);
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
                listener = (DeleteProfileListener) activity;
            } catch (ClassCastException e) {
                // Rethrown with the host's name, so a wrong host fails when the dialog attaches
                // rather than later on confirm.
                throw new ClassCastException(activity.toString() + " must implement DeleteProfileDialog.DeleteProfileListener");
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

        final View root = inflater.inflate(R.layout.fragment_delete_profile_dialog, container);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        // A missing "id" argument yields 0, which is then passed to the host on confirm.
        profileId = getArguments().getInt("id", 0);

        Button cancelButton = root.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        Button confirmButton = root.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The host is called before dismiss, so it acts while the dialog is still showing.
                listener.onDeleteProfile(profileId);
                getDialog().dismiss();
            }
        });

        return root;
    }
}
