package so.plotline.insights.FlowViews;

/**
 * Told once when a preload has finished, whether or not it worked.
 */
public interface LoadListener {
    void onLoaded();
}
