package so.plotline.insights.Listeners;

/**
 * Called once the SDK has applied its config.
 */
public interface InitCallback {
    void onInitialized();
}
