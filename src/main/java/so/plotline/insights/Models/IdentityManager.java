package so.plotline.insights.Models;

import android.content.Context;

import so.plotline.insights.Database.PrefsHelper;

/**
 * Holds the current user id and keeps it in the "PlotlineSharedPrefs" preferences (key "userId").
 * An empty id falls back to the stored "deviceId" (anonymous users), then to the stored user id.
 */
public class IdentityManager {
    private static final String USER_ID_KEY = "userId";

    public String userId = "";

    /**
     * The id is kept in memory even when context is null; it is then stored by syncIdentity.
     */
    public void setUserId(Context context, String uid) {
        if (uid == null || uid.isEmpty()) {
            uid = PrefsHelper.getString(context, "deviceId", "");
            if (uid == null || uid.isEmpty()) {
                uid = PrefsHelper.getString(context, USER_ID_KEY, "");
            }
        }
        this.userId = uid != null ? uid : "";
        if (!this.userId.isEmpty()) PrefsHelper.putString(context, USER_ID_KEY, this.userId);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Forgets the user id in memory and in preferences (logout).
     */
    public void clearUserId(Context context) {
        this.userId = "";
        if (context == null) return;
        try {
            context.getSharedPreferences("PlotlineSharedPrefs", Context.MODE_PRIVATE).edit().remove(USER_ID_KEY).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after init: an id set without a context is written to preferences, and an empty id is
     * restored from them.
     */
    public void syncIdentity(Context context) {
        if (context == null) return;
        if (userId == null || userId.isEmpty()) {
            userId = PrefsHelper.getString(context, USER_ID_KEY, "");
        } else if (!userId.equals(PrefsHelper.getString(context, USER_ID_KEY, ""))) {
            PrefsHelper.putString(context, USER_ID_KEY, userId);
        }
    }
}
