/*
 * Lets the user choose a duration from 0 to 24 hours and 0 to 59 minutes with two number pickers
 * and reports it to the host activity in milliseconds. The pickers are recolored by reflecting on
 * private NumberPicker fields; if those fields are absent the pickers keep their default look.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.solvotix.main.ui.R;

import java.lang.reflect.Field;

public class SetDurationDialog extends DialogFragment {
   public interface SetDurationDialogListener {
    public void onDurationSelected(long millis);
  }
  private SetDurationDialogListener listener;
  Button confirmButton, cancelButton;
  Context context;
  private NumberPicker hourPicker, minutePicker;

  /**
   * Sets the divider and wheel text colors through the private mSelectionDivider and
   * mSelectorWheelPaint fields, then the text color of the first EditText child. It returns true
   * only when such a child is found, and returns false when none exists even though the line and
   * wheel colors are already applied; missing fields or access failures are logged and also give
   * false.
   */
  private static boolean styleNumberPicker(NumberPicker picker, int textColor, int lineColor)
  {
      final int count = picker.getChildCount();
      try {
          Field selectionDivider = picker.getClass().getDeclaredField("mSelectionDivider");
          selectionDivider.setAccessible(true);
          ((Drawable) selectionDivider.get(picker)).setColorFilter(lineColor, PorterDuff.Mode.SRC);
          Field selectorWheelPaintField = picker.getClass().getDeclaredField("mSelectorWheelPaint");
          selectorWheelPaintField.setAccessible(true);
          ((Paint) selectorWheelPaintField.get(picker)).setColor(textColor);
          for (int i = 0; i < count; i++) {
              View child = picker.getChildAt(i);
              if (child instanceof EditText) {
                  ((EditText) child).setTextColor(textColor);
                  picker.invalidate();
                  return true;
              }
          }
          return false;
      } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
          Log.w("styleNumberPicker", e);
      }
      return false;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof Activity) {
      Activity activity = (Activity) context;

      try {
        listener = (SetDurationDialogListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(
            activity.toString() +
              " must implement SetDurationDialog.SetDurationDialogListener");
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Kept for the color lookups in onCreateView.
    this.context = getContext();
    this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
  }

  @Override
   public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_set_duration, container);
    getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);
    // 25 labels cover values 0 through 24, so picker value i shows hrStrings[i].
    String[] hrStrings = new String[25];
    hrStrings[0] = "0 Hrs";
    hrStrings[1] = "1 Hr";
    for (int i = 2; i < 25; ++i) {
      hrStrings[i] = i + " Hrs";
    }
    hourPicker = view.findViewById(R.id.hourPicker);
    hourPicker.setDisplayedValues(hrStrings);
    hourPicker.setMinValue(0);
    hourPicker.setMaxValue(24);
    hourPicker.setValue(0);
    // Keeps the picker's inner text field from taking focus, so values change by scrolling rather
    // than typing.
    hourPicker.setDescendantFocusability(
        NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    styleNumberPicker(
        hourPicker, ContextCompat.getColor(context, R.color.white),
        ContextCompat.getColor(context, R.color.transparent_white));
    // 60 labels cover values 0 through 59, matching the minute picker's range.
    String[] minStrings = new String[60];
    minStrings[0] = "0 Mins";
    minStrings[1] = "1 Min";
    for (int i = 2; i < 60; ++i) {
      minStrings[i] = i + " Mins";
    }

    minutePicker = view.findViewById(R.id.minutePicker);
    minutePicker.setDisplayedValues(minStrings);
    minutePicker.setMinValue(0);
    minutePicker.setMaxValue(59);
    minutePicker.setValue(0);
    minutePicker.setDescendantFocusability(
        NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    styleNumberPicker(
        minutePicker, ContextCompat.getColor(context, R.color.white),
        ContextCompat.getColor(context, R.color.transparent_white));

    cancelButton = view.findViewById(R.id.cancelButton);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        getDialog().dismiss();
      }
    });
    confirmButton = view.findViewById(R.id.confirmButton);
    confirmButton.setOnClickListener(new View.OnClickListener() {
      // send duration back and dismiss dialog
       public void onClick(View v) {
        // Total minutes, widened to long before multiplying; for example 2 h 30 min gives 150 and
        // then 9,000,000 ms, and the largest choice, 24 h 59 min, gives 1,499 min or 89,940,000
        // ms.
        long duration = hourPicker.getValue() * (long)60 +
          minutePicker.getValue();
        duration = duration * 60000; // don't do int math!
          listener.onDurationSelected(duration);

        getDialog().dismiss();
      }
    });
    return view;
  }
}
