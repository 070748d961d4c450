package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * A study from the init config ("studies"); its questions come with the trigger response.
 */
public class StudyState extends DecisionFlow {
    public StudyState(JSONObject json) {
        super(json, "STUDY");
    }
}
