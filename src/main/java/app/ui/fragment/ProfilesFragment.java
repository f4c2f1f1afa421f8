package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.solvotix.main.ui.DynamicListView;
import com.solvotix.main.ui.R;

import java.util.ArrayList;

import adapter.ProfileListAdapter;
import app.data.DataManager;
import app.model.Profile;

/**
 * The profile manager screen which consists of a list of profiles.
 */

public class ProfilesFragment extends Fragment {

    private DynamicListView profileListView;
    private ProfileListAdapter adapter;
    private Button createProfileButton;

    public ProfilesFragment() {

    }

    public static ProfilesFragment newInstance() {
        ProfilesFragment fragment = new ProfilesFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreate having created the adapter.
        adapter.notifyDataSetChanged();
    }

    /**
     * Leaves edit mode, renumbers the profiles from the list view and stores them in the data manager.
     */
    public void finishEditing() {
        // Creating profiles was disabled in startEditing and is allowed again here.
        createProfileButton.setEnabled(true);
        adapter.editMode = false;
        profileListView.setEditMode(false);
        // The order the user arranged in the list view becomes the stored order.
        ArrayList<Profile> profiles = profileListView.profileList;
        // The selected profile is found by its old id and keeps its selection under the new one.
        Profile selected = DataManager.getInstance().getSelectedProfile();
        // Each index is rewritten to match its list position. Example: a profile moved to the top
        // gets index 0.
        for(int i = 0; i < profiles.size(); i++) {
            profiles.get(i).id = i;
        }
        profileListView.setProfileList(profiles);
        // DataManager receives the same renumbered list object read from the list view.
        DataManager.getInstance().profiles = profiles;
        if (selected != null) DataManager.getInstance().setSelectedProfile(selected.id);
        // The new order is stored, so it outlives a restart.
        DataManager.getInstance().saveProfiles(getContext());
        adapter.notifyDataSetChanged();
    }

    public void startEditing() {
        // Creating profiles is blocked while the list is being reordered.
        createProfileButton.setEnabled(false);
        adapter.editMode = true;
        profileListView.setEditMode(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows DataManager's profiles again after MainActivity deleted or imported one. The adapter
     * holds that same list object, so telling it is enough.
     */
    public void refreshList() {
        // MainActivity may call this before onCreate or onCreateView has run.
        if (profileListView != null) {
            profileListView.setProfileList(DataManager.getInstance().profiles);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built from the profile list DataManager holds at this moment.
        adapter = new ProfileListAdapter(
                getActivity(),
                DataManager.getInstance().profiles
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_profiles, container, false);
        profileListView = v.findViewById(R.id.profileListView);
        profileListView.setProfileList(DataManager.getInstance().profiles);
        profileListView.setAdapter(adapter);
        profileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        createProfileButton = v.findViewById(R.id.createProfileButton);

        return v;
    }
}
