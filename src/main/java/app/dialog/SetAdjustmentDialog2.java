/*
 * Lets the user pick an integer adjustment between minValue and maxValue (by default -20 to 20)
 * with a seek bar and a text field kept in step, and reports it to the hosting activity. The seek
 * bar works in offsets from minValue, so its progress runs from 0 to maxValue - minValue while the
 * field shows the real value. Typing a value out of range shows an error and blocks confirm, and
 * pressing Done clamps the text. On confirm the seek bar offset, not the displayed value, goes to
 * SetAdjustmentListener and the dialog closes.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import com.solvotix.main.ui.R;

import app.data.DataManager;

public class SetAdjustmentDialog2 extends DialogFragment {

    public static SetAdjustmentDialog2 newInstance() {
        return new SetAdjustmentDialog2();
    }

    public interface SetAdjustmentListener {

        void onAdjustmentSet(int adjustment);

    }

    /**
     * Set in onAttach only when the host is an Activity; the confirm button calls it directly.
     */
    private SetAdjustmentListener listener;

    private EditText adjustmentEdit;
    private SeekBar adjustmentSeekBar;
    private TextView errorMessage;

    /**
     * Public so a caller can change the range, which only takes effect if done before onCreateView
     * reads it to size the seek bar.
     */
    public int minValue = -20;
    public int maxValue = 20;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            Activity activity = (Activity)context;
            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            try {
                listener = (SetAdjustmentListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement SetAdjustmentDialog2.SetAdjustmentListener");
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
        View view = inflater.inflate(R.layout.fragment_set_adjustment, container);

        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        adjustmentSeekBar = view.findViewById(R.id.adjustmentSeekBar);
        adjustmentEdit = view.findViewById(R.id.adjustmentEdit);
        errorMessage = view.findViewById(R.id.adjustmentErrorMessage);

        // With the default range the seek bar has 40 steps, and progress 20 stands for an
        // adjustment of 0.
        adjustmentSeekBar.setMax(maxValue - minValue);
        // This runs before the text watcher is attached, so the seek bar is set to the same 0
        // here.
        adjustmentEdit.setText(String.format(Locale.US, "%d", 0));
        adjustmentSeekBar.setProgress(0 - minValue);

        adjustmentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The text watcher fires on this setText and sets the progress back, but that
                    // call arrives with fromUser false, so the two listeners do not loop.
                    adjustmentEdit.setText(String.format(Locale.US, "%d", progress + minValue));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        adjustmentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(adjustmentEdit.getWindowToken(), 0);

                    // Text that is not an integer, such as an empty field or a lone minus sign,
                    // falls back to 0 before clamping; with the defaults "35" becomes 20 and the
                    // seek bar goes to 40.
                    String valueStr = adjustmentEdit.getText().toString();
                    int value = 0;

                    try {
                        value = Integer.parseInt(valueStr);
                    } catch (NumberFormatException e) {
                        Log.e("SetAdjDialog", e.getLocalizedMessage());
                    }

                    if (value < minValue) {
                        value = minValue;
                    } else if (value > maxValue) {
                        value = maxValue;
                    }

                    // Rewriting the text fires the text watcher, which hides the error because the
                    // value is now in range.
                    adjustmentEdit.setText(String.format(Locale.US, "%d", value));
                    adjustmentSeekBar.setProgress(value - minValue);
                    return true;
                }
                return false;
            }
        });

        adjustmentEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Runs on every keystroke; empty or partial input counts as 0, so with the defaults
            // clearing the field moves the seek bar to 20 and hides the error.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String valueStr = s.toString();
                int value = 0;

                try {
                    value = Integer.parseInt(valueStr);
                } catch (NumberFormatException e) {
                    Log.e("SetAdjDialog", e.getLocalizedMessage());
                }

                // Out-of-range input keeps the typed text but pins the seek bar to the nearest end
                // and shows the error, which in turn disables confirm.
                if (value < minValue) {
                    value = minValue;
                    errorMessage.setText(R.string.error_adj_too_low);
                    errorMessage.setVisibility(View.VISIBLE);
                } else if (value > maxValue) {
                    value = maxValue;
                    errorMessage.setText(R.string.error_adj_too_high);
                    errorMessage.setVisibility(View.VISIBLE);
                } else {
                    errorMessage.setVisibility(View.GONE);
                }

                adjustmentSeekBar.setProgress(value - minValue);
            }
        });


        Button confirm = view.findViewById(R.id.confirmButton);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error label's visibility serves as the validity flag kept by the text
                // watcher.
                if (errorMessage.getVisibility() == View.GONE) {
                    // The adjustment is passed on as the seek bar offset from minValue
                    int adjustment = adjustmentSeekBar.getProgress();

                    listener.onAdjustmentSet(adjustment);
                    getDialog().dismiss();
                }
            }
        });

        Button cancel = view.findViewById(R.id.cancelButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // The stored adjustment, after displayTemp, is treated as a seek bar offset and applied
        // only when it lies within 0 to maxValue - minValue; with the defaults 25 gives progress
        // 25 and the text "5". Outside that range the 0 set earlier stays.
        int currentVal = DataManager.getInstance().displayTemp(DataManager.getInstance().tempAdjustment);
        if (currentVal + minValue >= minValue && currentVal + minValue <= maxValue) {
            adjustmentSeekBar.setProgress(currentVal);
            adjustmentEdit.setText(String.format(Locale.US, "%d", currentVal + minValue));
        }

        return view;
    }
}
