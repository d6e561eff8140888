/*
 * Callback with a single event, fired when the selection is cleared.
 */
package capture;

/**
 * Calls the bubble service takes from the saved-apps list it shows.
 */
public interface ScreenCaptureCallback {
    void onSelectionCleared();
}
