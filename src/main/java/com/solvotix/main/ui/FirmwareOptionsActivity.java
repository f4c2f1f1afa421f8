/*
 * Shows the stored temperature adjustment and lets the user change it. The dialog's choice is
 * shifted into the grill's offset form, stored in DataManager.newTempAdjustment and sent as
 * command 123. The reply handler shows a toast when no reply came, then redraws the line from
 * DataManager.tempAdjustment.
 */
package com.solvotix.main.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import app.data.DataManager;
import app.data.RemoteManager;
import app.dialog.SetAdjustmentDialog;
import util.FontUtil;

/**
 * Options of grills with a newer firmware (apiVersion 1 or more): the temperature
 * adjustment, chosen in SetAdjustmentDialog and sent with command 123.
 */
public class FirmwareOptionsActivity extends Activity implements SetAdjustmentDialog.SetAdjustmentDialogListener {

    private final ReplyHandler handler = new ReplyHandler(this);

    /** Holds the activity weakly, like the other screens' reply handlers. */
    private static class ReplyHandler extends Handler {
        private final WeakReference<FirmwareOptionsActivity> activityRef;

        ReplyHandler(FirmwareOptionsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FirmwareOptionsActivity activity = activityRef.get();
            // The screen may already be gone when the reply arrives; the reply is then dropped.
            if (activity == null) return;
            // msg.obj null is taken as no answer from the grill; the line is redrawn either way.
            if (msg.obj == null) Toast.makeText(activity, R.string.no_response, Toast.LENGTH_LONG).show();
            activity.showAdjustment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_options);
        FontUtil.applyFont(this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.ttf");
        getWindow().getDecorView().setBackgroundResource(R.drawable.gmg_bg);
        showAdjustment();
    }

    /** The grill keeps the adjustment as an offset of 20: 20 is none, 15 is -5. */
    private void showAdjustment() {
        TextView adjustmentText = findViewById(R.id.currentAdjustmentText);
        int value = DataManager.getInstance().tempAdjustment;
        // -1 means no adjustment is known yet and shows the empty_temp placeholder; otherwise 20
        // shows 0 and 23 shows 3.
        adjustmentText.setText(value == -1 ? getString(R.string.empty_temp) : getString(R.string.current_adjustment, value - 20));
    }

    public void adjustmentButtonPressed(View view) {
        SetAdjustmentDialog dialog = SetAdjustmentDialog.newInstance();
        if (DataManager.getInstance().tempAdjustment != -1)
            dialog.initialValue = DataManager.getInstance().tempAdjustment + dialog.minValue;
        dialog.show(getFragmentManager(), "fragment_set_adjustment");
    }

    @Override
    public void onAdjustmentSelected(int adjustment) {
        // Example: a chosen -5 is stored as 15, the grill's form, before command 123 is sent.
        DataManager.getInstance().newTempAdjustment = adjustment + 20;
        RemoteManager.getInstance().sendAsync(123, this, handler);
    }

    public void backButtonPressed(View view) {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        // The system back goes through the same path, so it also gets the slide-out animation.
        backButtonPressed(null);
    }
}
