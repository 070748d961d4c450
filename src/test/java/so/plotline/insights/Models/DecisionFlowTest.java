/*
 * Robolectric test of which campaigns DecisionFlow.checkEligibility passes, using three flows: one
 * trigger-free, one triggered by elig_event, and one triggered by that event with a plan = pro
 * condition. eligible collects the ids from the callback's first list into a sorted set and waits
 * for it, since the callback may arrive later. After each test resetSdk runs, so the next test
 * starts uninitialized.
 */
package so.plotline.insights.Models;

import static org.junit.Assert.assertEquals;
import static so.plotline.insights.SdkTestSupport.await;
import static so.plotline.insights.SdkTestSupport.bg;
import static so.plotline.insights.SdkTestSupport.initSdk;
import static so.plotline.insights.SdkTestSupport.resetSdk;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import so.plotline.insights.Plotline;

/** Issue 5: which campaigns DecisionFlow.checkEligibility lets through. */
@RunWith(RobolectricTestRunner.class)
public class DecisionFlowTest {

    @After
    public void tearDown() {
        resetSdk();
    }

    private static Set<String> eligible(List<DecisionFlow> flows) {
        AtomicReference<Set<String>> result = new AtomicReference<>();
        // Only the first list, the eligible flows, is read; a TreeSet makes the comparison
        // independent of order.
        DecisionFlow.checkEligibility(flows, (yes, no) -> {
            Set<String> ids = new TreeSet<>();
            for (DecisionFlow f : yes) ids.add(f.id);
            result.set(ids);
        });
        await("eligibility", () -> result.get() != null);
        return result.get();
    }

    @Test
    public void eventFlowIsEligibleAfterItsEventOnlyAndWhileItsConditionsHold() throws Exception {
        initSdk("c-elig-user");
        Flow plain = new Flow(new JSONObject("{\"id\":\"e_plain\",\"triggerEvents\":[\"elig_event\"]}"));
        Flow pro = new Flow(new JSONObject("{\"id\":\"e_pro\",\"triggerEvents\":[\"elig_event\"],"
                + "\"conditions\":[{\"type\":\"PROPERTY\",\"propertyName\":\"plan\",\"comparator\":\"EQUALS\",\"value\":\"pro\"}]}"));
        Flow untriggered = new Flow(new JSONObject("{\"id\":\"e_none\"}"));
        List<DecisionFlow> flows = Arrays.asList(plain, pro, untriggered);

        // Before any event, only the flow with no triggerEvents passes; the other two wait for
        // elig_event.
        assertEquals(new TreeSet<>(Arrays.asList("e_none")), eligible(flows));

        Plotline.track("elig_event");
        // After tracking elig_event, e_plain joins, while e_pro is still held back by its plan
        // condition.
        assertEquals(new TreeSet<>(Arrays.asList("e_none", "e_plain")), eligible(flows));

        Plotline.identify(new JSONObject().put("plan", "pro"));
        // The plan attribute is saved asynchronously, so eligibility is polled until e_pro passes.
        await("attribute stored", () -> eligible(flows).contains("e_pro"));

        // After a restart the event is known from the events table alone.
        await("event stored", () -> bg(() -> Plotline.getInstance().getDb().getEventDao().findEvent("elig_event")) != null);
        // initSdk restarts the SDK for the same user, and all three flows must still pass.
        initSdk("c-elig-user");
        assertEquals(new TreeSet<>(Arrays.asList("e_none", "e_plain", "e_pro")), eligible(flows));
    }
}
