package so.plotline.insights.FlowViews.Stories;

/**
 * Told how much of a video has been watched, as a percentage string ("10" to "100").
 */
public interface StoryCallback {
    void onVideoWatched(String watched);
}
