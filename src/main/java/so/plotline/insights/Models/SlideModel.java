package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * One slide of a story: an IMAGE or VIDEO (mediaUrl: the image URL, or the video's HLS playlist or
 * file URL) shown for duration ms, with an overlay element tree. JSON keys are the field names.
 */
public class SlideModel {
    public String id = "";
    /** IMAGE or VIDEO. */
    public String type = "";
    public String mediaUrl = "";
    /** Hex color. */
    public String backgroundColor = "";
    /** ms. */
    public Integer duration = 0;
    /** The overlay; a node without a type renders nothing. */
    public FlowElement element = new FlowElement();

    public SlideModel(JSONObject json) {
        id = json.optString("id", "");
        type = json.optString("type", "");
        mediaUrl = json.optString("mediaUrl", "");
        backgroundColor = json.optString("backgroundColor", "");
        duration = json.optInt("duration", 0);
        JSONObject elementJson = json.optJSONObject("element");
        if (elementJson != null) element = new FlowElement(elementJson);
    }

    public String getMediaUrl() {
        return mediaUrl;
    }
}
