package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.WebView.FlowWebView;

/**
 * One node of a flow, widget, slide or study step tree. JSON keys are the field names; children
 * and pages are nodes themselves. Sizes are in dp (width/height: 0 wraps, -1 matches the parent);
 * padding and margin are in top, right, bottom, left order.
 */
public class FlowElement {
    public static final String DISTRIBUTION_WEIGHTED = "WEIGHTED";

    /** TEXT, BUTTON, IMAGE, SHAPEABLEIMAGE, CONTAINER, LOTTIE, REWARD, VIDEO, WEBVIEW, CAROUSEL, GRID, HORIZONTALSCROLL. */
    public String type = "";
    /** Text (with {{placeholders}}), or the URL of the image, animation, video or page. */
    public String content = "";
    public StudyStyle style = new StudyStyle();
    public List<FlowElement> children = new ArrayList<>();
    /** The two pages of a REWARD node. */
    public List<FlowElement> pages = new ArrayList<>();
    public float weight = 0;
    public float width = 0;
    public float height = 0;
    public float[] padding = new float[4];
    public float[] margin = new float[4];
    /** START, END, TOP, BOTTOM or CENTER. */
    public String alignment = "";
    /** HORIZONTAL or VERTICAL. */
    public String orientation = "";
    public String distribution = "";
    public Action action = new Action();
    /** The action of a story slide's button; null when the button has none. */
    public ButtonAction buttonAction;
    public Animation animation = new Animation();
    public Media media = new Media();
    public MediaUrls mediaUrls = new MediaUrls();
    public GridConfig grid = new GridConfig();
    public PairContent pairContent;
    /** A WEBVIEW to load before the flow is shown. */
    public boolean preloaded = false;
    /** Set once the WEBVIEW is preloaded. */
    public FlowWebView webView;
    /** Offset (px) of a positioned step from its target element. */
    public float offsetX = 0;
    public float offsetY = 0;

    public static class Action {
        public String type = "";
        /** "NONE" makes the tap a no-op. */
        public String target = "";
        public String screen = "";
        public String data = "";

        public Action() {
        }

        public Action(JSONObject json) {
            type = json.optString("type", "");
            target = json.optString("target", "");
            screen = json.optString("screen", "");
            data = json.optString("data", "");
        }
    }

    public static class Animation {
        public boolean useFontAssets = false;
        /** Null plays once. */
        public Boolean loop;
        public float speed = 1f;

        public Animation() {
        }

        public Animation(JSONObject json) {
            useFontAssets = json.optBoolean("useFontAssets", false);
            loop = json.has("loop") && !json.isNull("loop") ? json.optBoolean("loop") : null;
            speed = (float) json.optDouble("speed", 1);
        }
    }

    public static class Media {
        public boolean hidden = false;
        public String posterUrl = "";
        public String videoUrl = "";
        public String thumbnailUrl = "";
        public String imageUrl = "";
        public String subtitleUrls = "";
        public String captionUrls = "";

        public Media() {
        }

        public Media(JSONObject json) {
            hidden = json.optBoolean("hidden", false);
            posterUrl = json.optString("posterUrl", "");
            videoUrl = json.optString("videoUrl", "");
            thumbnailUrl = json.optString("thumbnailUrl", "");
            imageUrl = json.optString("imageUrl", "");
            subtitleUrls = json.optString("subtitleUrls", "");
            captionUrls = json.optString("captionUrls", "");
        }
    }

    public FlowElement() {
    }

    public FlowElement(JSONObject json) {
        type = json.optString("type", "");
        content = json.optString("content", "");
        JSONObject styleJson = json.optJSONObject("style");
        if (styleJson != null) style = new StudyStyle(styleJson);
        children = parseList(json.optJSONArray("children"));
        pages = parseList(json.optJSONArray("pages"));
        weight = (float) json.optDouble("weight", 0);
        width = (float) json.optDouble("width", 0);
        height = (float) json.optDouble("height", 0);
        padding = parseSides(json.optJSONArray("padding"));
        margin = parseSides(json.optJSONArray("margin"));
        alignment = json.optString("alignment", "");
        orientation = json.optString("orientation", "");
        distribution = json.optString("distribution", "");
        JSONObject actionJson = json.optJSONObject("action");
        if (actionJson != null) action = new Action(actionJson);
        JSONObject buttonActionJson = json.optJSONObject("buttonAction");
        if (buttonActionJson != null) buttonAction = new ButtonAction(buttonActionJson);
        JSONObject animationJson = json.optJSONObject("animation");
        if (animationJson != null) animation = new Animation(animationJson);
        JSONObject mediaJson = json.optJSONObject("media");
        if (mediaJson != null) media = new Media(mediaJson);
        JSONObject mediaUrlsJson = json.optJSONObject("mediaUrls");
        if (mediaUrlsJson != null) mediaUrls = new MediaUrls(mediaUrlsJson);
        JSONObject gridJson = json.optJSONObject("grid");
        if (gridJson != null) grid = new GridConfig(gridJson);
        JSONObject pairJson = json.optJSONObject("pairContent");
        if (pairJson != null) pairContent = new PairContent(pairJson);
        preloaded = json.optBoolean("preloaded", false);
        offsetX = (float) json.optDouble("offsetX", 0);
        offsetY = (float) json.optDouble("offsetY", 0);
    }

    /**
     * The nodes of a JSON array of nodes; null gives an empty list.
     */
    private static List<FlowElement> parseList(JSONArray array) {
        List<FlowElement> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject node = array.optJSONObject(i);
            if (node != null) list.add(new FlowElement(node));
        }
        return list;
    }

    static float[] parseSides(JSONArray array) {
        float[] sides = new float[4];
        if (array == null) return sides;
        for (int i = 0; i < 4 && i < array.length(); i++) {
            sides[i] = (float) array.optDouble(i, 0);
        }
        return sides;
    }
}
