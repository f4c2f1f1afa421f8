/*
 * Shows a stopwatch display and a connect button, and passes user actions to the hosting activity
 * through HomeFragmentListener. onAttach stores the activity as the listener, onCreate opens the
 * preferences file, and onActivityCreated asks the host to restore the home panel. On every
 * chronometer tick the elapsed time since the chronometer's base is formatted onto the display and
 * saved with the current wall-clock time. A long press on the connect button calls the listener's
 * connect.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import com.solvotix.main.ui.R;

import app.data.GrillUtils;

/**
 * Shows the stopwatch and the button for connecting to a grill.
 */
public class HomeFragment extends Fragment {

    /**
     * Holds the hosting Activity, which must implement HomeFragmentListener. It stays null if the
     * context is not an Activity, and onDetach resets it to null.
     */
    private HomeFragmentListener listener;
    private Context context;
    private SharedPreferences preferences;

    public HomeFragment() {

    }

    /**
     * setRetainInstance(true) keeps this instance across activity recreation, so fields such as
     * preferences outlive a rotation.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Depends on onAttach having stored the host as listener before this callback runs.
        listener.restoreHomePanel();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.context = context;
        // Only an Activity context is cast; any other context leaves listener unset.
        if(context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (HomeFragmentListener) activity;
            } catch (ClassCastException e) {
                // Rethrown with the activity's name, so a host that lacks the interface fails at
                // attach time and not at the first callback.
                throw new ClassCastException(activity.toString()
                        + " must implement HomeFragmentListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tick listener below writes the stopwatch state into this file.
        preferences = getActivity().getSharedPreferences("com.solvotix.main.ui", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        Chronometer stopwatchChronometer = v.findViewById(R.id.stopwatchDisplay);
        // Shows the zero_time text until the first tick replaces it.
        stopwatchChronometer.setText(R.string.zero_time);
        stopwatchChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Update last-saved timestamp
                long duration = SystemClock.elapsedRealtime() - chronometer.getBase();
                // The formatted text replaces the chronometer's own display; for example, a base
                // of 10000 ms and an elapsed realtime of 75000 ms gives a duration of 65000 ms.
                chronometer.setText(GrillUtils.formatDuration(duration));
                // apply() writes asynchronously, so saving on each tick does not block the UI
                // thread; timePaused is wall-clock time, unlike the elapsed-realtime duration.
                preferences.edit().putLong("stopwatchTime", duration)
                        .putLong("timePaused", System.currentTimeMillis())
                        .apply();
            }
        });

        final AppCompatImageButton connectButton = v.findViewById(R.id.connectButton);
        connectButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no ordinary click follows it.
                listener.connect();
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
     * Contract the hosting activity must implement; onAttach enforces it with a cast.
     */
    public interface HomeFragmentListener {
        public void restoreHomePanel();
        public void connect();
    }
}
