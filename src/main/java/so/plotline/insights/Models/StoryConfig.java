/*
 * Reads a stories widget's look from JSON. Each key that is missing falls back to zero, empty or
 * false, so a partial object still gives usable settings. The no-argument constructor keeps every
 * default. isValidUrl is a static check on URL text and does not read any instance field.
 */
package so.plotline.insights.Models;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Look of a stories widget and its story dialog. Sizes are in dp, colors hex. JSON keys are the
 * field names.
 */
public class StoryConfig {
    /** THUMBNAIL_TYPE_RECT for rectangular thumbnails; anything else gives round ones. */
    public String thumbnailType = "";
    public float thumbnailSize = 0;
    public float borderSize = 0;
    public float borderWidth = 0;
    public float itemSpacing = 0;
    public float rectThumbnailWidth = 0;
    public float rectThumbnailHeight = 0;
    public float rectCornerRadius = 0;
    public boolean showBorderImage = false;
    public String viewedBorderImageUrl = "";
    public String unviewedBorderImageUrl = "";
    public String viewedBorderColor = "";
    public String unviewedBorderColor = "";
    public String favouriteIconUrl = "";
    public float favouriteIconSize = 0;
    public StudyStyle titleStyle = new StudyStyle();
    public String closeIconUrl = "";
    /** Animation shown while a slide loads; empty for none. */
    public String loaderAnimation = "";
    public float loaderSize = 0;

    public StoryConfig() {
    }

    public StoryConfig(JSONObject json) {
        thumbnailType = json.optString("thumbnailType", "");
        // optDouble with a default of 0 turns a missing or non-numeric value into 0 instead of
        // throwing; the same holds for the other float fields.
        thumbnailSize = (float) json.optDouble("thumbnailSize", 0);
        borderSize = (float) json.optDouble("borderSize", 0);
        borderWidth = (float) json.optDouble("borderWidth", 0);
        itemSpacing = (float) json.optDouble("itemSpacing", 0);
        rectThumbnailWidth = (float) json.optDouble("rectThumbnailWidth", 0);
        rectThumbnailHeight = (float) json.optDouble("rectThumbnailHeight", 0);
        rectCornerRadius = (float) json.optDouble("rectCornerRadius", 0);
        showBorderImage = json.optBoolean("showBorderImage", false);
        viewedBorderImageUrl = json.optString("viewedBorderImageUrl", "");
        unviewedBorderImageUrl = json.optString("unviewedBorderImageUrl", "");
        viewedBorderColor = json.optString("viewedBorderColor", "");
        unviewedBorderColor = json.optString("unviewedBorderColor", "");
        favouriteIconUrl = json.optString("favouriteIconUrl", "");
        favouriteIconSize = (float) json.optDouble("favouriteIconSize", 0);
        // A missing or non-object titleStyle keeps the empty StudyStyle, so titleStyle is never
        // null after construction.
        JSONObject titleStyleJson = json.optJSONObject("titleStyle");
        if (titleStyleJson != null) titleStyle = new StudyStyle(titleStyleJson);
        closeIconUrl = json.optString("closeIconUrl", "");
        loaderAnimation = json.optString("loaderAnimation", "");
        loaderSize = (float) json.optDouble("loaderSize", 0);
    }

    /**
     * True for an http(s) URL with something after the scheme.
     */
    public static boolean isValidUrl(String url) {
        // Null gives false rather than throwing.
        if (url == null) return false;
        String lower = url.trim().toLowerCase(Locale.ROOT);
        return (lower.startsWith("http://") && lower.length() > "http://".length())
                || (lower.startsWith("https://") && lower.length() > "https://".length());
    }
}
