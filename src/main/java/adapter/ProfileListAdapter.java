/*
 * Lists the shared profiles, one profile_list_row each, and wires each row two ways: a row tap
 * opens ProfileViewActivity with the row's index, and the Delete button opens DeleteProfileDialog
 * for that index. editMode decides both which buttons show and whether row taps do anything. Both
 * handlers find the activity to use from the tapped view through hostActivity, not from the stored
 * field.
 */
package adapter;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.solvotix.main.ui.ProfileViewActivity;
import com.solvotix.main.ui.R;

import java.util.ArrayList;

import app.dialog.DeleteProfileDialog;
import app.model.Profile;

/**
 * The profiles of the Profiles tab. A tap opens the profile in ProfileViewActivity. In edit mode
 * each row shows Move, the handle DynamicListView drags by, and Delete, which asks the host
 * activity (a DeleteProfileListener) through DeleteProfileDialog.
 */
public class ProfileListAdapter extends BaseAdapter {

    private FragmentActivity activity;
    /**
     * The same list object as DataManager.profiles and DynamicListView.profileList, so a reorder
     * or delete made through either shows here after notifyDataSetChanged.
     */
    private ArrayList<Profile> profiles;
    /**
     * Set by the owner of the list; button visibility changes only after the rows are rebound,
     * while row taps read the field at tap time.
     */
    public boolean editMode = false;

    public ProfileListAdapter(FragmentActivity activity, ArrayList<Profile> profiles) {
        this.activity = activity;
        this.profiles = profiles;
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public Object getItem(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so after a drag or delete each id names whatever profile now
        // sits there.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with the parent's context ties the row to the activity that now shows the
            // list, which hostActivity relies on.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_list_row, parent, false);
        }

        TextView nameView = convertView.findViewById(R.id.profileRowNameText);
        Button moveButton = convertView.findViewById(R.id.profileRowMoveButton);
        Button deleteButton = convertView.findViewById(R.id.profileRowDeleteButton);

        nameView.setText(profiles.get(position).name);
        moveButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows only open while the list is not being edited.
                if (editMode) return;
                FragmentActivity host = hostActivity(v);
                Intent intent = new Intent(host, ProfileViewActivity.class);
                // profileIndex is the position at bind time, an index into the same list, so rows
                // must be rebound after a reorder before taps open the right profile.
                intent.putExtra("profileIndex", position);
                host.startActivity(intent);
                host.overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reports the position back to the host's onDeleteProfile.
                DeleteProfileDialog dialog = DeleteProfileDialog.newInstance(position);
                dialog.show(hostActivity(v).getSupportFragmentManager(), "fragment_delete_profile_dialog");
            }
        });

        return convertView;
    }

    /**
     * ProfilesFragment is retained and builds this adapter only once, so the activity given to the
     * constructor can be one destroyed by a rotation. The row's own context is the current one.
     */
    private FragmentActivity hostActivity(View view) {
        Context context = view.getContext();
        // Unwraps context wrappers, such as theme wrappers, until a FragmentActivity turns up; if
        // none does, the constructor's activity is the fallback.
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) return (FragmentActivity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return activity;
    }
}
