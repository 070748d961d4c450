package so.plotline.insights;

import org.json.JSONObject;

import so.plotline.insights.Database.AttributeUploadTask;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Tasks.AsyncTaskRunner;

/**
 * Sets user attributes through AttributeUploadTask. The task is built on the caller's thread,
 * which is where attribute monitors are told.
 */
public class Identify {

    public static void identifyUser(JSONObject attributes) {
        try {
            AsyncTaskRunner.execute(new AttributeUploadTask(attributes));
        } catch (Exception e) {
            DebugHelper.log("Identify failed: " + e);
        }
    }
}
