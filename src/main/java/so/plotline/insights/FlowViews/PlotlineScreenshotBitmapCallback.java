package so.plotline.insights.FlowViews;

import android.graphics.Bitmap;

/**
 * Receives the captured screen; the bitmap is null when the capture failed.
 */
public interface PlotlineScreenshotBitmapCallback {
    void onBitmap(Bitmap bitmap);
}
