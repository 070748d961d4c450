package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One term of a postfix filter expression: a PROPERTY test (propertyName, comparator, value) or an
 * OPERATOR (AND / OR). Evaluated terms use the type "Evaluated" with value "true" / "false".
 */
public class PropertyFilter {
    public String type;
    public String propertyName;
    public String comparator;
    public String operator;
    public String value;

    public PropertyFilter(String type, String propertyName, String comparator, String operator, String value, String propertyType) {
        this.type = type;
        this.propertyName = propertyName;
        this.comparator = comparator;
        this.operator = operator;
        this.value = value;
    }

    /**
     * Keeps the array order, which is the postfix order of the expression. A null array gives an
     * empty list; entries that are not objects are skipped.
     */
    public static List<PropertyFilter> fromJson(JSONArray filters) {
        List<PropertyFilter> list = new ArrayList<>();
        if (filters == null) return list;
        for (int i = 0; i < filters.length(); i++) {
            JSONObject f = filters.optJSONObject(i);
            if (f == null) continue;
            list.add(new PropertyFilter(
                    f.optString("type", ""),
                    StudyStyle.optString(f, "propertyName"),
                    StudyStyle.optString(f, "comparator"),
                    StudyStyle.optString(f, "operator"),
                    StudyStyle.optString(f, "value"),
                    null));
        }
        return list;
    }
}
