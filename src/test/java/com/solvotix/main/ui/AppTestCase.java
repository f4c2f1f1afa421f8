/*
 * Subclasses build screens with startMain and drive them with the small helpers. resetApp runs
 * after each test: it stops the remote work, nulls the static instance field of each app singleton
 * by reflection and resets Parse. State from one test therefore cannot reach the next through
 * those classes.
 */
package com.solvotix.main.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.data.CloudSync;
import app.data.ConnectionManager;
import app.data.DataManager;
import app.data.RemoteManager;

/**
 * Base of the app's Robolectric tests: each test starts with fresh singletons and a Parse SDK
 * that the next test's Application can initialise again.
 */
public abstract class AppTestCase {

    protected final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetApp() throws Exception {
        // Stopped before its instance is dropped, so its work does not keep running into the next
        // test.
        RemoteManager.getInstance().stop();
        for (Class<?> singleton : new Class<?>[]{DataManager.class, RemoteManager.class, ConnectionManager.class, CloudSync.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            // The target is null because instance is a static field.
            instance.set(null, null);
        }
        com.parse.ParseTestReset.reset();
    }

    protected static SharedPreferences prefs() {
        // The same preferences file the app reads, named after the package.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.solvotix.main.ui", Context.MODE_PRIVATE);
    }

    /** MainActivity as a returning user sees it: warning accepted, tutorial seen, Home tab shown. */
    protected static ActivityController<MainActivity> startMain() {
        // apply updates the in-memory preferences at once, so MainActivity sees both flags during
        // setup.
        prefs().edit().putBoolean("acceptedWarning2", true).putBoolean("shownTutorial", true).apply();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (idling the main looper) until the condition holds; fails after 30 s. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is taken once; each round checks, idles, then sleeps 20 ms so background
        // threads can progress.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); ) {
            idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle runs whatever was posted to the main looper by the work that met the
        // condition.
        idle();
    }

    protected static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView, failing the test at that point.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    protected static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    /** The view of the (support library) dialog fragment shown under the tag, once the main looper has run. */
    protected static View dialogView(FragmentActivity screen, String tag) {
        idle();
        // findFragmentByTag gives null, and this call then throws, when no fragment has the tag;
        // requireView throws if the fragment's view is not created.
        return screen.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }
}
