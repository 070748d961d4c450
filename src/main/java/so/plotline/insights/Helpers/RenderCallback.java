package so.plotline.insights.Helpers;

/**
 * Asked to render again, e.g. when the widgets configured on the dashboard change.
 */
public interface RenderCallback {
    void onRender();
}
