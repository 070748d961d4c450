package so.plotline.insights.Models;

import android.graphics.RectF;

/**
 * Bounds of a Compose element reported by the app, with the fragment id it belongs to and the time
 * it was recorded.
 */
public class ComposeCoordinate {
    public String clientFragmentId;
    public RectF bounds;
    public long timestamp;

    public ComposeCoordinate(String clientFragmentId, RectF bounds, long timestamp) {
        this.clientFragmentId = clientFragmentId;
        this.bounds = bounds;
        this.timestamp = timestamp;
    }
}
