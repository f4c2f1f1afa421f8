/*
 * Lets the user create or edit one profile step. A step is a grill temperature plus either a
 * duration in hours and minutes (mode 0) or a target food temperature (mode 1). newInstance packs
 * the step, its list position and a new-step flag into the fragment arguments, and onCreateView
 * reads them back, builds the controls and pre-fills them for an existing step. Each temperature
 * has a seek bar and an edit text that listeners keep in step, and the seek bar holds the clamped
 * value as an offset from a minimum. Limits and unit conversion come from the DataManager
 * singleton, and results go through delete or confirm to the host activity, which must implement
 * StepListener.
 */
package app.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.solvotix.main.ui.R;

import app.data.DataManager;
import app.model.ProfileStep;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Input state lives in the widgets themselves. The int fields hold display-unit limits that
 * onCreateView computes once and every listener reads.
 */
public class SetStepDialog extends DialogFragment {
    Context context;
    private ProfileStep step;
    /**
     * Passed back to the listener unchanged; it is -1 when the arguments carry no position.
     */
    private int stepPosition;
    private int grillMax;
    private int foodTempMax;

    private StepListener listener;
    Button cancelButton;
    Button confirmButton;
    Button deleteButton;
    private RelativeLayout timePickerLayout;
    private RelativeLayout foodTemperaturePickingLayout;

    private SeekBar foodTemperatureSeekBar;
    private int foodTempMin;
    private EditText foodTemperatureEdit;
    private TextView foodTemperatureErrorMessage;
    /**
     * True shows the hour and minute pickers and false shows the food temperature controls. The
     * confirm handler maps it to mode 0 or 1.
     */
    private boolean timeMode = true;
    private Button timeModeButton;
    private Button tempModeButton;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    private SeekBar temperatureSeekBar;
    private int temperatureMin;
    private EditText temperatureEdit;
    private TextView temperatureErrorMessage;

    /**
     * When true the delete button is hidden. onCreateView overwrites this field from the
     * arguments.
     */
    boolean newStep = false;

    /**
     * A null step always gives a new-step dialog, because the later put overrides whatever newStep
     * flag the caller passed.
     */
    public static SetStepDialog newInstance(ProfileStep step, int stepPosition, boolean newStep) {
        SetStepDialog sd = new SetStepDialog();
        Bundle args = new Bundle();
        args.putInt("stepPosition", stepPosition);
        args.putBoolean("newStep", newStep);
        if (step != null) {
            // The step also travels in the arguments, so a dialog recreated from saved state
            // still has it.
            sd.setStep(step);
            args.putSerializable("step", step);
        } else {
            args.putBoolean("newStep", true);
        }
        sd.setArguments(args);
        return sd;
    }

    private void setStep(ProfileStep step) {
        this.step = step;
    }

    /**
     * Recolors a NumberPicker by reading its private fields mSelectionDivider and
     * mSelectorWheelPaint through reflection, then setting the text color of its first EditText
     * child. Returns true once that child is recolored. Returns false if there is no EditText
     * child or a field is missing or inaccessible; that failure is only logged, and the picker
     * keeps its default look.
     */
    private static boolean styleNumberPicker(NumberPicker picker, int picker_value_color, int picker_divider_color) {
        final int count = picker.getChildCount();
        try {
            Field selectionDivider = picker.getClass().getDeclaredField("mSelectionDivider");
            selectionDivider.setAccessible(true);
            Drawable div = (Drawable) selectionDivider.get(picker);
            //noinspection deprecation
            div.setColorFilter(picker_divider_color, PorterDuff.Mode.SRC);

            // The wheel paint draws the scrolling values and the EditText shows the selected one,
            // so both must change for one uniform text color.
            Field selectorWheelPaintField = picker.getClass().getDeclaredField("mSelectorWheelPaint");
            selectorWheelPaintField.setAccessible(true);
            ((Paint) selectorWheelPaintField.get(picker)).setColor(picker_value_color);

            for (int i = 0; i < count; i++) {
                final View child = picker.getChildAt(i);
                if (child instanceof EditText) {
                    ((EditText) child).setTextColor(picker_value_color);
                    // Invalidating forces a redraw, so the new paint color shows at once.
                    picker.invalidate();
                    return true;
                }

            }
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            Log.w("styleNumberPicker", e);
        }
        return false;
    }

    /**
     * Implemented by the host activity. onStepConfirmed gets mode 0 for time or 1 for food
     * temperature, both temperatures as converted in the confirm handler, and the duration in
     * total minutes.
     */
    public interface StepListener {
        void onStepDeleted(int position);

        void onStepConfirmed(int position, int mode, int grillTemp, int foodTemp, int time);
    }

    /**
     * Both attach overloads assign the listener, so the host is checked whichever one the platform
     * calls. A host that is not a StepListener fails at attach time rather than on a later button
     * click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof StepListener) {
            listener = (StepListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement SetStepDialog.StepListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity is skipped without error, so listener keeps whatever
        // the other overload set.
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            if (a instanceof StepListener) {
                listener = (StepListener) a;
            } else {
                throw new ClassCastException(a.toString()
                        + " must implement SetStepDialog.StepListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the ContextCompat color lookups in onCreateView.
        context = getActivity();
        // Theme 0 keeps the default dialog theme; only the title bar is removed.
        this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Missing keys default to position -1 and newStep true. step is null whenever no step was
        // passed to newInstance.
        stepPosition = bundle.getInt("stepPosition", -1);
        newStep = bundle.getBoolean("newStep", true);
        step = (ProfileStep) bundle.getSerializable("step");
        View view = inflater.inflate(R.layout.fragment_set_step, container);

        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        // <editor-fold desc="Profile Type Fields">
        timeModeButton = view.findViewById(R.id.timeModeBox);
        tempModeButton = view.findViewById(R.id.tempModeBox);
        // The mode click handlers use foodTemperatureSeekBar and both layouts, which are assigned
        // further down. This works because clicks only arrive after onCreateView returns. The
        // guard makes a click on the mode that is already selected do nothing.
        timeModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!timeMode) {
                    timeMode = true;
                    foodTemperatureSeekBar.setVisibility(View.GONE);
                    foodTemperaturePickingLayout.setVisibility(View.GONE);
                    timePickerLayout.setVisibility(View.VISIBLE);

                    // Hold onto some padding settings because the padding is lost when changing the background.
                    int paddingLeft = timeModeButton.getPaddingLeft();
                    int paddingTop = timeModeButton.getPaddingTop();
                    int paddingRight = timeModeButton.getPaddingRight();
                    int paddingBottom = timeModeButton.getPaddingBottom();

                    timeModeButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
                    timeModeButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                    // tempModeButton is given timeModeButton's padding, so the two buttons are
                    // expected to share the same padding.
                    tempModeButton.setBackgroundResource(R.drawable.gmg_button_bg);
                    tempModeButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }
            }
        });
        tempModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (timeMode) {
                    timeMode = false;
                    foodTemperatureSeekBar.setVisibility(View.VISIBLE);
                    foodTemperaturePickingLayout.setVisibility(View.VISIBLE);
                    timePickerLayout.setVisibility(View.GONE);

                    // Hold onto some padding settings because the padding is lost when changing the background.
                    int paddingLeft = timeModeButton.getPaddingLeft();
                    int paddingTop = timeModeButton.getPaddingTop();
                    int paddingRight = timeModeButton.getPaddingRight();
                    int paddingBottom = timeModeButton.getPaddingBottom();

                    timeModeButton.setBackgroundResource(R.drawable.gmg_button_bg);
                    timeModeButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                    tempModeButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
                    tempModeButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }
            }
        });

        foodTemperaturePickingLayout = view.findViewById(R.id.foodTemperaturePickingLayout);
        timePickerLayout = view.findViewById(R.id.timePickerLayout);
        // </editor-fold>

        // <editor-fold desc="Grill Temp Fields">
        temperatureSeekBar = view.findViewById(R.id.temperatureSeekBar);
        temperatureEdit = view.findViewById(R.id.temperatureEdit);
        temperatureErrorMessage = view.findViewById(R.id.temperatureErrorMessage);
        TextView temperatureUnitView = view.findViewById(R.id.temperatureDegreeSign);
        // Only the unit label changes here; the numbers themselves go through displayTemp.
        if (DataManager.getInstance().useCelsius == 1) {
            temperatureUnitView.setText(R.string.celsius_degree_sign);
        }
        // All grill values below are in display units. The seek bar range is grillMax minus
        // temperatureMin, and progress is the offset from the minimum. With a minimum of 150 and a
        // maximum of 500, the bar runs from 0 to 350 and progress 100 stands for 250.
        temperatureMin = DataManager.getInstance().displayTemp(DataManager.getInstance().minGrillTemp);
        temperatureEdit.setText(R.string.grill_min);
        grillMax = DataManager.getInstance().displayTemp(500);
        temperatureSeekBar.setMax(grillMax - temperatureMin);
        // %03d zero-pads to three digits, so 95 shows as 095. No text watcher is attached yet, so
        // this set neither moves the seek bar nor shows an error.
        temperatureEdit.setText(String.format(Locale.US, "%03d", temperatureMin));
        temperatureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags rewrite the text. Progress set from code, as the text watcher
                // sets it, arrives with fromUser false. That keeps typed text from being
                // reformatted under the cursor and stops the two listeners from looping.
                if (fromUser) {
                    temperatureEdit.setText(String.format(Locale.US, "%03d", progress + temperatureMin));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        temperatureEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done the keyboard is hidden, and the typed value is clamped into range and
                // written back in padded form. That setText fires the text watcher, which then
                // finds the value in range and hides the error.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(temperatureEdit.getWindowToken(), 0);

                    int tempEnt;
                    // Empty or non-numeric text becomes 0 and is then clamped like any other low
                    // value.
                    try {
                        tempEnt = Integer.parseInt(temperatureEdit.getText().toString());
                    } catch (NumberFormatException ex) {
                        Log.e("SetStepDialog", ex.getLocalizedMessage());
                        tempEnt = 0;
                    }
                    if (tempEnt < temperatureMin) {
                        tempEnt = temperatureMin;
                    } else if (tempEnt > grillMax) {
                        tempEnt = grillMax;
                    }

                    temperatureEdit.setText(String.format(Locale.US, "%03d", tempEnt));
                    temperatureSeekBar.setProgress(tempEnt - temperatureMin);
                    return true;
                }
                return false;
            }
        });
        temperatureEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs on every keystroke. The seek bar always gets the clamped value, but the text
            // stays as typed and the error label stays visible until the value is in range. The
            // confirm button reads that label. For example, with a minimum of 150, typing 225
            // shows the too-low error after 2 and after 22 and clears it at 225.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int tempEnt;
                try {
                    tempEnt = Integer.parseInt(s.toString());
                } catch (NumberFormatException ex) {
                    Log.e("SetStepDialog", ex.getLocalizedMessage());
                    tempEnt = 0;
                }
                if (tempEnt < temperatureMin) {
                    tempEnt = temperatureMin;
                    temperatureErrorMessage.setText(R.string.error_temp_too_low);
                    temperatureErrorMessage.setVisibility(View.VISIBLE);
                } else if (tempEnt > grillMax) {
                    tempEnt = grillMax;
                    temperatureErrorMessage.setText(R.string.error_temp_too_high);
                    temperatureErrorMessage.setVisibility(View.VISIBLE);
                } else {
                    temperatureErrorMessage.setVisibility(View.GONE);
                }
                temperatureSeekBar.setProgress(tempEnt - temperatureMin);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // </editor-fold>

        // <editor-fold desc="Time Fields">
        String[] hourArray = new String[25];
        hourArray[0] = "0 Hrs";
        hourArray[1] = "1 Hr";
        for (int i = 2; i < 25; i++) {
            hourArray[i] = i + " Hrs";
        }
        hourPicker = view.findViewById(R.id.hourPicker);
        // Each shown label is looked up as value minus minimum, so the array must cover every
        // value in the range set next.
        hourPicker.setDisplayedValues(hourArray);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(24);
        hourPicker.setValue(0);
        // Blocking descendant focus keeps the picker's inner EditText from taking focus. The
        // keyboard then stays closed, and values are chosen only by scrolling.
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Styling is best effort; if reflection fails, the picker still works with its default
        // colors.
        styleNumberPicker(hourPicker, ContextCompat.getColor(context, R.color.white), ContextCompat.getColor(context, R.color.transparent_white));

        // Same scheme as the hours: 60 labels for values 0 to 59.
        String[] minuteArray = new String[60];
        minuteArray[0] = "0 Mins";
        minuteArray[1] = "1 Min";
        for (int i = 2; i < 60; i++) {
            minuteArray[i] = i + " Mins";
        }
        minutePicker = view.findViewById(R.id.minutePicker);
        minutePicker.setDisplayedValues(minuteArray);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(0);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        styleNumberPicker(minutePicker, ContextCompat.getColor(context, R.color.white), ContextCompat.getColor(context, R.color.transparent_white));
        // </editor-fold>

        // <editor-fold desc="Food Temperature Fields">
        foodTemperatureSeekBar = view.findViewById(R.id.foodTemperatureSeekBar);
        foodTemperatureEdit = view.findViewById(R.id.foodTemperatureEdit);
        foodTemperatureErrorMessage = view.findViewById(R.id.foodTemperatureErrorMessage);
        TextView foodTemperatureUnitView = view.findViewById(R.id.foodTemperatureDegreeSign);
        if (DataManager.getInstance().useCelsius == 1) {
            foodTemperatureUnitView.setText(R.string.celsius_degree_sign);
        }
        // Food values follow the grill pattern with their own limits from DataManager. Progress is
        // the offset from foodTempMin, and the bar range is foodTempMax minus foodTempMin.
        foodTempMin = DataManager.getInstance().displayTemp(DataManager.getInstance().minFoodTemp);
        foodTemperatureEdit.setText(R.string.food_min);
        foodTempMax = DataManager.getInstance().displayTemp(DataManager.getInstance().maxFoodTemp);
        foodTemperatureSeekBar.setMax(foodTempMax - foodTempMin);
        // The text watcher is attached below, so this initial text leaves the seek bar at progress
        // 0, which already means foodTempMin.
        foodTemperatureEdit.setText(String.format(Locale.US, "%03d", foodTempMin));
        foodTemperatureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Uses the same fromUser guard as the grill bar, for the same reason.
                if (fromUser) {
                    foodTemperatureEdit.setText(String.format(Locale.US, "%03d", progress + foodTempMin));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        foodTemperatureEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done clamps and rewrites the food value in the same way as the grill
                // temperature.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(foodTemperatureEdit.getWindowToken(), 0);

                    int foodTempEnt;
                    try {
                        foodTempEnt = Integer.parseInt(foodTemperatureEdit.getText().toString());
                    } catch (NumberFormatException ex) {
                        Log.e("SetStepDialog", ex.getLocalizedMessage());
                        foodTempEnt = 0;
                    }
                    if (foodTempEnt < foodTempMin) {
                        foodTempEnt = foodTempMin;
                    } else if (foodTempEnt > foodTempMax) {
                        foodTempEnt = foodTempMax;
                    }

                    foodTemperatureEdit.setText(String.format(Locale.US, "%03d", foodTempEnt));
                    foodTemperatureSeekBar.setProgress(foodTempEnt - foodTempMin);
                    return true;
                }
                return false;
            }
        });
        foodTemperatureEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Mirrors the grill watcher. Its error label blocks confirming only in food
            // temperature mode and is ignored in time mode.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int foodTempEnt;
                try {
                    foodTempEnt = Integer.parseInt(s.toString());
                } catch (NumberFormatException ex) {
                    Log.e("SetStepDialog", ex.getLocalizedMessage());
                    foodTempEnt = 0;
                }
                if (foodTempEnt < foodTempMin) {
                    foodTempEnt = foodTempMin;
                    foodTemperatureErrorMessage.setText(R.string.error_temp_too_low);
                    foodTemperatureErrorMessage.setVisibility(View.VISIBLE);
                } else if (foodTempEnt > foodTempMax) {
                    foodTempEnt = foodTempMax;
                    foodTemperatureErrorMessage.setText(R.string.error_temp_too_high);
                    foodTemperatureErrorMessage.setVisibility(View.VISIBLE);
                } else {
                    foodTemperatureErrorMessage.setVisibility(View.GONE);
                }
                foodTemperatureSeekBar.setProgress(foodTempEnt - foodTempMin);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // </editor-fold>

        // <editor-fold desc="Buttons">
        cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes without calling the listener, so no change is reported.
                getDialog().dismiss();
            }
        });

        deleteButton = view.findViewById(R.id.deleteButton);
        // A new step has nothing to delete, so the button is hidden and gets no handler.
        if (newStep) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is told before the dialog closes, using the position from the
                    // arguments.
                    listener.onStepDeleted(stepPosition);
                    getDialog().dismiss();
                }
            });
        }

        confirmButton = view.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // <editor-fold desc="Get the resulting values for time and temperatures">
                int totalMinutes = minutePicker.getValue() + (hourPicker.getValue() * 60);

                // Both temperatures are taken from the seek bars, which hold the clamped values,
                // not from the edit text. When useCelsius is 1, each displayed value goes
                // through toFahrenheit before it is reported. Otherwise it is reported as shown.
                int disp_foodTemp = foodTemperatureSeekBar.getProgress() + foodTempMin;
                int foodTemp;
                if (DataManager.getInstance().useCelsius == 1) {
                    foodTemp = DataManager.getInstance().toFahrenheit(disp_foodTemp);
                } else {
                    foodTemp = disp_foodTemp;
                }

                int disp_grillTemp = temperatureSeekBar.getProgress() + temperatureMin;
                int grillTemp;
                if (DataManager.getInstance().useCelsius == 1) {
                    grillTemp = DataManager.getInstance().toFahrenheit(disp_grillTemp);
                } else {
                    grillTemp = disp_grillTemp;
                }
                // </editor-fold>

                // <editor-fold desc="Validate the resulting values for time and temperatures">
                int mode;
                if (temperatureErrorMessage.getVisibility() == View.VISIBLE) { // Check if the grillTemp value is valid
                    Toast.makeText(getDialog().getContext(), R.string.invalid_grill_temp_msg, Toast.LENGTH_LONG).show();
                    return;
                } else if (timeMode) {
                    mode = 0;
                    if (totalMinutes == 0) { // Make sure time mode profile was set to a valid value
                        Toast.makeText(getDialog().getContext(), R.string.invalid_time_msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    mode = 1;
                    if (foodTemperatureErrorMessage.getVisibility() == View.VISIBLE) { // Check if the foodTemperature value is valid
                        Toast.makeText(getDialog().getContext(), R.string.invalid_food_temp_msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // </editor-fold>

                listener.onStepConfirmed(stepPosition, mode, grillTemp, foodTemp, totalMinutes);
                getDialog().dismiss();
            }
        });
        // </editor-fold>

        if (!newStep) {
            // Stored temperatures are turned into display units before being used as seek bar
            // offsets.
            int grillT = DataManager.getInstance().displayTemp(step.grillTemp);
            temperatureSeekBar.setProgress(grillT - temperatureMin);
            temperatureEdit.setText(String.format(Locale.US, "%03d", grillT));

            int foodT = DataManager.getInstance().displayTemp(step.foodTemp);
            foodTemperatureSeekBar.setProgress(foodT - foodTempMin);
            foodTemperatureEdit.setText(String.format(Locale.US, "%03d", foodT));

            // The stored total minutes are split across the two pickers; 150 gives 2 hours and 30
            // minutes.
            hourPicker.setValue(step.time / 60);
            minutePicker.setValue(step.time % 60);

            // Any mode other than 0 opens in food temperature mode. The time branch keeps the
            // button backgrounds from the layout, while the other branch swaps them the same way
            // the mode buttons do.
            if (step.mode == 0) {  // time mode
                timeMode = true;
                foodTemperatureSeekBar.setVisibility(View.GONE);
                foodTemperaturePickingLayout.setVisibility(View.GONE);
                timePickerLayout.setVisibility(View.VISIBLE);
            } else {  // food temperature mode
                timeMode = false;
                foodTemperatureSeekBar.setVisibility(View.VISIBLE);
                foodTemperaturePickingLayout.setVisibility(View.VISIBLE);
                timePickerLayout.setVisibility(View.GONE);

                // Hold onto some padding settings because the padding is lost when changing the background.
                int paddingLeft = timeModeButton.getPaddingLeft();
                int paddingTop = timeModeButton.getPaddingTop();
                int paddingRight = timeModeButton.getPaddingRight();
                int paddingBottom = timeModeButton.getPaddingBottom();

                timeModeButton.setBackgroundResource(R.drawable.gmg_button_bg);
                timeModeButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                tempModeButton.setBackgroundResource(R.drawable.gmg_button_bg_selected);
                tempModeButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
        }

        return view;
    }
}
