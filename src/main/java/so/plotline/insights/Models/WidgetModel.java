package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A widget of the init config ("widgets") or of "updatedWidgets": a DEFAULT widget renders its
 * campaign, a STORIES widget its stories. widgetKey is the elementId of the PlotlineWidget it
 * fills. JSON keys are the field names; missing keys keep the defaults, so a partial object never
 * throws.
 */
public class WidgetModel {
    public String widgetId = "";
    public String widgetKey = "";
    /** DEFAULT or STORIES. */
    public String type = "";
    /** Null when the widget has none. */
    public Campaign campaign;
    public StoriesData storiesConfig = new StoriesData();
    public boolean isRemote = false;
    /** How long (ms) the stored widget stays usable; without the key it does not expire. */
    public long expiryMillis = Long.MAX_VALUE;
    /** PropertyFilter JSON objects in postfix order; null or empty = always shown. */
    public JSONArray conditions;
    public boolean hidden = false;
    public Preload preload;
    public Config config = new Config();
    /** Height (dp) kept free while the widget loads. */
    public double height = 0;
    /** Animation shown while the widget loads. */
    public String placeholderAnimation = "";
    /** Sent back with the widget's show and click events. */
    public JSONObject properties;
    public boolean autoRefresh = false;
    /** ms. */
    public int refreshInterval = 0;

    public static class Preload {
        public boolean enabled = false;

        public Preload(JSONObject json) {
            enabled = json.optBoolean("enabled", false);
        }
    }

    public static class Config {
        public boolean onboarding = false;

        public Config() {
        }

        public Config(JSONObject json) {
            onboarding = json.optBoolean("onboarding", false);
        }
    }

    public WidgetModel(JSONObject json) {
        widgetId = json.optString("widgetId", "");
        widgetKey = json.optString("widgetKey", "");
        type = json.optString("type", "");
        JSONObject campaignJson = json.optJSONObject("campaign");
        if (campaignJson != null) campaign = new Campaign(campaignJson);
        JSONObject storiesJson = json.optJSONObject("storiesConfig");
        if (storiesJson != null) storiesConfig = new StoriesData(storiesJson);
        isRemote = json.optBoolean("isRemote", false);
        expiryMillis = json.optLong("expiryMillis", Long.MAX_VALUE);
        conditions = json.optJSONArray("conditions");
        hidden = json.optBoolean("hidden", false);
        JSONObject preloadJson = json.optJSONObject("preload");
        if (preloadJson != null) preload = new Preload(preloadJson);
        JSONObject configJson = json.optJSONObject("config");
        if (configJson != null) config = new Config(configJson);
        height = json.optDouble("height", 0);
        placeholderAnimation = json.optString("placeholderAnimation", "");
        properties = json.optJSONObject("properties");
        autoRefresh = json.optBoolean("autoRefresh", false);
        refreshInterval = json.optInt("refreshInterval", 0);
    }
}
