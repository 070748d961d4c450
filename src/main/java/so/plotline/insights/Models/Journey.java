package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * A journey from the init config ("journeys"); its flows come with the trigger response.
 */
public class Journey extends DecisionFlow {
    public Journey(JSONObject json) {
        super(json, "JOURNEY");
    }
}
