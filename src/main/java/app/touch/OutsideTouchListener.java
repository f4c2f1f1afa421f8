/*
 * Touch listener that tells touches inside a dialog's content apart from those outside it. onTouch
 * builds the content bounds from the content view's position, shifted by the insets given at
 * construction. Touches inside are left to normal handling. Touches outside are copied, rewritten
 * and passed to Dialog.onTouchEvent so the dialog can treat them as outside taps.
 */
package app.touch;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;

public class OutsideTouchListener implements View.OnTouchListener {

    private final int touchSlop;
    private final Dialog dialog;
    private final int insetLeft;
    private final int insetTop;

    public OutsideTouchListener(@NonNull Dialog dialog, Rect insets) {
        this.dialog = dialog;
        insetLeft = insets.left;
        insetTop = insets.top;
        // Read once and used on older versions to place the synthetic point out of bounds.
        touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        View content = view.findViewById(android.R.id.content);

        // Example: with insetLeft 16, content left 0 and width 300, touches with x from 16 to 316
        // count as inside.
        int left = insetLeft + content.getLeft();
        int right = left + content.getWidth();
        int top = insetTop + content.getTop();
        int bottom = top + content.getHeight();

        RectF rect = new RectF(left, top, right, bottom);

        if (rect.contains(motionEvent.getX(), motionEvent.getY())) {
            // Returning false lets the view hierarchy handle the touch as usual.
            return false;
        } else {
            // Forward touches outside the content to the dialog as outside touches
            MotionEvent ev = MotionEvent.obtain(motionEvent);
            // Lifting the finger outside becomes ACTION_OUTSIDE.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                ev.setAction(MotionEvent.ACTION_OUTSIDE);
            }
            // Before P the copy is turned into a down event at (-slop-1, -slop-1). That point lies
            // one pixel past the slop margin above and left of the window, so the dialog's check
            // on down events counts it as outside.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                ev.setAction(MotionEvent.ACTION_DOWN);
                ev.setLocation(-touchSlop - 1, -touchSlop - 1);
            }

            // Reports a click on the view, as a touch listener that handles events is expected to
            // do for accessibility services.
            view.performClick();
            return dialog.onTouchEvent(ev);
        }
    }

}
