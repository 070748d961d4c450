/*
 * Polls a single page on the main thread to find the on-screen elements that campaigns target,
 * posting each next pass after the search interval. When a step is showing, a pass checks that its
 * target view is still in place and dismisses the step if not. Otherwise it builds search objects
 * for the active campaign and for the page's flows, asks the position callback which views are
 * present, runs the found flows and any PAGE flows without pages through
 * DecisionFlow.checkEligibility, and shows the eligible ones. searchedIds holds found elements so
 * they are not searched again. The scroll listener stores the last scroll time so that element
 * search waits until scrolling has stopped. The chain of passes ends when flows are disabled, the
 * page changes, the inspector is paused or the page state is missing.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

import so.plotline.insights.FlowViews.FlowUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewsPresenceListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.DecisionFlow;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.FlowElement;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.DataRegistry;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

public class PageInspector {
    public String pageName;
    /**
     * Search ids of elements already found for the active flow, or for an eligible FLOW campaign
     * without repeat trigger; later passes skip search objects with these ids.
     */
    public HashSet<String> searchedIds = new HashSet<>();
    public boolean paused = false;
    public ViewTreeObserver.OnScrollChangedListener scrollListener;
    /**
     * Milliseconds since the epoch of the last scroll. The value 0 lets the first pass search at
     * once.
     */
    public long lastScrollTime = 0;

    public PageInspector(String pageName) {
        this.pageName = pageName;
        // The listener is kept in a field so the same instance can later be handed to
        // removeOnScrollChangedListener.
        this.scrollListener = new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                onScroll();
            }
        };
        // The listener is registered only on the activity resumed at construction; if there is
        // none, no scrolls are recorded and lastScrollTime stays 0.
        Activity currentActivity = Plotline.getInstance().getResumedActivity();
        if (currentActivity != null) {
            try {
                currentActivity.getWindow()
                        .getDecorView()
                        .getViewTreeObserver()
                        .addOnScrollChangedListener(scrollListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void scheduleInspection(Context ctx) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Passes post their successors through this method, so passes are spaced by
        // getSearchIntervalMillis; calling it from outside starts another chain.
        handler.postDelayed(()-> {
            inspectPageDeferred(ctx);
        }, Plotline.getInstance().getSearchIntervalMillis());

    }

    public void onScroll() {
        // Stores only the time; inspectPage compares it with getScrollIntervalMillis before
        // searching for elements.
        lastScrollTime = System.currentTimeMillis();
        DebugHelper.log("Scrolled");
    }

    /**
     * Removes this inspector's scroll listener from the activity's window; a failure (such as no
     * activity) is only printed.
     */
    private void detachScrollListener(Activity activity) {
        try {
            activity
                    .getWindow()
                    .getDecorView()
                    .getViewTreeObserver()
                    .removeOnScrollChangedListener(this.scrollListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void inspectPage(final Context ctx) {
        if (Plotline.getInstance().getInitialized()) {
            // Returns without rescheduling, which ends this inspector's chain and detaches its
            // scroll listener.
            if (!Plotline.getInstance().getShouldEnableFlows()) {
                detachScrollListener(Plotline.getInstance().getResumedActivity());
                return;
            }
            final String currentPage = Plotline.getInstance().getCurrentPage();
            Activity resumedActivity = Plotline.getInstance().getResumedActivity();
            List<Fragment> fragments = Plotline.getInstance().getCurrentFragments();
            DebugHelper.log("Inspect Page: " + currentPage);
            // A missing page, activity or fragment list ends the chain without detaching the
            // scroll listener.
            if (currentPage == null || resumedActivity == null || fragments == null) {
                return;
            }
            // The inspector belongs to one page; once the app has left it, the chain stops here
            // and its scroll listener is detached.
            if (!currentPage.equals(pageName)) {
                detachScrollListener(resumedActivity);
                return;
            }
            // While Plotline is disabled the inspector keeps posting passes without searching, so
            // it picks up again on the same page once Plotline is enabled.
            if (Plotline.getInstance().getShouldDisablePlotline()) {
                scheduleInspection(ctx);
                return;
            }

            // This check comes after the disable check, so a paused inspector still keeps polling
            // while Plotline is disabled and detaches only on the first pass after Plotline is
            // enabled again.
            if (this.paused) {
                // STOP INSPECTING THE PAGE
                detachScrollListener(resumedActivity);
                return;
            }

            final FlowStore flowStore = Plotline.getInstance().getFlowStore();
            final List<ElementSearchObject> searchObjects = new ArrayList<>();
            // Elements are searched only when no study is shown and the last scroll is at least
            // getScrollIntervalMillis old. With an interval of 500 ms, a scroll 300 ms ago leaves
            // searchObjects empty for this pass.
            if (!Plotline.getInstance().getStudyShown() && (System.currentTimeMillis() - this.lastScrollTime >= Plotline.getInstance().getScrollIntervalMillis())) {

                DebugHelper.log("Searching for Elements: " + currentPage);

                Campaign flow = flowStore.getActiveCampaign();
                // An active campaign with no pages, no elementId and no valid selector can never
                // be matched to an element, so it is cleared and the pass ends after posting the
                // next one.
                if (flow != null && flow.pages.size() == 0 && flow.elementId.isEmpty() && !ClientElementSelector.isValid(flow.elementSelector)) {
                    Plotline.getInstance().getFlowStore().setActiveCampaign(ctx, null, false);
                    scheduleInspection(ctx);
                    return;

                }
                // The active campaign is searched only on one of its own pages and only when it
                // names an element by id or by a valid selector.
                if (flow != null && flow.pages.contains(currentPage) && (!flow.elementId.isEmpty() || ClientElementSelector.isValid(flow.elementSelector))) {
                    // add the active campaign's element
                    ElementSearchObject activeObject = new ElementSearchObject(flow.flowId,
                            currentPage, flow.fragmentId, flow.elementId, flow.expectedBounds, flow.elementSelector);
                    // The flag makes a found result clear the active campaign in onViewsPresent
                    // instead of going through the eligibility check.
                    activeObject.setActiveFlow(true);

                    searchObjects.add(activeObject);
                }
                // not in a study, search components


                List<String> shownComponentsOnPage = new ArrayList<>();
                Set<String> shownComponentsSet = new HashSet<>();
                if (flowStore.pageFlows.containsKey(currentPage)) {
                    // pageFlows maps a page name to the ids of flows placed on that page; a null
                    // set is handled by the size check below.
                    shownComponentsSet = flowStore.pageFlows.get(currentPage);
                }

                if (shownComponentsSet != null && shownComponentsSet.size() > 0) {
                    shownComponentsOnPage.addAll(shownComponentsSet);

                }
                if (shownComponentsOnPage.size() > 0) {
                    for (String componentId : shownComponentsOnPage) {
                        Flow nudge = flowStore.flows.get(componentId);
                        if (nudge != null && (!nudge.elementId.isEmpty() || ClientElementSelector.isValid(nudge.elementSelector))) {
                            ElementSearchObject elementSearchObject = new ElementSearchObject(nudge.id,
                                    currentPage, nudge.fragmentId, nudge.elementId, nudge.expectedBounds, nudge.elementSelector);
                            // Repeat-trigger objects are never added to searchedIds in
                            // processEligibleCampaigns, so they can be found and shown again on
                            // later passes.
                            if (nudge.repeatTrigger) {
                                // nudge will be shown multiple times, track that
                                elementSearchObject.setRepeatTrigger(true);
                            }
                            // Ids recorded by earlier passes are skipped until clearSearchedIds
                            // runs; ids are recorded only after a result comes back, so a pass
                            // that runs before then can search the same element again.
                            if (!this.searchedIds.contains(elementSearchObject.getSearchId())) {
                                searchObjects.add(elementSearchObject);

                            }
                        }
                    }
                }

            } else if (Plotline.getInstance().getStudyShown()) {
                // dismiss the shown step if its target view is no longer in place
                DataRegistry dataRegistry = DataRegistry.getInstance();
                Campaign activeStudy = dataRegistry.activeCampaign;
                // Positioned steps, floating ones only while visible, must match the rect recorded
                // when shown exactly; other steps are checked with FlowUtils.isInsideScreen
                // against expectedBounds.
                if (activeStudy != null && Campaign.POSITIONED_STEP_TYPES.contains(activeStudy.type)
                        && (!activeStudy.floating || activeStudy.visible)) {

                    // dismiss the tooltips if the view position does not match
                    PlotlineInternal.getInstance().getPositionCallback().getViewPosition(Plotline.getInstance().getResumedActivity(),
                            activeStudy.fragmentId, activeStudy.elementId, activeStudy.elementSelector, position -> {
                                try {
                                    RectF currentPosition;
                                    RectF expectedPosition = DataRegistry.getInstance().stepRect;
                                    if (expectedPosition == null) {
                                        // no position recorded for the shown step
                                        return;
                                    }
                                    if (position != null) {
                                        FlowElement flowElement = activeStudy.root;
                                        // The rect is built with the root element's offsetX and
                                        // offsetY, and RectF.equals compares every edge exactly,
                                        // so a shift of even one pixel counts as a mismatch.
                                        currentPosition = position.toRect(flowElement.offsetX, flowElement.offsetY);
                                    } else {
                                        currentPosition = null;
                                    }
                                    // if current position is null or does not match the expected position
                                    if (!(currentPosition != null && (currentPosition.equals(expectedPosition)))) {
                                        // if a step is showing, dismiss it
                                        DebugHelper.log("FlowStep out of place, dismissing");
                                        // dismiss is called only while the controller reports a
                                        // step showing, so later passes that still see a mismatch
                                        // do not dismiss again.
                                        if (DataRegistry.getInstance().stepController.isShowing()) {
                                            DataRegistry.getInstance().stepController.dismiss(activeStudy.flowId, null, null, null, null, true, true);
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                } else if (activeStudy != null && (!activeStudy.elementId.isEmpty() || ClientElementSelector.isValid(activeStudy.elementSelector))) {

                    // dismiss the tooltips if the view position does not match
                    PlotlineInternal.getInstance().getPositionCallback().getViewPosition(Plotline.getInstance().getResumedActivity(),
                            activeStudy.fragmentId, activeStudy.elementId, activeStudy.elementSelector, position ->
                    {
                        try {
                            RectF currentPosition;

                            if (position != null) {
                                FlowElement flowElement = activeStudy.root;
                                currentPosition = position.toRect(flowElement.offsetX, flowElement.offsetY);
                            } else {
                                currentPosition = null;
                            }
                            // A view that can no longer be found gives a null rect and dismisses
                            // the step, just as a failed bounds check does.
                            if (currentPosition == null || !FlowUtils.isInsideScreen(Track.findActivity(ctx), currentPosition, activeStudy.expectedBounds)) {
                                // if a step is showing, dismiss it
                                DebugHelper.log("FlowStep out of place, dismissing");
                                if (DataRegistry.getInstance().stepController.isShowing()) {
                                    DataRegistry.getInstance().stepController.dismiss(activeStudy.flowId, null, null, null, null, true, true);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                }

            }


            // While a study is shown, no search or eligibility check happens; the pass only posts
            // the next one, so the position checks above run once per interval.
            if (Plotline.getInstance().getStudyShown()) {
                scheduleInspection(ctx);
                return;
            }
            if (searchObjects.size() > 0) {

                JSONArray identifiers = new JSONArray();
                for (ElementSearchObject searchObject : searchObjects) {

                    // Each logged entry is the element id and the fragment id joined by a comma.
                    identifiers.put(searchObject.clientElementId + "," + searchObject.clientFragmentId);
                }
                DebugHelper.log("Inspect Element:" + identifiers.toString());
            }

            // Called even with an empty list, because the listener adds PAGE flows without pages
            // as candidates whatever is found.
            PlotlineInternal.getInstance().getPositionCallback().areViewsPresent(resumedActivity,
                    searchObjects, new PlotlineViewsPresenceListener() {

                        // Only FLOW campaigns still in the flow store mark their found elements as
                        // searched, yet the whole eligible list, whatever its campaign types, is
                        // passed to Track.showCampaigns; the ineligible list is not used.
                        private void processEligibleCampaigns(List<ElementSearchObject> foundObjects, Context ctx, List<DecisionFlow> eligibleCampaigns, List<DecisionFlow> ineligibleCampaigns) {
                            DebugHelper.log("Found Eligible campaigns: " + eligibleCampaigns.size());
                            if (eligibleCampaigns.size() == 0) {
                                return;
                            }
                            try {
                                List<String> eligibleCampaignIds = new ArrayList<>();
                                for (DecisionFlow eligibleCampaign : eligibleCampaigns) {
                                    if (eligibleCampaign.campaignType.equals("FLOW")) {
                                        Flow eligibleFlow = Plotline.getInstance().getFlowStore().flows.get(eligibleCampaign.id);
                                        if (eligibleFlow != null) {
                                            eligibleCampaignIds.add(eligibleFlow.id);
                                        }
                                    }


                                }
                                for (ElementSearchObject searchObject : foundObjects) {
                                    // If campaign has been detected as eligible in decision, track in searched flows
                                    if (eligibleCampaignIds.contains(searchObject.flowId) && !searchObject.getRepeatTrigger()) {
                                        PageInspector.this.searchedIds.add(searchObject.getSearchId());

                                    }
                                }
                                Track.showCampaigns(eligibleCampaigns, null, null, null, ctx, false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }

                        @Override
                        public void onViewsPresent(
                                List<ElementSearchObject> foundObjects) {
                            // page flows without pages of their own are always candidates
                            List<DecisionFlow> finalCandidates = new ArrayList<>();
                            for (Map.Entry<String, Flow> flowEntry : flowStore.flows.entrySet()) {
                                Flow flowDetails = flowEntry.getValue();
                                // These page-wide flows are added on every pass that reaches the
                                // listener, so they are checked again at each interval while the
                                // chain runs.
                                if (flowDetails != null && flowDetails.triggerType.equals("PAGE") &&
                                        flowDetails.pages.size() == 0 && flowDetails.trackingId != null) {
                                    finalCandidates.add(flowDetails);
                                }
                            }

                            boolean activeFlow = false;
                            // Found objects go two ways: the active campaign's element is recorded
                            // as searched, and every other element adds its flow as a candidate if
                            // the flow is still in the store.
                            for (ElementSearchObject searchObject : foundObjects) {
                                if (searchObject.getActiveFlow()) {
                                    PageInspector.this.searchedIds.add(searchObject.getSearchId());
                                    activeFlow = true;
                                } else {
                                    Flow flowDetails = Plotline.getInstance().getFlowStore().flows.get(
                                            searchObject.flowId);
                                    if (flowDetails != null) {

                                        finalCandidates.add(flowDetails);
                                    }
                                }
                            }
                            // When the active campaign's element is found, the active campaign is
                            // cleared and no eligibility check runs in this pass, even for other
                            // elements found alongside it.
                            if (activeFlow) {
                                // remove the temporary active study

                                Plotline.getInstance().getFlowStore().setActiveCampaign(ctx, null, false);
                            } else if (finalCandidates.size() > 0) {

                                DebugHelper.log("Eligibility check start with " + finalCandidates.size() + " campaigns");

                                DecisionFlow.checkEligibility(finalCandidates, (eligibleCampaigns, ineligibleCampaigns) -> {
                                    processEligibleCampaigns(foundObjects, ctx, eligibleCampaigns, ineligibleCampaigns);
                                });
                            }
                            // The next pass is posted whatever the eligibility outcome, and
                            // whenever its callback runs.
                            scheduleInspection(ctx);
                            if (foundObjects.size() > 0) {
                                JSONArray identifiers = new JSONArray();
                                for (ElementSearchObject foundObject : foundObjects) {

                                    identifiers.put(foundObject.clientElementId + "," + foundObject.clientFragmentId);
                                }
                                DebugHelper.log("Elements Found:" + identifiers.toString());
                            }

                        }


                    });

        } else {
            // Before Plotline finishes initializing, a pass only posts the next one, so an
            // inspector created early waits instead of ending.
            scheduleInspection(ctx);
        }

    }

    private void inspectPageDeferred(final Context ctx) {

        inspectPage(ctx);
    }

    /**
     * Takes effect on the next pass, which detaches the listener and ends the chain; setting it
     * back to false later does not restart the chain unless scheduleInspection is called again.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * After clearing, elements found earlier can be searched for and trigger their campaigns again
     * on later passes.
     */
    public void clearSearchedIds() {
        try {
            this.searchedIds.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
