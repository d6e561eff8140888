/*
 * Toggles the pressed tile's path in the activity's selectedPaths, then derives selectionMode and
 * the delete button's visibility from whether anything is still selected. Long-pressing the only
 * selected tile therefore leaves selection mode.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.view.View;

/**
 * A long press on a tile of the creations folder: enters selection mode and selects or deselects
 * the image.
 */
class ItemLongClickListener implements View.OnLongClickListener {
    final CreationsActivity.CreationsAdapter adapter;
    final int position;

    ItemLongClickListener(CreationsActivity.CreationsAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        // Like ItemClickListener, this relies on the tile's context being the CreationsActivity.
        CreationsActivity activity = (CreationsActivity) view.getContext();
        String path = activity.imagePaths.get(position);
        if (!activity.selectedPaths.remove(path)) {
            activity.selectedPaths.add(path);
        }
        activity.selectionMode = !activity.selectedPaths.isEmpty();
        activity.deleteButton.setVisibility(activity.selectionMode ? View.VISIBLE : View.INVISIBLE);
        adapter.notifyItemChanged(position);
        // Returning true consumes the press, so the tile's click listener does not also fire for
        // it.
        return true;
    }
}
