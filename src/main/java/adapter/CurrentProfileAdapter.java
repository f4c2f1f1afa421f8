/*
 * Shows one Profile's steps read-only, building each row through StepListAdapter.getStepRow so it
 * matches the editable step list; no tap handling is attached to these rows.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.data.DataManager;
import app.model.Profile;

/**
 * The steps of the profile selected for the Home tab. While a profile runs (profileRunning 1),
 * the step the grill reports in profileStep is marked.
 */
public class CurrentProfileAdapter extends BaseAdapter {

    private Context context;
    private Profile profile;

    public CurrentProfileAdapter(Context context, Profile profile) {
        this.context = context;
        this.profile = profile;
    }

    @Override
    public int getCount() {
        return profile.steps.size();
    }

    @Override
    public Object getItem(int position) {
        return profile.steps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The running state is read from DataManager only at bind time, so the marker moves to a
        // new step only when the list rebinds its rows, for example after notifyDataSetChanged.
        DataManager data = DataManager.getInstance();
        // profileStep counts steps from 0, as GrillMonitorService reads it.
        boolean current = data.profileRunning == 1 && data.profileStep == position;
        return StepListAdapter.getStepRow(context, profile.steps.get(position), position, current, convertView, parent);
    }
}
