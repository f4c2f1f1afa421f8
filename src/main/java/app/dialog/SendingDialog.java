/*
 * Plain framework dialog with no buttons of its own that shows the caption given to the
 * constructor over the app's dialog background.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.solvotix.main.ui.R;

public class SendingDialog extends Dialog {
    private String text;
    public SendingDialog(Context context, String text) {
        super(context);
        this.text = text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        setContentView(R.layout.sendingdlg);

        TextView t = findViewById(R.id.SendingDlg_TitleText);
        t.setText(text);
    }
}
