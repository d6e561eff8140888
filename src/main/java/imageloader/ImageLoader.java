/*
 * Wraps Picasso in a chained builder. A request for a URI is created first, then given a
 * solid-colour placeholder drawable, and finally sent into an ImageView. placeholder and into use
 * the request that load stores, so load has to be called first on each loader.
 */
package imageloader;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Loads an image into a view through Picasso, showing a plain colour until it arrives.
 */
public class ImageLoader {
    private RequestCreator request;

    public static ImageLoader with(Context context) {
        return new ImageLoader();
    }

    public ImageLoader load(Uri uri) {
        // Picasso.get() returns the process-wide Picasso instance, so every loader shares its
        // cache.
        request = Picasso.get().load(uri);
        return this;
    }

    public ImageLoader placeholder(int color) {
        request.placeholder(new ColorDrawable(color));
        return this;
    }

    public void into(ImageView view) {
        request.into(view);
    }
}
