package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One story of a stories widget: its thumbnail, title and slides, shown only while its condition
 * (PropertyFilter JSON objects in postfix order; null or empty = always) holds. JSON keys are the
 * field names.
 */
public class WidgetItem {
    public String id = "";
    public String title = "";
    public String thumbnailUrl = "";
    public String backgroundImageUrl = "";
    public boolean isFavourite = false;
    public List<SlideModel> slides = new ArrayList<>();
    public JSONArray condition;

    public WidgetItem(JSONObject json) {
        id = json.optString("id", "");
        title = json.optString("title", "");
        thumbnailUrl = json.optString("thumbnailUrl", "");
        backgroundImageUrl = json.optString("backgroundImageUrl", "");
        isFavourite = json.optBoolean("isFavourite", false);
        JSONArray slidesJson = json.optJSONArray("slides");
        if (slidesJson != null) {
            for (int i = 0; i < slidesJson.length(); i++) {
                JSONObject slide = slidesJson.optJSONObject(i);
                if (slide != null) slides.add(new SlideModel(slide));
            }
        }
        condition = json.optJSONArray("condition");
    }
}
