package so.plotline.insights.Models;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Studies from the init config, by id, and the ids each trigger event reaches.
 */
public class StudyStore {
    public Map<String, StudyState> campaigns = new ConcurrentHashMap<>();
    public Map<String, Set<String>> eventCampaignIds = new ConcurrentHashMap<>();

    public void clear() {
        campaigns.clear();
        eventCampaignIds.clear();
    }

    /**
     * Entries that are not objects or have no id are skipped.
     */
    public void load(JSONArray studies) {
        if (studies == null) return;
        for (int i = 0; i < studies.length(); i++) {
            JSONObject json = studies.optJSONObject(i);
            if (json == null) continue;
            StudyState study = new StudyState(json);
            if (study.id.isEmpty()) continue;
            campaigns.put(study.id, study);
            for (String event : study.triggerEvents) {
                eventCampaignIds.computeIfAbsent(event, k -> ConcurrentHashMap.newKeySet()).add(study.id);
            }
        }
    }
}
