package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * An event queued for batch upload: its name and properties (never null).
 */
public class Event {
    public String name;
    public JSONObject properties;

    public Event(String name, JSONObject properties) {
        this.name = name;
        this.properties = properties != null ? properties : new JSONObject();
    }

    /**
     * Reads {"eventName", "properties"?}; a missing properties object becomes an empty one.
     */
    public Event(JSONObject event) {
        this(event.optString("eventName", ""), event.optJSONObject("properties"));
    }
}
