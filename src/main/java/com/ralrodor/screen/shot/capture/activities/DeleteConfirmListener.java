/*
 * Keeps the activity's parallel lists in step: imagePaths and thumbnailHeights share indexes, so
 * every removal hits both at the same index before the adapter hears of it. Afterwards it resets
 * the selection state that the tile click listeners read.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.view.View;

/**
 * "Yes" in the delete dialog: deletes the selected files and their media rows, takes them and
 * their heights out of the grid, and leaves selection mode.
 */
class DeleteConfirmListener implements View.OnClickListener {
    final CreationsActivity activity;

    DeleteConfirmListener(CreationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The files go first, for the whole selection; the loop below still reads selectedPaths,
        // so the clear must stay after it.
        activity.deletePaths(activity.selectedPaths);
        for (String path : activity.selectedPaths) {
            int index = activity.imagePaths.indexOf(path);
            // indexOf runs afresh on each turn, so earlier removals never leave a stale index; a
            // path no longer in imagePaths gives -1 and is skipped.
            if (index > -1) {
                activity.imagePaths.remove(index);
                activity.thumbnailHeights.remove(index);
                activity.adapter.notifyItemRemoved(index);
                // Later tiles move up, and their listeners hold bind-time positions: rebind them.
                activity.adapter.notifyItemRangeChanged(index, activity.imagePaths.size());
            }
        }
        // These three steps leave selection mode the same way ItemClickListener does when the last
        // image is deselected.
        activity.selectedPaths.clear();
        activity.selectionMode = false;
        activity.deleteButton.setVisibility(View.INVISIBLE);
        if (activity.imagePaths.isEmpty()) {
            activity.noImageView.setVisibility(View.VISIBLE);
        }
        activity.deleteDialog.dismiss();
    }
}
