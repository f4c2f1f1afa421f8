/*
 * Lets the user build or edit a grill profile of up to six steps, save it into DataManager's
 * shared profile list, and start or stop it on the grill. Step edits change only StepListAdapter's
 * copy of the step list until profileToggleViewEditMode, on leaving edit mode, copies that list
 * back into the Profile and persists all profiles. SetStepDialog and StartProfileDialog report
 * back through the listener methods this class implements. Starting and stopping change
 * DataManager's selected profile before the command is confirmed, and the failure paths set it
 * back, because the selection decides the button text and whether the profile may be edited.
 */
package com.solvotix.main.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import util.FontUtil;

import adapter.StepListAdapter;

import app.dialog.GeneralMessageDialog;
import app.dialog.SetStepDialog;
import app.dialog.StartProfileDialog;

import app.model.Profile;
import app.model.ProfileStep;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.data.DataManager;
import app.data.GrillUtils;
import app.data.RemoteManager;

/**
 * Shows one profile's steps and switches between view and edit mode. Starting or stopping the
 * profile goes through the Parse "RemoteGrill" object when linkMode is 2. Otherwise it goes
 * through RemoteManager, and the result comes back on ProfileHandler.
 */
public class ProfileViewActivity extends Activity implements SetStepDialog.StepListener, StartProfileDialog.StartProfileListener {

    /**
     * Starts true, so a new profile opens in edit mode, and for an existing profile the toggle
     * call in onCreate takes the saving branch and switches to view mode.
     */
    private boolean editMode = true;
    private Profile profile;
    /**
     * Position of the profile in DataManager.profiles, used to replace it on save and to pick it
     * for export when sharing.
     */
    private int profileIndex;
    private String profileName;
    /**
     * Stays true until the profile is first added to DataManager's list, and decides on save
     * between appending and replacing.
     */
    private boolean isNewProfile = true;
    private StepListAdapter stepAdapter;
    private Context context;
    /**
     * Passed to RemoteManager.sendAsync so that start and stop replies reach this activity.
     */
    private final ProfileHandler handler = new ProfileHandler(this);

    /**
     * Holds the activity only weakly, so a pending reply does not keep a closed activity in
     * memory; a reply that arrives after the activity is gone is dropped, selection revert
     * included.
     */
    private static class ProfileHandler extends Handler {
        private final WeakReference<ProfileViewActivity> activityRef;

        public ProfileHandler(ProfileViewActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ProfileViewActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 104:
                    // A non-null msg.obj counts as success; null counts as failure, and the
                    // failure branch clears the selection that onStartProfile set before sending.
                    if (msg.obj != null) {
                        Button startStopButton = activity.findViewById(R.id.startStopProfileButton);
                        startStopButton.setText(R.string.stop_profile);
                        Toast.makeText(activity, activity.getString(R.string.started_profile), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.start_profile_error), Toast.LENGTH_SHORT).show();
                        DataManager.getInstance().setSelectedProfile(-1);
                    }
                    break;
                case 105:
                    if (msg.obj != null) {
                        Button startStopButton = activity.findViewById(R.id.startStopProfileButton);
                        startStopButton.setText(R.string.start_profile);
                        Toast.makeText(activity, activity.getString(R.string.stopped_profile), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.stop_profile_error), Toast.LENGTH_SHORT).show();
                        // A failed stop restores the selection that startStopProfileButtonPressed
                        // cleared before sending 105, so the profile still counts as running and
                        // stays locked against editing.
                        DataManager.getInstance().setSelectedProfile(activity.profile.id);
                    }
                    break;
            }
        }
    }

    @Override
    public void onStepConfirmed(int stepIndex, int mode, int grillTemp, int foodTemp, int time) {

        // An index equal to the list size means a new step, because addStepButtonPressed opens the
        // dialog with the current size. Any other index replaces that step, keeping its comment:
        // the list shares its step objects with the saved profile until Save.
        ProfileStep step = new ProfileStep(mode, grillTemp, foodTemp, time);
        if (stepIndex == stepAdapter.steps.size()) {
            stepAdapter.steps.add(step);
        } else {
            step.comment = stepAdapter.steps.set(stepIndex, step).comment;
        }

        stepAdapter.notifyDataSetChanged();
    }

    public void addStepButtonPressed(View view) {
        // The new step's index is the current size: with 5 steps the dialog gets index 5,
        // onStepConfirmed appends, and the list reaches 6; a press at 6 shows the limit message
        // instead.
        if (stepAdapter.steps.size() < 6) {
            SetStepDialog newFragment = SetStepDialog.newInstance(null, stepAdapter.steps.size(), true);
            newFragment.show(getFragmentManager(), "fragment_set_step_dialog");
        } else {
            // pop up a dialog saying cannot add more steps to the profile
            GeneralMessageDialog newFragment = GeneralMessageDialog.newInstance(context.getResources().getString(R.string.error_max_steps));
            newFragment.show(getFragmentManager(), "fragment_cannot_add_step");
        }
    }

    @Override
    public void onStartProfile() {
        // The selection is set before the command completes. Case 104 of ProfileHandler, or a
        // failed lookup or save on the Parse path, reverts it if the command fails.
        DataManager.getInstance().setSelectedProfile(profile.id);
        // linkMode 2 queues the command on the Parse "RemoteGrill" object; any other mode sends it
        // through RemoteManager.
        if (DataManager.getInstance().linkMode == 2) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("RemoteGrill");
            // Fetches the grill's object by DataManager.remoteGrillId; the changes below are
            // written only if that fetch succeeds.
            query.getInBackground(DataManager.getInstance().remoteGrillId, new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject grillServer, ParseException e) {
                    if (e == null) {
                        // append command to upload
                        grillServer.add("appCommands", GrillUtils.buildStartProfileCommand());
                        grillServer.put("lastAlertedStep", 0);
                        grillServer.put("lastAlertedTemp", 0);
                        grillServer.put("lastAlertedFood", 0);
                        grillServer.put("lastAlertedFood2", 0);
                        grillServer.put("lastProfileId", profile.id);
                        grillServer.put("alertProfileFinished", true);

                        grillServer.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // The selection is reverted before the isFinishing check, so
                                // shared state is corrected even when the activity is closing;
                                // only the dialog and button update are skipped.
                                if (e != null) DataManager.getInstance().setSelectedProfile(-1);
                                if (!isFinishing()) {
                                    if (e != null) {
                                        FragmentManager fm = getFragmentManager();
                                        GeneralMessageDialog alertDialog = GeneralMessageDialog.newInstance(context.getResources().getString(R.string.cannot_update_command));
                                        alertDialog.show(fm, "fragment_cannot_update_command");
                                        Log.e("ParseErr.GetObjectById", e.getLocalizedMessage());
                                    } else {
                                        // save successful, change button text
                                        Button startStopButton = findViewById(R.id.startStopProfileButton);
                                        startStopButton.setText(R.string.stop_profile);
                                    }
                                }
                            }
                        });
                    } else {
                        DataManager.getInstance().setSelectedProfile(-1);
                        if (!isFinishing()) {
                            FragmentManager fm = getFragmentManager();
                            GeneralMessageDialog alertDialog = GeneralMessageDialog.newInstance(context.getResources().getString(R.string.cannot_update_command));
                            alertDialog.show(fm, "fragment_cannot_update_command");
                            Log.e("ParseErr.GetObjectById", e.getLocalizedMessage());
                        }
                    }
                }
            });
        } else {
            // The reply arrives on handler and is handled by its case 104, the same code passed
            // here.
            RemoteManager.getInstance().sendAsync(104, this, handler);
        }
    }

    @Override
    public void onStepDeleted(int stepIndex) {
        // remove(int) drops the step at that index.
        stepAdapter.steps.remove(stepIndex);
        // Only the adapter's list changes; the saved profile keeps the deleted step until the next
        // save.
        stepAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the closing screen slides out to the right while the screen beneath
        // holds still.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so the Parse callbacks can look up dialog strings.
        context = this;

        setContentView(R.layout.activity_profile_view);

        FontUtil.applyFont(this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.ttf");

        Window window = this.getWindow();
        window.getDecorView().setBackgroundResource(R.drawable.gmg_bg);

        ListView listView = findViewById(R.id.profileStepListView);
        // FOCUS_AFTER_DESCENDANTS lets focusable widgets inside the rows take focus before the
        // list itself does.
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        Bundle extras = getIntent().getExtras();
        // An existing profile is shown only when extras are present and the shared list has at
        // least one profile; otherwise a new profile is created.
        if (extras != null && DataManager.getInstance().profiles != null && DataManager.getInstance().profiles.size() > 0) {
            isNewProfile = false;
            // getInt returns 0 when the key is missing, so an intent without "profileIndex" shows
            // the first profile.
            profileIndex = extras.getInt("profileIndex");

            // reset to 0 for an index beyond the profile list
            if (profileIndex >= DataManager.getInstance().profiles.size()) {
                // For example, with 3 profiles and profileIndex 5, the index becomes 0 and the
                // first profile is shown.
                profileIndex = 0;
            }
            profile = DataManager.getInstance().profiles.get(profileIndex);
            profileName = profile.name;

            // The adapter gets a copy of the list, so adding or removing steps leaves
            // profile.steps untouched until the profile is saved.
            stepAdapter = new StepListAdapter(this, (ArrayList<ProfileStep>) profile.steps.clone());
            stepAdapter.editable = false;
            stepAdapter.fahrenheit = profile.fahrenheit;

            listView.setAdapter(stepAdapter);

            EditText profileNameEditText = findViewById(R.id.profileNameEditText);
            profileNameEditText.setText(profileName);

            TextView profileNameTitle = findViewById(R.id.profileNameTitle);
            profileNameTitle.setText(profileName);

            // Called while editMode is still true, so it reads the name just put in the field,
            // writes the same name and steps back, saves all profiles, and switches the screen to
            // view mode.
            profileToggleViewEditMode(null);
            Button startStopButton = findViewById(R.id.startStopProfileButton);

            // The button reads stop only when this profile is the one selected; otherwise it keeps
            // the text from the layout.
            if(DataManager.getInstance().getSelectedProfile() != null && DataManager.getInstance().getSelectedProfile().id == profile.id) {
                startStopButton.setText(R.string.stop_profile);
            }
        } else {
            // A new profile starts in edit mode with editable rows, matching the initial editMode
            // of true.
            profile = new Profile();

            stepAdapter = new StepListAdapter(this, (ArrayList<ProfileStep>) profile.steps.clone());
            stepAdapter.editable = true;
            stepAdapter.fahrenheit = profile.fahrenheit;
            listView.setAdapter(stepAdapter);
        }
    }

    /**
     * Leaving edit mode saves the name and steps; entering it is refused for the selected profile.
     * The view argument is not read, which is why onCreate can pass null.
     */
    public void profileToggleViewEditMode(View view) {
        TextView profileViewTitle = findViewById(R.id.profileViewTitle);
        EditText profileNameEditText = findViewById(R.id.profileNameEditText);
        TextView profileNameTitle = findViewById(R.id.profileNameTitle);
        TextView profileEditColumnLabel = findViewById(R.id.profileEditColumnLabel);
        Button profileSaveButton = findViewById(R.id.profileSaveButton);
        ImageButton profileEditButton = findViewById(R.id.profileViewEditButton);
        Button addStepButton = findViewById(R.id.addStepButton);
        Button startStopButton = findViewById(R.id.startStopProfileButton);
        Button shareButton = findViewById(R.id.profileShareButton);

        // toggle edit mode
        if (editMode) {
            // save profile info and switch to profile view
            profileName = profileNameEditText.getText().toString();
            // An empty name keeps edit mode and returns before notifyDataSetChanged, so nothing is
            // saved and the screen does not change.
            if (profileName.compareTo("") != 0) {
                editMode = false;
                profile.fahrenheit = stepAdapter.fahrenheit;
                // if new profile then add to list
                if (isNewProfile) {
                    profile.name = profileName;
                    // The id is the list size before the add, so with 3 profiles the new one gets
                    // id 3 and index 3, its position in the list.
                    profile.id = DataManager.getInstance().profiles.size();
                    profile.steps.clear();
                    profile.steps.addAll(stepAdapter.steps);
                    DataManager.getInstance().profiles.add(profile);
                    profileIndex = profile.id;
                    isNewProfile = false;
                } else {
                    profile.name = profileName;
                    profile.steps.clear();
                    profile.steps.addAll(stepAdapter.steps);
                    // Puts the updated profile back at the position it was loaded from.
                    DataManager.getInstance().profiles.set(profileIndex, profile);
                }
                // Persists the whole profile list on every save, including the one made from
                // onCreate.
                DataManager.getInstance().saveProfiles(getApplicationContext());

                profileViewTitle.setText(R.string.view_profile);
                profileNameEditText.setVisibility(View.GONE);
                profileNameTitle.setText(profileName);
                profileNameTitle.setVisibility(View.VISIBLE);
                profileEditColumnLabel.setVisibility(View.GONE);
                profileSaveButton.setVisibility(View.GONE);
                profileEditButton.setVisibility(View.VISIBLE);
                addStepButton.setVisibility(View.GONE);
                startStopButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                stepAdapter.editable = false;
            } else {
                Toast.makeText(this, R.string.profile_name_is_empty, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            // The running profile cannot be edited, because its steps are in use on the grill.
            if (DataManager.getInstance().selectedProfileId == profile.id) {
                // cannot enter edit mode of selected profile
                FragmentManager fm = getFragmentManager();
                GeneralMessageDialog alertDialog = GeneralMessageDialog.newInstance(context.getResources().getString(R.string.cannot_edit_selected_profile));
                alertDialog.show(fm, "fragment_cannot_edit_selected_profile");
                return;
            }

            editMode = true;
            profileViewTitle.setText(R.string.edit_profile);
            profileNameEditText.setVisibility(View.VISIBLE);
            profileNameTitle.setVisibility(View.GONE);
            profileEditColumnLabel.setVisibility(View.VISIBLE);
            profileSaveButton.setVisibility(View.VISIBLE);
            profileEditButton.setVisibility(View.GONE);
            addStepButton.setVisibility(View.VISIBLE);
            startStopButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            stepAdapter.editable = true;
        }

        // Redraws the rows so they pick up the new editable flag.
        stepAdapter.notifyDataSetChanged();
    }

    /** Shares this profile as a link that MainActivity imports: the code ImportProfileDialog reads. */
    public void shareProfileButtonPressed(View view) {
        // The exported profile text is zipped and Base64-encoded with URL_SAFE and NO_WRAP, so the
        // code contains no '+', '/' or line breaks and fits in the link's query parameter.
        String code = Base64.encodeToString(GrillUtils.zip(DataManager.getInstance().exportProfile(profileIndex).toString()), Base64.URL_SAFE | Base64.NO_WRAP);
        // ACTION_SEND with plain text, offered through a chooser so the user picks the app that
        // sends the link.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "grillprofile://import?profile=" + code);
        startActivity(Intent.createChooser(share, getString(R.string.share_profile)));
    }

    public void profileViewBackButtonPressed(View view) {
        finish();
        // Uses the same slide-out animation as the system back press.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    public void startStopProfileButtonPressed(View view) {
        FragmentManager fm = getFragmentManager();
        // The local connection is only required when linkMode is not 2. The Parse path does not
        // check it.
        if (DataManager.getInstance().linkMode != 2 && !RemoteManager.getInstance().isConnected()) {
            // tell the user the grill is not connected
            GeneralMessageDialog grillNotConnectedDialog = GeneralMessageDialog.newInstance(getResources().getString(R.string.grill_not_connected));
            grillNotConnectedDialog.show(fm, "fragment_grill_not_connected_dialog");
        } else {
            // Starting or stopping is allowed only when powerState is 1. Otherwise the user is told
            // the grill is not on.
            if (DataManager.getInstance().powerState == 1) {
                // When this profile is the selected one the press stops it; otherwise it opens the
                // start dialog.
                if (DataManager.getInstance().getSelectedProfile() != null && DataManager.getInstance().getSelectedProfile().id == profile.id) {
                    // stop the current profile
                    DataManager.getInstance().setSelectedProfile(-1);
                    if (DataManager.getInstance().linkMode == 2) {
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("RemoteGrill");
                        query.getInBackground(DataManager.getInstance().remoteGrillId, new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject grillServer, ParseException e) {
                                if (e == null) {
                                    // append command to upload
                                    grillServer.add("appCommands", GrillUtils.stopProfileCommand());
                                    grillServer.put("lastAlertedStep", 0);
                                    grillServer.put("lastProfileId", -1);
                                    grillServer.put("alertProfileFinished", true);

                                    grillServer.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            // As case 105: a failed stop keeps the profile selected.
                                            if (e != null) DataManager.getInstance().setSelectedProfile(profile.id);
                                            // State is restored before this return, so a closing
                                            // activity still leaves the selection correct.
                                            if (isFinishing()) return;
                                            if (e != null) {
                                                FragmentManager fm = getFragmentManager();
                                                GeneralMessageDialog alertDialog = GeneralMessageDialog.newInstance(context.getResources().getString(R.string.cannot_update_command));
                                                alertDialog.show(fm, "fragment_cannot_update_command");
                                                Log.e("ParseErr.GetObjectById", e.getLocalizedMessage());
                                            } else {
                                                // save successful, change button text
                                                Button startStopButton = findViewById(R.id.startStopProfileButton);
                                                startStopButton.setText(R.string.start_profile);
                                            }
                                        }
                                    });
                                } else {
                                    // A failed lookup also restores the selection, since no stop
                                    // command was queued.
                                    DataManager.getInstance().setSelectedProfile(profile.id);
                                    if (isFinishing()) return;
                                    FragmentManager fm = getFragmentManager();
                                    GeneralMessageDialog alertDialog = GeneralMessageDialog.newInstance(context.getResources().getString(R.string.cannot_update_command));
                                    alertDialog.show(fm, "fragment_cannot_update_command");
                                    Log.e("ParseErr.GetObjectById", e.getLocalizedMessage());
                                }
                            }
                        });
                    } else {
                        // The reply arrives on handler and is handled by its case 105.
                        RemoteManager.getInstance().sendAsync(105, this, handler);
                    }
                } else {
                    // The start itself happens in onStartProfile, this activity's
                    // StartProfileListener method.
                    StartProfileDialog profileDialog = StartProfileDialog.newInstance(profile.name);
                    profileDialog.show(fm, "fragment_start_profile_dialog");
                }
            } else {
                GeneralMessageDialog grillNotOnDialog = GeneralMessageDialog.newInstance(getResources().getString(R.string.grill_not_on));
                grillNotOnDialog.show(fm, "fragment_grill_not_on_dialog");
            }
        }
    }

}
