/*
 * Lets the user choose an integer adjustment between minValue and maxValue with a seek bar and a
 * text field kept in step, and sends it to the host activity on confirm. The seek bar works in
 * offsets, progress = value − minValue, so with the defaults −20..20 it spans 0..40. Typing moves
 * the bar and shows an error when out of range, and confirm is ignored while that error is
 * visible.
 */
package app.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvotix.main.ui.R;

import java.util.Locale;

public class SetAdjustmentDialog
   extends DialogFragment {
  /**
   * The value sent comes from the seek bar, so it always lies within minValue..maxValue.
   */
  public interface SetAdjustmentDialogListener {
    void onAdjustmentSelected(int adjustment);
  }

  private SetAdjustmentDialogListener listener;
  /**
   * These public fields are read in onCreateView, so they take effect only if set before the view
   * is created.
   */
  public int minValue = -20;
  public int maxValue = 20;
  public int initialValue = 0;
  private SeekBar adjustmentSeekBar;
  private EditText adjustmentField;
  private TextView errorView;

  // New dialogs are instantiated with this method
  public static SetAdjustmentDialog newInstance() {
    return new SetAdjustmentDialog();
  }

  // Support APIs before and after 6.0
  @SuppressWarnings("deprecation")
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // On M and later onAttach(Context) does the check, so this overload acts only on older
    // releases.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      if (!(activity instanceof SetAdjustmentDialogListener)) {
        throw new ClassCastException(
            activity.toString() +
              " must implement SetAdjustmentDialog.SetAdjustmentDialogListener");
      }
      listener = (SetAdjustmentDialogListener) activity;
    }
  }

  @TargetApi(Build.VERSION_CODES.M) @Override public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof Activity) {
      Activity activity = (Activity) context;

      try {
        listener = (SetAdjustmentDialogListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(
            activity.toString() +
              " must implement SetAdjustmentDialog.SetAdjustmentDialogListener");
      }
    }
  }

  @Override
   public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NO_TITLE, 0);
  }

  @Override
   public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view =
      inflater.inflate(R.layout.fragment_set_adjustment, container);
    // Apply the dialog background
     getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);
    TextView adjustmentHelpText = view.findViewById(R.id.adjustmentHelpMessage);
    adjustmentHelpText.setText(R.string.adjustment_text);
    adjustmentSeekBar = view.findViewById(R.id.adjustmentSeekBar);
    adjustmentField = view.findViewById(R.id.adjustmentEdit);
    errorView = view.findViewById(R.id.adjustmentErrorMessage);
    // With the defaults the bar's max is 40 and value 0 sits at progress 20.
    adjustmentSeekBar.setMax(maxValue - minValue);
    adjustmentField.setText(String.format(Locale.US, "%d", 0));
    adjustmentSeekBar.setProgress(0 - minValue);
    adjustmentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags rewrite the field; the text watcher's own setProgress calls arrive with
        // fromUser false, so the two listeners don't loop.
        if (fromUser)
          adjustmentField.setText(String.format(Locale.US, "%d", progress + minValue));
      }
      @Override public void onStartTrackingTouch(SeekBar seekBar) {}
      @Override public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    adjustmentField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done clamps the typed value into range and writes it back; that rewrite re-runs the text
        // watcher, which then hides any error.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          mgr.hideSoftInputFromWindow(adjustmentField.getWindowToken(), 0);
          String input = adjustmentField.getText().toString();
          int value = 0;
          try {
            // Unparsable input such as an empty field or a lone minus sign counts as 0.
            value = Integer.parseInt( input );
          } catch(NumberFormatException ex) {
            Log.e("SetAdjDialog", ex.getLocalizedMessage());
            value = 0;
          }
          if (value < minValue)
            value = minValue;
          else if (value > maxValue)
            value = maxValue;
          adjustmentField.setText(String.format(Locale.US, "%d", value));
          adjustmentSeekBar.setProgress(value - minValue);
          return true;
        }
        return false;
      }
    });
    adjustmentField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit and moves the bar to the parsed value, clamped; for example typing 25
        // shows the too-high error and puts the bar at 40.
        String input = s.toString();
        int value = 0;
        try {
          value = Integer.parseInt( input );
        } catch(NumberFormatException ex) {
          Log.e("SetAdjDialog", ex.getLocalizedMessage());
          value = 0;
        }
        if (value < minValue) {
          errorView.setText(R.string.error_adj_too_low);
          errorView.setVisibility(View.VISIBLE);
          value = minValue;
        }
        else if (value > maxValue) {
          errorView.setText(R.string.error_adj_too_high);
          errorView.setVisibility(View.VISIBLE);
          value = maxValue;
        }
        else {
          errorView.setVisibility(View.GONE);
        }
        adjustmentSeekBar.setProgress(value - minValue);
      }

      @Override
      public void afterTextChanged(Editable s) {}
    });
    Button confirmButton = view.findViewById(R.id.confirmButton);
    confirmButton.setOnClickListener(new View.OnClickListener() {
      // send adjustment back and dismiss dialog
       public void onClick(View v) {
        // The value sent is read from the bar, not the text, so with the defaults an empty field
        // sends 0, while a visible range error blocks confirming.
        if (errorView.getVisibility() == View.GONE) {
          listener.onAdjustmentSelected(adjustmentSeekBar.getProgress() + minValue);
          getDialog().dismiss();
        }
      }
    });

    Button cancelButton = view.findViewById(R.id.cancelButton);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        getDialog().dismiss();
      }
    });
    // Applied last so it overrides the 0 set above; an out-of-range initialValue is ignored and
    // the dialog keeps its starting value.
    if (initialValue >= minValue && initialValue <= maxValue) {
      adjustmentSeekBar.setProgress(initialValue - minValue);
      adjustmentField.setText(String.format(Locale.US, "%d", initialValue));
    }
    return view;
  }
}
