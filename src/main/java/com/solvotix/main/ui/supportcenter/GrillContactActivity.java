/*
 * Collects a grill support request and hands it to an email app. Three selector buttons, for
 * model, drip pan and heat shield, open ItemSelectorDialog with ids 0, 2 and 1, and onItemSelected
 * routes each id back to its button. Each option list starts with its own label, so a button still
 * showing the label counts as unchosen. On submit, validateInput checks seven inputs in a fixed
 * order. If all pass, buildEmailBody formats them as the text of an ACTION_SENDTO chooser.
 */
package com.solvotix.main.ui.supportcenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.solvotix.main.ui.R;

import util.FontUtil;

import app.dialog.ItemSelectorDialog;

import java.util.ArrayList;

public class GrillContactActivity extends AppCompatActivity implements ItemSelectorDialog.ItemSelectorDialogListener {

    EditText firmwareVersionField, dealerField, subjectField, bodyField;
    Button grillModelButton, dripPanButton, heatShieldButton;
    /**
     * Index 0 of each list is the label string added first in onCreate. validateInput compares the
     * button text with it, ignoring case.
     */
    ArrayList<String> modelOptions = new ArrayList<>();
    ArrayList<String> dripPanOptions = new ArrayList<>();
    ArrayList<String> heatShieldOptions = new ArrayList<>();

    private boolean validateInput(){

        String msg = "";

        // Only the first failure is shown, checked in this order: model, drip pan, heat shield,
        // firmware, dealer, subject, body. A field holding only spaces has a nonzero length and
        // passes.
        if(grillModelButton.getText().toString().equalsIgnoreCase(modelOptions.get(0)))
            msg = getString(R.string.grill_model_validation);
        else if(dripPanButton.getText().toString().equalsIgnoreCase(dripPanOptions.get(0)))
            msg = getString(R.string.drip_pan_validation);
        else if(heatShieldButton.getText().toString().equalsIgnoreCase(heatShieldOptions.get(0)))
            msg = getString(R.string.heat_shield_validation);
        else if(firmwareVersionField.getText().toString().length() == 0)
            msg = getString(R.string.firmware_version_validation);
        else if(dealerField.getText().toString().length() == 0)
            msg = getString(R.string.dealer_validation);
        else if(subjectField.getText().toString().length() == 0)
            msg = getString(R.string.subject_validation);
        else if(bodyField.getText().toString().length() == 0)
            msg = getString(R.string.body_validation);
        else
            return true;

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        return false;

    }

    private String buildEmailBody(){
        // The three selector lines are separated by single newlines. Firmware, dealer and subject
        // are each followed by a blank line, and the free text comes last.
        return getString(R.string.grill_model) + ": " + grillModelButton.getText().toString() + "\n" +
                getString(R.string.drip_pan) + ": " + dripPanButton.getText().toString() + "\n" +
                getString(R.string.heat_shield) + ": " + heatShieldButton.getText().toString() + "\n" +
                getString(R.string.firmware_version) + ": " + firmwareVersionField.getText().toString() + "\n\n" + 
                getString(R.string.dealer) + ": " + dealerField.getText().toString() + "\n\n" + 
                getString(R.string.subject) + ": " + subjectField.getText().toString() + "\n\n" + 
                bodyField.getText().toString();
        
    }
    
    public void backButtonPressed(View view) {
        onBackPressed();
    }

    public void dripPanSelectorPressed(View view) {
        FragmentManager fragMan = getSupportFragmentManager();
        // Id 2 selects the drip pan case in onItemSelected. The ids link the two places only
        // through these literals, so both sides must change together. The full list is shown,
        // label included, and picking the label keeps the form invalid.
        DialogFragment dialogFragment = ItemSelectorDialog.newInstance(2, dripPanOptions);
        // setCancelable(false) stops back presses and outside taps from dismissing the dialog.
        dialogFragment.setCancelable(false);
        dialogFragment.show(fragMan, "fragment_general_dialog");
    }

    public void grillModelSelectorPressed(View view) {
        FragmentManager fragMan = getSupportFragmentManager();
        DialogFragment dialogFragment = ItemSelectorDialog.newInstance(0, modelOptions);
        dialogFragment.setCancelable(false);
        dialogFragment.show(fragMan, "fragment_general_dialog");
    }

    public void heatShieldSelectorPressed(View view) {
        FragmentManager fragMan = getSupportFragmentManager();
        // Id 1 is the heat shield, which does not follow the order the buttons are declared in.
        DialogFragment dialogFragment = ItemSelectorDialog.newInstance(1, heatShieldOptions);
        dialogFragment.setCancelable(false);
        dialogFragment.show(fragMan, "fragment_general_dialog");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After super finishes the activity, this replaces the default exit animation with a slide
        // out to the right.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grill_contact);

        FontUtil.applyFont(this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.ttf");
        getWindow().getDecorView().setBackgroundResource(R.drawable.gmg_bg);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        firmwareVersionField = findViewById(R.id.firmwareVersionEditText);
        dealerField = findViewById(R.id.dealerEditText);
        subjectField = findViewById(R.id.subjectEditText);
        bodyField = findViewById(R.id.bodyEditText);
        grillModelButton = findViewById(R.id.grillModelSelector);
        dripPanButton = findViewById(R.id.dripPanSelector);
        heatShieldButton = findViewById(R.id.heatShieldSelector);

        // The lists start empty when the activity is constructed and are filled once here, so the
        // label always sits at index 0.
        modelOptions.add(getString(R.string.grill_model));
        modelOptions.add(getString(R.string.grill_model_opt1));
        modelOptions.add(getString(R.string.grill_model_opt2));
        modelOptions.add(getString(R.string.grill_model_opt3));

        dripPanOptions.add(getString(R.string.drip_pan));
        dripPanOptions.add(getString(R.string.drip_pan_opt1));
        dripPanOptions.add(getString(R.string.drip_pan_opt2));

        heatShieldOptions.add(getString(R.string.heat_shield));
        heatShieldOptions.add(getString(R.string.heat_shield_opt1));
        heatShieldOptions.add(getString(R.string.heat_shield_opt2));

    }

    public void submitButtonPressed(View view) {

        if (validateInput()){
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

            emailIntent.setType("message/rfc822");
            // setData after setType clears the type, so the intent resolves by the mailto: scheme.
            // The recipient comes from EXTRA_EMAIL.
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectField.getText().toString());
            emailIntent.putExtra(Intent.EXTRA_TEXT, buildEmailBody());
            // The chooser asks the user to pick an app each time.
            startActivity(Intent.createChooser(emailIntent, "Email Support"));
        }
    }

    @Override
    public void onItemSelected(int dialogId, String item) {
        // The ids match the newInstance calls: 0 is the model, 1 the heat shield and 2 the drip
        // pan. Unknown ids are ignored. The chosen button's text turns white.
        switch (dialogId){
            case 0:
                grillModelButton.setTextColor(ContextCompat.getColor(this, R.color.white));
                grillModelButton.setText(item);
                break;
            case 1:
                heatShieldButton.setTextColor(ContextCompat.getColor(this, R.color.white));
                heatShieldButton.setText(item);
                break;
            case 2:
                dripPanButton.setTextColor(ContextCompat.getColor(this, R.color.white));
                dripPanButton.setText(item);
                break;
            default:
                break;
        }
    }
}
