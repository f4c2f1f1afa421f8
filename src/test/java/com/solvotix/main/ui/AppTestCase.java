package com.solvotix.main.ui;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import app.data.CloudSync;
import app.data.ConnectionManager;
import app.data.DataManager;
import app.data.RemoteManager;

/**
 * Base of the app's Robolectric tests: each test starts with fresh singletons and a Parse SDK
 * that the next test's Application can initialise again.
 */
public abstract class AppTestCase {

    @After
    public void resetApp() throws Exception {
        RemoteManager.getInstance().stop();
        for (Class<?> singleton : new Class<?>[]{DataManager.class, RemoteManager.class, ConnectionManager.class, CloudSync.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        com.parse.ParseTestReset.reset();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.solvotix.main.ui", Context.MODE_PRIVATE);
    }

    /** MainActivity as a returning user sees it: warning accepted, tutorial seen, Home tab shown. */
    protected static ActivityController<MainActivity> startMain() {
        prefs().edit().putBoolean("acceptedWarning2", true).putBoolean("shownTutorial", true).apply();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
