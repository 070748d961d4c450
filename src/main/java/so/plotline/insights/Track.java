/*
 * Handles a tracked event end to end, with shared state read from and written to the Plotline
 * singleton. Before initialization the event is only buffered; afterwards it is expanded into a
 * set of derived events through composite filters. That set is handed to the flow store, uploaded
 * or queued, and recorded, then mapped to candidate flows, studies and journeys. The candidates
 * pass through dispatchCampaigns, checkEligibility and showCampaigns, and showCampaigns calls the
 * trigger API and launches whichever campaign type the server returns. The study-shown flag gates
 * showCampaigns and is set before a study dialog is displayed.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.WidgetsLoadTask;
import so.plotline.insights.Database.RecordEventsTask;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FlowHelper;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.DecisionFlow;
import so.plotline.insights.Models.StudyState;
import so.plotline.insights.Models.Event;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.Journey;
import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Network.JsonCallback;
import so.plotline.insights.Tasks.PropertyFilterEvaluator;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.AsyncTaskRunner;
import so.plotline.insights.Modal.PlotlineStudyDialog;

/*
Track.java
Entry point for tracking events and triggering the campaigns (flows, studies, journeys) they target.
*/
public class Track {
    /**
     * Tracks an event and triggers the campaigns it targets.
     **/
    public static void trackEvent(String eventName, JSONObject params, Context context) {
        // params is replaced by whatever sanitizeProperties returns, so the pre-init buffer,
        // uploads and recording all see that returned object rather than the caller's.
        params = Analytics.sanitizeProperties(params);
        // Before initialization the event and its properties go to addPreInitEvent and the method
        // stops, so no derived events, uploads, recording or campaign lookups happen for this
        // call.
        if (!Plotline.getInstance().getInitialized()) {
            Plotline.getInstance().addPreInitEvent(eventName, params);
            return;
        }

        Plotline plotline = Plotline.getInstance();
        // Every later step iterates this set, which is seeded with the raw name and grows by
        // composite matches; duplicates collapse, so "purchase" matching a composite
        // "big_purchase" yields exactly two entries.
        Set<String> derivedEvents = new HashSet<>();
        derivedEvents.add(eventName);
        // -------------- 1. Register metadata async, if first time event is triggered ----------
        if (plotline.shouldRegisterAttributesEvents() && !plotline.getEvents().contains(eventName)) {
            // With null params the registration still happens, but with an empty property-name
            // list.
            ArrayList<String> propNames = new ArrayList<>();
            if (params != null) {
                Iterator<String> iterator = params.keys();
                while (iterator.hasNext()) {
                    propNames.add(iterator.next());
                }
            }
            // Registration runs only when it is enabled and the name is not already among
            // getEvents().
            EventTracker.registerEvent(eventName, propNames, null, null);
        }
        // ----------- 2. Calculate composite properties, if there are any --------------------
        if (params != null && plotline.getCompositeCodeEventsMap().size() > 0) {
            ArrayList<JSONObject> composites = plotline.getCompositeCodeEventsMap().get(eventName);
            if (composites != null && composites.size() > 0) {
                derivedEvents.addAll(PropertyFilterEvaluator.filterCompositeEvents(composites, params));
            }
        }

        // ----------- 3. Potential flows and studies -------------------------------------------
        Plotline.getInstance().getFlowStore().processEvents(context, derivedEvents, false);

        // ------------ 4. Post event to app server, if set to backend or selected ---------------
        String type = Plotline.getInstance().getMetricEventsType();
        // The block is entered for type ALL or SELECTED, and also for any other type as long as at
        // least one metric event is configured.
        if (type.equals("ALL") || type.equals("SELECTED") || Plotline.getInstance().getMetricEvents().size() > 0) {
            JSONArray eventsArr = new JSONArray();
            try {
                for (String deriv : derivedEvents) {
                    JSONObject event = new JSONObject();
                    event.put("eventName", deriv);
                    // Only the raw event carries the properties; composite-derived events are sent
                    // with their name alone.
                    if (params != null && eventName.equals(deriv)) event.put("properties", params);

                    // Precedence per derived event: metric events go to the immediate upload
                    // array, otherwise ALL queues it for batch upload, SELECTED queues it only if
                    // stored, and anything else is dropped. Example: type SELECTED, derived
                    // {"a","b"}, metric {"a"}, stored {"b"} puts "a" in eventsArr and queues "b".
                    if (Plotline.getInstance().getMetricEvents().contains(deriv)) {
                        eventsArr.put(event);
                    } else if (type.equals("ALL")) {
                        EventsBatchUploader.enqueueEvent(new Event(event));
                    } else if (type.equals("SELECTED")
                            && Plotline.getInstance().getStoredEvents().contains(deriv)) {
                        EventsBatchUploader.enqueueEvent(new Event(event));
                    }
                }
            } catch (JSONException e) {
                // A JSONException ends the loop early; events already added to eventsArr are still
                // uploaded below.
                e.printStackTrace();
            }
            // The immediate upload is skipped unless at least one derived event is a metric event.
            if (eventsArr.length() > 0)
                EventTracker.uploadEvents(eventsArr, new JsonCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        try {
                            // A response without "data" throws and is swallowed, so no widget
                            // reload happens; an empty or absent updatedWidgets array also skips
                            // the reload.
                            JSONArray updatedWidgets = result.getJSONObject("data").optJSONArray("updatedWidgets");
                            if (updatedWidgets != null && updatedWidgets.length() > 0) {
                                AsyncTaskRunner.execute(new WidgetsLoadTask(updatedWidgets, true, true));
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        }

        // ------------ 5. Record event in memory ---------------
        // One task at a time in call order: each reads its rows and writes them back.
        new RecordEventsTask(eventName, derivedEvents, params).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        // ------------ 6. Execute journeys for all derived events and call the trigger API ---------------

        Set<String> potentialStudies = new HashSet<>();
        // Each of the three loops unions the campaign ids that a store maps to any derived event,
        // so an id reachable through several derived events is collected once.
        for (String event : derivedEvents) {
            if (plotline.getStudyStore().eventCampaignIds.containsKey(event)) {
                Set<String> studyIds = plotline.getStudyStore().eventCampaignIds.get(event);
                if (studyIds != null) potentialStudies.addAll(studyIds);
            }
        }

        Set<String> potentialFlows = new HashSet<>();
        for (String event : derivedEvents) {
            if (plotline.getFlowStore().eventCampaignIds.containsKey(event)) {
                Set<String> flowIds = plotline.getFlowStore().eventCampaignIds.get(event);
                if (flowIds != null) potentialFlows.addAll(flowIds);
            }
        }

        Set<String> potentialJourneys = new HashSet<>();
        for (String event : derivedEvents) {
            if (plotline.getJourneyStore().eventCampaignIds.containsKey(event)) {
                Set<String> journeyIds = plotline.getJourneyStore().eventCampaignIds.get(event);
                if (journeyIds != null) potentialJourneys.addAll(journeyIds);
            }
        }

        // Flows, studies and journeys share this one DecisionFlow list, added in that order, and
        // are checked together.
        List<DecisionFlow> allEligibleFlows = new ArrayList<>();

        if (potentialFlows.size() > 0) {
            for (String id : potentialFlows) {
                Flow flow = plotline.getFlowStore().flows.get(id);
                // A flow is a candidate here only if it exists, has no pages and its
                // elementSelector fails ClientElementSelector.isValid; flows with pages or a valid
                // selector are skipped.
                if (flow != null && flow.pages.isEmpty() && !ClientElementSelector.isValid(flow.elementSelector)) {
                    allEligibleFlows.add(flow);
                }
            }
        }

        if (potentialStudies.size() > 0) {
            for (String id : potentialStudies) {
                StudyState studyState = plotline.getStudyStore().campaigns.get(id);
                // Ids with no entry in the store's campaigns map are skipped rather than added as
                // null.
                if (studyState == null) continue;
                allEligibleFlows.add(studyState);
            }
        }

        if (potentialJourneys.size() > 0) {
            for (String id : potentialJourneys) {
                Journey journey = plotline.getJourneyStore().campaigns.get(id);
                if (journey == null) continue;
                allEligibleFlows.add(journey);
            }
        }
        dispatchCampaigns(allEligibleFlows, eventName, derivedEvents, params, context);
    }

    /**
     * Looks up the active flow; if it shares a trigger event with the derived set, the eligibility
     * check is posted to the main looper after any shown flows are exited, otherwise it runs on
     * the calling thread. For example, triggerEvents {"open"} against derived {"open","x"} are not
     * disjoint, so the posted path runs. Exceptions are printed, not rethrown.
     */
    public static void dispatchCampaigns(final List<DecisionFlow> allEligibleFlows, final String eventName, final Set<String> derivedEvents, final JSONObject params, final Context context) {
        try {
            String flowId = Plotline.getInstance().getFlowStore().activeFlowId;
            DecisionFlow flow = Plotline.getInstance().getFlowStore().getCampaign(flowId);
            // check if the active flow is targeted by these events. If not, check eligibility directly
            if (flow != null && !Collections.disjoint(flow.triggerEvents, derivedEvents)) {
                new android.os.Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // Exit flows first
                        if (Plotline.getInstance().getStudyShown()) {
                            ActivityCallback.exitFlows();
                        }
                        Track.checkEligibility(allEligibleFlows, eventName, derivedEvents, params, context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                Track.checkEligibility(allEligibleFlows, eventName, derivedEvents, params, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null context makes getActiveActivity fall back to the resumed activity when a study is
     * launched.
     */
    public static void trackEvent(String eventName) {
        trackEvent(eventName, null, null);
    }

    public static void trackEvent(String eventName, JSONObject params) {
        trackEvent(eventName, params, null);
    }

    /*
    Checks which of the passed campaigns are eligible to run
    and triggers the eligible ones.
    */
    public static void checkEligibility(final List<DecisionFlow> flows, final String eventName, final Set<String> derivedEvents, final JSONObject params, final Context context) {
        // An empty list logs nothing and skips the eligibility call entirely.
        if (flows.size() > 0) {
            DebugHelper.log("Eligibility check start with " + flows.size() + " campaigns");
            // Only dispatchFlows from the callback is used; unprocessedFlows is ignored, and
            // showCampaigns always runs with refresh false from here.
            DecisionFlow.checkEligibility(flows, (dispatchFlows, unprocessedFlows) -> {
                if (dispatchFlows.size() == 0) return;
                try {
                    DebugHelper.log("Campaign Trigger start with " + dispatchFlows.size() + " campaigns");
                    Track.showCampaigns(dispatchFlows, eventName, derivedEvents, params, context, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /*
    Calls the trigger API for the given campaigns and launches
    the flow, study or journey the server responds with.
    */
    public static void showCampaigns(final List<DecisionFlow> flows, final String eventName, final Set<String> derivedEvents, final JSONObject params, final Context context, final boolean refresh) {
        // Nothing is triggered when the list is empty or a study is already marked shown.
        if (flows.isEmpty() || Plotline.getInstance().getStudyShown()) return;

        List<DecisionFlow> dispatchCampaigns;
        // Past the session limit only campaigns with ignoresSessionLimit survive; three campaigns
        // with one flagged send just that one, and none flagged returns before any analytics or
        // request.
        if (Plotline.getInstance().hasExceededFlowsLimit()) {
            // Only campaigns that ignore the session limit are triggered
            DebugHelper.log("Exceeded Session Campaign Limit");
            dispatchCampaigns = new ArrayList<>();
            for (DecisionFlow campaign : flows) {
                if (campaign.ignoresSessionLimit) dispatchCampaigns.add(campaign);
            }
        } else {
            dispatchCampaigns = flows;
        }
        if (dispatchCampaigns.isEmpty()) return;
        // Trigger analytics are recorded for exactly the filtered list that is sent.
        Analytics.recordTriggerStart(dispatchCampaigns);
        Analytics.logTriggerRequest(dispatchCampaigns);
        EventTracker.triggerCampaigns(dispatchCampaigns, eventName, params, response -> {
            try {
                JSONObject data = response.getJSONObject("data");
                // A missing campaignType throws here, and the catch below prints it with nothing
                // launched.
                String type = data.getString("campaignType");
                DebugHelper.log("Campaign trigger response received with " + type);
                String flowId;

                // Control-group ids are reported as one internal event each, before the switch and
                // whatever the campaign type is.
                if (data.has("newJourneysNotEntered")) {
                    // Control group users
                    JSONArray newJourneysNotEntered = data.getJSONArray("newJourneysNotEntered");
                    for (int i = 0; i < newJourneysNotEntered.length(); i++) {
                        JSONObject eventPayload = new JSONObject();
                        eventPayload.put("journeyId", newJourneysNotEntered.getString(i));
                        Analytics.trackInternalEvent("Plotline Control Group Assigned", eventPayload, null);
                    }
                }
                if (data.has("newFlowsNotShown")) {
                    // Control group users
                    JSONArray newFlowsNotShown = data.getJSONArray("newFlowsNotShown");
                    for (int i = 0; i < newFlowsNotShown.length(); i++) {
                        JSONObject eventPayload = new JSONObject();
                        eventPayload.put("flowId", newFlowsNotShown.getString(i));
                        Analytics.trackInternalEvent("Plotline Control Group Assigned", eventPayload, null);
                    }
                }

                switch (type) {
                    case "FLOW":
                        JSONObject flowData = data.getJSONObject("flowData");
                        // flowId is required; journeyId is optional, and when present the flow is
                        // marked as a journey flow before it is stored.
                        flowId = flowData.getString("flowId");
                        Analytics.recordTriggerResponse(flowId);
                        String journeyId = null;
                        if (flowData.has("journeyId")) {
                            journeyId = flowData.getString("journeyId");
                            Plotline.getInstance().getFlowStore().markJourneyFlow(flowId);
                        }
                        JSONArray flowSteps = flowData.getJSONArray("flowSteps");
                        Plotline.getInstance().getFlowStore().addFlow(flowId, journeyId, flowSteps);
                        // This runs after addFlow, so the newly stored flow is in the store when
                        // the derived events are processed again with the caller's refresh flag.
                        Plotline.getInstance().getFlowStore().processEvents(context, derivedEvents, refresh);
                        // Labels are attached only after processEvents has run, and only if the
                        // flow is found in the store.
                        if (flowData.has("labels")) {
                            DecisionFlow flow = Plotline.getInstance().getFlowStore().flows.get(flowId);
                            if (flow != null) flow.labels = flowData.getJSONObject("labels");
                        }
                        break;
                    case "STUDY":
                        JSONObject studyData = data.getJSONObject("studyData");
                        final String studyId = studyData.getString("studyId");
                        Analytics.recordTriggerResponse(studyId);
                        // showThankYouScreen is required; when false, thankYouScreenText is never
                        // read and the fixed default text is used.
                        Boolean showThankYouPage = studyData.getBoolean("showThankYouScreen");
                        String thankYouText = showThankYouPage ? studyData.getString("thankYouScreenText") : "Thanks for your input!";
                        List<QuestionModel> questions = QuestionModel.fromJsonArray(studyData.getJSONArray("questions"));
                        // An empty question list returns from the response callback, so no labels
                        // are set and no dialog is scheduled.
                        if (questions.size() == 0) return;

                        Boolean hidePlotline = false;
                        if (studyData.has("hidePlotline") && studyData.getBoolean("hidePlotline"))
                            hidePlotline = true;

                        // delay is read with getInt, so it must be present or the whole response
                        // handling fails.
                        Integer delay = studyData.getInt("delay");

                        if (studyData.has("labels")) {
                            DecisionFlow study = Plotline.getInstance().getStudyStore().campaigns.get(studyId);
                            if (study != null) study.labels = studyData.getJSONObject("labels");
                        }

                        final Boolean hidePlotlineFinal = hidePlotline;
                        // After the delay, the activity and the study-shown flag are checked
                        // again, because either can change while waiting; if either check fails
                        // the study is silently dropped.
                        AsyncTaskRunner.execute(new DelayedTask(() -> {
                            Activity activity = getActiveActivity(context);
                            if (activity != null && !Plotline.getInstance().getStudyShown()) {
                                // The session count is incremented before the dialog is created,
                                // so it counts even if creation throws.
                                Plotline.getInstance().incrementSessionCount();
                                try {
                                    DataRegistry.getInstance().clear();
                                    final PlotlineStudyDialog plotlineStudy = PlotlineStudyDialog.create(activity, studyId, questions, showThankYouPage, thankYouText, hidePlotlineFinal);
                                    // The flag is set before assets load, so triggers arriving
                                    // during loading return early in showCampaigns; the dialog
                                    // itself is shown only in the load callback.
                                    Plotline.getInstance().setStudyShown(true);
                                    FlowHelper.loadModalAssets(activity, questions, () -> {
                                        try {
                                            plotlineStudy.show();
                                            DataRegistry.getInstance().setStudyDialog(plotlineStudy);
                                            StudyState studyObj = Plotline.getInstance().getStudyStore().campaigns.get(studyId);
                                            JSONObject triggeredProperties = studyObj != null ? studyObj.labels : null;
                                            JSONObject properties = new JSONObject();
                                            properties.put("studyId", studyId);
                                            // Timings may be null or partly null; only present
                                            // values become apiTime and loadTime properties.
                                            Pair<Long, Long> timings = Analytics.getTriggerTimings(studyId);
                                            if (timings != null) {
                                                if (timings.first != null) properties.put("apiTime", timings.first);
                                                if (timings.second != null) properties.put("loadTime", timings.second);
                                            }
                                            Analytics.trackInternalEvent("Plotline Study Shown", properties, triggeredProperties);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, delay));
                        break;
                    case "JOURNEY":
                        JSONObject journeyData = data.getJSONObject("journeyData");
                        // The journey is entered before its next flow is added, and the flow is
                        // wrapped in a one-element array for addFlows.
                        JSONObject nextFlow = journeyData.getJSONObject("nextFlow");
                        Plotline.getInstance().getJourneyStore().enterJourney(nextFlow.getString("journeyId"));
                        JSONArray flowsData = new JSONArray();
                        flowsData.put(nextFlow);
                        Plotline.getInstance().getFlowStore().addFlows(flowsData);
                        break;
                }
            } catch (JSONException e) {
                // A JSONException here is printed; control-group events already sent are not
                // undone.
                e.printStackTrace();
            }
        });
    }

    /**
     * Resolves an Activity from the given context, or from the resumed activity when context is
     * null. A FragmentActivity is returned only while STARTED or RESUMED, any other Activity is
     * returned without a lifecycle check, and null is returned when none is found.
     */
    public static Activity getActiveActivity(Context context) {
        Activity ac;
        if (context != null) {
            ac = findActivity(context);
        } else {
            ac = findActivity(Plotline.getInstance().getResumedActivity());
        }

        if (ac instanceof FragmentActivity) {
            FragmentActivity fc = (FragmentActivity) ac;
            if (fc.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED && fc.getLifecycle().getCurrentState() != Lifecycle.State.STARTED) {
                return null;
            }
        }

        return ac;
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext and returns the first Activity. A null
     * context or a chain ending in a non-wrapper yields null.
     */
    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        return null;
    }
}
