package so.plotline.insights.Models;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Journeys from the init config, by id, and the ids each trigger event reaches.
 */
public class JourneyStore {
    public Map<String, Journey> campaigns = new ConcurrentHashMap<>();
    public Map<String, Set<String>> eventCampaignIds = new ConcurrentHashMap<>();

    public void clear() {
        campaigns.clear();
        eventCampaignIds.clear();
    }

    /**
     * Entries that are not objects or have no id are skipped.
     */
    public void load(JSONArray journeys) {
        if (journeys == null) return;
        for (int i = 0; i < journeys.length(); i++) {
            JSONObject json = journeys.optJSONObject(i);
            if (json == null) continue;
            Journey journey = new Journey(json);
            if (journey.id.isEmpty()) continue;
            campaigns.put(journey.id, journey);
            for (String event : journey.triggerEvents) {
                eventCampaignIds.computeIfAbsent(event, k -> ConcurrentHashMap.newKeySet()).add(journey.id);
            }
        }
    }

    /**
     * Called when the trigger response enters the user into a journey. The journey's progress is
     * kept by the server, which sends its next flow along; locally the entry is only logged.
     */
    public void enterJourney(String journeyId) {
        DebugHelper.log("Entered journey: " + journeyId);
    }
}
