/*
 * Exercises the profile features of MainActivity and ProfileViewActivity under Robolectric through
 * their real views: tabs and buttons are clicked, dialogs are found by fragment tag and confirmed,
 * and results are read back from the shared DataManager singleton. The helpers chain together.
 * profilesTab opens the list. A row or button click records an intent, and startedProfileView
 * turns that intent into a live ProfileViewActivity. setStep then drives SetStepDialog on that
 * screen. describe and describeAll flatten profiles into one comparable string, so whole profiles
 * can be compared across saving, reloading, importing and restarting. The tests rely on four
 * seeded profiles (Beef Tri Tip, Pulled Pork, Beef Brisket, Smoked Salmon, in that order) and on
 * DataManager state carrying over between steps within a test.
 */
package com.solvotix.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

import app.data.DataManager;
import app.data.GrillUtils;
import app.model.Profile;
import app.model.ProfileStep;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest extends AppTestCase {

    /**
     * Every test reads and changes this one instance; profilesAreKeptAcrossRestarts clears it
     * through reflection to start afresh.
     */
    private static DataManager data() {
        return DataManager.getInstance();
    }

    /** Opens the Profiles tab and returns its list. */
    private static DynamicListView profilesTab(MainActivity main) {
        // The list is fetched only after idle(), so whatever the tab click posted has run first.
        main.findViewById(R.id.profilesTab).performClick();
        idle();
        return main.findViewById(R.id.profileListView);
    }

    /**
     * getChildAt indexes only the rows currently laid out, so row must be on screen.
     */
    private static String rowText(ListView list, int row, int textId) {
        return text(list.getChildAt(row), textId);
    }

    /** The ProfileViewActivity that activity has just started, built from the intent it sent. */
    private static ProfileViewActivity startedProfileView(Activity activity) {
        // getNextStartedActivity removes the recorded intent, so each click that starts the screen
        // must be matched by one call. Building from that intent hands the screen the same extras,
        // such as profileIndex, that a real launch would.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ProfileViewActivity.class, intent).setup().get();
    }

    /** The root view of the framework dialog shown under tag, or null. */
    private static View frameworkDialog(Activity activity, String tag) {
        // Framework fragment transactions are committed later; running the pending ones first
        // makes a dialog shown by the preceding click findable by its tag.
        activity.getFragmentManager().executePendingTransactions();
        android.app.Fragment dialog = activity.getFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : dialog.getView();
    }

    /** Taps a step (or Add step when row is -1) and confirms SetStepDialog with hours and minutes. */
    private static void setStep(ProfileViewActivity view, int row, int hours, int minutes) {
        // A row of -1 clicks Add step instead of a row, so the same helper both appends a step and
        // edits an existing one.
        ListView steps = view.findViewById(R.id.profileStepListView);
        (row < 0 ? view.findViewById(R.id.addStepButton) : steps.getChildAt(row)).performClick();
        // The dialog's views are used straight away, so if the click showed no SetStepDialog this
        // fails with a NullPointerException at the lookup.
        View dialog = frameworkDialog(view, "fragment_set_step_dialog");
        ((NumberPicker) dialog.findViewById(R.id.hourPicker)).setValue(hours);
        ((NumberPicker) dialog.findViewById(R.id.minutePicker)).setValue(minutes);
        // The step time comes from the two pickers; in createAndEditAProfile, 1 and 30 become a
        // 90-minute step.
        dialog.findViewById(R.id.confirmButton).performClick();
        // Confirming dismisses the dialog through another transaction; flushing it and idling lets
        // the step list redraw before a caller reads its rows.
        view.getFragmentManager().executePendingTransactions();
        idle();
    }

    /**
     * List.toString gives text like [Beef Tri Tip, Pulled Pork], so one assertion checks both the
     * members and their order.
     */
    private static String names() {
        ArrayList<String> names = new ArrayList<>();
        for (Profile profile : data().profiles) names.add(profile.name);
        return names.toString();
    }

    /** A profile's id, name, end mode and the fields its steps use. */
    private static String describe(Profile profile) {
        // endMode is printed as its raw number; a newly created profile expects 0 here.
        String text = profile.id + " " + profile.name + " " + profile.endMode;
        // A step with mode 0 is timed and shows grill temperature and time; any other mode shows
        // grill and food temperature. For example, one timed step of 150 for 90 minutes gives "4
        // Ribs 0 [150 for 90]".
        for (ProfileStep step : profile.steps) text += step.mode == 0 ? " [" + step.grillTemp + " for " + step.time + "]" : " [" + step.grillTemp + " to " + step.foodTemp + "]";
        return text;
    }

    /**
     * One line per profile, so comparing two results checks ids, order and every step at once.
     */
    private static String describeAll() {
        String text = "";
        for (Profile profile : data().profiles) text += describe(profile) + "\n";
        return text;
    }

    @Test
    public void createAndEditAProfile() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        profilesTab(main);
        main.findViewById(R.id.createProfileButton).performClick();
        ProfileViewActivity view = startedProfileView(main);
        type(view, R.id.profileNameEditText, "Ribs");
        setStep(view, -1, 1, 30);
        ListView steps = view.findViewById(R.id.profileStepListView);
        assertEquals("Grill 150°F for 1 h 30 min", rowText(steps, 0, R.id.stepRowDescriptionText));
        view.findViewById(R.id.profileSaveButton).performClick();
        // Saving appends after the four seeded profiles, so the new one sits at index 4 with id 4,
        // and its time is stored in minutes (1 h 30 gives 90).
        assertEquals("4 Ribs 0 [150 for 90]", describe(data().profiles.get(4)));

        // reopened from the list, edited and saved again
        controller.pause().resume();
        idle();
        DynamicListView list = main.findViewById(R.id.profileListView);
        // Row 4 is the new profile, which the list shows after the pause and resume above.
        list.getChildAt(4).performClick();
        view = startedProfileView(main);
        view.findViewById(R.id.profileViewEditButton).performClick();
        // The first step becomes 2 h 0 min. The loadProfiles call before the assertion shows the
        // change was written out and not only held in memory: 120 minutes.
        setStep(view, 0, 2, 0);
        view.findViewById(R.id.profileSaveButton).performClick();
        data().loadProfiles(app);
        assertEquals("4 Ribs 0 [150 for 120]", describe(data().profiles.get(4)));
    }

    @Test
    public void backWithoutSaveKeepsTheSavedSteps() {
        MainActivity main = startMain().get();
        profilesTab(main).getChildAt(1).performClick();
        ProfileViewActivity view = startedProfileView(main);
        // The snapshot is taken before editing, so the comparison below catches any unsaved change
        // that leaked into DataManager.
        String saved = describe(data().profiles.get(1));
        view.findViewById(R.id.profileViewEditButton).performClick();
        setStep(view, 0, 2, 0);
        // Leaving with back and without pressing save must drop the 2 h edit made by setStep.
        view.onBackPressed();
        assertEquals(saved, describe(data().profiles.get(1)));
    }

    @Test
    public void aStepBeingEditedIsKeptWhenTheScreenIsRecreated() {
        MainActivity main = startMain().get();
        profilesTab(main).getChildAt(1).performClick();
        // The controller is kept, rather than just the activity, so recreate can rebuild the
        // screen as a configuration change would.
        ActivityController<ProfileViewActivity> screen = Robolectric.buildActivity(ProfileViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        screen.get().findViewById(R.id.profileViewEditButton).performClick();
        ((ListView) screen.get().findViewById(R.id.profileStepListView)).getChildAt(0).performClick();
        // Recreating happens while SetStepDialog is open and before confirming; the restored
        // dialog must still hold the clicked step's values.
        screen.recreate();
        View dialog = frameworkDialog(screen.get(), "fragment_set_step_dialog");
        // 380 and 30 are the temperature and minutes of the second seeded profile's first step,
        // which the dialog opened with.
        assertEquals("380", text(dialog, R.id.temperatureEdit));
        assertEquals(30, ((NumberPicker) dialog.findViewById(R.id.minutePicker)).getValue());
    }

    @Test
    public void aProfileHoldsAtMostSixSteps() {
        // Built without an intent, the screen starts with no steps, so after six adds the count is
        // exactly six.
        ProfileViewActivity view = Robolectric.buildActivity(ProfileViewActivity.class).setup().get();
        // The minute counts run from 10 to 15, so every step differs.
        for (int i = 0; i < 6; i++) setStep(view, -1, 0, 10 + i);
        // The seventh add shows fragment_cannot_add_step instead of SetStepDialog and leaves the
        // list at six.
        view.findViewById(R.id.addStepButton).performClick();
        assertNotNull(frameworkDialog(view, "fragment_cannot_add_step"));
        assertEquals(6, ((ListView) view.findViewById(R.id.profileStepListView)).getAdapter().getCount());
    }

    @Test
    public void profilesTabListsTheProfilesAndOpensOne() {
        MainActivity main = startMain().get();
        main.findViewById(R.id.settingsTab).performClick();
        idle();
        // Switching to Celsius first shows that list rows and step text convert temperatures: the
        // step below reads 107°C and 54°C.
        main.findViewById(R.id.tempCelsiusButton).performClick();
        DynamicListView list = profilesTab(main);
        assertEquals(4, list.getChildCount());
        assertEquals("Pulled Pork", rowText(list, 1, R.id.profileRowNameText));
        list.getChildAt(0).performClick();
        ProfileViewActivity view = startedProfileView(main);
        assertEquals("Beef Tri Tip", text(view, R.id.profileNameTitle));
        ListView steps = view.findViewById(R.id.profileStepListView);
        assertEquals("Grill 107°C until food reaches 54°C", rowText(steps, 0, R.id.stepRowDescriptionText));

        // an index past the list opens the first profile
        Intent past = new Intent(main, ProfileViewActivity.class).putExtra("profileIndex", 4);
        // profileIndex 4 is one past the last of the four profiles; the screen falls back to index
        // 0 instead of failing.
        view = Robolectric.buildActivity(ProfileViewActivity.class, past).setup().get();
        assertEquals("Beef Tri Tip", text(view, R.id.profileNameTitle));
    }

    /** Drags the row's Move button from row from to row to. */
    private static void drag(DynamicListView list, int from, int to) {
        // The positions are made relative to the list, because events dispatched to the list are
        // read in its own coordinates; the press lands in the centre of the Move button.
        View move = list.getChildAt(from).findViewById(R.id.profileRowMoveButton);
        int[] listAt = new int[2], moveAt = new int[2];
        list.getLocationOnScreen(listAt);
        move.getLocationOnScreen(moveAt);
        float x = moveAt[0] - listAt[0] + move.getWidth() / 2f;
        float y = moveAt[1] - listAt[1] + move.getHeight() / 2f;
        // getTop is already relative to the list, so this is the vertical middle of the target
        // row.
        float toY = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
        // The three events share one down time and are spaced 50 ms apart, forming one gesture:
        // press on the handle, move onto the target row, release there.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    @Test
    public void editModeReordersAndDeletesProfiles() {
        MainActivity main = startMain().get();
        DynamicListView list = profilesTab(main);
        // Profile 0 is selected first to show that the selection follows the profile when the
        // profile moves.
        data().setSelectedProfile(0);
        main.findViewById(R.id.editButton).performClick();
        idle();
        // Dragging row 0 onto row 2 moves Beef Tri Tip to after Beef Brisket.
        drag(list, 0, 2);
        main.findViewById(R.id.saveButton).performClick();
        assertEquals("[Pulled Pork, Beef Brisket, Beef Tri Tip, Smoked Salmon]", names());
        // selectedProfileId follows Beef Tri Tip to its new position, 2.
        assertEquals(2, data().selectedProfileId);
        data().loadProfiles(app);
        assertEquals("[Pulled Pork, Beef Brisket, Beef Tri Tip, Smoked Salmon]", names());

        main.findViewById(R.id.editButton).performClick();
        idle();
        // After the reorder, row 1 is Beef Brisket; deleting it goes through a confirmation
        // dialog.
        list.getChildAt(1).findViewById(R.id.profileRowDeleteButton).performClick();
        dialogView(main, "fragment_delete_profile_dialog").findViewById(R.id.confirmButton).performClick();
        idle();
        assertEquals("[Pulled Pork, Beef Tri Tip, Smoked Salmon]", names());
        assertEquals(3, list.getChildCount());
        // The list redraws with three rows, and Beef Tri Tip moves up to row 1.
        assertEquals("Beef Tri Tip", rowText(list, 1, R.id.profileRowNameText));
    }

    @Test
    public void theSelectedProfileShowsOnHome() {
        MainActivity main = startMain().get();
        // as a started profile and the grill's status leave them; the status broadcast redraws Home
        data().powerState = 1;
        data().setSelectedProfile(2);
        // The broadcast is limited to this package; after it, Home shows the selected profile's
        // name and its four steps.
        main.sendBroadcast(new Intent("com.solvotix.main.ui.background").setPackage(main.getPackageName()));
        idle();
        assertEquals("Beef Brisket", text(main, R.id.currentProfileName));
        ListView homeSteps = main.findViewById(R.id.currentProfileListView);
        assertEquals(4, homeSteps.getAdapter().getCount());

        // still shown after an earlier profile is deleted
        DynamicListView list = profilesTab(main);
        main.findViewById(R.id.editButton).performClick();
        idle();
        // Deleting row 0 (Pulled Pork) shifts Beef Brisket from index 2 to 1, and Home must still
        // show it.
        list.getChildAt(0).findViewById(R.id.profileRowDeleteButton).performClick();
        dialogView(main, "fragment_delete_profile_dialog").findViewById(R.id.confirmButton).performClick();
        main.sendBroadcast(new Intent("com.solvotix.main.ui.background").setPackage(main.getPackageName()));
        idle();
        assertEquals("Beef Brisket", text(main, R.id.currentProfileName));
        main.findViewById(R.id.saveButton).performClick();
        // After saving, Beef Brisket is row 1, and its screen offers Stop rather than Start
        // because it is still the selected profile.
        list.getChildAt(1).performClick();
        ProfileViewActivity view = startedProfileView(main);
        assertEquals(view.getString(R.string.stop_profile), text(view, R.id.startStopProfileButton));
    }

    @Test
    public void startingSelectsTheProfileAndAFailedStartClearsIt() {
        MainActivity main = startMain().get();
        profilesTab(main).getChildAt(2).performClick();
        ProfileViewActivity view = startedProfileView(main);
        // what StartProfileDialog's confirm calls; with no grill the command gets no reply
        view.onStartProfile();
        // The profile is selected at once, before any reply could arrive.
        assertEquals(2, data().selectedProfileId);
        // The failure arrives later, so the loop idles for up to five seconds of uptime until the
        // selection drops to -1; if the deadline passes, the assertions below fail.
        long deadline = SystemClock.uptimeMillis() + 5000;
        while (data().selectedProfileId != -1 && SystemClock.uptimeMillis() < deadline) idle();
        assertEquals(-1, data().selectedProfileId);
        assertEquals(view.getString(R.string.start_profile_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profilesAreKeptAcrossRestarts() throws Exception {
        ActivityController<MainActivity> first = startMain();
        // The four seeded profiles, in their initial order.
        assertEquals("[Beef Tri Tip, Pulled Pork, Beef Brisket, Smoked Salmon]", names());
        first.get().onDeleteProfile(1);
        // The snapshot is taken after a delete, so the restart must also keep the deletion.
        String kept = describeAll();
        first.pause().stop().destroy();

        // a new process: a fresh DataManager, loaded by MainActivity
        Field instance = DataManager.class.getDeclaredField("instance");
        // setAccessible is needed because the field is private; setting a static field takes null
        // as its target object.
        instance.setAccessible(true);
        instance.set(null, null);
        startMain();
        assertEquals(kept, describeAll());
    }

    private static Intent link(String code) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("grillprofile://import?profile=" + code));
    }

    /** The share code of profile i. */
    private static String code(int i) {
        // A share code is the exported profile's JSON text, zipped by GrillUtils and then
        // Base64-encoded URL-safe without line breaks so it fits in a link's query.
        return Base64.encodeToString(GrillUtils.zip(data().exportProfile(i).toString()), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static MainActivity startMainWith(Intent intent) {
        // apply writes to disk later but updates the in-memory preferences at once, so both flags
        // are set when the activity below is built.
        prefs().edit().putBoolean("acceptedWarning2", true).putBoolean("shownTutorial", true).apply();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void aSharedLinkImportsTheProfile() {
        data().loadProfiles(app);
        Intent link = link(code(1));
        // The manifest must route the link to MainActivity; this check runs before the activity is
        // launched with it.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        MainActivity main = startMainWith(link);
        View dialog = dialogView(main, "fragment_import_profile_dialog");
        assertTrue(text(dialog, R.id.importProfileContent).contains("Pulled Pork"));
        dialog.findViewById(R.id.confirmButton).performClick();
        idle();
        // The import is a copy of Pulled Pork appended at index 4, and only its id differs.
        // Because Pulled Pork's id is the single digit 1, swapping the first character for 4 gives
        // the expected text.
        assertEquals("4" + describe(data().profiles.get(1)).substring(1), describe(data().profiles.get(4)));
        DynamicListView list = main.findViewById(R.id.profileListView);
        assertEquals(5, list.getChildCount());
        String imported = describeAll();
        // Reloading matches the text taken just before, so the import was stored.
        data().loadProfiles(main);
        assertEquals(imported, describeAll());
    }

    @Test
    public void theShareButtonsLinkImportsTheSameProfile() {
        ActivityController<MainActivity> controller = startMain();
        profilesTab(controller.get()).getChildAt(1).performClick();
        ProfileViewActivity view = startedProfileView(controller.get());
        view.findViewById(R.id.profileShareButton).performClick();
        // The share button wraps its send intent in a chooser, so the text/plain intent is read
        // from EXTRA_INTENT.
        Intent send = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // the link opened from another app reaches the running MainActivity (singleTask), recreated
        // meanwhile (its pages restored, not built again)
        controller.recreate();
        // newIntent delivers the shared text unchanged to the existing activity, as a relaunch of
        // a singleTask activity would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT))));
        dialogView(controller.get(), "fragment_import_profile_dialog").findViewById(R.id.confirmButton).performClick();
        idle();
        assertEquals("4" + describe(data().profiles.get(1)).substring(1), describe(data().profiles.get(4)));
        assertEquals(5, ((ListView) controller.get().findViewById(R.id.profileListView)).getChildCount());
    }

    @Test
    public void aMalformedLinkImportsNothing() throws Exception {
        // a link cut short: the code decodes, but its gzip data ends early
        data().loadProfiles(app);
        // The first 20 characters are still valid Base64, but the zipped data they decode to is
        // cut short.
        MainActivity main = startMainWith(link(code(1).substring(0, 20)));
        dialogView(main, "fragment_import_profile_dialog").findViewById(R.id.confirmButton).performClick();
        idle();
        // The import dialog still opens; confirming reports import_profile_error and leaves the
        // four seeded profiles untouched.
        assertEquals(main.getString(R.string.import_profile_error), ShadowToast.getTextOfLatestToast());
        assertEquals(4, data().profiles.size());

        // a profile whose name is a number
        String numericName = data().exportProfile(1).put("n", 5).toString();
        main = startMainWith(link(Base64.encodeToString(GrillUtils.zip(numericName), Base64.URL_SAFE | Base64.NO_WRAP)));
        dialogView(main, "fragment_import_profile_dialog").findViewById(R.id.confirmButton).performClick();
        idle();
        assertEquals(main.getString(R.string.import_profile_error), ShadowToast.getTextOfLatestToast());
        assertEquals(4, data().profiles.size());
    }

    /** Shared storage whose MediaStore holds no profile files and refuses to add one. */
    public static class RefusingMediaStore extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Every query returns an empty cursor with the requested columns, so lookups find no
         * existing files.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
        /**
         * Returning null from insert refuses every new file.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aProfileIsDeletedWhenSharedStorageRefusesItsFiles() {
        // The permission, mounted storage and the provider registered under MediaStore.AUTHORITY
        // together make any MediaStore query or insert during the delete reach RefusingMediaStore.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(RefusingMediaStore.class, MediaStore.AUTHORITY);
        startMain().get().onDeleteProfile(1);
        // The profile is still removed despite the refusals.
        assertEquals("[Beef Tri Tip, Beef Brisket, Smoked Salmon]", names());
    }
}
