package so.plotline.insights.FlowViews;

import org.json.JSONArray;

/**
 * Receives the elements found on screen, each {clientElementId, clientFragmentId, isWidget,
 * position{x, y, width, height}}.
 */
public interface PlotlineScreenshotPositionsCompleteListener {
    void onPositionsReady(JSONArray elements);
}
