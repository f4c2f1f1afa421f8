/*
 * Fills the version line in onCreate from the package manager and routes both support buttons
 * through openSupportInfo with a different supportType. Every exit is paired with
 * overridePendingTransition, so the screen leaves the way it came in.
 */
package com.solvotix.main.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import util.FontUtil;

/**
 * About screen: the app's name and version, with buttons to the app and grill support contacts
 * (SupportInfoActivity with "supportType" 0 or 1). It slides in from the right over MainActivity,
 * and back slides it out again.
 */
public class AboutGMGActivity extends AppCompatActivity {

    public void appSupportInfoButtonPressed(View view) {
        openSupportInfo(0);
    }

    public void backButtonPressed(View view) {
        finish();
        // overridePendingTransition must come right after finish to replace the default exit
        // animation: the screen below holds while this one slides out to the right.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    public void grillSupportInfoButtonPressed(View view) {
        openSupportInfo(1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_gmg);

        // FontUtil writes a static Typeface field, so this swap is process-wide, not limited to
        // this screen.
        FontUtil.applyFont(this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.ttf");
        getWindow().getDecorView().setBackgroundResource(R.drawable.gmg_bg);

        TextView versionText = findViewById(R.id.aboutVersionText);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText(getString(R.string.about_version_format, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed, but if the lookup fails the version line is
            // simply left out.
            versionText.setVisibility(View.GONE);
        }
    }

    // 0 shows app/technical support, 1 grill support (see SupportInfoActivity.onCreate).
    private void openSupportInfo(int supportType) {
        Intent supportIntent = new Intent(this, SupportInfoActivity.class);
        supportIntent.putExtra("supportType", supportType);
        startActivity(supportIntent);
        // The new screen slides in from the right while this one holds, mirroring the exit in
        // backButtonPressed.
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }
}
