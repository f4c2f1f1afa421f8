/*
 * Shows a fixed list of grill questions with expandable answers. loadFaqItems builds 22
 * question-answer pairs from string resources, and onCreate hands them through FaqAdapter to the
 * ExpandableListView. Both the on-screen back button and system back finish the screen with a
 * slide-out to the right.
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

public class GrillFaqActivity extends AppCompatActivity {

    /**
     * Set only by loadFaqItems. onCreate must call it before creating the adapter, or FaqAdapter
     * would receive null.
     */
    private ArrayList<FaqItem> faqItems;

    private void loadFaqItems(){
        // A new list is made on each call, so reloading replaces the entries instead of appending
        // to them.
        faqItems = new ArrayList<>();

        // Each entry pairs grill_qN with grill_aN, for 1 through 22. Adding a question means
        // adding both string resources and a line here. The list order is the order the adapter
        // receives.
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q1), getResources().getString(R.string.grill_a1)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q2), getResources().getString(R.string.grill_a2)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q3), getResources().getString(R.string.grill_a3)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q4), getResources().getString(R.string.grill_a4)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q5), getResources().getString(R.string.grill_a5)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q6), getResources().getString(R.string.grill_a6)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q7), getResources().getString(R.string.grill_a7)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q8), getResources().getString(R.string.grill_a8)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q9), getResources().getString(R.string.grill_a9)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q10), getResources().getString(R.string.grill_a10)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q11), getResources().getString(R.string.grill_a11)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q12), getResources().getString(R.string.grill_a12)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q13), getResources().getString(R.string.grill_a13)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q14), getResources().getString(R.string.grill_a14)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q15), getResources().getString(R.string.grill_a15)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q16), getResources().getString(R.string.grill_a16)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q17), getResources().getString(R.string.grill_a17)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q18), getResources().getString(R.string.grill_a18)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q19), getResources().getString(R.string.grill_a19)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q20), getResources().getString(R.string.grill_a20)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q21), getResources().getString(R.string.grill_a21)));
        faqItems.add(new FaqItem(getResources().getString(R.string.grill_q22), getResources().getString(R.string.grill_a22)));

    }

    public void backButtonPressed(View view) {
        // Sends the on-screen back button through onBackPressed, so both ways out share the
        // closing animation.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Reverses the slide-in that GrillSupportActivity uses when it opens this screen.
        super.onBackPressed();
        // This must come after super.onBackPressed, which finishes the activity, so the override
        // applies to that exit.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grill_faq);

        FontUtil.applyFont(this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.ttf");
        getWindow().getDecorView().setBackgroundResource(R.drawable.gmg_bg);

        loadFaqItems();

        FaqAdapter adapter = new FaqAdapter(this, faqItems);
        // The list view is looked up in the layout set earlier in onCreate, so setContentView must
        // come first or findViewById returns null.
        ExpandableListView faqListView = findViewById(R.id.faqListView);

        faqListView.setAdapter(adapter);

    }
}
