package so.plotline.insights.Models;

import android.graphics.RectF;

/**
 * Position of a target view: its rect relative to the window and its rect on screen (callers
 * without a window rect pass the same rect twice).
 */
public class ViewPosition {
    public RectF windowBounds;
    public RectF bounds;

    public ViewPosition(RectF windowBounds, RectF bounds) {
        this.windowBounds = windowBounds != null ? windowBounds : new RectF();
        this.bounds = bounds != null ? bounds : new RectF();
    }

    /**
     * A copy with both rects moved by (dx, dy).
     */
    public ViewPosition offset(int dx, int dy) {
        RectF w = new RectF(windowBounds);
        RectF b = new RectF(bounds);
        w.offset(dx, dy);
        b.offset(dx, dy);
        return new ViewPosition(w, b);
    }

    /**
     * The screen rect moved by the given offsets.
     */
    public RectF toRect(float offsetX, float offsetY) {
        RectF r = new RectF(bounds);
        r.offset(offsetX, offsetY);
        return r;
    }
}
