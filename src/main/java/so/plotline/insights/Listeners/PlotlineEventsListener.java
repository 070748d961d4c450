package so.plotline.insights.Listeners;

import org.json.JSONObject;

/**
 * Receives the SDK's own events (for example "Plotline Study Shown") with their properties.
 */
public interface PlotlineEventsListener {
    void onEvent(String eventName, JSONObject properties);
}
