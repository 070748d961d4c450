package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A renderable screen: a step of a flow (the trigger response's flowSteps), a widget's campaign,
 * or a wrapper built in code around an element tree. JSON keys are the field names; the element
 * tree is "root".
 */
public class Campaign {
    /** Step types placed at their target element, whose position is checked while shown. */
    public static final Collection<String> POSITIONED_STEP_TYPES =
            Collections.unmodifiableList(Arrays.asList("TOOLTIP", "SPOTLIGHT", "BEACON"));

    public String id = "";
    /** The flow this step belongs to. */
    public String flowId = "";
    /** The step's format, e.g. MODAL, BOTTOMSHEET, PIPVIDEO, FULLPAGECONTENT, TOOLTIP, or WIDGET. */
    public String type = "";
    public FlowElement root = new FlowElement();
    public boolean enabled = false;

    // Close button on the root node (sizes in dp)
    public boolean closeable = false;
    public String closeColor = "";
    public float closeSize = 0;
    public float closePadding = 0;

    /** Values for the {{placeholders}} of the texts, by attribute name. */
    public Map<String, String> attributeValues = new HashMap<>();
    /** The attribute names the texts use. */
    public List<String> attributeKeys = new ArrayList<>();

    // Where the step is shown
    public List<String> pages = new ArrayList<>();
    public String elementId = "";
    public String fragmentId = "";
    public ClientElementSelector elementSelector;
    public JSONArray expectedBounds;
    public boolean floating = false;
    public boolean visible = false;

    // Media
    public String audioUrl = "";
    public boolean isDisabled = false;
    public boolean looping = false;
    public String videoUrl;
    public boolean needsDownload = false;

    public Theme theme = new Theme();
    /** -1 makes the step's dialog non-cancelable. */
    public Integer cancelMode = 0;

    public static class Theme {
        public Container container = new Container();

        public Theme() {
        }

        public Theme(JSONObject json) {
            JSONObject containerJson = json.optJSONObject("container");
            if (containerJson != null) container = new Container(containerJson);
        }
    }

    public static class Container {
        /** Hex color. */
        public String backgroundColor = "";
        /** dp; 0 keeps square corners. */
        public Integer borderRadius = 0;

        public Container() {
        }

        public Container(JSONObject json) {
            backgroundColor = json.optString("backgroundColor", "");
            borderRadius = json.optInt("borderRadius", 0);
        }
    }

    public Campaign() {
    }

    public Campaign(JSONObject json) {
        id = json.optString("id", "");
        flowId = json.optString("flowId", "");
        type = json.optString("type", "");
        JSONObject rootJson = json.optJSONObject("root");
        if (rootJson != null) root = new FlowElement(rootJson);
        enabled = json.optBoolean("enabled", false);
        closeable = json.optBoolean("closeable", false);
        closeColor = json.optString("closeColor", "");
        closeSize = (float) json.optDouble("closeSize", 0);
        closePadding = (float) json.optDouble("closePadding", 0);
        attributeKeys = DecisionFlow.toStringList(json.optJSONArray("attributeKeys"));
        pages = DecisionFlow.toStringList(json.optJSONArray("pages"));
        elementId = json.optString("elementId", "");
        fragmentId = json.optString("fragmentId", "");
        elementSelector = ClientElementSelector.fromJson(json.optJSONObject("elementSelector"));
        expectedBounds = json.optJSONArray("expectedBounds");
        floating = json.optBoolean("floating", false);
        visible = json.optBoolean("visible", false);
        audioUrl = json.optString("audioUrl", "");
        isDisabled = json.optBoolean("isDisabled", false);
        looping = json.optBoolean("looping", false);
        videoUrl = StudyStyle.optString(json, "videoUrl");
        needsDownload = json.optBoolean("needsDownload", false);
        JSONObject themeJson = json.optJSONObject("theme");
        if (themeJson != null) theme = new Theme(themeJson);
        cancelMode = json.optInt("cancelMode", 0);
    }
}
