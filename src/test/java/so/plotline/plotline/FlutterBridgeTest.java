/*
 * Tests PlotlinePlugin by driving it from the engine's Dart end as Dart code would. startEngine
 * wires an activity, engine and plugin, opens a MethodChannel for calls into the plugin and
 * records every JSON message the plugin sends back on the "plotline" message channel. The tests
 * initialize from the Dart side, check what reached the server through requests(...), and answer
 * the plugin's requests by invoking the method of the same name with the request's listenerId.
 * tearDown destroys the engine and clears PlotlineInternal and the SDK state, so each test starts
 * from a fresh singleton.
 */
package so.plotline.plotline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.SdkTestSupport.*;

import android.graphics.RectF;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.JSONMessageCodec;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;
import so.plotline.stub.server.StandInServer;

/** Job 13: the plugin driven over the engine stand-in's channels the way Dart drives it. */
@RunWith(RobolectricTestRunner.class)
public class FlutterBridgeTest {
    private AppCompatActivity activity;
    private FlutterEngine engine;
    private PlotlinePlugin plugin;
    /**
     * Bound to the engine's Dart end, so calls made on it reach the handlers the plugin registered
     * on the platform end.
     */
    private MethodChannel dart;
    /** Messages the plugin sent to Dart on the "plotline" message channel. */
    private final List<JSONObject> toDart = new ArrayList<>();

    @After
    public void tearDown() {
        // engine is only set once startEngine has run; destroy detaches the plugin from the
        // activity and the engine.
        if (engine != null) engine.destroy();
        // The plugin installs its callbacks in this singleton; later tests need the native ones.
        PlotlineInternal.instance = null;
        resetSdk();
    }

    private void startEngine() {
        resetSdk();
        activity = activity();
        engine = new FlutterEngine(activity);
        plugin = new PlotlinePlugin();
        engine.addPlugin(plugin);
        // The plugin is already added, so attachToActivity hands it an activity binding; adding it
        // after the attach would also give it one, because addPlugin checks for an attached
        // activity.
        engine.attachToActivity(activity);
        dart = new MethodChannel(engine.getDartSide(), "plotline");
        // Every message the plugin sends on "plotline" is kept in arrival order; the cast relies
        // on JSONMessageCodec decoding maps into JSONObject.
        new BasicMessageChannel<Object>(engine.getDartSide(), "plotline", JSONMessageCodec.INSTANCE)
                .setMessageHandler((m, reply) -> toDart.add((JSONObject) m));
    }

    private void initFromDart(String userId) throws Exception {
        // No result callback: completion is judged by polling getInitialized instead.
        dart.invokeMethod("init", Map.of("apiKey", "flutter-key", "userId", userId, "endpoint", endpoint()), null);
        await("init", () -> Boolean.TRUE.equals(Plotline.getInstance().getInitialized()));
    }

    private JSONObject request(String method) {
        await(method + " request to Dart", () -> toDart.stream().anyMatch(m -> method.equals(m.optString("method"))));
        // Returns the earliest message for that method, not the latest, so a second request of the
        // same method in one test would return the first one again.
        return toDart.stream().filter(m -> method.equals(m.optString("method"))).findFirst().get();
    }

    /**
     * Scans every batch this user sent to /sdk/event/track and returns the first event with that
     * name, or null when none matches.
     */
    private static JsonObject trackedEvent(String userId, String name) throws Exception {
        for (StandInServer.Request r : requests(userId, "/sdk/event/track")) {
            for (var e : r.body.getAsJsonArray("events")) {
                if (name.equals(e.getAsJsonObject().get("eventName").getAsString())) return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void initAndTrackFromDartReachTheServer() throws Exception {
        startEngine();
        initFromDart("fl-track");
        // The first init request this user sent, whose headers show how the plugin identified
        // itself.
        StandInServer.Request init = requests("fl-track", "/sdk/init").get(0);
        assertEquals("FLUTTER", init.header("framework"));
        assertEquals("flutter-key", init.header("apiKey"));

        // Dart's futures complete: calls that return nothing answer null, an unknown method is not implemented
        List<String> answers = new ArrayList<>();
        MethodChannel.Result answer = new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answers.add("success " + result);
            }

            @Override
            public void notImplemented() {
                answers.add("notImplemented");
            }
        };
        dart.invokeMethod("track", Map.of("eventName", "buy", "properties", Map.of("amount", 150)), answer);
        dart.invokeMethod("track", Map.of("eventName", "fl_opened"), answer);
        dart.invokeMethod("noSuchMethod", null, answer);
        // Calls made from the main thread are handled and answered at once by this engine, so all
        // three answers are already recorded here, in call order.
        assertEquals(List.of("success null", "success null", "notImplemented"), answers);
        // The lookup is wrapped in call, so a failed read of the server's requests counts as not
        // yet rather than failing the test.
        await("buy sent", () -> call(() -> trackedEvent("fl-track", "buy") != null));
        // fl_opened is looked for among /sdk/event/register requests rather than in the track
        // batches.
        await("fl_opened registered", () -> call(() -> requests("fl-track", "/sdk/event/register").stream()
                .anyMatch(r -> "fl_opened".equals(r.body.get("eventName").getAsString()))));
        assertEquals(150, trackedEvent("fl-track", "buy").getAsJsonObject("properties").get("amount").getAsInt());
    }

    @Test
    public void featureFlagCallsAreAnsweredOnceFlagsLoad() throws Exception {
        startEngine();
        List<Object> answers = new ArrayList<>();
        dart.invokeMethod("init", Map.of("apiKey", "flutter-key", "userId", "fl-flags", "endpoint", endpoint()), null);
        // Flag calls sent right after init, before the flags have loaded, so their answers are
        // held back, as the empty list below shows.
        dart.invokeMethod("isFeatureEnabled", Map.of("featureKey", "dark_mode"), answers::add);
        dart.invokeMethod("getFeatureFlagPayload", Map.of("featureKey", "dark_mode"), answers::add);
        assertTrue(answers.isEmpty());

        await("flag answers", () -> answers.size() == 2);
        assertTrue(Plotline.getInstance().getIsFeatureFlagsLoaded());
        // The enabled check answers a Boolean, while the payload arrives as a JSON string.
        assertEquals(List.of(true, "{\"enabled\":true}"), answers);
    }

    @Test
    public void dartRepliesCompleteThePendingRequestWithTheirListenerId() throws Exception {
        startEngine();
        initFromDart("fl-replies");

        // a native selector target is answered null once: Dart, which cannot search by selector, is not asked
        Map<String, Object> rect = Map.of("x", 10, "y", 20, "width", 100, "height", 50);
        List<ViewPosition> bySelector = new ArrayList<>();
        PlotlineInternal.getInstance().getPositionCallback().getViewPosition(activity, null, "buy_btn",
                ClientElementSelector.fromJson(new JSONObject("{type:'Button',text:'Buy'}")), bySelector::add);
        // Loops over a copy because answering can make the plugin send more messages into toDart
        // during the loop.
        for (JSONObject m : List.copyOf(toDart)) {
            if ("getViewPosition".equals(m.optString("method"))) {
                dart.invokeMethod("getViewPosition", Map.of("listenerId", m.getString("listenerId"), "position", rect), null);
            }
        }
        // Any getViewPosition request that was found got a rect in reply, so a single null result
        // shows that the selector lookup completed without using a Dart answer.
        assertEquals(Collections.singletonList(null), bySelector);

        // position: a reply for another id is dropped, the one with the request's id completes it
        ViewPosition[] position = {null};
        PlotlineInternal.getInstance().getPositionCallback().getViewPosition(activity, null, "buy_btn", null, p -> position[0] = p);
        JSONObject ask = request("getViewPosition");
        assertEquals("buy_btn", ask.getString("clientElementId"));
        // A reply carrying a listenerId that no request used leaves the pending callback
        // untouched.
        dart.invokeMethod("getViewPosition", Map.of("listenerId", "other", "position", rect), null);
        assertNull(position[0]);
        dart.invokeMethod("getViewPosition", Map.of("listenerId", ask.getString("listenerId"), "position", rect), null);
        // Bounds are x, y, x+width, y+height: 10+100=110 and 20+50=70.
        assertEquals(new RectF(10, 20, 110, 70), position[0].bounds);

        // all elements for a screenshot
        JSONArray[] elements = {null};
        PlotlineInternal.getInstance().getPositionCallback().getAllElements(activity, e -> elements[0] = e);
        ask = request("getAllElements");
        dart.invokeMethod("getAllElements", Map.of("listenerId", ask.getString("listenerId"),
                "elements", List.of(Map.of("clientElementId", "home_banner", "isWidget", true))), null);
        assertEquals("home_banner", elements[0].getJSONObject(0).getString("clientElementId"));

        // presence: trackPage makes the page inspector ask Dart for the page flow's target; Dart
        // answering that it is present triggers the flow
        dart.invokeMethod("trackPage", Map.of("pageName", "Home"), null);
        // The page inspector names the element it is looking for in searchElements, which Dart
        // echoes back as present.
        ask = request("areViewsPresent");
        JSONArray wanted = ask.getJSONArray("searchElements");
        assertEquals("buy_btn", wanted.getJSONObject(0).getString("clientElementId"));
        dart.invokeMethod("areViewsPresent", Map.of("listenerId", ask.getString("listenerId"),
                "presentElements", plain(wanted)), null);
        // The trigger request is matched by the flow id appearing anywhere in its body.
        await("campaign trigger", () -> call(() -> requests("fl-replies", "/sdk/campaign/trigger").stream()
                .anyMatch(r -> r.body.toString().contains("f_home_tip"))));
    }

    @Test
    public void callsAfterAConfigChangeUseTheRecreatedActivity() {
        startEngine();
        AppCompatActivity recreated = activity();
        // Simulates a config change: detach, then reattach with a binding for a different
        // activity.
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(new ActivityPluginBinding(recreated));
        dart.invokeMethod("showMockStudy", null, null);
        // Track.findActivity recovers the activity behind the dialog's context, which must be the
        // reattached one rather than the original.
        assertSame(recreated, Track.findActivity(ShadowDialog.getLatestDialog().getContext()));
    }

    @Test
    public void platformViewReportsItsDimensionsToDart() throws Exception {
        startEngine();
        initFromDart("fl-widget");
        // As in WidgetJobTest.initWithWidgets: a widget made before the config's widgets are stored finds none.
        await("widgets stored", () -> !bg(() -> Plotline.getInstance().getDb().widgetDao().getAllWidgets()).isEmpty());
        List<JSONObject> widgetEvents = new ArrayList<>();
        // Each widget has its own event channel, named with its testId as suffix.
        BasicMessageChannel<Object> events = new BasicMessageChannel<>(engine.getDartSide(),
                "plotlineWidgetEvents_home_banner", JSONMessageCodec.INSTANCE);
        events.setMessageHandler((m, reply) -> widgetEvents.add((JSONObject) m));

        PlatformView view = engine.getPlatformViewsController().createView(activity,
                "so.plotline.plotline/FlutterPlotlineWidget", Map.of("testId", "home_banner"));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view.getView());
        // Waits for the first message with a positive height, skipping any sent before layout.
        await("dimensions", () -> widgetEvents.stream().anyMatch(m -> m.optInt("height") > 0));
        JSONObject dims = widgetEvents.stream().filter(m -> m.optInt("height") > 0).findFirst().get();
        assertEquals("plotlineWidgetDimensions", dims.getString("method"));
        assertEquals("home_banner", dims.getString("clientElementId"));
        assertTrue(dims.getInt("width") > 0);

        // Dart asks the widget to check for a change, and the widget answers with a message
        // carrying didWidgetChange.
        events.send(Map.of("event", "checkForWidgetChange"));
        await("didWidgetChange", () -> widgetEvents.stream().anyMatch(m -> m.has("didWidgetChange")));
    }

    private interface Check {
        boolean get() throws Exception;
    }

    /**
     * Turns any exception into false, so await keeps polling instead of failing on a read that
     * throws.
     */
    private static boolean call(Check c) {
        try {
            return c.get();
        } catch (Exception e) {
            return false;
        }
    }
}
