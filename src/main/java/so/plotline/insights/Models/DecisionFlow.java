package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.DataValidator;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AsyncTaskRunner;
import so.plotline.insights.Tasks.AttributesFetchTask;

/**
 * A campaign that can be triggered: a flow, a study or a journey. It is triggered by any of its
 * trigger events and is eligible while its conditions (postfix PropertyFilter JSON over the user's
 * attributes) hold.
 */
public class DecisionFlow {
    public String id = "";
    /** "FLOW", "STUDY" or "JOURNEY". */
    public String campaignType = "";
    public List<String> triggerEvents = new ArrayList<>();
    public boolean ignoresSessionLimit = false;
    public JSONArray conditions;
    /** Labels attached by the trigger response; sent with the campaign's internal events. */
    public JSONObject labels;

    public interface EligibilityCallback {
        void onResult(List<DecisionFlow> eligible, List<DecisionFlow> ineligible);
    }

    public DecisionFlow(JSONObject json, String defaultCampaignType) {
        this.id = json.optString("id", "");
        this.campaignType = json.optString("campaignType", defaultCampaignType);
        this.triggerEvents = toStringList(json.optJSONArray("triggerEvents"));
        this.ignoresSessionLimit = json.optBoolean("ignoresSessionLimit", false);
        this.conditions = json.optJSONArray("conditions");
        this.labels = json.optJSONObject("labels");
    }

    static List<String> toStringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            if (!array.isNull(i)) list.add(array.optString(i));
        }
        return list;
    }

    /**
     * Splits the campaigns into eligible and ineligible ones from the stored data, in the background,
     * and answers on the main thread. A campaign is eligible when it has no trigger events or one of
     * them has occurred (a row in the events table, or seen by the flow store in this process), and
     * its conditions hold against the stored attributes (null or empty conditions hold).
     */
    public static void checkEligibility(List<DecisionFlow> flows, EligibilityCallback callback) {
        final List<DecisionFlow> campaigns = new ArrayList<>(flows);
        Set<String> attributeNames = new HashSet<>();
        HashMap<String, Set<String>> eventNames = new HashMap<>();
        for (DecisionFlow campaign : campaigns) {
            for (PropertyFilter filter : PropertyFilter.fromJson(campaign.conditions)) {
                if ("PROPERTY".equals(filter.type) && filter.propertyName != null) {
                    attributeNames.add(filter.propertyName);
                }
            }
            for (String event : campaign.triggerEvents) {
                if (!eventNames.containsKey(event)) eventNames.put(event, new HashSet<>());
                eventNames.get(event).add(campaign.id);
            }
        }

        AsyncTaskRunner.execute(new AttributesFetchTask(new ArrayList<>(attributeNames), eventNames,
                (attributes, eventAttributes) -> {
                    JSONObject userAttributes = new JSONObject();
                    for (so.plotline.insights.Database.Campaign attribute : attributes) {
                        try {
                            if (attribute.attributeName != null) userAttributes.put(attribute.attributeName, attribute.attributeValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Set<String> seenEvents = Plotline.getInstance().getFlowStore().getProcessedEvents();
                    List<DecisionFlow> eligible = new ArrayList<>();
                    List<DecisionFlow> ineligible = new ArrayList<>();
                    for (DecisionFlow campaign : campaigns) {
                        if (campaign.isEligible(userAttributes, eventAttributes, seenEvents)) {
                            eligible.add(campaign);
                        } else {
                            ineligible.add(campaign);
                        }
                    }
                    callback.onResult(eligible, ineligible);
                }));
    }

    private boolean isEligible(JSONObject userAttributes, Map<String, ? extends Map<String, String>> storedEvents, Set<String> seenEvents) {
        if (!triggerEvents.isEmpty()) {
            boolean occurred = false;
            for (String event : triggerEvents) {
                if (storedEvents.containsKey(event) || seenEvents.contains(event)) {
                    occurred = true;
                    break;
                }
            }
            if (!occurred) return false;
        }
        if (conditions == null || conditions.length() == 0) return true;
        try {
            return DataValidator.holds(conditions, userAttributes);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
