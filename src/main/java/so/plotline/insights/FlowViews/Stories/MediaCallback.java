package so.plotline.insights.FlowViews.Stories;

/**
 * Result of resolving a story video: its playable path and size in px, or the error.
 */
public interface MediaCallback {
    void onSuccess(String path, int height, int width);

    void onError(Exception e);
}
