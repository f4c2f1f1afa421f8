/*
 * Mirrors warning state to the current Parse installation. Each event sets warningShown, then sync
 * copies DataManager.warningMask and saves both together, so the stored flag is paired with the
 * latest mask.
 */
package app.data;

import com.parse.ParseInstallation;

/**
 * Keeps the grill warnings the app has shown on this device's Parse installation: the warning
 * bits last seen (warningMask) and whether a warning dialog is open (warningShown).
 */
public class CloudSync {
    private static CloudSync instance;

    public static synchronized CloudSync getInstance() {
        if (instance == null) instance = new CloudSync();
        return instance;
    }

    public void sync() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("warningMask", DataManager.getInstance().warningMask);
        // saveInBackground returns at once, and no result is reported back here.
        installation.saveInBackground();
    }

    public void onWarningShown() {
        ParseInstallation.getCurrentInstallation().put("warningShown", true);
        sync();
    }

    public void onWarningDismissed() {
        ParseInstallation.getCurrentInstallation().put("warningShown", false);
        sync();
    }
}
