/*
 * Lazily created shared handler whose share and delete callbacks take a media list and do nothing
 * with it.
 */
package app.capture;

import com.ralrodor.screen.shot.capture.media.Media;

import java.util.ArrayList;

public class MediaEventHandler {

    public static MediaEventHandler instance;

    public static MediaEventHandler getInstance() {
        if (instance == null)
            instance = new MediaEventHandler();
        return instance;
    }

    public void onMediaShared(ArrayList<Media> mediaList) {
    }

    public void onMediaDeleted(ArrayList<Media> mediaList) {
    }
}
