/*
 * Robolectric tests of SDK start-up and config caching against the test server. They cover
 * anonymous init with a device id, replay of calls made before init, reuse of the cached config
 * within initCacheTTL, and sending the stored configVersion so the server can reply with a JSON
 * patch. initAgain registers an init callback and waits for it, so a second init counts as
 * finished only once its config is applied. cachedConfig reads the stored config text through bg.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.SdkTestSupport.*;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import so.plotline.insights.Database.InitDataSaveTask;
import so.plotline.insights.Tasks.AsyncTaskRunner;
import so.plotline.stub.server.StandInServer;

/** Job 1: start the SDK (anonymous init, pre-init replay) and the config cache rules (ttl, patch). */
@RunWith(RobolectricTestRunner.class)
public class InitConfigTest {

    @After
    public void restoreDashboard() {
        // Restores the dashboard, since two tests here edit it with editDashboard.
        putBackDashboard();
    }

    /** Events the server got from this user, as eventName or eventName+properties. */
    private static List<JsonObject> events(String userId) throws Exception {
        return server().events().stream().filter(e -> userId.equals(e.get("userId").getAsString())).collect(Collectors.toList());
    }

    private static boolean hasEvent(String userId, String name) throws Exception {
        return events(userId).stream().anyMatch(e -> name.equals(e.get("eventName").getAsString()));
    }

    /** Init again on the running SDK and wait until that config has been applied. */
    private static void initAgain(AppCompatActivity activity, String userId) throws Exception {
        // A one-element array lets the lambda set the flag. The callback is registered before init
        // so the completion cannot be missed.
        boolean[] done = {false};
        Plotline.getInstance().registerInitCallback(() -> done[0] = true);
        Plotline.init(activity, "test-key", userId, endpoint());
        await("second init", () -> done[0]);
    }

    /** The cached config text (Room refuses main-thread reads). */
    private static String cachedConfig() {
        return bg(() -> InitDataSaveTask.getCachedInitData().initData);
    }

    @Test
    public void anonymousInitStoresDeviceIdAndReplaysPreInitCalls() throws Exception {
        // resetSdk leaves the SDK uninitialized, so the track and identify below are made before
        // init and must be replayed afterwards.
        resetSdk();
        AppCompatActivity activity = activity();
        Plotline.track("pre_init_event", new JSONObject().put("step", "one"));
        Plotline.identify(new JSONObject().put("city", "Lyon"));
        Plotline.getInstance().setEndpoint(endpoint());
        Plotline.initAnonymousUser(activity, "test-key", "device-a1");
        await("init", () -> Boolean.TRUE.equals(Plotline.getInstance().getInitialized()));

        assertEquals("device-a1", activity.getSharedPreferences("PlotlineSharedPrefs", Context.MODE_PRIVATE)
                .getString("deviceId", null));
        // For anonymous init the device id is sent as the userId in the init body.
        assertEquals("device-a1", requests("device-a1", "/sdk/init").get(0).body.get("userId").getAsString());
        // hasEvent throws on server or parsing errors, so failures are turned into false and await
        // keeps polling.
        await("replayed event", () -> {
            try {
                return hasEvent("device-a1", "Default: App Open") && hasEvent("device-a1", "pre_init_event");
            } catch (Exception e) {
                return false;
            }
        });
        JsonObject replayed = events("device-a1").stream()
                .filter(e -> e.get("eventName").getAsString().equals("pre_init_event")).findFirst().get();
        assertEquals("one", replayed.getAsJsonObject("properties").get("step").getAsString());
        // The pre-init identify must reach the server as the city attribute for the device id.
        assertEquals("Lyon", server().attributes("device-a1").get("city").getAsString());
    }

    @Test
    public void secondInitWithinTtlUsesCachedConfig() throws Exception {
        // An initCacheTTL of 600,000 ms (10 minutes) covers the immediate second init, so only the
        // first init should reach /sdk/init.
        editDashboard(d -> d.getAsJsonObject("settings").addProperty("initCacheTTL", 600_000));
        AppCompatActivity activity = initSdk("ttl-user");

        initAgain(activity, "ttl-user");

        assertEquals(1, requests("ttl-user", "/sdk/init").size());
    }

    @Test
    public void initAfterTtlSendsConfigVersionAndAppliesPatch() throws Exception {
        AppCompatActivity activity = initSdk("patch-user");
        // Captures the version from the first init's cached config; the second init must send it
        // back.
        String version = new JSONObject(cachedConfig()).getString("configVersion");
        editDashboard(d -> d.getAsJsonArray("events").add("patched_event"));

        initAgain(activity, "patch-user");

        StandInServer.Request second = requests("patch-user", "/sdk/init").get(1);
        assertEquals(version, second.body.get("configVersion").getAsString());
        // The reply to the second init must carry patchString, and applying it must add
        // patched_event in memory and in the cache and change the cached configVersion.
        assertTrue(second.response.contains("patchString"));
        assertTrue(Plotline.getInstance().getEvents().contains("patched_event"));
        JsonObject cached = JsonParser.parseString(cachedConfig()).getAsJsonObject();
        assertFalse(version.equals(cached.get("configVersion").getAsString()));
        assertTrue(cached.getAsJsonArray("events").toString().contains("patched_event"));
    }

    @Test
    public void patchReplacingUnderATextFieldKeepsTheRestOfTheConfig() throws Exception {
        initSdk("patch-text-user");
        JSONObject[] patched = {null};
        // The patch replaces /name/first, but "name" is the string "Ada" rather than an object.
        JSONObject response = new JSONObject().put("data", new JSONObject()
                .put("patchString", "[{\"op\":\"replace\",\"path\":\"/name/first\",\"value\":5}]"));
        // The task gets the cached config text, a reply holding only the patch, and a callback
        // that receives the resulting config.
        AsyncTaskRunner.execute(new InitDataSaveTask("{\"name\":\"Ada\",\"events\":[\"kept\"]}", response, data -> patched[0] = data));
        await("patched config", () -> patched[0] != null);

        // Comparing the exact text checks that the whole config, "events" included, comes back
        // unchanged.
        assertEquals("{\"name\":\"Ada\",\"events\":[\"kept\"]}", patched[0].toString());
    }
}
