package so.plotline.insights.Network;

import org.json.JSONObject;

/**
 * Receives one JSON result: the init config, a campaign trigger response or an upload-url reply.
 */
public interface InitDataCallback {
    void onResult(JSONObject result);
}
