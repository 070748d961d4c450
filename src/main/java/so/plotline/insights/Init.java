package so.plotline.insights;

import android.content.Context;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Tasks.AsyncTaskRunner;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.SdkInitTask;

/**
 * Starts the init pipeline (SdkInitTask). The user id is already held by the IdentityManager.
 */
public class Init {

    public static void init(Context context, String apiKey, String userId) {
        try {
            Plotline plotline = Plotline.getInstance();
            // After logout the uploader and decision task are shut down but still set; dropping
            // them lets SdkInitTask create working ones.
            EventsBatchUploader uploader = plotline.getEventsBatchUploader();
            if (uploader != null && (uploader.scheduler.isShutdown() || uploader.executor.isShutdown())) {
                plotline.setEventsBatchUploader(null);
            }
            DecisionTask decisionTask = plotline.getDecisionTask();
            if (decisionTask != null && decisionTask.executor.isShutdown()) {
                plotline.setDecisionScheduler(null);
            }
            AsyncTaskRunner.execute(new SdkInitTask(context, apiKey, plotline.getEndpoint()));
        } catch (Exception e) {
            DebugHelper.log("Init failed: " + e);
        }
    }
}
