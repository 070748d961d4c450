/*
 * Checks PropertyFilterEvaluator.filterCompositeEvents, which receives composite code event
 * definitions and one event's properties and returns the names of the definitions that match, in
 * input order. property, operator and composite build those definitions; an operator comes after
 * the two terms it joins.
 */
package so.plotline.insights.Tasks;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Composite code events: which derived names an event's properties produce. */
@RunWith(RobolectricTestRunner.class)
public class PropertyFilterEvaluatorTest {

    private static JSONObject property(String name, String comparator, String value) throws Exception {
        return new JSONObject().put("type", "PROPERTY").put("propertyName", name).put("comparator", comparator).put("value", value);
    }

    private static JSONObject operator(String op) throws Exception {
        return new JSONObject().put("type", "OPERATOR").put("operator", op);
    }

    private static JSONObject composite(String name, JSONObject... filters) throws Exception {
        // Every composite here is attached to the code event "buy".
        return new JSONObject().put("codeEventName", "buy").put("name", name).put("type", "COMPOSITE_CODE_EVENT")
                .put("propertyFilters", new JSONArray(Arrays.asList(filters)));
    }

    @Test
    public void numbersCompareByValueAndPostfixOperatorsCombineTerms() throws Exception {
        ArrayList<JSONObject> filters = new ArrayList<>(Arrays.asList(
                composite("big_buy", property("amt", "GREATER_THAN", "1000")),
                composite("cheap_or_shoes", property("amt", "LESS_THAN", "300"), property("sku", "EQUALS", "shoes"), operator("OR")),
                composite("cheap_and_shoes", property("amt", "LESS_THAN", "300"), property("sku", "EQUALS", "shoes"), operator("AND")),
                composite("any_buy"),
                composite("no_coupon", property("coupon", "DOES_NOT_EXIST", null))));
        // With amt 200 and sku hat: 200 > 1000 is false; 200 < 300 OR sku=shoes is true; the AND
        // form is false; any_buy has no filters and matches; coupon is absent, so no_coupon
        // matches.
        JSONObject props = new JSONObject().put("amt", 200).put("sku", "hat");

        // "200" > "1000" as text, but not as a number.
        assertEquals(Arrays.asList("cheap_or_shoes", "any_buy", "no_coupon"),
                PropertyFilterEvaluator.filterCompositeEvents(filters, props));
    }

    @Test
    public void missingComparatorOrWrongTypeNeverMatches() throws Exception {
        JSONObject noComparator = composite("x", new JSONObject().put("type", "PROPERTY").put("propertyName", "amt"));
        // Has no filters, like any_buy, but its type is not COMPOSITE_CODE_EVENT, so it is still
        // left out.
        JSONObject otherType = composite("y").put("type", "PAGE_EVENT");
        ArrayList<JSONObject> filters = new ArrayList<>(Arrays.asList(noComparator, otherType));
        assertEquals(new ArrayList<String>(), PropertyFilterEvaluator.filterCompositeEvents(filters, new JSONObject().put("amt", 5)));
    }
}
