package so.plotline.insights.Models;

import android.content.Context;

import org.json.JSONObject;

import so.plotline.insights.Database.FeatureFlagPrefs;
import so.plotline.insights.Plotline;

/**
 * Reads the feature flags cached by the flags loader: one FeatureFlag JSON text per flag key, only
 * for flags in the target group.
 */
public class FeatureFlagStore {
    public Context context;

    public FeatureFlagStore(Context appContext) {
        this.context = appContext;
    }

    /**
     * The stored flag text for the key, or null when there is no such flag or no store yet.
     */
    public static String getFeatureFlag(String key) {
        FeatureFlagStore store = Plotline.getInstance().getFeatureFlagStore();
        if (store == null || key == null) return null;
        return FeatureFlagPrefs.getFlag(store.context, key, null);
    }

    public static String getFeatureFlagPayload(String key) {
        FeatureFlag flag = readFlag(key);
        return flag != null ? flag.payload : null;
    }

    /**
     * True when the flag is stored and in its target group; false otherwise.
     */
    public static Boolean isFeatureEnabled(String key) {
        FeatureFlag flag = readFlag(key);
        return flag != null && Boolean.TRUE.equals(flag.inTargetGroup);
    }

    private static FeatureFlag readFlag(String key) {
        String text = getFeatureFlag(key);
        if (text == null) return null;
        try {
            return new FeatureFlag(new JSONObject(text));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
