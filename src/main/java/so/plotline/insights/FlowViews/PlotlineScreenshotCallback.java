package so.plotline.insights.FlowViews;

import android.app.Activity;

/**
 * Captures the screen of an activity and hands the bitmap to the callback.
 */
public interface PlotlineScreenshotCallback {
    void onScreenshot(Activity activity, PlotlineScreenshotBitmapCallback callback);
}
