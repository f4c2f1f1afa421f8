package com.solvotix.main.ui.supportcenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solvotix.main.ui.R;

import util.FontUtil;

/**
 * Lists the eleven tutorials. Tapping one opens TutorialActivity with that row's position as the
 * tutorial number.
 */
public class TutorialSelectionActivity extends AppCompatActivity {
    Context context;

    ListView tutorialListView;
    ArrayAdapter<String> tutorialAdapter;

    // Method to handle back button being pressed
    public void backButtonPressed(View view) {
        onBackPressed();
    }

    // Method to go back with animation
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    // Method to initialize views/variables and fill the list of tutorials
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_selection);

        // Kept so the click listener below can build its Intent, since inside the anonymous class
        // this refers to the listener.
        context = this;

        // Apply the default font and set the background
        FontUtil.applyFont(TutorialSelectionActivity.this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.ttf");
        getWindow().getDecorView().setBackgroundResource(R.drawable.gmg_bg);


        // Creating adapter for list of tutorial options
        tutorialListView = findViewById(R.id.tutorialSelectionListView);

        // The order of the adds fixes positions 0 to 10, and TutorialActivity maps those positions
        // to tutorials 1 to 11. Reordering here changes which tutorial opens.
        tutorialAdapter = new ArrayAdapter<>(this, R.layout.tutorial_row_view);
        tutorialAdapter.add(getString(R.string.tutorial_1));
        tutorialAdapter.add(getString(R.string.tutorial_2));
        tutorialAdapter.add(getString(R.string.tutorial_3));
        tutorialAdapter.add(getString(R.string.tutorial_4));
        tutorialAdapter.add(getString(R.string.tutorial_5));
        tutorialAdapter.add(getString(R.string.tutorial_6));
        tutorialAdapter.add(getString(R.string.tutorial_7));
        tutorialAdapter.add(getString(R.string.tutorial_8));
        tutorialAdapter.add(getString(R.string.tutorial_9));
        tutorialAdapter.add(getString(R.string.tutorial_10));
        tutorialAdapter.add(getString(R.string.tutorial_11));

        // Connecting adapter to listview
        tutorialListView.setAdapter(tutorialAdapter);

        // Adding listener for listview/adapter item click; launches tutorial activity with extra data for appropriate tutorial
        tutorialListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intentLaunchTutorialView = new Intent(context, TutorialActivity.class);
                // TutorialActivity reads this position as "tutorialNumber". Positions outside 0 to
                // 10 would show its combined default pages.
                intentLaunchTutorialView.putExtra("tutorialNumber", position);
                startActivity(intentLaunchTutorialView);
            }
        });
    }
}
