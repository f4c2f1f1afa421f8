/*
 * Confirmation dialog for importing a profile shared as an encoded string. newInstance stores the
 * string; onCreateView decodes, unzips and parses it into the profile field and shows the profile
 * name taken from key "n". Confirm hands that object to the host through onImportProfile. The
 * listener is bound in onAttach, where an Activity overload and a Context overload each check the
 * host and throw if it lacks the callback.
 */
package app.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.solvotix.main.ui.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.GrillUtils;

public class ImportProfileDialog extends DialogFragment {

    private ImportProfileListener listener;
    /**
     * Written only in onCreateView. It stays null when the text does not parse on a fresh dialog,
     * and confirm passes on whatever it holds.
     */
    private JSONObject profile;

    /* Interface for communication with base activity */
    public interface ImportProfileListener {
        void onImportProfile(JSONObject profile);
    }

    public ImportProfileDialog() {
        // Required empty public constructor
    }

    public static ImportProfileDialog newInstance(String encodedProfile) {
        ImportProfileDialog dialog = new ImportProfileDialog();
        Bundle args = new Bundle();
        args.putString("encodedProfile", encodedProfile);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        if (!(activity instanceof ImportProfileListener)) {
            throw new ClassCastException(activity.toString() + " must implement ImportProfileDialog.ImportProfileListener");
        }
        listener = (ImportProfileListener) activity;
    }

    /**
     * Context overload: a context that is not an Activity leaves the listener unset.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            // Verify that the host activity implements the callback interface
            if (!(activity instanceof ImportProfileListener)) {
                throw new ClassCastException(activity.toString() + " must implement ImportProfileDialog.ImportProfileListener");
            }
            listener = (ImportProfileListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_import_profile_dialog, container);

        String encodedProf = getArguments().getString("encodedProfile");
        // The string is decoded as URL-safe Base64 without line wraps, then unzipped, then parsed
        // as JSON. A code that does not decode or unzip leaves the text empty, so it fails as JSON
        // below.
        String jsonProf = "";
        try {
        byte[] compressedData = Base64.decode(encodedProf, Base64.URL_SAFE | Base64.NO_WRAP);
        jsonProf = GrillUtils.unzip(compressedData);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Shown in the prompt when parsing fails or the object has no string under "n".
        String profName = "Error";

        try {
            // If the text parses but lacks "n", the field already holds the object while the name
            // stays "Error".
            profile = new JSONObject(jsonProf);
            profName = profile.getString("n");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);
        TextView content = root.findViewById(R.id.importProfileContent);
        // profName is filled into the placeholder of the string resource.
        content.setText(getString(R.string.import_profile_dialog_content, profName));

        Button cancelButton = root.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        Button confirmButton = root.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Passes the profile as it stands after parsing, then closes.
                listener.onImportProfile(profile);
                getDialog().dismiss();
            }
        });

        return root;
    }
}
