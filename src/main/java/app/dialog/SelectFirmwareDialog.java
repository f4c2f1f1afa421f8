/*
 * Shows the grill's current firmware and lets the user pick a firmware type, a temperature unit
 * and, unless the model is DC, a DB or JB model, then hands a composed firmware code to the host
 * activity. onAttach captures the host as the listener, onCreate drops the title bar, and
 * onCreateView reads the stored settings from the DataManager singleton, highlights the matching
 * buttons and wires every button. The option handlers only change the selection fields and the
 * highlighting. The confirm handler alone reads those fields to build the code, calls
 * onFirmwareSelected and dismisses, while cancel dismisses without calling the listener.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solvotix.main.ui.R;

import app.data.DataManager;

public class SelectFirmwareDialog extends DialogFragment {

    // variables
    private Button    latestButton, alternateButton, prototypeButton, fahrenheitButton, celsiusButton, jbButton, dbButton;
    /**
     * Working selection, seeded from DataManager in onCreateView and read by the confirm handler;
     * the buttons change useFahrenheit and isDbSelected, while hasModelVariants stays as seeded.
     */
    private boolean   useFahrenheit, hasModelVariants, isDbSelected;
    /**
     * Local type choice, which can differ from DataManager's stored value: with probe type 3 a
     * stored 0 becomes 1 here, and the alternate button can set 2.
     */
    private int       firmwareType;
    /**
     * Host activity captured in onAttach; only the confirm handler calls it.
     */
    private SelectFirmwareDialogListener listener;

    // listener for the dialog interactions
    public interface SelectFirmwareDialogListener {
        /**
         * Receives the code built from model, board, type and unit parts once the user confirms;
         * cancelling never calls it.
         */
        void onFirmwareSelected(String firmware);
    }

    /**
     * Takes no arguments because all initial state is read from DataManager when the view is
     * created.
     */
    public static SelectFirmwareDialog newInstance() { return new SelectFirmwareDialog(); }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host Activity must implement the listener or attaching fails with ClassCastException;
        // for a Context that is not an Activity the listener is left unset.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity instanceof SelectFirmwareDialog.SelectFirmwareDialogListener) {
                listener = (SelectFirmwareDialog.SelectFirmwareDialogListener) activity;
            } else {
                throw new ClassCastException(activity.toString() + " must implement SelectFirmwareDialog.SelectFirmwareDialogListener");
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
        View rootView = inflater.inflate(R.layout.fragment_select_firmware_dialog, container);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        // retrieve the variables
        firmwareType      = DataManager.getInstance().firmwareType;
        // Any grillUnit other than 0 selects Celsius.
        useFahrenheit     = (DataManager.getInstance().grillUnit == 0);
        // grillModel must not be null. Only "DC" hides the DB/JB
        // choice.
        hasModelVariants  = !(DataManager.getInstance().grillModel.equals("DC"));
        // DB is preselected only when the stored model is exactly "DB"; any other model that shows
        // the choice starts with JB highlighted.
        isDbSelected      = DataManager.getInstance().grillModel.equals("DB");

        // initialize the layout elements
        latestButton      = rootView.findViewById(R.id.latestButton);
        alternateButton   = rootView.findViewById(R.id.alternateButton);
        prototypeButton   = rootView.findViewById(R.id.prototypeButton);
        fahrenheitButton  = rootView.findViewById(R.id.fahrenheitButton);
        celsiusButton     = rootView.findViewById(R.id.celsiusButton);
        // The title and row of the model choice are only shown or hidden below, so they stay
        // locals rather than fields.
        TextView  modelTitle   = rootView.findViewById(R.id.modelTitle);
        LinearLayout modelLayout = rootView.findViewById(R.id.modelLayout);
        dbButton          = rootView.findViewById(R.id.dbButton);
        jbButton          = rootView.findViewById(R.id.jbButton);

        // get the padding
        int top    = alternateButton.getPaddingTop(),      bottom = alternateButton.getPaddingBottom();
        int right  = alternateButton.getPaddingRight(),   left   = alternateButton.getPaddingLeft();

        // initialize the current firmware type
        String firmware;
        // 1 is latest, 0 is alternate, and anything else is prototype. The field firmwareType
        // already holds this same value.
        if (DataManager.getInstance().firmwareType == 1) {
            firmware = getResources().getString(R.string.latest);
            latestButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
            alternateButton.setBackgroundResource(R.drawable.gmg_button_bg);
            // Padding is read before any background change and put back after it, because setting
            // a background drawable can replace a view's padding; every button is given the
            // alternate button's padding, so all keep the same insets.
            alternateButton.setPadding(left, top, right, bottom);
            latestButton.setPadding(left, top, right, bottom);
            prototypeButton.setBackgroundResource(R.drawable.gmg_button_bg);
            prototypeButton.setPadding(left, top, right, bottom);

        } else if (DataManager.getInstance().firmwareType == 0) {
            firmware = getResources().getString(R.string.alternate);
            // For probe type 3 a stored alternate firmware is shown as latest: the local type
            // becomes 1, and the alternate button keeps its background from the layout.
            if (DataManager.getInstance().probeType == 3) firmwareType = 1;
            else alternateButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
            // Example: stored type 0 with probe type 3 gives firmwareType 1 and latest
            // highlighted; with any other probe type firmwareType stays 0 and latest gets the
            // plain background.
            latestButton.setBackgroundResource(firmwareType == 1 ? R.drawable.gmg_button_bg_selected : R.drawable.gmg_button_bg);
            alternateButton.setPadding(left, top, right, bottom);
            latestButton.setPadding(left, top, right, bottom);
            prototypeButton.setBackgroundResource(R.drawable.gmg_button_bg);
            prototypeButton.setPadding(left, top, right, bottom);

        } else {
            firmware = getResources().getString(R.string.prototype);
            // With probe type 3 the prototype button is hidden further down and the alternate
            // button is relabelled as prototype, so the alternate button carries the highlight;
            // firmwareType keeps its stored value.
            if (DataManager.getInstance().probeType == 3) {
                alternateButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
                latestButton.setBackgroundResource(R.drawable.gmg_button_bg);
                prototypeButton.setBackgroundResource(R.drawable.gmg_button_bg);
            } else {
                prototypeButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
                alternateButton.setBackgroundResource(R.drawable.gmg_button_bg);
                latestButton.setBackgroundResource(R.drawable.gmg_button_bg);
            }
            prototypeButton.setPadding(left, top, right, bottom);
            alternateButton.setPadding(left, top, right, bottom);
            latestButton.setPadding(left, top, right, bottom);
        }

        // initialize the current temperature unit
        String unit;
        if (useFahrenheit) {
            unit = getResources().getString(R.string.fahrenheit_degree_sign);
            fahrenheitButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
            celsiusButton.setBackgroundResource(R.drawable.gmg_button_bg);
        } else {
            unit = getResources().getString(R.string.celsius_degree_sign);
            celsiusButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
            fahrenheitButton.setBackgroundResource(R.drawable.gmg_button_bg);
        }
        // Both unit buttons get the shared padding back after their backgrounds are swapped, for
        // the same reason as the firmware buttons.
        fahrenheitButton.setPadding(left, top, right, bottom);
        celsiusButton.setPadding(left, top, right, bottom);

        // show the DB / JB option unless the model is DC
        if (hasModelVariants) {

            modelLayout.setVisibility(View.VISIBLE);
            modelTitle.setVisibility(View.VISIBLE);
            if (isDbSelected) {
                dbButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
                jbButton.setBackgroundResource(R.drawable.gmg_button_bg);
            } else {
                jbButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
                dbButton.setBackgroundResource(R.drawable.gmg_button_bg);
            }
            dbButton.setPadding(left, top, right, bottom);
            jbButton.setPadding(left, top, right, bottom);

        } else {
            // For DC the whole model row is gone and isDbSelected is never read, because the
            // confirm handler keeps the stored model as it is.
            modelLayout.setVisibility(View.GONE);
            modelTitle.setVisibility(View.GONE);
        }

        // concatenate the current firmware string
        String currentFirmware =  ("v" + DataManager.getInstance().firmwareVersion + " " + unit + " " + firmware + " ");
        // The board marks the model: board 2 puts N before it and board 3 puts G after it, so
        // board 2 with model JB reads "NJB" and board 3 with model DB reads "DBG"; other boards
        // add nothing.
        if (DataManager.getInstance().boardType == 2) currentFirmware += "N";
        currentFirmware += DataManager.getInstance().grillModel;
        if (DataManager.getInstance().boardType == 3) currentFirmware += "G";
        currentFirmware += (" API v" + DataManager.getInstance().apiVersion);

        // show the current firmware in the dialog
        TextView textView = rootView.findViewById(R.id.currentFirmwareContent);
        // The text shows the stored state, not the local choice: the type label comes from
        // DataManager.firmwareType, so with probe type 3 a stored 0 still reads as alternate even
        // though latest is highlighted.
        textView.setText(currentFirmware);

        // for probe type 3, hide the prototype button and let the alternate button stand for the prototype
        if (DataManager.getInstance().probeType == 3) {
            prototypeButton.setVisibility(View.GONE);
            alternateButton.setText(R.string.prototype);
        }

        // set a click listener for the db button
        dbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the flag and the highlight change here; the choice takes effect when the
                // confirm handler builds the code.
                isDbSelected = true;
                // The padding is read from the alternate button, as during setup, so the model
                // buttons match the firmware buttons.
                int top   = alternateButton.getPaddingTop(),    bottom = alternateButton.getPaddingBottom();
                int right = alternateButton.getPaddingRight(),  left   = alternateButton.getPaddingLeft();
                dbButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
                jbButton.setBackgroundResource(R.drawable.gmg_button_bg);
                jbButton.setPadding(left, top, right, bottom);
                dbButton.setPadding(left, top, right, bottom);
            }
        });

        // set a click listener for the jb button
        jbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any model with variants that is not marked DB is sent as JB when the user
                // confirms.
                isDbSelected = false;
                int top   = alternateButton.getPaddingTop(),    bottom = alternateButton.getPaddingBottom();
                int right = alternateButton.getPaddingRight(),  left   = alternateButton.getPaddingLeft();
                jbButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
                dbButton.setBackgroundResource(R.drawable.gmg_button_bg);
                jbButton.setPadding(left, top, right, bottom);
                dbButton.setPadding(left, top, right, bottom);
            }
        });

        // initialize the buttons for the firmware type
        latestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 1 has no case of its own in the confirm switch, so latest is sent as SU
                // through the default branch.
                firmwareType = 1;
                int top   = alternateButton.getPaddingTop(),    bottom = alternateButton.getPaddingBottom();
                int right = alternateButton.getPaddingRight(),  left   = alternateButton.getPaddingLeft();
                latestButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
                alternateButton.setBackgroundResource(R.drawable.gmg_button_bg);
                alternateButton.setPadding(left, top, right, bottom);
                latestButton.setPadding(left, top, right, bottom);
                prototypeButton.setBackgroundResource(R.drawable.gmg_button_bg);
                prototypeButton.setPadding(left, top, right, bottom);
            }
        });
        alternateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With probe type 3 this button is labelled prototype, so it records type 2 and is
                // sent as PR; otherwise it records 0 and is sent as WI.
                firmwareType = DataManager.getInstance().probeType == 3 ? 2 : 0;
                int top   = alternateButton.getPaddingTop(),    bottom = alternateButton.getPaddingBottom();
                int right = alternateButton.getPaddingRight(),  left   = alternateButton.getPaddingLeft();
                alternateButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
                latestButton.setBackgroundResource(R.drawable.gmg_button_bg);
                alternateButton.setPadding(left, top, right, bottom);
                latestButton.setPadding(left, top, right, bottom);
                prototypeButton.setBackgroundResource(R.drawable.gmg_button_bg);
                prototypeButton.setPadding(left, top, right, bottom);
            }
        });
        prototypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user can reach this button only when the probe type is not 3, since for type
                // 3 it is hidden with GONE.
                firmwareType = 2;
                int top   = alternateButton.getPaddingTop(),    bottom = alternateButton.getPaddingBottom();
                int right = alternateButton.getPaddingRight(),  left   = alternateButton.getPaddingLeft();
                alternateButton.setBackgroundResource(R.drawable.gmg_button_bg);
                latestButton.setBackgroundResource(R.drawable.gmg_button_bg);
                alternateButton.setPadding(left, top, right, bottom);
                latestButton.setPadding(left, top, right, bottom);
                prototypeButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
                prototypeButton.setPadding(left, top, right, bottom);
            }
        });

        // intialize the buttons for the celsius / fahrenheit
        fahrenheitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useFahrenheit = true;
                // The unit buttons reuse the Fahrenheit button's padding rather than the alternate
                // button's.
                int top   = fahrenheitButton.getPaddingTop(),   bottom = fahrenheitButton.getPaddingBottom();
                int right = fahrenheitButton.getPaddingRight(), left   = fahrenheitButton.getPaddingLeft();
                fahrenheitButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
                celsiusButton.setBackgroundResource(R.drawable.gmg_button_bg);
                fahrenheitButton.setPadding(left, top, right, bottom);
                celsiusButton.setPadding(left, top, right, bottom);
            }
        });
        celsiusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useFahrenheit = false;
                int top   = fahrenheitButton.getPaddingTop(),   bottom = fahrenheitButton.getPaddingBottom();
                int right = fahrenheitButton.getPaddingRight(), left   = fahrenheitButton.getPaddingLeft();
                celsiusButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
                fahrenheitButton.setBackgroundResource(R.drawable.gmg_button_bg);
                fahrenheitButton.setPadding(left, top, right, bottom);
                celsiusButton.setPadding(left, top, right, bottom);
            }
        });

        // add a click listener for the confirm button
        Button confirmButton = rootView.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // compose the string
                String firmware = DataManager.getInstance().grillModel;
                // For DC the stored model is kept as it is; otherwise the stored model is replaced
                // by the DB or JB choice, whatever its stored value was.
                if (hasModelVariants) firmware = isDbSelected ? ("DB") : ("JB");
                // Board 2 adds "02", board 3 adds "11", and any other board adds "01".
                if      (DataManager.getInstance().boardType == 2) firmware += "02";
                else if (DataManager.getInstance().boardType == 3) firmware += "11";
                else firmware += "01";
                // The default branch sits between the cases, but Java still matches case 2 by
                // value, and each branch breaks: 0 gives WI, 2 gives PR, and 1 or any other value
                // gives SU.
                switch (firmwareType) {
                    case 0:
                        firmware += "WI"; break;
                    default:
                        firmware += "SU"; break;
                    case 2:
                        firmware += "PR"; break;
                }
                // For example, DB with board 2, alternate and Fahrenheit gives "DB02WIF0". A DC
                // model with board 1, latest and Celsius gives "DC01SUC0".
                firmware += (useFahrenheit ? ("F0") : ("C0"));

                // call the callback method
                listener.onFirmwareSelected(firmware);

                // dismiss the dialog
                getDialog().dismiss();
            }
        });

        // add a click listener to the cancel button
        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only dismisses: the listener is not told, and DataManager is left as it
                // was.
                getDialog().dismiss();
            }
        });

        return rootView;
    }

}
