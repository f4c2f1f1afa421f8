/*
 * Shows a quick-start guide whose chimney-cap image, heat-shield steps and power-down text depend
 * on which of three grill models the user picks. onCreate reads the stored choice from shared
 * preferences, labels the selector button and calls one of three show methods. Picking a model
 * later in the ItemSelectorDialog goes through onItemSelected, which stores the new choice and
 * calls the same show methods. The option list puts a prompt at index 0, so a stored value n
 * matches list entry n + 1. Tapping a zoomable picture copies its drawable into zoomImageButton
 * and shows it, and tapping that button hides it again.
 */
package com.solvotix.main.ui.supportcenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.solvotix.main.ui.R;

import app.dialog.ItemSelectorDialog;

import util.FontUtil;

import java.util.ArrayList;

public class QuickstartActivity extends AppCompatActivity implements ItemSelectorDialog.ItemSelectorDialogListener {
    /**
     * Holds the model choice under the key "preferredGrill" as 0, 1 or 2; onCreate reads it and
     * onItemSelected writes it.
     */
    SharedPreferences preferences;
    Button grillModelButton;
    /**
     * onCreate fills this with the prompt at index 0 and the three model names at indices 1 to 3;
     * onItemSelected finds the model by matching the chosen text against entries 1 and 2.
     */
    ArrayList<String> grillModelOptions = new ArrayList<String>();
    /**
     * onCreate replaces this with the stored value before any layout is chosen, so this starting
     * value is never used to pick a layout.
     */
    int preferredGrill = 1;

    // Views in grill scrollview
    ScrollView guideContent;
    ImageButton zoomImageButton;
    TextView chimneyCapText;
    ImageView chimneyCapImage;
    TextView heatShieldDcText;
    TextView heatShieldDbText;
    TextView heatShieldJbText;
    TextView heatShieldJb1Text;
    TextView heatShieldJb2Text;
    TextView heatShieldJb3Text;
    TextView powerDownText;

    // Show the chimney cap layout
    private void showChimneyCapLayout() {
        // Each of the three show methods sets the image, the chimney text, all six heat-shield
        // views and the power-down text, so switching models in any order leaves no view from an
        // earlier model showing. This layout shows only the DB heat-shield step.
        chimneyCapImage.setImageResource(R.drawable.gmg_chimney_cap);
        chimneyCapText.setText(R.string.chimney_cap_content);

        heatShieldDcText.setVisibility(View.GONE);
        heatShieldDbText.setVisibility(View.VISIBLE);
        heatShieldJbText.setVisibility(View.GONE);
        heatShieldJb1Text.setVisibility(View.GONE);
        heatShieldJb2Text.setVisibility(View.GONE);
        heatShieldJb3Text.setVisibility(View.GONE);

        powerDownText.setText(R.string.power_down_content);

        // The guide is made visible only here and in the other two show methods, that is, once a
        // model has been restored or chosen.
        guideContent.setVisibility(View.VISIBLE);
    }

    // Show the DC chimney cap layout
    private void showDcChimneyLayout() {
        // Only the DC layout uses its own image and its own chimney and power-down strings, and it
        // shows only the DC heat-shield step.
        chimneyCapImage.setImageResource(R.drawable.gmg_dc_chimney);
        chimneyCapText.setText(R.string.chimney_cap_dc_content);

        heatShieldDcText.setVisibility(View.VISIBLE);
        heatShieldDbText.setVisibility(View.GONE);
        heatShieldJbText.setVisibility(View.GONE);
        heatShieldJb1Text.setVisibility(View.GONE);
        heatShieldJb2Text.setVisibility(View.GONE);
        heatShieldJb3Text.setVisibility(View.GONE);

        powerDownText.setText(R.string.power_down_content_dc);

        guideContent.setVisibility(View.VISIBLE);
    }

    // Show the chimney cap layout with the JB heat shield steps
    private void showJbChimneyLayout() {
        // Uses the same image and strings as showChimneyCapLayout, but shows the four JB
        // heat-shield views instead of the DB one.
        chimneyCapImage.setImageResource(R.drawable.gmg_chimney_cap);
        chimneyCapText.setText(R.string.chimney_cap_content);

        heatShieldDcText.setVisibility(View.GONE);
        heatShieldDbText.setVisibility(View.GONE);
        heatShieldJbText.setVisibility(View.VISIBLE);
        heatShieldJb1Text.setVisibility(View.VISIBLE);
        heatShieldJb2Text.setVisibility(View.VISIBLE);
        heatShieldJb3Text.setVisibility(View.VISIBLE);

        powerDownText.setText(R.string.power_down_content);

        guideContent.setVisibility(View.VISIBLE);
    }

    // Method to handle back button being pressed
    public void backButtonPressed(View view) {
        onBackPressed();
    }

    // Method to launch  the grill type selector
    public void grillModelSelectorPressed(View view) {
        FragmentManager fm = getSupportFragmentManager();
        // onItemSelected checks for dialog id 0 to know that the answer is a grill model; the full
        // list, prompt included, is offered.
        DialogFragment itemSelectorDialogFragment = ItemSelectorDialog.newInstance(0, grillModelOptions);
        // A non-cancelable dialog is not dismissed by the back button or an outside touch, so the
        // user has to pick an entry.
        itemSelectorDialogFragment.setCancelable(false);
        itemSelectorDialogFragment.show(fm, "fragment_general_dialog");
    }

    // Method to go back with animation
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    // Method to initialize the views
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quickstart);

        // Apply the default font and set the background
        FontUtil.applyFont(QuickstartActivity.this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.ttf");
        getWindow().getDecorView().setBackgroundResource(R.drawable.gmg_bg);

        // sharedpref
        preferences = getSharedPreferences("com.solvotix.main.ui", Context.MODE_PRIVATE);
        // The fallback 3 matches no case in the switch below, so with nothing stored the button
        // keeps its layout text and no show method runs.
        preferredGrill = preferences.getInt("preferredGrill", 3); // defaults to none selected

        // Initialize button for grill model selector
        grillModelButton = findViewById(R.id.grillModelSelector);

        // Add grill model options
        grillModelOptions.add(getString(R.string.select_grill_model));
        grillModelOptions.add(getString(R.string.grill_model_opt1));
        grillModelOptions.add(getString(R.string.grill_model_opt2));
        grillModelOptions.add(getString(R.string.grill_model_opt3));

        // Initialize views in the grill scrollview
        guideContent = findViewById(R.id.guideContent);
        zoomImageButton = findViewById(R.id.zoomImageView);
        chimneyCapText = findViewById(R.id.chimneyCapContent);
        chimneyCapImage = findViewById(R.id.chimneyCapImage);
        heatShieldDcText = findViewById(R.id.heatShieldDCContent);
        heatShieldDbText = findViewById(R.id.heatShieldDBContent);
        heatShieldJbText = findViewById(R.id.heatShieldJBContent);
        heatShieldJb1Text = findViewById(R.id.heatShieldJB1);
        heatShieldJb2Text = findViewById(R.id.heatShieldJB2);
        heatShieldJb3Text = findViewById(R.id.heatShieldJB3);
        powerDownText = findViewById(R.id.powerDownContent);

        // Make the heat distribution video link clickable
        TextView heatDistributionVideoText = findViewById(R.id.heatDistributionVideo);
        heatDistributionVideoText.setMovementMethod(LinkMovementMethod.getInstance());

        // Make the grease tray video link clickable
        TextView greaseTrayVideoText = findViewById(R.id.greaseTrayVideo);
        greaseTrayVideoText.setMovementMethod(LinkMovementMethod.getInstance());

        // Make the smart control video link clickable
        TextView smartControlVideoText = findViewById(R.id.smartControlVideo);
        smartControlVideoText.setMovementMethod(LinkMovementMethod.getInstance());

        // Maps the stored value v to list entry v + 1. For example, a stored 1 labels the button
        // with option index 2 and shows the standard chimney-cap layout.
        switch (preferredGrill) {
            case (0):
                grillModelButton.setText(grillModelOptions.get(1));
                grillModelButton.setTextColor(ContextCompat.getColor(this, R.color.white));
                showDcChimneyLayout();
                break;
            case (1):
                grillModelButton.setText(grillModelOptions.get(2));
                grillModelButton.setTextColor(ContextCompat.getColor(this, R.color.white));
                showChimneyCapLayout();
                break;
            case (2):
                grillModelButton.setText(grillModelOptions.get(3));
                grillModelButton.setTextColor(ContextCompat.getColor(this, R.color.white));
                showJbChimneyLayout();
                break;
        }
    }

    // Method to handle an item selected from a dialog
    @Override
    public void onItemSelected(int dialogId, String item) {
        // Grill model
        if (dialogId == 0) {
            grillModelButton.setText(item);
            grillModelButton.setTextColor(ContextCompat.getColor(this, R.color.white));

            // Matching is by displayed text, ignoring case: option 1 stores 0 with the DC layout,
            // and option 2 stores 1 with the standard layout.
            if (item.equalsIgnoreCase(grillModelOptions.get(1))) {
                // apply() writes in the background; onCreate reads the value on the next launch.
                preferences.edit().putInt("preferredGrill", 0).apply();
                showDcChimneyLayout();
            }
            else if (item.equalsIgnoreCase(grillModelOptions.get(2))) {
                preferences.edit().putInt("preferredGrill", 1).apply();
                showChimneyCapLayout();
            }
            else {
                // Any item that matches neither option 1 nor option 2 ends here and stores 2 with
                // the JB layout.
                preferences.edit().putInt("preferredGrill", 2).apply();
                showJbChimneyLayout();
            }
        }
    }

    // Method to handle zoom image view being pressed
    public void zoomImageViewPressed(View view) {
        // Only the visibility changes; the drawable stays set until the next zoom replaces it.
        zoomImageButton.setVisibility(View.GONE);
    }

    // Method to handle a zoomable imageview being pressed
    public void zoomableImageViewPressed(View view) {
        ImageView imageView = (ImageView) view;
        Drawable image = imageView.getDrawable();
        // The zoom button shows the same Drawable object as the tapped view.
        zoomImageButton.setImageDrawable(image);
        zoomImageButton.setVisibility(View.VISIBLE);
    }

    // Method to handle a zoomable textview being pressed
    // Pulls the top compound drawable to zoom
    public void zoomableTextViewWithTopDrawablePressed(View view) {
        TextView textView = (TextView) view;
        Drawable[] image = textView.getCompoundDrawables();
        // getCompoundDrawables returns left, top, right, bottom, so index 1 is the top drawable;
        // if the view has no top drawable, that entry is null and the zoom button shows no image.
        zoomImageButton.setImageDrawable(image[1]);
        zoomImageButton.setVisibility(View.VISIBLE);
    }
}
