/*
 * Long.compare avoids the overflow that subtracting timestamps could cause; File.lastModified
 * gives 0 for a missing file, so such files sort first.
 */
package com.ralrodor.screen.shot.capture.comparators;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files from the least to the most recently modified.
 */
public class FileModifiedComparator {
    public static final Comparator<File> comparator = (a, b) -> Long.compare(a.lastModified(), b.lastModified());
}
