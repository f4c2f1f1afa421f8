/*
 * Binds the editable step list of a profile and provides getStepRow, the shared row builder also
 * used by CurrentProfileAdapter. getStepRow fills in the number, the description and the
 * current-step marker. describeStep turns a stored step into text in the user's unit, choosing a
 * time wording or a food-temperature wording by mode. getView adds only the tap handler that opens
 * SetStepDialog.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solvotix.main.ui.R;

import java.util.ArrayList;

import app.data.DataManager;
import app.dialog.SetStepDialog;
import app.model.ProfileStep;

/**
 * The steps of the profile shown in ProfileViewActivity. While editable, tapping a step opens
 * SetStepDialog for it; the activity's StepListener callbacks then change the list.
 */
public class StepListAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Public so the activity can change or replace the list; the row count follows it only after
     * notifyDataSetChanged.
     */
    public ArrayList<ProfileStep> steps;
    public boolean editable = false;
    /**
     * Carried from and back to Profile.fahrenheit by ProfileViewActivity. SetStepDialog always
     * reports Fahrenheit, so the rows convert through DataManager.displayTemp whatever this says.
     */
    public boolean fahrenheit = true;

    public StepListAdapter(Activity activity, ArrayList<ProfileStep> steps) {
        this.activity = activity;
        this.steps = steps;
    }

    @Override
    public int getCount() {
        return steps.size();
    }

    @Override
    public Object getItem(int position) {
        return steps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The editable list never marks a current step; only CurrentProfileAdapter passes true.
        convertView = getStepRow(activity, steps.get(position), position, false, convertView, parent);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editable is read at tap time, since the activity toggles it without rebinding
                // every row first.
                if (editable && position < steps.size()) {
                    SetStepDialog dialog = SetStepDialog.newInstance(steps.get(position), position, false);
                    // The dialog goes through the platform fragment manager, not a support one.
                    dialog.show(activity.getFragmentManager(), "fragment_set_step_dialog");
                }
            }
        });

        return convertView;
    }

    /**
     * Binds a profile_step_row (inflated if convertView is null) to step, the step at position.
     * current marks the step the grill is running. CurrentProfileAdapter uses the same row.
     */
    static View getStepRow(Context context, ProfileStep step, int position, boolean current, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.profile_step_row, parent, false);
        }

        TextView numberView = convertView.findViewById(R.id.stepRowNumberText);
        TextView descriptionView = convertView.findViewById(R.id.stepRowDescriptionText);
        TextView nowView = convertView.findViewById(R.id.stepRowNowText);

        // Steps are numbered from 1 on screen: position 0 shows as step 1.
        numberView.setText(context.getString(R.string.plist_step_number, position + 1));
        descriptionView.setText(describeStep(context, step));

        // Recycled rows are reset too, so the marker stays only on the current step.
        int color = ContextCompat.getColor(context, current ? R.color.green : R.color.white);
        numberView.setTextColor(color);
        descriptionView.setTextColor(color);
        nowView.setVisibility(current ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * For example "Grill 225°F for 2 h 15 min" or "Grill 107°C until food reaches 74°C". Steps are
     * stored in Fahrenheit; useCelsius 1 means the user sees Celsius.
     */
    private static String describeStep(Context context, ProfileStep step) {
        DataManager data = DataManager.getInstance();
        String unit = context.getString(data.useCelsius == 1 ? R.string.celsius_degree_sign : R.string.fahrenheit_degree_sign);
        // Both temperatures go through displayTemp so they match the unit sign chosen above.
        int grillTemp = data.displayTemp(step.grillTemp);

        // As in SetStepDialog, any mode other than 0 is a food-temperature step.
        if (step.mode != 0) {
            return context.getString(R.string.plist_step_until_food, grillTemp, unit, data.displayTemp(step.foodTemp));
        }

        String duration;
        // time counts minutes: 135 gives 2 hours 15 minutes, 60 gives 1 hour 0 minutes, and 45
        // stays in the minutes-only string; values below 60, negative ones included, take that
        // branch.
        if (step.time >= 60) {
            duration = context.getString(R.string.plist_hours_minutes, step.time / 60, step.time % 60);
        } else {
            duration = context.getString(R.string.plist_minutes, step.time);
        }
        return context.getString(R.string.plist_step_for_time, grillTemp, unit, duration);
    }
}
