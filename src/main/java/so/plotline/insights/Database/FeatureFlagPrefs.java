/*
 * Keeps a map from flag id to string value in one private SharedPreferences file. saveFlags
 * replaces the whole set, getFlag reads one value with a fallback, and clearFlags empties the
 * file. A null context or any exception makes each method do nothing, or return the fallback in
 * getFlag's case.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class FeatureFlagPrefs {
    
    private static final String SHARED_PREF_NAME = "PlotlineFFSharedPrefs";
    
    public static void saveFlags(Context ctx, Map<String, String> map) {
        
        if (ctx == null || map == null) {
            return;
        }

        try {
            SharedPreferences.Editor editor = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();
            // clear and the puts go through the same editor, so ids missing from the new map are
            // removed. SharedPreferences applies clear before the puts.
            editor.clear();

            for(Map.Entry<String, String> entry : map.entrySet()) {
                // A null value acts as a removal for that key.
                editor.putString(entry.getKey(), entry.getValue());
            }

            // apply updates the in-memory copy at once and writes to disk later, so a getFlag call
            // right after sees the new values.
            editor.apply();
        } catch (Exception e) {}
    }

    public static String getFlag(Context ctx, String feature_flag_id, String fallback) {
        // A null id returns the fallback without touching preferences.
        if (ctx == null || feature_flag_id == null) {
            return fallback;
        }

        try {
            return ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).getString(feature_flag_id, fallback);
        } catch (Exception e) {
            return fallback;
        }
    }

    public static void clearFlags(Context ctx) {
        if (ctx == null) {
            return;
        }

        try {
            ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Exception e) {
        }
    }
}
