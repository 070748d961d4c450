package so.plotline.insights;

import android.content.Context;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Tasks.AsyncTaskRunner;
import so.plotline.insights.Tasks.SdkInitTask;

/**
 * Starts the init pipeline (SdkInitTask). The user id is already held by the IdentityManager.
 */
public class Init {

    public static void init(Context context, String apiKey, String userId) {
        try {
            AsyncTaskRunner.execute(new SdkInitTask(context, apiKey, Plotline.getInstance().getEndpoint()));
        } catch (Exception e) {
            DebugHelper.log("Init failed: " + e);
        }
    }
}
