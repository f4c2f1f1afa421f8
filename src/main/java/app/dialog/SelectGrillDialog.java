/*
 * Lets the user pick one grill id from a list passed in at creation and reports the pick, or a
 * cancel, to the host activity. newInstance stores the list in the fragment arguments under
 * "grillIDs", and onCreateView reads it back to fill a spinner. The confirm button maps the
 * spinner position back to the same list, calls onGrillSelected and dismisses.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.solvotix.main.ui.R;

import java.util.ArrayList;

public class SelectGrillDialog extends DialogFragment {

    // variables
    private Spinner grillSpinner;
    /**
     * The same list backs the spinner adapter, so a spinner position indexes it directly.
     */
    private ArrayList<String> grillIds;
    private SelectGrillDialogListener listener;

    // listener for the dialog interactions
    public interface SelectGrillDialogListener {
        /**
         * Called when the user presses cancel, before the dialog is dismissed.
         */
        void onCancel();
        void onGrillSelected(String grillId);
    }

    public static SelectGrillDialog newInstance(ArrayList<String> grillIdList) {
        SelectGrillDialog fragment = new SelectGrillDialog();
        Bundle args = new Bundle();
        // Keeping the list in the arguments lets onCreateView read it back, also after the system
        // recreates the fragment.
        args.putStringArrayList("grillIDs", grillIdList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // A host Activity without this interface fails with ClassCastException; for any other
            // Context the listener stays unset.
            if (activity instanceof SelectGrillDialogListener) {
                listener = (SelectGrillDialogListener) activity;
            } else {
                throw new ClassCastException(activity.toString() + " must implement SelectGrillDialog.SelectGrillDialogListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the styling of the dialog
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_grill_dialog, container);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        // initialize the grill selection spinner
        grillSpinner  = rootView.findViewById(R.id.grillSelector);
        // The key must match the one used in newInstance, and the list must come from there.
        grillIds      = getArguments().getStringArrayList("grillIDs");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getDialog().getContext(), R.layout.gmg_spinner, grillIds);
        adapter.setDropDownViewResource(R.layout.gmg_spinner_dropdown);
        grillSpinner.setAdapter(adapter);

        // initialize the confirmation button
        Button confirmButton = rootView.findViewById(R.id.confirmButton);
        // The list must not be empty: with no items the spinner has no selection, its position is
        // -1, and grillIds.get throws.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // get the selected grill id
                String grillId = grillIds.get(grillSpinner.getSelectedItemPosition());

                // call the callback method
                listener.onGrillSelected(grillId);

                // dismiss the dialog
                getDialog().dismiss();
            }
        });

        // add a click listener to the cancel button
        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the firmware dialog, cancel here notifies the host before dismissing.
                listener.onCancel();
                getDialog().dismiss();
            }
        });

        return rootView;
    }

}
