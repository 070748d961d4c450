package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Listeners.FeatureFlagsLoadedListener;
import so.plotline.insights.Models.FeatureFlag;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Plotline;

/**
 * Processes a JSON array of feature flags. doInBackground parses and filters the flags, caches the
 * target-group flags by key in FeatureFlagPrefs, compares each non-excluded flag with its stored
 * entity, inserts or updates it, and reports the changed flags and a key map to EventTracker.
 * onPostExecute then runs on the main thread. It calls and clears the registered loaded listeners
 * and marks flags as loaded, even when the background work failed, because doInBackground catches
 * every exception.
 */
public class FeatureFlagsTask extends AsyncTask<Void, Void, Void> {
    public final Context context;
    public final JSONArray flagsArray;

    /**
     * Returns true only when all five fields are non-null on both sides and match, so a flag with
     * any null field counts as changed on every run.
     */
    public Boolean isSameFlags(FeatureFlagEntity entity, FeatureFlag flag) {
        if (entity.inTargetGroup == null || entity.key == null || entity.experimentType == null || entity.variantId == null || entity.payload == null) return false;
        if (flag.inTargetGroup == null || flag.key == null || flag.experimentType == null || flag.variantId == null || flag.payload == null) return false;

        if (entity.inTargetGroup != flag.inTargetGroup) return false;
        if (!entity.key.equals(flag.key)) return false;
        if (!entity.experimentType.equals(flag.experimentType)) return false;
        if (!entity.variantId.equals(flag.variantId)) return false;
        if (!entity.payload.equals(flag.payload)) return false;

        return true;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        try {
            // Each listener is guarded on its own so the rest still run. The list is then cleared
            // so each listener fires once, and only then is the loaded state set.
            for (FeatureFlagsLoadedListener listener: Plotline.getInstance().getFeatureFlagsLoadedListeners()) {
                try {
                    listener.onLoaded();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Plotline.getInstance().clearFeatureFlagsLoadedListeners();

            Plotline.getInstance().setIsFeatureFlagsLoaded(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            List<FeatureFlag> features = new ArrayList<>();
            Set<String> targetGroupKeys = new HashSet<>();
            for (int i = 0; i < flagsArray.length(); i++) {
                try {
                    FeatureFlag featureFlag = new FeatureFlag(flagsArray.getJSONObject(i));
                    // Drops flags with a null or empty id, null conditions, or a key already
                    // claimed by an earlier target-group flag. For example, with target-group
                    // flags x then x, only the first is kept, and a control flag x after them is
                    // also dropped.
                    if (featureFlag.id == null || featureFlag.conditions == null || featureFlag.id.equals("") || targetGroupKeys.contains(featureFlag.key)) continue;
                    // Flags whose conditions fail DataValidator are dropped before they are
                    // cached, stored or reported.
                    if (!DataValidator.isValid(featureFlag.conditions)) continue;

                    // A null inTargetGroup throws on unboxing here, and the per-item catch drops
                    // that flag.
                    if (!featureFlag.inTargetGroup) {
                        features.add(featureFlag);
                        continue;
                    }

                    features.add(featureFlag);
                    // Only target-group flags reserve their key; control flags never block later
                    // flags with the same key.
                    targetGroupKeys.add(featureFlag.key);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            JSONObject featureFlagKeysJson = new JSONObject();
            JSONArray controlGroupIds = new JSONArray();
            Map<String, String> flagsToCache = new HashMap<>();
            for (FeatureFlag feature: features) {
                // Control-group flags contribute only their id to the plotlineControlFlags array;
                // target-group flags map their key to toString().
                if (!feature.inTargetGroup) {
                    controlGroupIds.put(feature.id);
                    continue;
                }

                featureFlagKeysJson.put(feature.key, feature.toString());
                flagsToCache.put(feature.key, feature.toString());
            }
            // The cache holds only target-group flags and is written before any database work, so
            // it is saved even if the steps below fail.
            FeatureFlagPrefs.saveFlags(context, flagsToCache);

            featureFlagKeysJson.put("plotlineControlFlags", controlGroupIds);

            JSONArray changedFlags = new JSONArray();
            // If getDb() returns null, the outer catch ends the task here, after caching and
            // before any flag is stored or tracked.
            FeatureFlagDao dao = Plotline.getInstance().getDb().featureFlagDao();
            for (FeatureFlag flag: features) {
                // Excluded flags are neither stored nor reported as changed, but they still appear
                // in the key map and the cache.
                if (flag.excluded) continue;

                FeatureFlagEntity entity = dao.findFlag(flag.id);
                // A flag id never seen before is reported as changed and stored as a new entity.
                if (entity == null) {
                    changedFlags.put(flag.toJson());
                    FeatureFlagEntity newEntity = new FeatureFlagEntity();
                    newEntity.featureFlagId = flag.id;
                    newEntity.inTargetGroup = flag.inTargetGroup;
                    newEntity.key = flag.key;
                    newEntity.variantId = flag.variantId;
                    newEntity.experimentType = flag.experimentType;
                    newEntity.payload = flag.payload;
                    dao.insert(new FeatureFlagEntity[] { newEntity });
                    continue;
                }

                // A flag identical to its stored entity is skipped; any difference reports it and
                // overwrites the stored fields.
                if (isSameFlags(entity, flag)) continue;

                changedFlags.put(flag.toJson());
                dao.updateFlag(flag.id, flag.key, flag.inTargetGroup, flag.experimentType, flag.variantId, flag.payload);
            }
            // Tracking is called even when no flag changed, with an empty changed array.
            EventTracker.trackFeatureFlags(changedFlags, featureFlagKeysJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public FeatureFlagsTask(Context context, JSONArray flagsArray) {
        // The application context is kept, so the task does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.flagsArray = flagsArray;

    }
}
