package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A flow from the init config ("flows"). triggerType is "EVENT" (triggered by triggerEvents),
 * "PAGE" (triggered on its pages, optionally when its target element is found) or "DECISION"
 * (evaluated by the decision task after a trigger event).
 */
public class Flow extends DecisionFlow {
    public String triggerType = "";
    public String trackingId;
    public boolean persistent = false;
    public List<String> pages = new ArrayList<>();
    public String elementId = "";
    public String fragmentId = "";
    public ClientElementSelector elementSelector;
    public JSONArray expectedBounds;
    public boolean repeatTrigger = false;

    public Flow(JSONObject json) {
        super(json, "FLOW");
        this.triggerType = json.optString("triggerType", "EVENT");
        this.trackingId = StudyStyle.optString(json, "trackingId");
        this.persistent = json.optBoolean("persistent", false);
        this.pages = toStringList(json.optJSONArray("pages"));
        this.elementId = json.optString("elementId", "");
        this.fragmentId = json.optString("fragmentId", "");
        this.elementSelector = ClientElementSelector.fromJson(json.optJSONObject("elementSelector"));
        this.expectedBounds = json.optJSONArray("expectedBounds");
        this.repeatTrigger = json.optBoolean("repeatTrigger", false);
    }
}
