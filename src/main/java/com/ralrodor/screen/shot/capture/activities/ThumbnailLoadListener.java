/*
 * Adds nothing to BitmapImageViewTarget except choosing the holder's thumbnailView as its view, so
 * the inherited code sets each bitmap Glide delivers.
 */
package com.ralrodor.screen.shot.capture.activities;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * Puts the thumbnail Glide loaded into the tile's image view.
 */
class ThumbnailLoadListener extends BitmapImageViewTarget {

    ThumbnailLoadListener(CreationsActivity.CreationsAdapter adapter, CreationsActivity.CreationsAdapter.CreationViewHolder holder) {
        super(holder.thumbnailView);
    }
}
