/*
 * Shows contact details for either app support or grill support, chosen by the "supportType"
 * intent extra, and lets the user e-mail or phone that team. Each show method puts the target
 * address or number in the button's tag, which supportEmailButtonPressed and
 * supportPhoneNumberButtonPressed read back, so the same click handlers serve both variants.
 */
package com.solvotix.main.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import util.FontUtil;

public class SupportInfoActivity extends Activity {

    /**
     * The app variant, chosen when supportType is 0; it is the only one that sets the support
     * hours text.
     */
    private void showTechSupportInfo() {
        TextView supportInfoTitle = findViewById(R.id.supportInfoTitle);
        supportInfoTitle.setText(R.string.app_support_title);
        TextView questionAboutLabel = findViewById(R.id.questionAboutLabel);
        questionAboutLabel.setText(R.string.app_help_question);
        TextView techSupportHours = findViewById(R.id.techSupportHours);
        techSupportHours.setText(R.string.app_hours);
        Button supportPhoneNumberButton = findViewById(R.id.supportPhoneNumberButton);
        supportPhoneNumberButton.setText(R.string.app_phone_button);
        supportPhoneNumberButton.setTag(getResources().getString(R.string.gmg_phone_number));
        // On devices without telephony the call button is dimmed to 60% opacity and disabled.
        if (!getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            supportPhoneNumberButton.setAlpha(0.6f);
            supportPhoneNumberButton.setEnabled(false);
        }
        Button supportEmailButton = findViewById(R.id.supportEmailButton);
        supportEmailButton.setText(R.string.app_email_button);
        supportEmailButton.setTag(getResources().getString(R.string.gmg_app_email));
    }

    /**
     * The grill variant leaves techSupportHours with whatever text the layout gives it.
     */
    private void showGrillSupportInfo() {
        TextView supportInfoTitle = findViewById(R.id.supportInfoTitle);
        supportInfoTitle.setText(R.string.grill_support_title);
        TextView questionAboutLabel = findViewById(R.id.questionAboutLabel);
        questionAboutLabel.setText(R.string.grill_help_question);
        Button supportPhoneNumberButton = findViewById(R.id.supportPhoneNumberButton);
        supportPhoneNumberButton.setText(R.string.grill_phone_button);
        // Both variants store the same phone number string as the tag.
        supportPhoneNumberButton.setTag(getResources().getString(R.string.gmg_phone_number));
        if (!getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            supportPhoneNumberButton.setAlpha(0.6f);
            supportPhoneNumberButton.setEnabled(false);
        }
        Button supportEmailButton = findViewById(R.id.supportEmailButton);
        supportEmailButton.setText(R.string.grill_email_button);
        supportEmailButton.setTag(getResources().getString(R.string.gmg_grill_email));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_support_info);
        FontUtil.applyFont(this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.ttf");

        Window window = this.getWindow();
        window.getDecorView().setBackgroundResource(R.drawable.gmg_bg);

        Bundle extras = getIntent().getExtras();
        // With no extras neither variant runs, so the views keep their layout text and the buttons
        // get no tag.
        if (extras != null) {
            // A missing key defaults to 0 and shows the app variant; any other value shows the
            // grill variant.
            int supportInfoType = extras.getInt("supportType", 0);
            if (supportInfoType == 0) {
                showTechSupportInfo();
            } else {
                showGrillSupportInfo();
            }
        }
    }

    public void supportBackButtonPressed(View view) {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    public void supportEmailButtonPressed(View view) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String email = (String) view.getTag();
        // EXTRA_EMAIL takes an array of recipients, here just the address from the tag.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.setType("plain/text");
        startActivity(emailIntent);
    }

    public void supportPhoneNumberButtonPressed(View view) {
        // Without CALL_PHONE this press only requests the permission with request code 1 and
        // places no call; a later press, once it is granted, makes the call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        } else {
            if (getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                // ACTION_CALL dials at once without a confirmation screen, which is why CALL_PHONE
                // is needed; without telephony the press does nothing.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + view.getTag()));
                startActivity(callIntent);
            }
        }
    }

}
