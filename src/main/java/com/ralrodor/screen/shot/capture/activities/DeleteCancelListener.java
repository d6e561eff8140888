/*
 * Only dismisses the dialog; selectedPaths, selectionMode and the delete button stay as they were,
 * so the same images can be deleted on a later try.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.view.View;

/**
 * "No" in the delete dialog: closes it and keeps the selection.
 */
class DeleteCancelListener implements View.OnClickListener {
    final CreationsActivity activity;

    DeleteCancelListener(CreationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.deleteDialog.dismiss();
    }
}
