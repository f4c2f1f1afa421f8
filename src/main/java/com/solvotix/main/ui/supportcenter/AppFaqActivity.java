/*
 * Shows a fixed list of app questions with expandable answers. onCreate builds the question-answer
 * pairs from string resources, hands the list to FaqAdapter and sets it on the ExpandableListView.
 * Both the on-screen back button and system back finish the screen with a slide-out to the right.
 */
package com.solvotix.main.ui.supportcenter;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solvotix.main.ui.R;

import util.FontUtil;

import model.FaqItem;

import adapter.FaqAdapter;

import java.util.ArrayList;

public class AppFaqActivity extends AppCompatActivity {

    /**
     * Stays null until loadFaqItems runs, so onCreate must load it before creating the adapter.
     */
    private ArrayList<FaqItem> faqItems;

    private void loadFaqItems(){
        // A fresh list is made on each call, so calling again replaces the entries rather than
        // duplicating them.
        faqItems = new ArrayList<>();

        // Each FaqItem pairs app_qN with app_aN. The list order, 1 through 17, is the order
        // FaqAdapter receives. Adding a question means adding both string resources and a line
        // here.
        faqItems.add(new FaqItem(getResources().getString(R.string.app_q1), getResources().getString(R.string.app_a1)));
        faqItems.add(new FaqItem(getResources().getString(R.string.app_q2), getResources().getString(R.string.app_a2)));
        faqItems.add(new FaqItem(getResources().getString(R.string.app_q3), getResources().getString(R.string.app_a3)));
        faqItems.add(new FaqItem(getResources().getString(R.string.app_q4), getResources().getString(R.string.app_a4)));
        faqItems.add(new FaqItem(getResources().getString(R.string.app_q5), getResources().getString(R.string.app_a5)));
        faqItems.add(new FaqItem(getResources().getString(R.string.app_q6), getResources().getString(R.string.app_a6)));
        faqItems.add(new FaqItem(getResources().getString(R.string.app_q7), getResources().getString(R.string.app_a7)));
        faqItems.add(new FaqItem(getResources().getString(R.string.app_q8), getResources().getString(R.string.app_a8)));
        faqItems.add(new FaqItem(getResources().getString(R.string.app_q9), getResources().getString(R.string.app_a9)));
        faqItems.add(new FaqItem(getResources().getString(R.string.app_q10), getResources().getString(R.string.app_a10)));
        faqItems.add(new FaqItem(getResources().getString(R.string.app_q11), getResources().getString(R.string.app_a11)));
        faqItems.add(new FaqItem(getResources().getString(R.string.app_q12), getResources().getString(R.string.app_a12)));
        faqItems.add(new FaqItem(getResources().getString(R.string.app_q13), getResources().getString(R.string.app_a13)));
        faqItems.add(new FaqItem(getResources().getString(R.string.app_q14), getResources().getString(R.string.app_a14)));
        faqItems.add(new FaqItem(getResources().getString(R.string.app_q15), getResources().getString(R.string.app_a15)));
        faqItems.add(new FaqItem(getResources().getString(R.string.app_q16), getResources().getString(R.string.app_a16)));
        faqItems.add(new FaqItem(getResources().getString(R.string.app_q17), getResources().getString(R.string.app_a17)));

    }

    public void backButtonPressed(View view) {
        // Routes the on-screen back button through onBackPressed, so both ways out play the same
        // animation.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This must follow super.onBackPressed, which finishes the activity. The hold and
        // slide_out_right pair reverses the slide_in_right and hold that AppSupportActivity uses
        // when opening this screen.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_faq);

        FontUtil.applyFont(this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.ttf");
        getWindow().getDecorView().setBackgroundResource(R.drawable.gmg_bg);

        loadFaqItems();

        FaqAdapter adapter = new FaqAdapter(this, faqItems);

        ExpandableListView faqListView = findViewById(R.id.faqListView);

        faqListView.setAdapter(adapter);
    }
}
