package so.plotline.insights;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import so.plotline.insights.Network.EventTracker;

/**
 * Push notification hooks reached from campaign actions.
 */
public class PlotlinePush {

    public static final int PUSH_PERMISSION_REQUEST_CODE = 7201;

    /**
     * Asks for the notification permission (API 33+) and reports the state to the server:
     * "granted" when it is already held (always below API 33), "requested" when the system
     * prompt was asked for. A null activity does nothing.
     */
    public static void requestPushPermission(Activity activity) {
        if (activity == null) return;
        String permission = "granted";
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PUSH_PERMISSION_REQUEST_CODE);
            permission = "requested";
        }
        EventTracker.savePushPermission(permission);
    }

    /**
     * Opens the app's notification settings (API 26+), else the app details screen. A null
     * activity does nothing.
     */
    public static void redirectToSettings(Activity activity) {
        if (activity == null) return;
        Intent intent;
        if (Build.VERSION.SDK_INT >= 26) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        activity.startActivity(intent);
    }
}
