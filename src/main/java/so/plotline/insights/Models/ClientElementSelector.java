package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Finds a target element by selector instead of by element id: a selector type, plus the text
 * and/or query it matches.
 */
public class ClientElementSelector {
    public String text = "";
    public String type = "";
    public String query = "";

    public ClientElementSelector(JSONObject json) {
        this.text = json.optString("text", "");
        this.type = json.optString("type", "");
        this.query = json.optString("query", "");
    }

    /**
     * A null JSON object gives a null selector.
     */
    public static ClientElementSelector fromJson(JSONObject json) {
        return json == null ? null : new ClientElementSelector(json);
    }

    /**
     * Valid when non-null, typed, and with a text or a query to match.
     */
    public static boolean isValid(ClientElementSelector selector) {
        return selector != null
                && selector.type != null && !selector.type.isEmpty()
                && ((selector.text != null && !selector.text.isEmpty()) || (selector.query != null && !selector.query.isEmpty()));
    }
}
