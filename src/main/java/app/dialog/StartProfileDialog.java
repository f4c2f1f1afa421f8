/*
 * Asks the user to confirm starting a named profile and, on confirm, calls StartProfileListener on
 * the hosting activity before closing; cancel just closes. It extends the framework
 * android.app.DialogFragment rather than the AndroidX one, so it overrides both onAttach
 * overloads. The profile name travels in the fragment arguments.
 */
package app.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solvotix.main.ui.R;

public class StartProfileDialog extends DialogFragment {

    public static StartProfileDialog newInstance(String profileName) {
        StartProfileDialog dialog = new StartProfileDialog();
        Bundle args = new Bundle();
        args.putString("profileName", profileName);
        dialog.setArguments(args);
        return dialog;
    }

    public interface StartProfileListener {

        void onStartProfile();

    }

    private StartProfileListener listener;

    /**
     * The callback that receives the Activity directly; the cast fails with a message naming the
     * interface when the host does not implement it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (StartProfileListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StartProfileDialog.StartProfileListener");
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            Activity activity = (Activity)context;
            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            try {
                listener = (StartProfileListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement StartProfileDialog.StartProfileListener");
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_profile_dialog, container);

        String profileName = getArguments().getString("profileName");

        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        TextView startMessage = view.findViewById(R.id.startProfileMessage);
        // The name sits between the two resource strings with one space on each side; a null name
        // prints as "null" under Java string concatenation.
        startMessage.setText(getString(R.string.start_profile_prefix)
                + " " + profileName + " "
                + getString(R.string.start_profile_suffix));

        Button cancel = view.findViewById(R.id.cancelButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        Button confirm = view.findViewById(R.id.confirmButton);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener receives no data, so the host has to track which profile was
                // offered.
                listener.onStartProfile();
                getDialog().dismiss();
            }
        });

        return view;
    }
}
