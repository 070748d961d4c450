package so.plotline.insights.Database;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.PropertyFilterEvaluator;

/**
 * Checks conditions against the user's stored attributes, and holds the Gson setup for the
 * timestamp lists kept in the events table.
 */
public class DataValidator {
    public static final Gson gson = PrefsHelper.gson;

    /** Type of the JSON timestamp lists: List&lt;Long&gt;. */
    public static final Type listType = new TypeToken<List<Long>>() {}.getType();

    /**
     * Compares as numbers when both values are numbers, else as text. For example "10" is
     * greater than "9", while "b" is greater than "a".
     */
    public static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /**
     * conditions is a postfix list of property filters and operators. Null or empty conditions
     * are valid. Otherwise the filters are evaluated against the stored attributes (name to
     * value); a malformed list is not valid. Reads the database, so it runs off the main thread.
     */
    public static boolean isValid(JSONArray conditions) {
        if (conditions == null || conditions.length() == 0) return true;
        try {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < conditions.length(); i++) {
                JSONObject filter = conditions.optJSONObject(i);
                if (filter == null || !"PROPERTY".equals(filter.optString("type"))) continue;
                String name = filter.optString("propertyName", null);
                if (name != null && !names.contains(name)) names.add(name);
            }

            JSONObject attributes = new JSONObject();
            UserDatabase db = Plotline.getInstance().getDb();
            if (db != null && names.size() > 0) {
                for (Campaign attribute : db.attributeDao().getAttributes(names)) {
                    if (attribute.attributeName != null && attribute.attributeValue != null) {
                        attributes.put(attribute.attributeName, attribute.attributeValue);
                    }
                }
            }

            return holds(conditions, attributes);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Evaluates non-empty conditions against the given attributes (name to value). */
    public static boolean holds(JSONArray conditions, JSONObject attributes) throws Exception {
        JSONObject compositeEvent = new JSONObject();
        compositeEvent.put("type", "COMPOSITE_CODE_EVENT");
        compositeEvent.put("name", "");
        compositeEvent.put("propertyFilters", conditions);
        return PropertyFilterEvaluator.evaluateCompositeEvent(compositeEvent, attributes);
    }
}
