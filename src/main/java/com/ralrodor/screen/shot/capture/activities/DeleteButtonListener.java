/*
 * Reads the creations screen's shared selectedPaths and deleteDialog on every click; with nothing
 * selected the tap does nothing.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.view.View;

/**
 * The delete button of the creations folder: asks to confirm deleting the selected images.
 */
class DeleteButtonListener implements View.OnClickListener {
    final CreationsActivity activity;

    DeleteButtonListener(CreationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The isShowing check means a quick second tap never calls show on a dialog that is
        // already visible.
        if (!activity.selectedPaths.isEmpty() && !activity.deleteDialog.isShowing()) {
            activity.deleteDialog.show();
        }
    }
}
