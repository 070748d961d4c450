package so.plotline.insights.Models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.view.Gravity;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.DataRegistry;
import so.plotline.insights.FlowViews.ModalView.ModalDialog;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FlowHelper;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.DecisionTask;

/**
 * Flows from the init config (by id, by trigger event and by page), and the flow whose steps are
 * running: the trigger response adds a flow's steps, and the store shows the current step as a
 * modal on the resumed activity, carries out its button actions and moves through the steps.
 *
 * <p>Step actions arrive as ActionHandler calls (step id, label, action type, value, platform,
 * dismiss, isClose). Action types: NEXT (value = id of the step to go to, empty = the next one),
 * TRACK_EVENT (value = {"eventName","properties"}), IDENTIFY_USER (value = attributes JSON),
 * REDIRECT (value = URI, opened when platform is empty or ANDROID), REDIRECTANDEND, END, and the
 * push, COPY_TEXT and CALLBACK actions as a widget runs them. After any action but NEXT and the
 * ends, dismiss moves on to the next step (the flow ends after the last one); isClose ends the
 * flow. Every action is reported as a "click" of the step.</p>
 */
public class FlowStore {
    public Map<String, Flow> flows = new ConcurrentHashMap<>();
    public Map<String, Set<String>> eventCampaignIds = new ConcurrentHashMap<>();
    public Map<String, Set<String>> pageFlows = new ConcurrentHashMap<>();
    /** Id of the flow whose steps are running, or null. */
    public volatile String activeFlowId;
    /** Id of this run of the active flow, reported with its step actions. */
    public volatile String sessionId;

    /** Event names tracked in this process, used by the eligibility check. */
    private final Set<String> processedEvents = ConcurrentHashMap.newKeySet();
    private final Set<String> journeyFlowIds = ConcurrentHashMap.newKeySet();

    // Steps of the active flow; guarded by this.
    private List<Campaign> steps = new ArrayList<>();
    private int stepIndex = 0;
    private Campaign activeCampaign;
    private boolean stepPending = false;
    private boolean countedInSession = false;

    // The step on screen; main thread only.
    private ModalDialog dialog;
    private Campaign shownStep;

    private final DataRegistry.StepController stepController = new DataRegistry.StepController() {
        @Override
        public boolean isShowing() {
            ModalDialog d = dialog;
            return d != null && d.isShowing();
        }

        @Override
        public void dismiss(String flowId, String a, String b, String c, String d, boolean e, boolean f) {
            Analytics.runOnMain(FlowStore.this::endFlow);
        }
    };

    public void clear() {
        flows.clear();
        eventCampaignIds.clear();
        pageFlows.clear();
    }

    /**
     * Reads the init "flows" array. Decision flows are left out of the event map: their trigger
     * events hand them to the decision task instead (see processEvents).
     */
    public void load(JSONArray flowsJson) {
        if (flowsJson == null) return;
        for (int i = 0; i < flowsJson.length(); i++) {
            JSONObject json = flowsJson.optJSONObject(i);
            if (json == null) continue;
            Flow flow = new Flow(json);
            if (flow.id.isEmpty()) continue;
            flows.put(flow.id, flow);
            if (!"DECISION".equals(flow.triggerType)) {
                for (String event : flow.triggerEvents) {
                    eventCampaignIds.computeIfAbsent(event, k -> ConcurrentHashMap.newKeySet()).add(flow.id);
                }
            }
            for (String page : flow.pages) {
                pageFlows.computeIfAbsent(page, k -> ConcurrentHashMap.newKeySet()).add(flow.id);
            }
        }
    }

    public DecisionFlow getCampaign(String id) {
        if (id == null) return null;
        return flows.get(id);
    }

    Set<String> getProcessedEvents() {
        return processedEvents;
    }

    /**
     * A flow that is part of a journey does not count towards the session's campaign limit.
     */
    public void markJourneyFlow(String flowId) {
        if (flowId != null) journeyFlowIds.add(flowId);
    }

    /**
     * Makes the given steps the running flow, replacing any flow running before; the first step is
     * shown by the next processEvents.
     */
    public void addFlow(String flowId, String journeyId, JSONArray flowSteps) {
        List<Campaign> parsed = new ArrayList<>();
        if (flowSteps != null) {
            for (int i = 0; i < flowSteps.length(); i++) {
                JSONObject stepJson = flowSteps.optJSONObject(i);
                if (stepJson == null) continue;
                try {
                    Campaign step = new Campaign(stepJson);
                    if (step.flowId.isEmpty() && flowId != null) step.flowId = flowId;
                    parsed.add(step);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (parsed.isEmpty()) {
            DebugHelper.log("Flow without steps: " + flowId);
            return;
        }
        if (journeyId != null) markJourneyFlow(flowId);
        synchronized (this) {
            activeFlowId = flowId;
            sessionId = UUID.randomUUID().toString();
            steps = parsed;
            stepIndex = 0;
            activeCampaign = parsed.get(0);
            stepPending = true;
            countedInSession = false;
        }
        // A step of the previous flow still on screen is closed.
        Analytics.runOnMain(this::closeDialog);
    }

    /**
     * Adds flows given as {"flowId", "journeyId"?, "flowSteps", "labels"?} objects (a journey's next
     * flow) and shows the first step.
     */
    public void addFlows(JSONArray flowsData) {
        if (flowsData == null) return;
        for (int i = 0; i < flowsData.length(); i++) {
            JSONObject flowData = flowsData.optJSONObject(i);
            if (flowData == null) continue;
            String flowId = flowData.optString("flowId", "");
            String journeyId = StudyStyle.optString(flowData, "journeyId");
            addFlow(flowId, journeyId, flowData.optJSONArray("flowSteps"));
            Flow flow = flows.get(flowId);
            if (flow != null && flowData.optJSONObject("labels") != null) {
                flow.labels = flowData.optJSONObject("labels");
            }
        }
        processEvents(null, Collections.emptySet(), false);
    }

    /**
     * Called with every tracked event (and its composite events). Decision flows triggered by them
     * go to the decision task, and a step of the running flow waiting to be shown is shown on the
     * main thread when nothing else is on screen and the current page is one of its pages (any page
     * when it has none). With refresh, the current step is shown again even if already on screen.
     */
    public void processEvents(Context context, Set<String> derivedEvents, boolean refresh) {
        if (derivedEvents != null && !derivedEvents.isEmpty()) {
            processedEvents.addAll(derivedEvents);
            for (Flow flow : flows.values()) {
                if ("DECISION".equals(flow.triggerType) && !Collections.disjoint(flow.triggerEvents, derivedEvents)) {
                    DecisionTask.dispatchDecision(flow);
                }
            }
        }
        Analytics.runOnMain(() -> showPendingStep(refresh));
    }

    /**
     * The current step of the running flow, or null.
     */
    public synchronized Campaign getActiveCampaign() {
        return activeCampaign;
    }

    /**
     * Callers pass null: the running flow ends.
     */
    public void setActiveCampaign(Context context, Campaign campaign, boolean show) {
        Analytics.runOnMain(this::endFlow);
    }

    // ---------------------------------------------------------------- presenting (main thread)

    private void showPendingStep(boolean refresh) {
        Campaign step;
        synchronized (this) {
            if (activeCampaign == null || (!stepPending && !refresh)) return;
            step = activeCampaign;
        }
        if (dialog != null) {
            if (!refresh) return;
            closeDialog();
        }
        Plotline plotline = Plotline.getInstance();
        if (plotline.getStudyShown()) return;
        if (step.pages != null && !step.pages.isEmpty() && !step.pages.contains(plotline.getCurrentPage())) return;
        Activity activity = plotline.getResumedActivity();
        if (activity == null || activity.isFinishing()) return;
        synchronized (this) {
            stepPending = false;
        }
        // The step's attribute texts, fonts and media are loaded before it is built.
        FlowHelper.loadFlowAssets(activity, step, () -> Analytics.runOnMain(() -> presentStep(activity, step)));
    }

    private void presentStep(Activity activity, Campaign step) {
        synchronized (this) {
            if (activeCampaign != step) return;
        }
        if (dialog != null || activity.isFinishing()) return;
        Plotline plotline = Plotline.getInstance();
        ModalDialog stepDialog;
        try {
            stepDialog = ModalDialog.create(activity, step, this::onAction);
        } catch (Exception e) {
            e.printStackTrace();
            stepDialog = null;
        }
        if (stepDialog == null) {
            DebugHelper.log("Flow step could not be rendered: " + step.id);
            endFlow();
            return;
        }
        final ModalDialog shown = stepDialog;
        String flowId;
        boolean countSession;
        synchronized (this) {
            flowId = activeFlowId;
            countSession = !countedInSession && !journeyFlowIds.contains(flowId);
            countedInSession = true;
        }
        dialog = shown;
        shownStep = step;
        shown.setOnDismissListener(d -> onDialogDismissed(shown));
        DataRegistry registry = DataRegistry.getInstance();
        registry.activeCampaign = step;
        registry.stepController = stepController;
        plotline.setStudyShown(true);
        if (countSession) plotline.incrementSessionCount();
        String session = sessionId;
        Runnable show = () -> {
            shown.show();
            EventTracker.track(flowId, step.id, session, "show", "", false, null, null, null);
        };
        if (Campaign.POSITIONED_STEP_TYPES.contains(step.type)) showAtTarget(activity, step, shown, show);
        else show.run();
    }

    /**
     * A positioned step opens just below its target element's rect (moved by the root's offsets),
     * which is recorded as the step rect the page inspector compares with. Without the target on
     * screen the flow ends.
     */
    private void showAtTarget(Activity activity, Campaign step, ModalDialog shown, Runnable show) {
        PlotlineInternal.getInstance().getPositionCallback().getViewPosition(activity, step.fragmentId, step.elementId,
                step.elementSelector, position -> Analytics.runOnMain(() -> {
                    if (dialog != shown) return;
                    if (position == null) {
                        endFlow();
                        return;
                    }
                    RectF rect = position.toRect(step.root.offsetX, step.root.offsetY);
                    DataRegistry.getInstance().stepRect = rect;
                    WindowManager.LayoutParams params = shown.getWindow().getAttributes();
                    params.gravity = Gravity.TOP | Gravity.START;
                    params.x = (int) rect.left;
                    params.y = (int) rect.bottom;
                    shown.getWindow().setAttributes(params);
                    show.run();
                }));
    }

    /**
     * Handles a step's button, close and cancel actions (see the class comment).
     */
    private void onAction(String id, String text, String type, String value, String platform, boolean dismiss, boolean isClose) {
        String flowId = activeFlowId;
        if (flowId == null) return;
        boolean ends = false;
        boolean advance = false;
        String nextStepId = null;
        if (isClose) {
            ends = true;
        } else if (type == null) {
            advance = dismiss;
        } else {
            switch (type) {
                case "NEXT":
                    advance = true;
                    nextStepId = value;
                    break;
                case "TRACK_EVENT":
                    trackEvent(value);
                    advance = dismiss;
                    break;
                case "IDENTIFY_USER":
                    identify(value);
                    advance = dismiss;
                    break;
                case "REDIRECT":
                    redirect(value, platform);
                    advance = dismiss;
                    break;
                case "REDIRECTANDEND":
                    redirect(value, platform);
                    ends = true;
                    break;
                case "END":
                    ends = true;
                    break;
                case "REQUEST_PUSH_PERMISSION":
                case "REDIRECT_TO_SETTINGS":
                case "COPY_TEXT":
                case "CALLBACK":
                    Analytics.runHostAction(Plotline.getInstance().getResumedActivity(), type, value, platform);
                    advance = dismiss;
                    break;
                default:
                    advance = dismiss;
                    break;
            }
        }
        int next = -1;
        if (advance) {
            next = nextStepIndex(nextStepId);
            if (next < 0) ends = true;
        }
        EventTracker.track(flowId, id, sessionId, "click", text != null ? text : "", ends, null,
                isClose ? "CLOSE" : type, value);
        if (ends) {
            endFlow();
        } else if (advance) {
            goToStep(next);
        }
    }

    /**
     * Index of the step with the given id, or of the step after the current one when the id is
     * empty or unknown; -1 when there is none.
     */
    private synchronized int nextStepIndex(String stepId) {
        if (stepId != null && !stepId.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (stepId.equals(steps.get(i).id)) return i;
            }
        }
        return stepIndex + 1 < steps.size() ? stepIndex + 1 : -1;
    }

    private void goToStep(int index) {
        closeDialog();
        synchronized (this) {
            if (index < 0 || index >= steps.size()) return;
            stepIndex = index;
            activeCampaign = steps.get(index);
            stepPending = true;
        }
        showPendingStep(false);
    }

    private void onDialogDismissed(ModalDialog d) {
        // A dialog closed to make way for another step is no longer the current one.
        if (d != dialog) return;
        closeDialog();
        endFlow();
    }

    private void closeDialog() {
        ModalDialog d = dialog;
        Campaign step = shownStep;
        if (d == null) return;
        dialog = null;
        shownStep = null;
        try {
            if (d.isShowing()) d.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        DataRegistry registry = DataRegistry.getInstance();
        if (registry.activeCampaign == step) {
            registry.activeCampaign = null;
            registry.stepRect = null;
        }
        if (registry.stepController == stepController) registry.stepController = null;
        Plotline.getInstance().setStudyShown(false);
    }

    private void endFlow() {
        closeDialog();
        synchronized (this) {
            steps = new ArrayList<>();
            stepIndex = 0;
            activeCampaign = null;
            stepPending = false;
            countedInSession = false;
            activeFlowId = null;
            sessionId = null;
        }
    }

    // ---------------------------------------------------------------- step actions

    private static void trackEvent(String value) {
        if (value == null) return;
        try {
            JSONObject data = new JSONObject(value);
            JSONObject properties = data.optJSONObject("properties");
            Plotline.track(data.getString("eventName"), properties != null ? properties : new JSONObject());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void identify(String value) {
        if (value == null) return;
        try {
            Plotline.identify(new JSONObject(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void redirect(String value, String platform) {
        if (value == null || value.isEmpty()) return;
        if (platform != null && !platform.isEmpty() && !platform.equals("ANDROID")) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
            Activity activity = Plotline.getInstance().getResumedActivity();
            if (activity != null) {
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
