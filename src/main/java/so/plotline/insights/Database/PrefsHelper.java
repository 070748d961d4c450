/*
 * Stores small strings in one private SharedPreferences file, including a newest-first list of
 * notification ids saved as a JSON array under one key. addNotificationId reads the current list
 * through getNotificationIds, puts the new id at the front, trims the list to 15 and writes it
 * back as JSON. A null context or any thrown exception never reaches the caller: readers return an
 * empty list or the given default, and writers do nothing.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PrefsHelper {
    public static final Gson gson = new Gson();
    /**
     * The TypeToken keeps the generic type, so Gson builds a List of String from the stored JSON
     * array.
     */
    public static final Type stringListType = new TypeToken<List<String>>(){}.getType();

    public static void addNotificationId(Context context, String id) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences("PlotlineSharedPrefs", Context.MODE_PRIVATE);
            // Starts from the stored list, or from an empty list when nothing is stored or the
            // stored value cannot be read.
            List<String> ids = getNotificationIds(context);

            // Duplicates are not removed, so an id added twice takes two of the 15 slots.
            ids.add(0, id);

            // Keep only the 15 most recent ids
            while (ids.size() > 15) {
                // Example: 15 stored ids plus a new one make 16, so the last (oldest) id is
                // dropped and 15 remain.
                ids.remove(ids.size() - 1);
            }

            String json = gson.toJson(ids);
            // apply() commits to memory at once and writes to disk in the background, so a later
            // getNotificationIds call already sees the new list.
            prefs.edit().putString("notificationIds", json).apply();
        } catch (Exception e) {
            // ignored
        }
    }

    public static List<String> getNotificationIds(Context context) {
        if (context == null) {
            return new ArrayList<>();
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences("PlotlineSharedPrefs", Context.MODE_PRIVATE);
            String json = prefs.getString("notificationIds", null);
            if (json != null) {
                return gson.fromJson(json, stringListType);
            }
            return new ArrayList<>();
        } catch (Exception e) {
            // Unparseable JSON gives an empty list, so the next addNotificationId overwrites the
            // stored value with a list holding only the new id.
            return new ArrayList<>();
        }
    }

    // Global utils
    public static String getString(Context context, String key, String defaultValue) {
        try {
            // A null key or context falls back to the default without touching storage.
            if (context == null || key == null) {
                return defaultValue;
            }
            SharedPreferences prefs = context.getSharedPreferences("PlotlineSharedPrefs", Context.MODE_PRIVATE);
            return prefs.getString(key, defaultValue);
        }catch (Exception e){
            // ignored
        }
        return defaultValue;
    }

    public static void putString(Context context, String key, String value) {
        try {
            // A null value is not stored, so the existing entry for that key stays unchanged.
            if (context == null || key == null || value == null) {
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences("PlotlineSharedPrefs", Context.MODE_PRIVATE);
            prefs.edit().putString(key, value).apply();
        } catch (Exception e) {
            // ignored
        }
    }
}
