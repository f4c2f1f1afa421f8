/*
 * Lets the user choose a target temperature, or a fan speed, with a seek bar and a text field kept
 * in step, then hands the value and the type given to newInstance back to the hosting activity.
 * onCreateView reads the type, decides fanMode, loads the range from the DataManager singleton and
 * sizes the seek bar before wiring the listeners and preselecting the stored value. The seek bar
 * works in offsets from minValue. Out-of-range typing shows an error that blocks confirm, and
 * pressing Done clamps the text. Type 1 uses the grill limits and targets; other types use the
 * food limits.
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

public class SetTemperatureDialog extends DialogFragment {

    public static SetTemperatureDialog newInstance(int type) {
        SetTemperatureDialog dialog = new SetTemperatureDialog();
        Bundle args = new Bundle();
        args.putInt("type", type);
        dialog.setArguments(args);
        return dialog;
    }

    public interface SetTemperatureListener {

        void onTemperatureSet(int temperature, int type);

    }

    /**
     * Assigned in onAttach only when the host is an Activity; confirm and disable call it
     * directly.
     */
    private SetTemperatureListener listener;

    private EditText temperatureEdit;
    private SeekBar temperatureSeekBar;
    private TextView errorMessage;

    /**
     * Read from the arguments in onCreateView; the listeners capture it, so the disable and
     * confirm callbacks report the same type.
     */
    private int type;
    private int minValue;
    private int maxValue;

    /**
     * Public, yet overwritten in onCreateView, so a value a caller sets beforehand has no effect.
     */
    public boolean fanMode = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            Activity activity = (Activity)context;
            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            try {
                listener = (SetTemperatureListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement SetTemperatureDialog.SetTemperatureListener");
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
        View view = inflater.inflate(R.layout.fragment_set_temperature, container);

        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        // fanMode is decided once, when the view is created, so later changes to powerState do not
        // affect an open dialog.
        type = getArguments().getInt("type");

        // Type 1 edits the fan speed instead of a temperature while the state is 3
        if (type == 1 && DataManager.getInstance().powerState == 3) {
            fanMode = true;
        } else {
            fanMode = false;
        }

        TextView title = view.findViewById(R.id.setTemperatureTitle);
        title.setText(fanMode ? R.string.set_fan_speed : R.string.set_temperature);

        temperatureSeekBar = view.findViewById(R.id.temperatureSeekBar);
        temperatureEdit = view.findViewById(R.id.temperatureEdit);
        errorMessage = view.findViewById(R.id.temperatureErrorMessage);

        TextView degreeSign = view.findViewById(R.id.temperatureDegreeSign);
        // Outside fan mode the sign changes only for Celsius; otherwise the layout's own text
        // stays.
        if (fanMode) {
            degreeSign.setText(R.string.percent_sign);
        } else if (DataManager.getInstance().useCelsius == 1) {
            degreeSign.setText(R.string.celsius_degree_sign);
        }

        // Temperature limits pass through displayTemp, so with Celsius the seek bar range is in
        // Celsius too; fan speed limits are used as stored.
        if (type == 1) {
            if (fanMode) {
                minValue = DataManager.getInstance().minFanSpeed;
                maxValue = DataManager.getInstance().maxFanSpeed;
            } else {
                minValue = DataManager.getInstance().displayTemp(DataManager.getInstance().minGrillTemp);
                maxValue = DataManager.getInstance().displayTemp(DataManager.getInstance().maxGrillTemp);
            }
            temperatureSeekBar.setMax(maxValue - minValue);

            Button disableButton = view.findViewById(R.id.disableButton);
            disableButton.setVisibility(View.GONE);

        } else {
            minValue = DataManager.getInstance().displayTemp(DataManager.getInstance().minFoodTemp);
            maxValue = DataManager.getInstance().displayTemp(DataManager.getInstance().maxFoodTemp);
            temperatureSeekBar.setMax(maxValue - minValue);

            // Only types other than 1 offer disable, which reports 0 with the type and closes
            // without any range check.
            Button disableButton = view.findViewById(R.id.disableButton);
            disableButton.setVisibility(View.VISIBLE);
            disableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onTemperatureSet(0, type);
                    getDialog().dismiss();
                }
            });
        }

        // Runs before the text watcher is attached, so the seek bar keeps its default progress
        // here. A temperature is zero-padded to three digits, so a minValue of 50 shows "050"; a
        // fan speed starts from grillTarget, unpadded.
        temperatureEdit.setText(fanMode ?
                    String.format(Locale.US, "%d", DataManager.getInstance().grillTarget) :
                    String.format(Locale.US, "%03d", minValue));

        temperatureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The padding matches the initial text; the watcher reads "050" back as 50
                    // because parseInt accepts leading zeros.
                    temperatureEdit.setText(fanMode ?
                            String.format(Locale.US, "%d", progress + minValue) :
                            String.format(Locale.US, "%03d", progress + minValue));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        temperatureEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(temperatureEdit.getWindowToken(), 0);

                    // Empty or non-numeric text falls back to 0 and is then clamped, so with a
                    // positive minValue it ends at minValue.
                    String valueStr = temperatureEdit.getText().toString();
                    int value = 0;

                    try {
                        value = Integer.parseInt(valueStr);
                    } catch (NumberFormatException e) {
                        Log.e("SetTempDialog", e.getLocalizedMessage());
                    }

                    if (value < minValue) {
                        value = minValue;
                    } else if (value > maxValue) {
                        value = maxValue;
                    }

                    // Rewriting the text fires the watcher, which hides the error because the
                    // value is now in range.
                    temperatureEdit.setText(fanMode ?
                            String.format(Locale.US, "%d", value) :
                            String.format(Locale.US, "%03d", value));
                    temperatureSeekBar.setProgress(value - minValue);
                    return true;
                }
                return false;
            }
        });

        temperatureEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Every edit re-parses the text; anything unparsable counts as 0, so with a positive
            // minValue clearing the field shows the too-low error.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String valueStr = s.toString();
                int value = 0;

                try {
                    value = Integer.parseInt(valueStr);
                } catch (NumberFormatException e) {
                    Log.e("SetTempDialog", e.getLocalizedMessage());
                }

                // The seek bar is pinned to the nearest end while the typed text stays, and the
                // visible error blocks confirm.
                if (value < minValue) {
                    value = minValue;
                    errorMessage.setText(fanMode ? R.string.error_fan_too_low : R.string.error_temp_too_low);
                    errorMessage.setVisibility(View.VISIBLE);
                } else if (value > maxValue) {
                    value = maxValue;
                    errorMessage.setText(fanMode ? R.string.error_fan_too_high : R.string.error_temp_too_high);
                    errorMessage.setVisibility(View.VISIBLE);
                } else {
                    errorMessage.setVisibility(View.GONE);
                }

                temperatureSeekBar.setProgress(value - minValue);
            }
        });


        Button confirm = view.findViewById(R.id.confirmButton);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (errorMessage.getVisibility() == View.GONE) {
                    // Example: a minValue of 100 and progress 125 give 225 before any conversion.
                    int mTemperature = (temperatureSeekBar.getProgress() + minValue);
                    // A fan speed is sent unchanged. A temperature goes through toFahrenheit when
                    // useCelsius is 1.
                    if (DataManager.getInstance().useCelsius == 1 && !fanMode) {
                        mTemperature = DataManager.getInstance().toFahrenheit(mTemperature);
                    }

                    listener.onTemperatureSet(mTemperature, type);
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

        // Preselect the value currently stored for this type
        int mTemperature;
        // Any type other than 1 or 2 preselects from foodTarget2.
        if (type == 1) {
            // In fan mode this still reads grillTarget through displayTemp.
            mTemperature = DataManager.getInstance().displayTemp(DataManager.getInstance().grillTarget);
        } else if (type == 2) {
            mTemperature = DataManager.getInstance().displayTemp(DataManager.getInstance().foodTarget1);
        } else {
            mTemperature = DataManager.getInstance().displayTemp(DataManager.getInstance().foodTarget2);
        }

        // The lower bound is strict, so a stored value equal to minValue is not applied here. The
        // setText after setProgress fires the watcher, which sets the same progress again.
        if (mTemperature > minValue && mTemperature <= maxValue) {
            temperatureSeekBar.setProgress(mTemperature - minValue);
            temperatureEdit.setText(fanMode ?
                    String.format(Locale.US, "%d", mTemperature) :
                    String.format(Locale.US, "%03d", mTemperature));
        }

        return view;
    }
}
