/*
 * Covers feature flags loaded during init: the public getters, the loaded listener and the
 * save-action report sent to the server. Each test inits the SDK for its own user, reads flags
 * through Plotline's static methods and compares the ids in each save-action body, sorted by the
 * ids helper. The re-init test also reads the feature_flags table through the DAO, and stopSdk
 * resets the SDK after every test.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.SdkTestSupport.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import so.plotline.insights.Database.FeatureFlagEntity;
import so.plotline.stub.server.StandInServer;

/** Job 9: feature flags from the config, read through the public API and reported to the server. */
@RunWith(RobolectricTestRunner.class)
public class FeatureFlagsJobTest {

    @After
    public void stopSdk() {
        resetSdk();
    }

    @Test
    public void flagsLoadForThisUserAndListenersFire() throws Exception {
        String user = "flags-job";
        resetSdk();
        // fired[0] counts the listener set before init, fired[1] the one set after loading.
        int[] fired = {0, 0};
        Plotline.setOnFeatureFlagsLoadedListener(() -> fired[0]++);
        Plotline.init(activity(), "test-key", user, endpoint());
        await("flags loaded", () -> fired[0] == 1);

        assertTrue(Plotline.isFeatureEnabled("dark_mode"));
        // The payload is returned as its JSON text.
        assertEquals("{\"enabled\":true}", Plotline.getFeatureFlagPayload("dark_mode"));
        // getFeatureFlag returns JSON text whose variantId names the variant this user received.
        assertEquals("on", new JSONObject(Plotline.getFeatureFlag("dark_mode")).getString("variantId"));
        // new_ui targets plan=pro only; this user has no plan.
        assertFalse(Plotline.isFeatureEnabled("new_ui"));
        assertNull(Plotline.getFeatureFlagPayload("new_ui"));
        assertNull(Plotline.getFeatureFlag("new_ui"));
        // An unknown key gives false and null from the getters, with no exception.
        assertFalse(Plotline.isFeatureEnabled("no_such_flag"));
        assertNull(Plotline.getFeatureFlagPayload("no_such_flag"));
        assertNull(Plotline.getFeatureFlag("no_such_flag"));

        Plotline.setOnFeatureFlagsLoadedListener(() -> fired[1]++);
        await("a listener set after loading fires at once", () -> fired[1] == 1);
        // Setting a second listener does not call the first one again.
        assertEquals(1, fired[0]);

        await("save-action", () -> saveActions(user).size() == 1);
        JsonObject body = saveActions(user).get(0).body;
        // city_banner's conditions (city EXISTS) fail on this device, so it is dropped.
        assertEquals("[ff_dark_mode, ff_new_ui]", ids(body).toString());
        JsonObject keys = body.getAsJsonObject("flagKeys");
        assertEquals("ff_dark_mode", new JSONObject(keys.get("dark_mode").getAsString()).getString("id"));
        // A flag outside the target group gets no flagKeys entry and is listed under
        // plotlineControlFlags instead.
        assertFalse(keys.has("new_ui"));
        assertEquals("[\"ff_new_ui\"]", keys.get("plotlineControlFlags").toString());
    }

    /**
     * Re-init reports only new or changed flags, compared with the feature_flags table: the
     * server's targeting follows the user's attributes, the local conditions follow the stored ones.
     */
    @Test
    public void reinitReportsOnlyNewOrChangedFlags() throws Exception {
        String user = "flags-target";
        initSdk(user);
        await("first save-action", () -> saveActions(user).size() == 1);
        // Waiting for the $identify upload ensures the server knows plan and city before the next
        // init fetches flags.
        Plotline.identify(new JSONObject().put("plan", "pro").put("city", "Pune"));
        await("$identify sent", () -> requests(user, "/sdk/event/track").stream()
                .anyMatch(r -> r.rawBody.contains("$identify") && r.rawBody.contains("Pune")));

        reinit(user);
        await("second save-action", () -> saveActions(user).size() == 2);
        // ff_city now meets its local city condition and ff_new_ui changed target group;
        // ff_dark_mode is unchanged and so left out.
        assertEquals("[ff_city, ff_new_ui]", ids(saveActions(user).get(1).body).toString());
        assertTrue(Plotline.isFeatureEnabled("new_ui"));
        // The payload must be one of new_ui's two colour variants, so either outcome of variant
        // assignment passes.
        assertTrue(Plotline.getFeatureFlagPayload("new_ui").matches("\\{\"color\":\"(blue|green)\"}"));
        assertTrue(Plotline.isFeatureEnabled("city_banner"));
        // The stored row keeps the target-group result and the same variantId the getter reports.
        FeatureFlagEntity stored = bg(() -> Plotline.getInstance().getDb().featureFlagDao().findFlag("ff_new_ui"));
        assertTrue(stored.inTargetGroup);
        assertEquals(new JSONObject(Plotline.getFeatureFlag("new_ui")).getString("variantId"), stored.variantId);

        reinit(user);
        await("third save-action", () -> saveActions(user).size() == 3);
        // A third init with the same attributes and flags reports an empty list, while the flags
        // still read as before.
        assertEquals("nothing changed", "[]", ids(saveActions(user).get(2).body).toString());
        assertTrue(Plotline.isFeatureEnabled("dark_mode"));
    }

    private static void reinit(String user) throws Exception {
        resetSdk();
        Plotline.init(activity(), "test-key", user, endpoint());
        // A reset SDK has no listener set, so the wait polls the loaded flag instead.
        await("flags loaded", () -> Boolean.TRUE.equals(Plotline.getInstance().getIsFeatureFlagsLoaded()));
    }

    private static List<StandInServer.Request> saveActions(String user) {
        return requests(user, "/sdk/feature-flag/save-action");
    }

    private static Set<String> ids(JsonObject body) {
        // A TreeSet sorts the ids and drops repeats, so the expected strings do not depend on
        // report order.
        Set<String> ids = new TreeSet<>();
        for (JsonElement f : body.getAsJsonArray("flags")) ids.add(f.getAsJsonObject().get("id").getAsString());
        return ids;
    }
}
