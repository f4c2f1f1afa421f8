/*
 * Finishes the save started by GrillFetchCallback: on success it refreshes status from the fetched
 * record, otherwise it passes the error to the service, with the fetch callback's showToast.
 */
package com.solvotix.main.ui;

import com.parse.ParseException;
import com.parse.SaveCallback;

class GrillSaveCallback implements SaveCallback {

    final GrillFetchCallback fetchCallback;

    GrillSaveCallback (GrillFetchCallback fetchCallback) {
        this.fetchCallback = fetchCallback;
    }

    @Override
    public void done(ParseException e) {
        if (e == null) {
            fetchCallback.service.refreshStatus(fetchCallback.showToast);
        } else {
            fetchCallback.service.handleGrillError(fetchCallback.showToast, e);
        }
    }
}
