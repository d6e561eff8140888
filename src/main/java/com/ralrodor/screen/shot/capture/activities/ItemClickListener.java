/*
 * Uses the adapter position captured when the tile was bound, so tiles must be rebound whenever
 * the list shifts. In selection mode the tap toggles the path in the activity's selectedPaths and
 * redraws only this tile. Otherwise the file is wrapped in a Media object as a URI string and
 * MyShareActivity is started for a result.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ralrodor.screen.shot.capture.media.Media;

import java.io.File;

/**
 * A tap on a tile of the creations folder: in selection mode it selects or deselects the image
 * (leaving selection mode with the last one), otherwise it opens the image on the share screen.
 */
class ItemClickListener implements View.OnClickListener {
    final CreationsActivity.CreationsAdapter adapter;
    final int position;
    final CreationsActivity.CreationsAdapter.CreationViewHolder holder;

    ItemClickListener(CreationsActivity.CreationsAdapter adapter, int position, CreationsActivity.CreationsAdapter.CreationViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // The activity comes from the tile's view context, so the tile must have been inflated
        // with the CreationsActivity as its context; any other context makes this cast throw.
        CreationsActivity activity = (CreationsActivity) holder.itemView.getContext();
        String path = activity.imagePaths.get(position);
        if (activity.selectionMode) {
            // remove returns false when the path was not selected, which makes this a toggle: a
            // selected path drops out and any other path is added.
            if (!activity.selectedPaths.remove(path)) {
                activity.selectedPaths.add(path);
            }
            // Deselecting the last image leaves selection mode, so the next tap opens an image
            // instead of selecting it.
            if (activity.selectedPaths.isEmpty()) {
                activity.selectionMode = false;
                activity.deleteButton.setVisibility(View.INVISIBLE);
            }
            adapter.notifyItemChanged(position);
        } else {
            Media media = new Media();
            // The share screen gets a file URI string built from the stored path, not the path
            // itself.
            media.setUri(Uri.fromFile(new File(path)).toString());
            Intent intent = new Intent(activity, MyShareActivity.class);
            intent.putExtra("media_object", media);
            intent.putExtra("isFrom", true);
            // Because it is started for a result, its answer reaches the activity's
            // onActivityResult with request code 125.
            activity.startActivityForResult(intent, 125);
        }
    }
}
