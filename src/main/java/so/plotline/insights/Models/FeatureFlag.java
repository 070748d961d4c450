package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feature flag from the init config ("featureFlags"). conditions is a postfix PropertyFilter
 * array checked against the user's attributes; a flag without conditions is dropped by the loader.
 */
public class FeatureFlag {
    public String id;
    public String key;
    public JSONArray conditions;
    public Boolean inTargetGroup;
    public boolean excluded;
    public String experimentType;
    public String variantId;
    public String payload;

    public FeatureFlag(JSONObject json) {
        this.id = StudyStyle.optString(json, "id");
        this.key = StudyStyle.optString(json, "key");
        this.conditions = json.optJSONArray("conditions");
        // Boolean.valueOf keeps the canonical instances, which the loader compares by reference.
        this.inTargetGroup = Boolean.valueOf(json.optBoolean("inTargetGroup", false));
        this.excluded = json.optBoolean("excluded", false);
        this.experimentType = StudyStyle.optString(json, "experimentType");
        this.variantId = StudyStyle.optString(json, "variantId");
        this.payload = StudyStyle.optString(json, "payload");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("key", key);
            json.put("conditions", conditions);
            json.put("inTargetGroup", inTargetGroup);
            json.put("excluded", excluded);
            json.put("experimentType", experimentType);
            json.put("variantId", variantId);
            json.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The JSON text of toJson(); this is the form stored per flag key and read back by
     * FeatureFlagStore.
     */
    @Override
    public String toString() {
        return toJson().toString();
    }
}
