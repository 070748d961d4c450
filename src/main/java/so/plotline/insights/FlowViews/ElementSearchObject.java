/*
 * Describes one element that a flow waits for: its flow, page, fragment and element ids, an
 * optional margin filter and selector, and two flags, isActiveFlow and repeatTrigger. getSearchId
 * joins the identifying fields with colons into one key. toJSON and the JSONObject constructor
 * convert a subset of the fields to and from JSON.
 */
package so.plotline.insights.FlowViews;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Models.ClientElementSelector;

public class ElementSearchObject {

    public ClientElementSelector clientElementSelector;

    public ElementSearchObject(String flowId,
                             String clientPageId,
                             String clientFragmentId,
                             String clientElementId,
                             JSONArray marginFilter,
                             ClientElementSelector selector) {

        this.flowId = flowId;
        this.clientPageId = clientPageId;
        this.clientFragmentId = clientFragmentId;
        this.clientElementId = clientElementId;
        this.marginFilter = marginFilter;

        this.clientElementSelector = selector;
    }

    public String flowId;
    public String clientPageId;
    public String clientFragmentId;
    public String clientElementId;
    public JSONArray marginFilter;
    public boolean isActiveFlow = false;
    public boolean repeatTrigger = false;

    public boolean getActiveFlow() {
        return this.isActiveFlow;
    }

    public boolean getRepeatTrigger() {
        return this.repeatTrigger;
    }

    public String getSearchId() {
        String id;
        // Example: flow "f1", page "p", fragment "fr" and element "e" with no valid selector give
        // "f1:p:fr:e". With a valid selector, its text, type and query take the element id's
        // place. A null field appears as "null" in the key.
        if (!ClientElementSelector.isValid(this.clientElementSelector)) {
            id = this.flowId + ":" + this.clientPageId + ":" + this.clientFragmentId + ":" + this.clientElementId;
        } else {
            id = this.flowId + ":" + this.clientPageId + ":" + this.clientFragmentId + ":" + this.clientElementSelector.text + ":" + this.clientElementSelector.type + ":" + this.clientElementSelector.query;
        }
        return id;
    }

    public void setActiveFlow(boolean flow) {
        this.isActiveFlow = flow;
    }
    public void setRepeatTrigger(boolean trigger) {
        this.repeatTrigger = trigger;
    }

    /**
     * The selector and repeatTrigger are not written out, so an object rebuilt from this JSON has
     * a null selector and repeatTrigger false. org.json's put with a null value removes the key,
     * so a null marginFilter leaves no "marginFilter" entry.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("flowId", this.flowId);
            jsonObject.put("clientPageId", this.clientPageId);
            jsonObject.put("clientFragmentId", this.clientFragmentId);
            jsonObject.put("clientElementId", this.clientElementId);
            jsonObject.put("isActiveFlow", this.isActiveFlow);
            jsonObject.put("marginFilter", this.marginFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * getString and getBoolean throw when a key is missing. Fields read before the failure stay
     * set, later fields keep their defaults, and the exception is printed, not rethrown.
     */
    public ElementSearchObject(JSONObject jsonObject) {
        try {
            this.flowId = jsonObject.getString("flowId");
            this.clientPageId = jsonObject.getString("clientPageId");
            this.clientFragmentId = jsonObject.getString("clientFragmentId");
            this.clientElementId = jsonObject.getString("clientElementId");
            this.isActiveFlow = jsonObject.getBoolean("isActiveFlow");
            // Read only when the key is present, so JSON without a margin filter leaves
            // marginFilter null.
            if (jsonObject.has("marginFilter")) {
                this.marginFilter = jsonObject.getJSONArray("marginFilter");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
