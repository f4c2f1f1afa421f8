package com.solvotix.main.ui;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

import app.data.DataManager;

/**
 * Handles the first RemoteGrill lookup: caches the object, clears pending appCommands, syncs
 * encKey, then saves and refreshes status.
 */
class GrillFetchCallback implements GetCallback<ParseObject> {

    final ParseBackgroundService service;
    final boolean showToast;

    GrillFetchCallback(ParseBackgroundService service, boolean showToast) {
        this.service = service;
        this.showToast = showToast;
    }

    @Override
    public void done(ParseObject o, ParseException e) {
        if (e == null) {
            service.grillObject = o;
            DataManager.getInstance().remoteGrillId = service.grillObject.getObjectId();
            List appCmdList = service.grillObject.getList("appCommands");
            if (appCmdList != null) {
                service.grillObject.removeAll("appCommands", appCmdList);
                // Save synchronously so the cleared commands are stored.
                try {
                    // If this save fails, the removal stays on the object and goes out with the
                    // background save below.
                    service.grillObject.save();
                } catch (ParseException pe) {
                    // Clean up and save isnt possible at the moment.
                }
            }

            // encKey is replaced only when the local encKey is non-empty and differs, or the
            // record has none yet.
            if (DataManager.getInstance().encKey.length() > 0 && !(service.grillObject.has("encKey") && DataManager.getInstance().encKey.equals(service.grillObject.getString("encKey")))) {
                service.grillObject.put("encKey", DataManager.getInstance().encKey);
            }

            service.grillObject.saveInBackground(new GrillSaveCallback(this));
        } else {
            service.handleGrillError(showToast, e);
        }
    }
}
