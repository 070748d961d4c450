/*
 * A Robolectric test that Plotline.init, started from a reset SDK, sends one /sdk/init request for
 * the user, runs the registered init callback and loads the config's events list.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.SdkTestSupport.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: Plotline.init fetches the config from the server and starts the SDK. */
@RunWith(RobolectricTestRunner.class)
public class InitJobTest {

    @Test
    public void initFetchesConfigAndRunsCallbacks() throws Exception {
        resetSdk();
        boolean[] called = {false};
        // The callback is registered before init so it cannot miss the completion.
        Plotline.getInstance().registerInitCallback(() -> called[0] = true);
        Plotline.init(activity(), "test-key", "init-user", endpoint());
        await("init", () -> Boolean.TRUE.equals(Plotline.getInstance().getInitialized()));

        assertTrue(called[0]);
        assertEquals(1, requests("init-user", "/sdk/init").size());
        // "buy" must come from the events list in the served config.
        assertTrue(Plotline.getInstance().getEvents().contains("buy"));
    }
}
