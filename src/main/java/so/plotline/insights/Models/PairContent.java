package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * The reward of a REWARD node: its id, and whether the second page is the one shown. JSON keys are
 * the field names.
 */
public class PairContent {
    public String id = "";
    public boolean secondary = false;

    public PairContent(JSONObject json) {
        id = json.optString("id", "");
        secondary = json.optBoolean("secondary", false);
    }
}
