package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Text and box styling of a flow element or of the study texts (productColors "studyTitleStyle",
 * "studyDescriptionStyle", "studyOptionStyle", "studyButtonStyle"). JSON keys are the field names.
 * Boxed fields are null when not set; colors are hex strings.
 */
public class StudyStyle implements Cloneable {
    public String backgroundColor = "";
    public String textColor = "";
    public String strokeColor;
    public Integer strokeWidth;
    public Integer cornerRadius;
    public int maxLines = 0;
    public Float fontSize;
    public Float letterSpacing;
    /** "BOLD", "ITALIC", "UNDERLINE", "STRIKETHROUGH". */
    public List<String> textStyles = new ArrayList<>();
    public String fontName = "";
    public String textPrefix = "";
    public boolean useCustomButton = false;
    /** Background of a container: an image, or an animation when imageType is "LOTTIE". */
    public String imageUrl = "";
    public String imageType = "";
    /** Option colors; null falls back to the theme colors. */
    public String color;
    public String selectedBackgroundColor;
    public String selectedTextColor;

    public StudyStyle() {
    }

    public StudyStyle(JSONObject json) {
        backgroundColor = json.optString("backgroundColor", "");
        textColor = json.optString("textColor", "");
        strokeColor = optString(json, "strokeColor");
        strokeWidth = optInteger(json, "strokeWidth");
        cornerRadius = optInteger(json, "cornerRadius");
        maxLines = json.optInt("maxLines", 0);
        fontSize = optFloat(json, "fontSize");
        letterSpacing = optFloat(json, "letterSpacing");
        textStyles = DecisionFlow.toStringList(json.optJSONArray("textStyles"));
        fontName = json.optString("fontName", "");
        textPrefix = json.optString("textPrefix", "");
        useCustomButton = json.optBoolean("useCustomButton", false);
        imageUrl = json.optString("imageUrl", "");
        imageType = json.optString("imageType", "");
        color = optString(json, "color");
        selectedBackgroundColor = optString(json, "selectedBackgroundColor");
        selectedTextColor = optString(json, "selectedTextColor");
    }

    /**
     * The background image of the style: empty when it has none.
     */
    public Collection<String> imageKeys() {
        if (imageUrl == null || imageUrl.isEmpty()) return Collections.emptyList();
        return Collections.singletonList(imageUrl);
    }

    /**
     * A copy whose textStyles list is its own, so the copy can be changed without touching this
     * style.
     */
    @Override
    public StudyStyle clone() {
        try {
            StudyStyle copy = (StudyStyle) super.clone();
            copy.textStyles = new ArrayList<>(textStyles);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Null when the key is absent or JSON null; other values as text (numbers, booleans too). */
    static String optString(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
    }

    static Integer optInteger(JSONObject json, String key) {
        if (!json.has(key) || json.isNull(key)) return null;
        double value = json.optDouble(key, Double.NaN);
        return Double.isNaN(value) ? null : (int) value;
    }

    static Float optFloat(JSONObject json, String key) {
        if (!json.has(key) || json.isNull(key)) return null;
        double value = json.optDouble(key, Double.NaN);
        return Double.isNaN(value) ? null : (float) value;
    }
}
