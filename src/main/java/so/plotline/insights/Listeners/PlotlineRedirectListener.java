package so.plotline.insights.Listeners;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Callback for redirects triggered by the SDK inside the host application.
 */
public interface PlotlineRedirectListener {

    /**
     * Called when a redirect is triggered.
     *
     * @param params map of redirect parameters
     * @throws JSONException if handling the parameters fails
     */
    public void onPlotlineRedirect(HashMap<String, String> params) throws JSONException;

}
