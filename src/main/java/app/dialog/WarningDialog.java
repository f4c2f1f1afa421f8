/*
 * Shows one of eight warning messages with its icon, chosen by the integer code passed to
 * newInstance. show and dismiss are overridden so that only the instance holding the shared
 * DataManager flag reports to CloudSync. Dismissing that instance also releases the flag for the
 * next warning. The button calls the overridden dismiss, so closing through it also releases the
 * flag.
 */
package app.dialog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.solvotix.main.ui.R;

import app.data.CloudSync;
import app.data.DataManager;
import app.data.MeatResources;

/**
 * Warning dialog. Of the instances created while DataManager.warningHeld is clear, only the first
 * claims that shared flag, and only that instance reports show and dismiss to CloudSync.
 */
public class WarningDialog extends DialogFragment {

    /**
     * Set only in newInstance; an instance the system recreates through the default constructor
     * starts false.
     */
    private boolean holdsWarning = false;

    public static WarningDialog newInstance(int warningCode) {
        WarningDialog dialog = new WarningDialog();
        Bundle args = new Bundle();
        args.putInt("warningCode", warningCode);
        dialog.setArguments(args);

        // Only the dialog that takes the shared flag notifies the cloud sync
        if (!DataManager.getInstance().warningHeld) {
            DataManager.getInstance().warningHeld = true;
            dialog.holdsWarning = true;
        }

        return dialog;
    }

    @Override
    public void dismiss() {
        // Only the holder clears warningHeld, so closing a non-holder cannot free the flag while
        // the holder is still up.
        if (holdsWarning) {
            CloudSync.getInstance().onWarningDismissed();
            DataManager.getInstance().warningHeld = false;
        }
        super.dismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Reported after super.show has queued the fragment.
        super.show(manager, tag);
        if (holdsWarning) {
            CloudSync.getInstance().onWarningShown();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_warning_dialog, container);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);

        TextView dialogText = root.findViewById(R.id.warningMessage);

        int warnCode = getArguments().getInt("warningCode");

        // Codes 0 through 7 index both MeatResources arrays, so each must have at least eight
        // entries. Any other code leaves the layout's default text and no icon.
        switch (warnCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                dialogText.setText(MeatResources.warningTextIds[warnCode]);
                Drawable img = ResourcesCompat.getDrawable(getResources(), MeatResources.warningIcons[warnCode], null);
                // The icon is placed to the left of the text at its own intrinsic size.
                dialogText.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                break;

        }

        Button dismissButton = root.findViewById(R.id.dismissButton);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        return root;
    }
}
