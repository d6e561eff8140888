/*
 * Immutable pairing of a filter type with its thumbnail drawable id; the strip adapter reads both
 * to show the image and the type's name.
 */
package filters;

import effects.FilterEffect.Type;

/**
 * One entry of the editor's filter strip: the filter type and the drawable shown as its
 * thumbnail.
 */
public class FilterItem {

    private final Type type;

    /**
     * A drawable resource id, passed to setImageResource when a row is bound.
     */
    private final int thumbnail;

    public FilterItem(Type type, int thumbnailDrawableRes) {
        this.type = type;
        this.thumbnail = thumbnailDrawableRes;
    }

    public Type getType() {
        return type;
    }

    /**
     * Drawable resource id of the thumbnail.
     */
    public int getThumbnail() {
        return thumbnail;
    }
}
