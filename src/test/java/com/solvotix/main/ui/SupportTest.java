/*
 * Walks the support screens the way a user would. Robolectric only records started activities, so
 * each hop is built by hand from the intent the previous screen started, through next. Contact
 * forms are checked through the e-mail intent they hand to the chooser and through the toasts that
 * name missing fields. Selectors are driven through their item dialog with pick, and images
 * through taps on the views.
 */
package com.solvotix.main.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.solvotix.main.ui.supportcenter.AppContactActivity;
import com.solvotix.main.ui.supportcenter.AppFaqActivity;
import com.solvotix.main.ui.supportcenter.AppSupportActivity;
import com.solvotix.main.ui.supportcenter.GrillContactActivity;
import com.solvotix.main.ui.supportcenter.GrillFaqActivity;
import com.solvotix.main.ui.supportcenter.GrillSupportActivity;
import com.solvotix.main.ui.supportcenter.QuickstartActivity;
import com.solvotix.main.ui.supportcenter.TutorialActivity;
import com.solvotix.main.ui.supportcenter.TutorialSelectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The support centre, tutorials, safety warning and About, reached through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest extends AppTestCase {

    @Test
    public void warningRejectShowsTheDialogAndBackLeavesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a fresh start the warning has not been accepted, so MainActivity opens
        // WarningActivity first.
        WarningActivity warning = next(main, WarningActivity.class);
        warning.findViewById(R.id.rejectButton).performClick();
        idle();
        // The rejection dialog is a DialogFragment under the tag fragment_rejected_warning.
        DialogFragment rejected = (DialogFragment) warning.getSupportFragmentManager().findFragmentByTag("fragment_rejected_warning");
        assertTrue(rejected.getDialog().isShowing());
        rejected.requireView().findViewById(R.id.closeButton).performClick();
        idle();
        assertNull(warning.getSupportFragmentManager().findFragmentByTag("fragment_rejected_warning"));
        // Closing the dialog removes the fragment, but rejecting neither finishes the activity nor
        // saves acceptedWarning2.
        assertFalse(warning.isFinishing() || prefs().contains("acceptedWarning2"));

        // Back from the warning starts the home screen and finishes the activity, leaving the app
        // instead of returning to MainActivity.
        warning.onBackPressed();
        Intent home = shadowOf(warning).getNextStartedActivity();
        assertTrue(Intent.ACTION_MAIN.equals(home.getAction()) && home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(warning.isFinishing());
    }

    @Test
    public void tutorialsListOpensTheChosenTutorialAndPagesThroughIt() {
        AppSupportActivity support = openFromSettings(R.id.appSupportButton, AppSupportActivity.class);
        support.findViewById(R.id.tutorialButton).performClick();
        TutorialSelectionActivity selection = next(support, TutorialSelectionActivity.class);
        ListView list = selection.findViewById(R.id.tutorialSelectionListView);
        // Eleven tutorials are listed; row 3 opens the fourth one, which has five pages.
        assertEquals(11, list.getAdapter().getCount());
        list.performItemClick(null, 3, 3);
        TutorialActivity tutorial = next(selection, TutorialActivity.class);

        ViewPager pager = tutorial.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        ImageView picture = tutorial.getSupportFragmentManager().getFragments().get(0).requireView().findViewById(R.id.tutorialImage);
        // The first page shows tut_4_1, which confirms that row 3 leads to tutorial 4.
        assertEquals(R.drawable.tut_4_1, shadowOf(picture.getDrawable()).getCreatedFromResId());
        View nextButton = tutorial.findViewById(R.id.nextButton);
        // Four Next taps reach index 4, the last page, where Next is hidden.
        for (int i = 0; i < 4; i++) nextButton.performClick();
        assertEquals(4, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, nextButton.getVisibility());
        assertEquals(tutorial.getString(R.string.tut_4), text(tutorial, R.id.tutorialTitleText));
        tutorial.findViewById(R.id.exitButton).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void appSupportFaqExpandsAndContactMailsTheBuiltBody() {
        AppSupportActivity support = openFromSettings(R.id.appSupportButton, AppSupportActivity.class);
        support.findViewById(R.id.faqButton).performClick();
        // The app FAQ has 17 questions, and its last answer is app_a17.
        assertLastAnswerExpands(next(support, AppFaqActivity.class), 17, R.string.app_a17);

        support.findViewById(R.id.contactButton).performClick();
        AppContactActivity contact = next(support, AppContactActivity.class);
        // Model row 2 appears in the body as Mid-size Grill.
        pick(contact, R.id.grillModelSelector, 2);
        type(contact, R.id.firmwareVersionEditText, "2.1");
        type(contact, R.id.subjectEditText, "Timer");
        type(contact, R.id.bodyEditText, "It stops.");
        contact.findViewById(R.id.submitButton).performClick();
        Intent mail = mail(contact, "appsupport@vendor.example", "Timer");
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Only the two ends of the body are compared, because the Android OS value between them
        // depends on the device.
        assertTrue(body, body.startsWith("Grill Model: Mid-size Grill\nAndroid OS: "));
        assertTrue(body, body.endsWith("Firmware Version: 2.1\n\nSubject: Timer\n\nIt stops."));
    }

    @Test
    public void grillSupportFaqExpandsAndContactMailsTheChosenParts() {
        GrillSupportActivity support = openFromSettings(R.id.grillSupportButton, GrillSupportActivity.class);
        support.findViewById(R.id.faqButton).performClick();
        assertLastAnswerExpands(next(support, GrillFaqActivity.class), 22, R.string.grill_a22);

        support.findViewById(R.id.contactButton).performClick();
        GrillContactActivity contact = next(support, GrillContactActivity.class);
        // Model row 3 reads Large Grill. The body lists Drip Pan before Heat Shield, although the
        // form fills them in the other order.
        pick(contact, R.id.grillModelSelector, 3);
        pick(contact, R.id.heatShieldSelector, 1);
        pick(contact, R.id.dripPanSelector, 2);
        type(contact, R.id.firmwareVersionEditText, "2.1");
        type(contact, R.id.dealerEditText, "Corner store");
        type(contact, R.id.subjectEditText, "Igniter");
        type(contact, R.id.bodyEditText, "No flame.");
        contact.findViewById(R.id.submitButton).performClick();
        // The whole body is compared, with parts, firmware, dealer, subject and text separated by
        // blank lines.
        assertEquals("Grill Model: Large Grill\nDrip Pan: Drip pan with grease channel\nHeat Shield: One-piece heat shield\n"
                        + "Firmware Version: 2.1\n\nDealer: Corner store\n\nSubject: Igniter\n\nNo flame.",
                mail(contact, "support@vendor.example", "Igniter").getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void quickstartKeepsTheModelShowsItsGuideOpensVideosAndZooms() {
        GrillSupportActivity support = openFromSettings(R.id.grillSupportButton, GrillSupportActivity.class);
        support.findViewById(R.id.quickstartButton).performClick();
        QuickstartActivity guide = next(support, QuickstartActivity.class);
        // With no model chosen, the guide stays hidden.
        assertEquals(View.GONE, guide.findViewById(R.id.guideContent).getVisibility());
        pick(guide, R.id.grillModelSelector, 1);
        // Row 1 saves preferredGrill 0, one less than the row; the second pick, row 3, saves 2.
        assertEquals(0, prefs().getInt("preferredGrill", -1));
        assertEquals(View.VISIBLE, guide.findViewById(R.id.heatShieldDCContent).getVisibility());
        assertEquals(guide.getString(R.string.power_down_content_dc), text(guide, R.id.powerDownContent));

        // A second QuickstartActivity restores the saved model: its selector text, guide and DC
        // heat-shield section show without any pick.
        QuickstartActivity again = Robolectric.buildActivity(QuickstartActivity.class).setup().get();
        assertEquals(guide.getString(R.string.grill_model_opt1), text(again, R.id.grillModelSelector));
        assertEquals(View.VISIBLE, again.findViewById(R.id.guideContent).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.heatShieldDCContent).getVisibility());
        pick(again, R.id.grillModelSelector, 3);
        assertEquals(2, prefs().getInt("preferredGrill", -1));
        // Model row 3 shows the JB3 heat-shield section and hides the DC one.
        assertEquals(View.VISIBLE, again.findViewById(R.id.heatShieldJB3).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.heatShieldDCContent).getVisibility());

        idle();
        // The video view gets a real down and up touch pair, not performClick.
        tap(guide.findViewById(R.id.greaseTrayVideo));
        Intent video = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://videos.vendor.example/grease-tray", video.getDataString());

        ImageView chimney = guide.findViewById(R.id.chimneyCapImage);
        ImageView zoom = guide.findViewById(R.id.zoomImageView);
        // Tapping an image shows the zoom view with the same drawable; tapping the zoom view hides
        // it again.
        chimney.performClick();
        assertEquals(View.VISIBLE, zoom.getVisibility());
        assertSame(chimney.getDrawable(), zoom.getDrawable());
        zoom.performClick();
        assertEquals(View.GONE, zoom.getVisibility());
        TextView powerDown = guide.findViewById(R.id.powerDownContent);
        powerDown.performClick();
        // For text with a compound drawable the top one is zoomed, index 1 of left, top, right,
        // bottom.
        assertSame(powerDown.getCompoundDrawables()[1], zoom.getDrawable());
    }

    @Test
    public void aboutShowsTheVersionAndOpensAppAndGrillSupportContacts() {
        // The device is given telephony before the phone button is tried.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AboutGMGActivity about = openFromSettings(R.id.aboutButton, AboutGMGActivity.class);
        assertEquals("Version 1.0", text(about, R.id.aboutVersionText));

        about.findViewById(R.id.aboutAppSupportButton).performClick();
        SupportInfoActivity app = next(about, SupportInfoActivity.class);
        assertEquals(about.getString(R.string.app_support_title), text(app, R.id.supportInfoTitle));
        app.findViewById(R.id.supportPhoneNumberButton).performClick();
        // Without CALL_PHONE the first tap only requests the permission: the request is recorded
        // as a started activity whose action ends in REQUEST_PERMISSIONS, and no call follows.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(app).getLastRequestedPermission().requestedPermissions);
        assertTrue(shadowOf(app).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // After the grant, a second tap starts ACTION_CALL to tel: plus the support number.
        app.findViewById(R.id.supportPhoneNumberButton).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + about.getString(R.string.gmg_phone_number), call.getDataString());
        assertSupportMail(app, R.string.gmg_app_email);

        about.findViewById(R.id.aboutGrillSupportButton).performClick();
        SupportInfoActivity grill = next(about, SupportInfoActivity.class);
        assertEquals(about.getString(R.string.grill_support_title), text(grill, R.id.supportInfoTitle));
        assertSupportMail(grill, R.string.gmg_grill_email);
    }

    @Test
    public void contactFormsNameTheFirstMissingField() {
        AppContactActivity app = Robolectric.buildActivity(AppContactActivity.class).setup().get();
        // Messages are listed in the order the form checks its fields; each fill makes the next
        // field the first one missing.
        assertFirstMissingFieldNamed(app,
                new int[]{R.string.grill_model_validation, R.string.firmware_version_validation, R.string.subject_validation, R.string.body_validation},
                () -> pick(app, R.id.grillModelSelector, 1), () -> type(app, R.id.firmwareVersionEditText, "1"),
                () -> type(app, R.id.subjectEditText, "s"), () -> type(app, R.id.bodyEditText, "b"));

        GrillContactActivity grill = Robolectric.buildActivity(GrillContactActivity.class).setup().get();
        // The grill form checks the drip pan before the heat shield.
        assertFirstMissingFieldNamed(grill,
                new int[]{R.string.grill_model_validation, R.string.drip_pan_validation, R.string.heat_shield_validation,
                        R.string.firmware_version_validation, R.string.dealer_validation, R.string.subject_validation, R.string.body_validation},
                () -> pick(grill, R.id.grillModelSelector, 1), () -> pick(grill, R.id.dripPanSelector, 1),
                () -> pick(grill, R.id.heatShieldSelector, 1), () -> type(grill, R.id.firmwareVersionEditText, "1"),
                () -> type(grill, R.id.dealerEditText, "d"), () -> type(grill, R.id.subjectEditText, "s"),
                () -> type(grill, R.id.bodyEditText, "b"));
    }

    @Test
    public void unknownTutorialNumberShowsTheFirstTwoTutorialsWithATitlePerPage() {
        // Number 11 lies past the list's rows 0 to 10, and the activity then shows 12 pages; the
        // title follows the page, so page 0 reads tut_1_1 and page 5 reads tut_2_2.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class).putExtra("tutorialNumber", 11)).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        assertEquals(12, pager.getAdapter().getCount());
        assertEquals(tutorial.getString(R.string.tut_1_1), text(tutorial, R.id.tutorialTitleText));
        pager.setCurrentItem(5);
        assertEquals(tutorial.getString(R.string.tut_2_2), text(tutorial, R.id.tutorialTitleText));
    }

    /** The activity the given one started last, checked for its class and created from its intent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes and consumes the next recorded start, so two calls move on to the next one; a
        // wrong class fails before anything is built.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private <T extends Activity> T openFromSettings(int buttonId, Class<T> type) {
        // A new MainActivity for every call, so each screen opens from a fresh Settings.
        MainActivity main = startMain().get();
        main.findViewById(buttonId).performClick();
        return next(main, type);
    }

    /** Taps the selector button and the row at position in the ItemSelectorDialog it shows. */
    private static void pick(FragmentActivity activity, int selectorId, int position) {
        activity.findViewById(selectorId).performClick();
        // The item dialog is found by its tag fragment_general_dialog, and the position is also
        // passed as the row id.
        ListView items = dialogView(activity, "fragment_general_dialog").findViewById(R.id.itemList);
        items.performItemClick(null, position, position);
        // The idle runs the selection's posted work before the next step.
        idle();
    }

    /** A tap on the view's top left corner, as the touch screen delivers it. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Point 2,2 lies inside any view at least that large; the up comes 50 ms after the down,
        // far short of a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
    }

    /** Tapping the last question of the FAQ expands it to show its answer. */
    private static void assertLastAnswerExpands(Activity faq, int questions, int lastAnswer) {
        ExpandableListView list = faq.findViewById(R.id.faqListView);
        assertEquals(questions, list.getAdapter().getCount());
        // Clicking group questions - 1 expands it; in the flat adapter its answer then sits at
        // position questions, for example 17 for 17 questions.
        list.performItemClick(null, questions - 1, questions - 1);
        assertTrue(list.isGroupExpanded(questions - 1));
        TextView answer = (TextView) list.getAdapter().getView(questions, null, list);
        assertEquals(faq.getString(lastAnswer), answer.getText().toString());
    }

    /** The e-mail the contact form handed to the chooser. */
    private static Intent mail(Activity form, String to, String subject) {
        Intent chooser = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT: SENDTO with a bare mailto: and the
        // address in EXTRA_EMAIL.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{to}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        return mail;
    }

    private static void assertSupportMail(Activity info, int address) {
        info.findViewById(R.id.supportEmailButton).performClick();
        Intent send = shadowOf(info).getNextStartedActivity();
        // The support-info screens use ACTION_SEND, unlike the forms' SENDTO.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{info.getString(address)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** Submitting names each missing field in turn, sending nothing, until all are filled. */
    private static void assertFirstMissingFieldNamed(Activity form, int[] messages, Runnable... fills) {
        // messages and fills must be the same length; fill i supplies the field that message i
        // names.
        for (int i = 0; i < messages.length; i++) {
            form.findViewById(R.id.submitButton).performClick();
            assertEquals(form.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            // A refused submit starts nothing.
            assertNull(shadowOf(form).getNextStartedActivity());
            fills[i].run();
        }
        form.findViewById(R.id.submitButton).performClick();
        // With every field filled in, the submit does start an activity.
        assertNotNull(shadowOf(form).getNextStartedActivity());
    }
}
