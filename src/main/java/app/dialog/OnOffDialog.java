/*
 * Asks the user to confirm turning the grill on or off, optionally in smoke mode, and forwards the
 * choice to the hosting activity. The caller passes a mode through newInstance. onCreateView reads
 * that mode and may upgrade 1 to 3 from the board type and API version held by DataManager's
 * shared instance. It then sets the texts and button visibility for the mode. The button handlers
 * read the same mode field to pick the listener method, and each button closes the dialog after
 * acting.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solvotix.main.ui.R;

import app.data.DataManager;

public class OnOffDialog extends DialogFragment {

    public interface OnOffDialogListener {
        void onTurnOn();
        void onTurnOnWithSmoke();
        void onTurnOff();
    }

    /**
     * Mode 1 means turn on, 2 means turn off, and 3 means turn on with the smoke option offered,
     * as the branches and click handlers below show.
     */
    private int mode;

    private OnOffDialogListener listener;

    public static OnOffDialog newInstance(int mode){
        OnOffDialog fragment = new OnOffDialog();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        // If the context is an Activity that does not implement the listener, attaching fails at
        // once with ClassCastException rather than later on a button press.
        if(context instanceof Activity){

            Activity activity = (Activity)context;
            if(!(activity instanceof OnOffDialogListener)){
                throw new ClassCastException(activity.toString() + " must implement OnOffDialog.OnOffDialogListener");
            }

            listener = (OnOffDialogListener)activity;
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

        View rootView = inflater.inflate(R.layout.fragment_on_off_dialog, container);

        // The mode is read fresh from the arguments each time the view is created, so the upgrade
        // below is applied again and is never stored in the bundle.
        mode = getArguments().getInt("mode");

        // Turning on switches to the mode that also offers the smoke option
        if(DataManager.getInstance().boardType != 1 && DataManager.getInstance().apiVersion >= 5 && mode == 1){
            // Mode 1 becomes 3 only when boardType is not 1 and apiVersion is at least 5. For
            // example, board 2 with API 5 shows the smoke button; board 1 never does.
            mode = 3;
        }

        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        TextView title = rootView.findViewById(R.id.powerGrillDialogTitle);
        TextView message = rootView.findViewById(R.id.onOffMessage);
        TextView smokeHint = rootView.findViewById(R.id.smokeHint);

        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        Button smokeButton = rootView.findViewById(R.id.smokeButton);
        Button confirmButton = rootView.findViewById(R.id.confirmButton);

        if(mode == 1) {
            message.setText(R.string.on_message);
            title.setText(R.string.turn_on_grill);

            confirmButton.setText(R.string.confirm);

            smokeButton.setVisibility(View.GONE);
            smokeHint.setVisibility(View.GONE);
        }
        else if(mode == 3) {
            message.setText(R.string.on_message_with_smoke);
            title.setText(R.string.turn_on_grill);

            // In mode 3 the confirm button is labelled for plain grilling, to set it apart from
            // the smoke button shown beside it.
            confirmButton.setText(R.string.grill);

            smokeButton.setVisibility(View.VISIBLE);
            smokeHint.setVisibility(View.VISIBLE);
        }
        else {
            message.setText(R.string.off_message);
            title.setText(R.string.turn_off_grill);

            confirmButton.setText(R.string.confirm);

            smokeButton.setVisibility(View.GONE);
            smokeHint.setVisibility(View.GONE);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        smokeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The smoke button is only visible in mode 3, so the other branch is a guard that
                // only logs.
                if(mode == 3) {
                    listener.onTurnOnWithSmoke();
                }
                else {
                    Log.e("OnOffDialog", "Invalid Mode Set");
                }

                getDialog().dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 3 is included because its confirm button means turning on without smoke;
                // only the smoke button calls onTurnOnWithSmoke.
                if(mode == 1 || mode == 3) {
                    listener.onTurnOn();
                }
                else if(mode == 2){
                    listener.onTurnOff();
                }
                else {
                    Log.e("OnOffDialog", "Invalid Mode Set");
                }

                getDialog().dismiss();
            }
        });

        return rootView;
    }















}
