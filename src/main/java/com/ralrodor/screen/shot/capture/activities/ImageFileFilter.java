/*
 * Accepts a file by its lower-cased name ending, so "SHOT.PNG" passes like "shot.png"; a directory
 * is refused whatever its name.
 */
package com.ralrodor.screen.shot.capture.activities;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Lets through the image files of the creations folder.
 */
class ImageFileFilter implements FileFilter {
    /**
     * The screen it filters for; the filter needs nothing from it.
     */
    ImageFileFilter(CreationsActivity activity) {
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"));
    }
}
