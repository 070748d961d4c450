package so.plotline.insights.Listeners;

/**
 * Called once the feature flags from the config are loaded.
 */
public interface FeatureFlagsLoadedListener {
    void onLoaded();
}
