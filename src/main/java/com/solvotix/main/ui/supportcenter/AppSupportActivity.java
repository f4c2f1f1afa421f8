/*
 * Support menu that opens the contact, FAQ and tutorial screens. Each launch slides the new screen
 * in from the right while this one holds, and leaving reverses that.
 */
package com.solvotix.main.ui.supportcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.solvotix.main.ui.R;

import util.FontUtil;

public class AppSupportActivity extends AppCompatActivity {

    /**
     * The public View parameter suits a layout onClick attribute. Reusing onBackPressed gives the
     * same exit animation as system back.
     */
    public void backButtonPressed(View view) {
        onBackPressed();
    }

    public void contactButtonPressed(View view) {
        Intent contactIntent = new Intent(this, AppContactActivity.class);
        startActivity(contactIntent);
        // overridePendingTransition applies to the transition just started, so it has to follow
        // startActivity directly.
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    public void faqButtonPressed(View view) {
        Intent faqIntent = new Intent(this, AppFaqActivity.class);
        startActivity(faqIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_support);

        FontUtil.applyFont(this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.ttf");
        getWindow().getDecorView().setBackgroundResource(R.drawable.gmg_bg);
    }

    public void tutorialButtonPressed(View view) {
        Intent tutorialIntent = new Intent(this, TutorialSelectionActivity.class);
        startActivity(tutorialIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }
}
