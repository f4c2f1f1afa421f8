/*
 * Used as the Robolectric application, its shadow grants both permissions first, so checks made
 * during GrillApplication's onCreate already find them granted.
 */
package com.solvotix.main.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/** The app as installed: its network permissions are granted before the start runs. */
public class TestGrillApplication extends GrillApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
