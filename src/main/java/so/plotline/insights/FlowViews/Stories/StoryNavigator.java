package so.plotline.insights.FlowViews.Stories;

/**
 * What a story slide can ask of the story player.
 */
public interface StoryNavigator {
    void nextSlide();

    void previousSlide();

    void nextStory();

    void previousStory();

    void onActionClick();

    /**
     * The current slide's media is ready and counts as viewed.
     */
    void markStoryViewed();

    void onCloseRequested();

    void onPause();

    void onResume();
}
