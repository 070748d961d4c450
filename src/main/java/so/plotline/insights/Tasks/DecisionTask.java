/*
 * Holds flows with a DECISION trigger in a shared list and checks them again and again on a single
 * scheduler thread, first after intervalSeconds and then every intervalSeconds. Flows enter
 * through dispatchDecision or addFlow and leave through removeFlow, and both methods change the
 * list under the lock. evaluateFlows sends a snapshot of the list to
 * DecisionFlow.checkEligibility. The callback, processFlowResults, removes eligible flows and
 * non-persistent ineligible ones and tracks a decision event with the answer yes or no for each.
 * shutdownDecisionTask stops the scheduler and clears the instance that Plotline holds.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.DecisionFlow;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Plotline;

/**
 * Maintains an executor, also accepts triggers
 */
public class DecisionTask {
    // Decision flows waiting for evaluation, guarded by the lock
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Has one worker thread, which runs the periodic check.
     */
    public final ScheduledExecutorService executor;
    public final int intervalSeconds;
    public List<DecisionFlow> flows;

    /**
     * Does nothing when Plotline holds no DecisionTask, and queues only flows whose triggerType is
     * exactly DECISION.
     */
    public static void dispatchDecision(final Flow flow) {
        if (Plotline.getInstance().getDecisionTask() != null) {
            if (flow.triggerType != null && flow.triggerType.equals("DECISION")) {
                Plotline.getInstance().getDecisionTask().addFlow(flow);
            }
        }

    }


    public DecisionTask(int intervalSeconds) {
        flows = new ArrayList<>();
        this.intervalSeconds = intervalSeconds;
        this.executor = Executors.newScheduledThreadPool(1);
        DebugHelper.log("DecisionTask initialized with intervalTime:" + intervalSeconds);
        // Scheduling starts in the constructor. With intervalSeconds 30, checks run at 30, 60 and
        // 90 seconds after creation, and so on.
        schedule();
    }

    public static void shutdownDecisionTask() {
        if (Plotline.getInstance().getDecisionTask() != null) {
            try {
                Plotline.getInstance().getDecisionTask().shutdown();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Dropped, so that the next init creates a working one.
            Plotline.getInstance().setDecisionTask(null);
        }
    }

    public final void schedule() {
        // The initial delay and the period both equal intervalSeconds. A run that throws would
        // cancel all later runs of scheduleAtFixedRate, so runScheduledCheck catches every
        // exception.
        executor.scheduleAtFixedRate(this::runScheduledCheck, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    public void addFlow(Flow newFlow) {
        lock.lock();
        boolean existingFound = false;
        // Matches on id: a flow whose id is already queued is not added a second time.
        for (DecisionFlow existingFlow : flows) {
            if (existingFlow.id.equals(newFlow.id)) {
                existingFound = true;
            }
        }
        try {
            // add flow if it's not already there and it is a decision flow
            if (newFlow.triggerType.equals("DECISION") && !existingFound) {
                DebugHelper.log("Adding Decision Flow: " + newFlow.id);
                flows.add(newFlow);
            }
        } finally {
            lock.unlock();
        }
    }

    private void runScheduledCheck() {
        try {
            DebugHelper.log("Scheduled Decision Flows: " + flows.size());
            if (!flows.isEmpty()) {
                evaluateFlows();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void removeFlow(DecisionFlow flowDetails) {
        lock.lock();
        DebugHelper.log("Removing Decision Flow: " + flowDetails.id);
        try {
            // remove the first flow with the same id
            for (DecisionFlow flow : flows) {
                if (flow.id.equals(flowDetails.id)) {
                    // The break is required, because going on with a for-each loop after removing
                    // from the list would throw ConcurrentModificationException.
                    flows.remove(flow);
                    break;
                }
            }
        } finally {
            lock.unlock();
        }

    }

    public final void shutdown() {
        executor.shutdown();
    }

    public void evaluateFlows() {
        lock.lock();
        List<DecisionFlow> flowsCopy;
        try {
            // Copies the list under the lock, so the eligibility check works on a fixed list while
            // addFlow and removeFlow go on changing the original.
            flowsCopy = new ArrayList<>(flows);
        } finally {
            lock.unlock();

        }
        // Runs outside the lock; the results come back through processFlowResults, which takes the
        // lock again for each removal.
        DecisionFlow.checkEligibility(flowsCopy, this::processFlowResults);


    }

    private void processFlowResults(List<DecisionFlow> eligibleFlows, List<DecisionFlow> ineligibleFlows) {

        // remove the eligible flows from the task
        for (DecisionFlow eligibleFlow : eligibleFlows) {


            this.removeFlow(eligibleFlow);
            // The decision event needs the flow's trackingId from the flow store. If that id is
            // gone from the store, the flow is still removed but no event is sent.
            Flow flow = Plotline.getInstance().getFlowStore().flows.get(eligibleFlow.id);

            if (flow != null) {

                EventTracker.track(eligibleFlow.id, null, flow.trackingId,
                        "decision", "yes", false, null, null, null);
            }
        }

        // remove the ineligible flows from the task unless they persist
        for (DecisionFlow ineligibleFlow : ineligibleFlows) {
            Flow flow = Plotline.getInstance().getFlowStore().flows.get(ineligibleFlow.id);
            // Persistent flows, and flows missing from the flow store, stay queued and are checked
            // again on the next run.
            if (flow != null && !flow.persistent) {

                this.removeFlow(ineligibleFlow);
                EventTracker.track(ineligibleFlow.id, null, flow.trackingId,
                        "decision", "no", false, null, null, null);
            }
        }
    }
}
