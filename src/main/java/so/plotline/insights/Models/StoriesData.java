package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stories of a widget ("storiesConfig" of the widget JSON): the stories, their look, and an
 * optional header element above them. With hasItemFilter, each story is shown only while its
 * condition holds. JSON keys are the field names.
 */
public class StoriesData {
    public boolean hasStories = false;
    public boolean hasItemFilter = false;
    public List<WidgetItem> stories = new ArrayList<>();
    public StoryConfig config = new StoryConfig();
    public Settings settings = new Settings();

    public static class Settings {
        /** Element tree shown above the stories; null for none. */
        public FlowElement headerContent;
        /** dp, in top, end, bottom, start order. */
        public float[] padding = new float[4];

        public Settings() {
        }

        public Settings(JSONObject json) {
            JSONObject header = json.optJSONObject("headerContent");
            if (header != null) headerContent = new FlowElement(header);
            padding = FlowElement.parseSides(json.optJSONArray("padding"));
        }
    }

    public StoriesData() {
    }

    public StoriesData(JSONObject json) {
        hasStories = json.optBoolean("hasStories", false);
        hasItemFilter = json.optBoolean("hasItemFilter", false);
        JSONArray storiesJson = json.optJSONArray("stories");
        if (storiesJson != null) {
            for (int i = 0; i < storiesJson.length(); i++) {
                JSONObject story = storiesJson.optJSONObject(i);
                if (story != null) stories.add(new WidgetItem(story));
            }
        }
        JSONObject configJson = json.optJSONObject("config");
        if (configJson != null) config = new StoryConfig(configJson);
        JSONObject settingsJson = json.optJSONObject("settings");
        if (settingsJson != null) settings = new Settings(settingsJson);
    }
}
