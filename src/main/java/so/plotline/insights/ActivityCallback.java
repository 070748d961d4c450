package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.DebugHelper;

/**
 * Follows the app's activities: keeps the current one (weakly), runs the resume and pause
 * callbacks registered by video views, and re-shows the capture button in test-user mode.
 */
public class ActivityCallback implements Application.ActivityLifecycleCallbacks {

    public WeakReference<Activity> currentActivity;
    public final List<WeakReference<Runnable>> resumeCallbacks = new CopyOnWriteArrayList<>();
    public final List<WeakReference<Runnable>> pauseCallbacks = new CopyOnWriteArrayList<>();

    public Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * The fragments of the current activity's support fragment manager; empty when there is none.
     */
    public List<Fragment> getCurrentFragments() {
        Activity activity = getCurrentActivity();
        if (activity instanceof FragmentActivity) {
            try {
                return new ArrayList<>(((FragmentActivity) activity).getSupportFragmentManager().getFragments());
            } catch (Exception e) {
                DebugHelper.log("Fragments unavailable: " + e);
            }
        }
        return new ArrayList<>();
    }

    public void addResumeCallback(WeakReference<Runnable> callback) {
        resumeCallbacks.add(callback);
    }

    public void addPauseCallback(WeakReference<Runnable> callback) {
        pauseCallbacks.add(callback);
    }

    public void removeResumeCallback(WeakReference<Runnable> callback) {
        resumeCallbacks.remove(callback);
    }

    public void removePauseCallback(WeakReference<Runnable> callback) {
        pauseCallbacks.remove(callback);
    }

    /**
     * Runs every live callback and drops the cleared ones.
     */
    private static void run(List<WeakReference<Runnable>> callbacks) {
        for (WeakReference<Runnable> ref : callbacks) {
            Runnable runnable = ref.get();
            if (runnable == null) {
                callbacks.remove(ref);
                continue;
            }
            try {
                runnable.run();
            } catch (Exception e) {
                DebugHelper.log("Lifecycle callback failed: " + e);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setCurrentActivity(activity);
        run(resumeCallbacks);
        DataRegistry.showCaptureButton(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        run(pauseCallbacks);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (getCurrentActivity() == activity) {
            currentActivity = null;
        }
    }

    /**
     * Closes whatever campaign is on screen (study dialog or flow step) and forgets it, so no
     * study counts as shown. Runs on the main thread; called from elsewhere it is posted there.
     */
    public static void dismissStudy() {
        close(true);
    }

    /**
     * Closes the shown flow step and forgets it. A shown study dialog stays. Runs on the main
     * thread.
     */
    public static void exitFlows() {
        close(false);
    }

    private static void close(boolean withStudy) {
        Analytics.runOnMain(() -> {
            try {
                DataRegistry registry = DataRegistry.getInstance();
                Dialog dialog = registry.getStudyDialog();
                if (withStudy && dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                DataRegistry.StepController controller = registry.stepController;
                if (controller != null && controller.isShowing()) {
                    String flowId = registry.activeCampaign != null ? registry.activeCampaign.flowId : null;
                    controller.dismiss(flowId, null, null, null, null, true, true);
                }
                registry.clear();
                if (!withStudy) registry.setStudyDialog(dialog);
                if (dialog == null || !dialog.isShowing()) {
                    Plotline.getInstance().setStudyShown(false);
                }
            } catch (Exception e) {
                DebugHelper.log("Closing the shown campaign failed: " + e);
            }
        });
    }
}
