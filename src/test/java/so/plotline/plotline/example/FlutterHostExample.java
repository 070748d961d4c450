/*
 * Plays the Dart side of the Flutter plugin against a running server and prints the whole
 * exchange. It builds an engine with PlotlinePlugin and an activity, answers the plugin's
 * areViewsPresent, getViewPosition and getAllElements requests on the "plotline" message channel,
 * and sends the method calls an app would make. Each call, result and message is printed. Apart
 * from the await on init, the waits are timed idles of the main looper, so the run reports what
 * happened rather than asserting it.
 */
package so.plotline.plotline.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.JSONMessageCodec;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import so.plotline.insights.Plotline;
import so.plotline.insights.SdkTestSupport;
import so.plotline.plotline.PlotlinePlugin;

/**
 * Example Android host for the Flutter plugin (not a test): under Robolectric it creates the engine stand-in,
 * attaches PlotlinePlugin and an activity, sends the method calls Dart would send to a running stand-in server
 * (-Dplotline.endpoint, default http://127.0.0.1:8080/), answers the plugin's requests as Dart would and prints
 * what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {
    /**
     * Kept as a field so call and the message handler can both reach the channel.
     */
    private MethodChannel dart;

    @Test
    public void run() throws Exception {
        String endpoint = System.getProperty("plotline.endpoint", "http://127.0.0.1:8080/");
        AppCompatActivity activity = SdkTestSupport.activity();
        FlutterEngine engine = new FlutterEngine(activity);
        engine.addPlugin(new PlotlinePlugin());
        engine.attachToActivity(activity);
        dart = new MethodChannel(engine.getDartSide(), "plotline");

        // Native -> Dart messages; the three requests are answered as the Dart side would.
        new BasicMessageChannel<Object>(engine.getDartSide(), "plotline", JSONMessageCodec.INSTANCE).setMessageHandler((m, r) -> {
            JSONObject msg = (JSONObject) m;
            print("native -> Dart: " + msg);
            // Each answer carries the request's listenerId so the plugin can match it to the
            // pending request; optString gives an empty string when the message has none.
            String id = msg.optString("listenerId");
            switch (msg.optString("method")) {
                case "areViewsPresent":
                    // Reports every searched element as present, so a page check always finds its
                    // target.
                    call("areViewsPresent", Map.of("listenerId", id, "presentElements", SdkTestSupport.plain(msg.optJSONArray("searchElements"))));
                    break;
                case "getViewPosition":
                    call("getViewPosition", Map.of("listenerId", id, "position", Map.of("x", 16, "y", 120, "width", 160, "height", 48)));
                    break;
                case "getAllElements":
                    // Answers with an empty element list.
                    call("getAllElements", Map.of("listenerId", id, "elements", List.of()));
                    break;
                // Other messages are only printed.
                default:
            }
        });

        // Registered before init so that later events, such as the disable switches, reach Dart
        // through the events listener.
        call("setPlotlineEventsListener", null);
        call("init", Map.of("apiKey", "demo-key", "userId", "flutter-demo-user", "endpoint", endpoint));
        // Sent before init has finished; their results print only when the plugin answers, which
        // happens after the flags load.
        call("isFeatureEnabled", Map.of("featureKey", "dark_mode"));
        call("getFeatureFlag", Map.of("featureKey", "dark_mode"));
        call("getFeatureFlagPayload", Map.of("featureKey", "dark_mode"));
        // Polls until initialization finishes and throws if it does not within await's limit.
        SdkTestSupport.await("init", () -> Boolean.TRUE.equals(Plotline.getInstance().getInitialized()));
        print("SDK initialized against " + endpoint);

        call("identify", Map.of("attributes", Map.of("plan", "pro", "city", "Pune")));
        call("setLocale", Map.of("locale", "en-IN"));
        call("track", Map.of("eventName", "buy", "properties", Map.of("amount", 150, "sku", "A-1")));
        call("track", Map.of("eventName", "flutter_demo_opened"));

        // The platform view Dart embeds, with its own event channel.
        BasicMessageChannel<Object> widgetEvents = new BasicMessageChannel<>(engine.getDartSide(),
                "plotlineWidgetEvents_home_banner", JSONMessageCodec.INSTANCE);
        widgetEvents.setMessageHandler((m, r) -> print("widget home_banner -> Dart: " + m));
        PlatformView view = engine.getPlatformViewsController().createView(activity,
                "so.plotline.plotline/FlutterPlotlineWidget", Map.of("testId", "home_banner"));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view.getView());
        // Three seconds let the view be laid out and report its dimensions before Dart asks
        // whether the widget changed.
        idle(3);
        widgetEvents.send(Map.of("event", "checkForWidgetChange"));

        call("trackPage", Map.of("pageName", "Home"));
        // Gives the page check, Dart's presence answer and any resulting flow step time to run
        // before visibility is printed.
        idle(4);
        print("flow step on screen: " + Plotline.isPlotlineVisible());
        call("showMockStudy", null);
        idle(2);
        print("mock study on screen: " + Plotline.isPlotlineVisible());
        // Disabling dismisses the study; both switches reach Dart through the events listener.
        call("setShouldDisablePlotline", Map.of("shouldDisablePlotline", true));
        call("setShouldDisablePlotline", Map.of("shouldDisablePlotline", false));
        // A final six seconds let the disable and enable events reach Dart before the engine is
        // destroyed.
        idle(6);
        print("done");
        engine.destroy();
    }

    private void call(String method, Object args) {
        print("Dart -> native: " + method + (args == null ? "" : " " + args));
        // The result callback prints whatever the plugin answers, so calls that return nothing
        // print null.
        dart.invokeMethod(method, args, result -> print("result of " + method + ": " + result));
    }

    /** Keeps the main looper running for the given seconds so background work and replies arrive. */
    private static void idle(int seconds) throws InterruptedException {
        // Multiplying by 1000L keeps the arithmetic in long; because the loop checks the time
        // first, idle(0) does nothing.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void print(String line) {
        System.out.println("[flutter-host] " + line);
    }
}
