/*
 * Shows the disclaimer in a scrolling text view and records acceptance. The public View-taking
 * accept and reject methods suit layout onClick attributes. System back closes the screen and
 * brings up the home screen.
 */
package com.solvotix.main.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import util.FontUtil;

import app.dialog.RejectedWarningDialog;

/**
 * Disclaimer screen. Accepting stores "acceptedWarning2" in the "com.solvotix.main.ui" preferences,
 * and rejecting shows RejectedWarningDialog.
 */
public class WarningActivity extends androidx.fragment.app.FragmentActivity {

    Intent warningIntent = new Intent("com.solvotix.main.ui.warning");

    public void acceptDisclaimer(View view) {

        // apply writes in the background, so finish does not wait for the disk.
        getSharedPreferences("com.solvotix.main.ui", Context.MODE_PRIVATE)
                .edit().putBoolean("acceptedWarning2", true).apply();

        finish();

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        finish();

        // After super has finished the activity, a home intent is started, so back goes to the
        // launcher rather than to whatever screen is underneath.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features cannot be requested once
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_warning);
        TextView warningView = findViewById(R.id.warningTextView);
        warningView.setMovementMethod(new ScrollingMovementMethod());

        FontUtil.applyFont(this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.ttf");

        getWindow().getDecorView().setBackgroundResource(R.drawable.gmg_bg);
    }

    public void rejectDisclaimer(View view) {

        new RejectedWarningDialog().show(getSupportFragmentManager(), "fragment_rejected_warning");

    }

}
