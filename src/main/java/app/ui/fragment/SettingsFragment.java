/*
 * Settings screen whose long-pressed update button asks the hosting activity to update the grill
 * through SettingsFragmentListener. onAttach casts the activity to that listener,
 * onActivityCreated asks it to refresh, and onDetach drops it.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.solvotix.main.ui.R;

/**
 * Settings screen with a button for updating the grill.
 */
public class SettingsFragment extends Fragment {


    /**
     * Hosting Activity, which must implement SettingsFragmentListener. It is null when not
     * attached to an Activity and after onDetach.
     */
    private SettingsFragmentListener listener;

    public SettingsFragment() {

    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        // Retaining the instance keeps the same fragment across activity recreation.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Depends on onAttach having stored the host as listener before this callback runs.
        listener.refresh();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        if(context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (SettingsFragmentListener) activity;
            } catch (ClassCastException e) {
                // Rethrown with the activity's name, so a host without the interface fails on
                // attach.
                throw new ClassCastException(activity.toString()
                        + " must implement SettingsFragmentListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        final Button updateGrillButton = v.findViewById(R.id.updateGrillButton);
        updateGrillButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no ordinary click follows it.
                listener.updateGrill();
                return true;
            }
        });
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the retained fragment from holding a destroyed activity.
        listener = null;
    }

    /**
     * Contract the hosting activity must implement: refresh is called once the activity is
     * created, and updateGrill on a long press.
     */
    public interface SettingsFragmentListener {

        void refresh();
        void updateGrill();
    }
}
