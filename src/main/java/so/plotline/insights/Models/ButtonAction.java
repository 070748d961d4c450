package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * The action of a story slide's button. type is COPY_TEXT, REQUEST_PUSH_PERMISSION,
 * REDIRECT_TO_SETTINGS, CALLBACK or REDIRECT; payload is the action's data as text (null when
 * absent); text is the label reported with the click. JSON keys are the field names.
 */
public class ButtonAction {
    public String type = "";
    public String payload;
    public String text = "";
    public String platform = "";

    public ButtonAction(JSONObject json) {
        type = json.optString("type", "");
        payload = StudyStyle.optString(json, "payload");
        text = json.optString("text", "");
        platform = json.optString("platform", "");
    }
}
