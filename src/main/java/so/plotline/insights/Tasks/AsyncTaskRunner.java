/*
 * Submits a task that takes no arguments to AsyncTask's shared thread-pool executor, so it can run
 * in parallel with other tasks; any failure to submit is logged or printed instead of being
 * thrown.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import so.plotline.insights.Helpers.DebugHelper;

public class AsyncTaskRunner  {
    public AsyncTaskRunner() {
    }

    public static <Result> void execute(AsyncTask<Void, Void, Result> task) {
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            DebugHelper.log("Task submission failed:" + e);
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }
}
