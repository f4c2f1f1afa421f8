/*
 * Shows a fixed warning in an untitled dialog with the app's dialog background. Its single close
 * button only dismisses the dialog and reports nothing to the hosting activity.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.solvotix.main.ui.R;

public class RejectedWarningDialog extends DialogFragment {



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the framework title bar, so any heading must come from the
        // inflated layout.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_rejected_warning, container);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        rootView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return rootView;
    }















}
