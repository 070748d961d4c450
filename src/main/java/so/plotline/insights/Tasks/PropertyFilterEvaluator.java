/*
 * Decides which composite code events apply to a user by checking each event's property filters
 * against the user's properties. evaluateCompositeEvent turns each PROPERTY filter into a filter
 * of type Evaluated whose value is the text true or false. It keeps OPERATOR filters unchanged,
 * drops filters of any other type, and hands the resulting sequence to ExpressionEvaluator to
 * combine. filterCompositeEvents collects the names of the events that pass and skips any event
 * whose JSON cannot be read.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.DataValidator;
import so.plotline.insights.Helpers.ExpressionEvaluator;
import so.plotline.insights.Models.PropertyFilter;

public class PropertyFilterEvaluator {

    public static ArrayList<String> filterCompositeEvents(ArrayList<JSONObject> eventFilters, JSONObject userProperties) {
        ArrayList<String> filteredEventNames = new ArrayList<>();
        for (JSONObject eventFilter : eventFilters) {
            try {
                if (evaluateCompositeEvent(eventFilter, userProperties)) {
                    // The name is read only after the event passes, so a missing name throws only
                    // for a passing event, and that event is then left out.
                    filteredEventNames.add(eventFilter.getString("name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return filteredEventNames;
    }

    public static Boolean evaluateCompositeEvent(JSONObject eventFilter, JSONObject user_properties) throws JSONException {
        // Any type other than COMPOSITE_CODE_EVENT fails at once; a missing type or
        // propertyFilters key throws JSONException to the caller.
        if (!eventFilter.getString("type").equals("COMPOSITE_CODE_EVENT")) {
            return false;
        }
        JSONArray propertyFiltersJson = eventFilter.getJSONArray("propertyFilters");
        List<PropertyFilter> propertyFilters = PropertyFilter.fromJson(propertyFiltersJson);
        // An event with no filters has no conditions, so it passes.
        if (propertyFilters.size() == 0) {
            return true;
        }
        List<PropertyFilter> evaluatedPropertyFilters = new ArrayList<>();
        for (PropertyFilter propertyFilter : propertyFilters) {
            // A new filter is made for each input filter, and only its value is set, to the string
            // form of the boolean result.
            PropertyFilter evaluatedPropertyFilter = new PropertyFilter("Evaluated", null, null, null, null, null);
            switch (propertyFilter.type) {
                case "PROPERTY":
                    // A PROPERTY filter without a comparator fails the whole event at once, not
                    // just its own term.
                    if (propertyFilter.comparator == null) {
                        return false;
                    }
                    String propValue = null;
                    if (user_properties.has(propertyFilter.propertyName)) {
                        // getString turns numeric and boolean user properties into text, so every
                        // comparison below works on strings.
                        propValue = user_properties.getString(propertyFilter.propertyName);
                    }

                    switch (propertyFilter.comparator) {
                        case "EXISTS":
                            evaluatedPropertyFilter.value = String.valueOf(propValue != null);
                            break;
                        case "DOES_NOT_EXIST":
                            evaluatedPropertyFilter.value = String.valueOf(propValue == null);
                            break;
                        case "EQUALS":
                            // EQUALS is an exact, case-sensitive text match, so the property 10
                            // does not equal the filter value 10.0.
                            evaluatedPropertyFilter.value = String.valueOf(propValue != null && propValue.equals(propertyFilter.value));
                            break;
                        case "NOT_EQUALS":
                            // A missing property makes NOT_EQUALS false too, so EQUALS and
                            // NOT_EQUALS both fail when the property is absent.
                            evaluatedPropertyFilter.value = String.valueOf(propValue != null && !propValue.equals(propertyFilter.value));
                            break;
                        case "GREATER_THAN":
                            // Ordered comparisons are left to DataValidator.compare and are false
                            // whenever either side is missing.
                            evaluatedPropertyFilter.value = String.valueOf(propValue != null && propertyFilter.value != null && DataValidator.compare(propValue, propertyFilter.value) > 0);
                            break;
                        case "LESS_THAN":
                            evaluatedPropertyFilter.value = String.valueOf(propValue != null && propertyFilter.value != null && DataValidator.compare(propValue, propertyFilter.value) < 0);
                            break;
                        case "GREATER_THAN_OR_EQUALS":
                            evaluatedPropertyFilter.value = String.valueOf(propValue != null && propertyFilter.value != null && DataValidator.compare(propValue, propertyFilter.value) >= 0);
                            break;
                        case "LESS_THAN_OR_EQUALS":
                            evaluatedPropertyFilter.value = String.valueOf(propValue != null && propertyFilter.value != null && DataValidator.compare(propValue, propertyFilter.value) <= 0);
                            break;
                        case "CONTAINS":
                            // CONTAINS is a plain substring test; DOES_NOT_CONTAIN below is also
                            // false, not true, when either side is missing.
                            evaluatedPropertyFilter.value = String.valueOf(propValue != null && propertyFilter.value != null && propValue.contains(propertyFilter.value));
                            break;
                        case "DOES_NOT_CONTAIN":
                            evaluatedPropertyFilter.value = String.valueOf(propValue != null && propertyFilter.value != null && !propValue.contains(propertyFilter.value));
                            break;
                        case "IS_ONE_OF":
                            if (propertyFilter.value != null && propValue != null) {
                                // The options are split on commas without trimming: for the value
                                // "a, b" the options are "a" and " b", so the property "b" does
                                // not match.
                                List<String> options = Arrays.asList(propertyFilter.value.split(","));
                                evaluatedPropertyFilter.value = String.valueOf(propertyFilter.value != null && options.contains(propValue));
                            } else {
                                evaluatedPropertyFilter.value = String.valueOf(false);
                            }
                            break;
                        case "IS_NOT_ONE_OF":
                            if (propertyFilter.value != null && propValue != null) {
                                List<String> options = Arrays.asList(propertyFilter.value.split(","));
                                evaluatedPropertyFilter.value = String.valueOf(propertyFilter.value != null && !options.contains(propValue));
                            } else {
                                // Unlike IS_ONE_OF, a missing property or filter value makes
                                // IS_NOT_ONE_OF true.
                                evaluatedPropertyFilter.value = String.valueOf(true);
                            }
                            break;
                        case "REGEX_MATCH":
                            if (propertyFilter.value != null && propValue != null) {
                                try {
                                    Pattern pattern = Pattern.compile(propertyFilter.value);
                                    // matches() needs the whole property to match the pattern, so
                                    // the pattern ab fails on abc.
                                    evaluatedPropertyFilter.value = String.valueOf(pattern.matcher(propValue).matches());
                                } catch (Exception ex) {
                                    // An invalid pattern counts as no match instead of throwing
                                    // out of the evaluation.
                                    evaluatedPropertyFilter.value = String.valueOf(false);
                                }
                            } else {
                                evaluatedPropertyFilter.value = String.valueOf(false);
                            }
                            break;
                        default:
                            // An unknown comparator makes its term true, so it never blocks the
                            // event.
                            evaluatedPropertyFilter.value = String.valueOf(true);
                            break;
                    }
                    break;
                case "OPERATOR":
                    if (propertyFilter.operator == null) {
                        return false;
                    }
                    // Operators are passed on unchanged so ExpressionEvaluator can combine the
                    // terms around them; one with a null operator fails the event.
                    evaluatedPropertyFilters.add(propertyFilter);
                    continue;
                default:
                    // A filter of any other type is dropped and adds no term to the expression.
                    continue;
            }
            evaluatedPropertyFilters.add(evaluatedPropertyFilter);
        }
        // The list keeps the input order of terms and operators, which ExpressionEvaluator
        // combines into one result.
        return ExpressionEvaluator.evaluate(evaluatedPropertyFilters);
    }


}
