/*
 * Collects a support request about the app and hands it to an email app. The OS release and device
 * model come from Build. The grill model is picked through ItemSelectorDialog, whose
 * onItemSelected callback writes the choice into the selector button. On submit, validateInput
 * checks the fields in a fixed order. If all pass, buildEmailBody lays them out as the text of an
 * ACTION_SENDTO chooser.
 */
package com.solvotix.main.ui.supportcenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.solvotix.main.ui.R;

import util.FontUtil;

import app.dialog.ItemSelectorDialog;

import java.util.ArrayList;

public class AppContactActivity extends AppCompatActivity implements ItemSelectorDialog.ItemSelectorDialogListener {

    TextView osVersionView, deviceModelView;
    EditText firmwareVersionField, subjectField, bodyField;
    Button grillModelButton;
    /**
     * Index 0 is the grill model label itself, added first in onCreate. validateInput treats a
     * button still showing that text as no choice made.
     */
    ArrayList<String> modelOptions = new ArrayList<>();

    private boolean validateInput(){

        String msg = "";

        // Only the first failure is shown, checked in this order: model, firmware, subject, body.
        // The label comparison ignores case. A field holding only spaces has a nonzero length and
        // passes.
        if(grillModelButton.getText().toString().equalsIgnoreCase(modelOptions.get(0)))
            msg = getString(R.string.grill_model_validation);
        else if(firmwareVersionField.getText().toString().length() == 0)
            msg = getString(R.string.firmware_version_validation);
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
        // The OS and device lines join label and value with a space, the others with ": ". The
        // firmware and subject lines are each followed by a blank line, and the free text comes
        // last.
        return getString(R.string.grill_model) + ": " + grillModelButton.getText().toString() + "\n" +
                getString(R.string.android_os) + " " + osVersionView.getText().toString() + "\n" +
                getString(R.string.device_model) + " " + deviceModelView.getText().toString() + "\n" +
                getString(R.string.firmware_version) + ": " + firmwareVersionField.getText().toString() + "\n\n" +
                getString(R.string.subject) + ": " + subjectField.getText().toString() + "\n\n" +
                bodyField.getText().toString();

    }

    public void backButtonPressed(View view) {
        onBackPressed();
    }

    public void grillModelSelectorPressed(View view) {
        FragmentManager fragMan = getSupportFragmentManager();
        // Id 0 is the value onItemSelected matches. The whole list is offered, label included, so
        // picking the first entry leaves the form invalid. setCancelable(false) stops back presses
        // and outside taps from dismissing the dialog.
        DialogFragment dialogFragment = ItemSelectorDialog.newInstance(0, modelOptions);
        dialogFragment.setCancelable(false);
        dialogFragment.show(fragMan, "fragment_general_dialog");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This comes after super, which finishes the activity, so the slide-out replaces the
        // default exit animation.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_contact);

        FontUtil.applyFont(this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.ttf");
        getWindow().getDecorView().setBackgroundResource(R.drawable.gmg_bg);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        osVersionView = findViewById(R.id.osVersionTextView);
        osVersionView.setText(Build.VERSION.RELEASE);

        deviceModelView = findViewById(R.id.deviceModelTextView);
        deviceModelView.setText(Build.MODEL);

        firmwareVersionField = findViewById(R.id.firmwareVersionEditText);

        subjectField = findViewById(R.id.subjectEditText);

        bodyField = findViewById(R.id.bodyEditText);

        grillModelButton = findViewById(R.id.grillModelSelector);

        modelOptions.add(getString(R.string.grill_model));
        modelOptions.add(getString(R.string.grill_model_opt1));
        modelOptions.add(getString(R.string.grill_model_opt2));
        modelOptions.add(getString(R.string.grill_model_opt3));
    }

    public void submitButtonPressed(View view) {

        if (validateInput()){

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

            emailIntent.setType("message/rfc822");
            // setData after setType clears the type, so the intent resolves by the mailto: scheme.
            // The recipient comes from EXTRA_EMAIL.
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"appsupport@vendor.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectField.getText().toString());
            emailIntent.putExtra(Intent.EXTRA_TEXT, buildEmailBody());
            // The chooser asks the user to pick an app each time.
            startActivity(Intent.createChooser(emailIntent, "Email Support"));
        }
    }

    @Override
    public void onItemSelected(int dialogId, String item) {
        if (dialogId == 0){
            // The text turns white once a value is chosen. Any other dialog id is ignored.
            grillModelButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            grillModelButton.setText(item);
        }
    }
}
