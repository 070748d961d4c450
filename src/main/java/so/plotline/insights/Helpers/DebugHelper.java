/*
 * Sends each message to Logcat at debug level, under the "Plotline" tag, only while the SDK's
 * debug flag is set.
 */
package so.plotline.insights.Helpers;

import android.util.Log;

import so.plotline.insights.Plotline;

/**
 * Debug logging, on only after Plotline.debug(true).
 */
public class DebugHelper {

    public static void log(String message) {
        if (Plotline.getInstance().getShouldEnableDebug()) {
            // String.valueOf logs a null message as the text "null".
            Log.d("Plotline", String.valueOf(message));
        }
    }
}
