/*
 * Launches, follows and photographs the app. The launcher intent names the first activity and
 * setup runs it; the activity it starts is built by hand, because Robolectric only records started
 * activities. Each picture comes from screen, which draws the activity window and then every
 * showing dialog on top, and save writes it as a PNG.
 */
package com.solvotix.main.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;



import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's host here: starts the app from its launcher intent under Robolectric, accepts the
 * safety warning, and saves pictures of the warning screen and the Home tab under target/screens/.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    @After
    public void tearDown() {
        com.parse.ParseTestReset.reset();
    }

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solvotix.main.ui");
        // The class is looked up from the launch intent, so the test follows whatever activity the
        // manifest marks as launcher.
        ActivityController<? extends Activity> main = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();

        // The launcher activity's setup starts the warning screen; its intent is taken from the
        // shadow's record.
        Intent warningIntent = shadowOf(main.get()).getNextStartedActivity();
        Activity warning = Robolectric.buildActivity(
                Class.forName(warningIntent.getComponent().getClassName()).asSubclass(Activity.class), warningIntent).setup().get();
        save(screen(warning), "01-warning");

        warning.findViewById(R.id.acceptButton).performClick();
        // The Home picture is taken only after the main screen's onPause and onResume have run
        // again.
        main.pause().resume();
        save(screen(main.get()), "02-home");
    }

    /** One window as the renderer draws it. */
    static Bitmap render(Window window) {
        View view = window.getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // -1 is not a PixelCopy result, so if the callback never runs the assertion fails instead
        // of returning a blank bitmap.
        int[] result = {-1};
        PixelCopy.request(window, bitmap, r -> result[0] = r, new Handler(Looper.getMainLooper()));
        // The callback is posted to the main looper, which runs only when idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PixelCopy", PixelCopy.SUCCESS, result[0]);
        return bitmap;
    }

    /** The activity's window with every showing dialog drawn on top, dimmed and placed by its gravity. */
    static Bitmap screen(Activity activity) {
        // Idles first, so pending layout and posted work finish before the window is copied.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap screen = render(activity.getWindow());
        Canvas canvas = new Canvas(screen);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shadow keeps dialogs that were shown even after they close, hence this check.
            if (!dialog.isShowing()) continue;
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // The dim alpha is dimAmount times 255, rounded: 0.6 gives 153 of black over the whole
            // screen.
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            Bitmap bitmap = render(dialog.getWindow());
            Rect at = new Rect();
            // Example: the qualifiers give a 1080 by 1920 px screen, so a centred 300 by 200 px
            // dialog lands at left 390, top 860.
            Gravity.apply(lp.gravity, bitmap.getWidth(), bitmap.getHeight(), new Rect(0, 0, screen.getWidth(), screen.getHeight()), lp.x, lp.y, at);
            canvas.drawBitmap(bitmap, at.left, at.top, null);
        }
        return screen;
    }

    static void save(Bitmap bitmap, String name) throws IOException {
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
