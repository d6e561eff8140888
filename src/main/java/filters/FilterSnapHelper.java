package filters;

import androidx.recyclerview.widget.LinearSnapHelper;

/**
 * Makes the filter strip settle with the nearest item centred after a fling or drag.
 */
public class FilterSnapHelper extends LinearSnapHelper {
}
