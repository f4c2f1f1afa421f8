package com.solvotix.main.ui.supportcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.solvotix.main.ui.R;

import util.FontUtil;

/**
 * Support hub that opens the contact, FAQ and quickstart screens. Each one slides in from the
 * right while this screen holds still, and going back plays the reverse.
 */
public class GrillSupportActivity extends AppCompatActivity {

    // Method to handle back button being pressed
    public void backButtonPressed(View view) {
        onBackPressed();
    }

    // Method to handle contact button being pressed
    public void contactButtonPressed(View view) {
        Intent contactIntent = new Intent(this, GrillContactActivity.class);
        startActivity(contactIntent);
        // This must follow startActivity so the animation applies to the transition just started.
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    // Method to handle FAQ button being pressed
    public void faqButtonPressed(View view) {
        Intent faqIntent = new Intent(this, GrillFaqActivity.class);
        startActivity(faqIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    // Method to handle quickstart button being pressed
    public void quickstartButtonPressed(View view) {
        Intent quickstartIntent = new Intent(this, QuickstartActivity.class);
        startActivity(quickstartIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    // Method to go back with animation
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the slide-out applies to the finish that call
        // triggers.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    // Method to initialize the layout, font and background
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grill_support);

        // Apply the default font and set the background
        FontUtil.applyFont(GrillSupportActivity.this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.ttf");
        getWindow().getDecorView().setBackgroundResource(R.drawable.gmg_bg);
    }
}
