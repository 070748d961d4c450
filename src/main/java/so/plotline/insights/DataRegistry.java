package so.plotline.insights;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.CallbackRegistry;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Modal.FloatingButtonDialog;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Tasks.AsyncTaskRunner;
import so.plotline.insights.Tasks.ScreenshotTask;

/**
 * What is on screen now: the shown flow step or study campaign, the rect a positioned step was
 * shown at, the controller that can close the step, and the shown study dialog. Also finds
 * target views and runs page capture for test users.
 */
public class DataRegistry {

    public static DataRegistry instance;

    /** The flow step or study campaign on screen. */
    public Campaign activeCampaign;
    /** Where the positioned step was shown. */
    public RectF stepRect;
    /** Closes the shown flow step. */
    public StepController stepController;
    /** The shown study dialog, held weakly. */
    public WeakReference<Dialog> studyDialog;

    public static DataRegistry getInstance() {
        if (instance == null) {
            instance = new DataRegistry();
        }
        return instance;
    }

    /**
     * Receives a campaign action: (id, type, target, screen, data, dismiss, isClose).
     */
    public interface ActionHandler {
        void onAction(String id, String type, String target, String screen, String data, boolean dismiss, boolean isClose);
    }

    /**
     * Controls the shown flow step. dismiss takes the same arguments as ActionHandler.onAction.
     */
    public interface StepController {
        boolean isShowing();

        void dismiss(String flowId, String a, String b, String c, String d, boolean e, boolean f);
    }

    /**
     * Told synchronously when the current page changes.
     */
    public interface PageListener {
        void onPageChanged(String page);
    }

    /**
     * Forgets the shown campaign, its rect, its controller and the shown study dialog.
     */
    public void clear() {
        activeCampaign = null;
        stepRect = null;
        stepController = null;
        studyDialog = null;
    }

    public void setStudyDialog(Dialog dialog) {
        studyDialog = dialog != null ? new WeakReference<>(dialog) : null;
    }

    public Dialog getStudyDialog() {
        return studyDialog != null ? studyDialog.get() : null;
    }

    /**
     * Finds the native view for a target element, or null.
     *
     * <p>The search root is the top DialogFragment when one is shown, else the visible fragment
     * whose class simple name is clientFragmentId (when given), else the activity's content view.
     * A given clientFragmentId that matches neither gives null.</p>
     *
     * <p>With a valid selector a view matches when one of its classes' simple names contains the
     * selector type (ignoring case), its text or content description equals the selector text
     * (when given), and its element id, content description or tag equals the selector query
     * (when given). Otherwise a view matches when its element id (Analytics.getElementId) is
     * clientElementId. A shown match is preferred over a hidden one.</p>
     */
    public static View findView(Activity activity, String clientFragmentId, String clientElementId, ClientElementSelector selector) {
        if (activity == null) return null;
        try {
            boolean hasFragmentId = clientFragmentId != null && !clientFragmentId.isEmpty();
            View root = null;
            DialogFragment top = PlotlineInternal.findCurrentNativeFragment();
            if (top != null) {
                if (hasFragmentId && !top.getClass().getSimpleName().equals(clientFragmentId)) return null;
                root = top.getView();
            } else if (hasFragmentId) {
                Fragment fragment = findFragment(Plotline.getInstance().getCurrentFragments(), clientFragmentId);
                if (fragment == null) return null;
                root = fragment.getView();
            }
            if (root == null) root = activity.findViewById(android.R.id.content);
            if (root == null) return null;

            boolean bySelector = ClientElementSelector.isValid(selector);
            if (!bySelector && (clientElementId == null || clientElementId.isEmpty())) return null;

            View[] found = new View[2];
            search(root, clientElementId, bySelector ? selector : null, found);
            return found[0] != null ? found[0] : found[1];
        } catch (Exception e) {
            DebugHelper.log("findView failed: " + e);
            return null;
        }
    }

    private static Fragment findFragment(List<Fragment> fragments, String name) {
        if (fragments == null) return null;
        for (Fragment fragment : fragments) {
            if (fragment == null || !fragment.isVisible() || fragment.getView() == null) continue;
            if (fragment.getClass().getSimpleName().equals(name)) return fragment;
            Fragment child = findFragment(fragment.getChildFragmentManager().getFragments(), name);
            if (child != null) return child;
        }
        return null;
    }

    /**
     * Depth-first; found[0] gets the first shown match, found[1] the first match.
     */
    private static void search(View view, String elementId, ClientElementSelector selector, View[] found) {
        if (found[0] != null) return;
        boolean match = selector != null ? matchesSelector(view, selector) : elementId.equals(Analytics.getElementId(view));
        if (match) {
            if (view.isShown()) {
                found[0] = view;
                return;
            }
            if (found[1] == null) found[1] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount() && found[0] == null; i++) {
                search(group.getChildAt(i), elementId, selector, found);
            }
        }
    }

    private static boolean matchesSelector(View view, ClientElementSelector selector) {
        String type = selector.type.toLowerCase();
        boolean typeMatches = false;
        for (Class<?> c = view.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getSimpleName().toLowerCase().contains(type)) {
                typeMatches = true;
                break;
            }
        }
        if (!typeMatches) return false;

        CharSequence description = view.getContentDescription();
        String descriptionText = description != null ? description.toString() : null;
        if (selector.text != null && !selector.text.isEmpty()) {
            String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : null;
            if (!selector.text.equals(text) && !selector.text.equals(descriptionText)) return false;
        }
        if (selector.query != null && !selector.query.isEmpty()) {
            Object tag = view.getTag();
            if (!selector.query.equals(Analytics.getElementId(view)) && !selector.query.equals(descriptionText)
                    && !(tag != null && selector.query.equals(tag.toString()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on the main thread after the config lists page-capture users. When the current user
     * id is one of them, the SDK enters test-user mode: the user's token is kept for uploads,
     * widgets re-render, and a floating capture button is shown on the resumed activity (and
     * again on later activities and page changes) whose tap captures the page.
     */
    public static void setup(String endpoint) {
        try {
            Plotline plotline = Plotline.getInstance();
            JSONObject users = plotline.getPageCaptureUsers();
            String userId = plotline.getIdentityManager().getUserId();
            if (users == null || userId == null || !users.has(userId)) return;

            plotline.setIsTestUser(true);
            plotline.setTestUserToken(users.optString(userId, ""));
            CallbackRegistry.getInstance().notifyListeners();
            plotline.setCurrentPageListener(page -> new Handler(Looper.getMainLooper()).post(
                    () -> showCaptureButton(Plotline.getInstance().getResumedActivity())));
            showCaptureButton(plotline.getResumedActivity());
        } catch (Exception e) {
            DebugHelper.log("Page capture setup failed: " + e);
        }
    }

    /**
     * In test-user mode, makes sure the capture button is shown on activity. Runs on the main
     * thread.
     */
    public static void showCaptureButton(Activity activity) {
        try {
            if (activity == null || activity.isFinishing() || !Plotline.getInstance().getIsTestUser()) return;
            if (FloatingButtonDialog.hasInstance() && FloatingButtonDialog.instance.isShowing()
                    && FloatingButtonDialog.activity == activity) {
                FloatingButtonDialog.instance.restorePosition();
                return;
            }
            FloatingButtonDialog button = FloatingButtonDialog.show(activity);
            button.captureButton.setOnClickListener(v -> capturePage(activity));
            button.show();
            if (FloatingButtonDialog.posX != 0 || FloatingButtonDialog.posY != 0) {
                button.restorePosition();
            }
        } catch (Exception e) {
            DebugHelper.log("Capture button failed: " + e);
        }
    }

    /**
     * Screenshot, then the on-screen elements, then ScreenshotTask uploads the image and registers
     * the page.
     */
    public static void capturePage(Activity activity) {
        try {
            PlotlineInternal internal = PlotlineInternal.getInstance();
            internal.getScreenshotCallback().onScreenshot(activity, bitmap ->
                    internal.getPositionCallback().getAllElements(activity, elements ->
                            AsyncTaskRunner.execute(new ScreenshotTask(activity, () -> { }, bitmap, elements))));
        } catch (Exception e) {
            DebugHelper.log("Page capture failed: " + e);
        }
    }
}
