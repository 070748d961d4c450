package so.plotline.insights;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Network.RetrofitHolder;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.stub.server.StandInServer;

/**
 * Test helper: one stand-in server per test JVM, a fresh SDK singleton per test, an activity with
 * a Material theme, and waiting that keeps the main looper running while background work ends.
 */
public final class SdkTestSupport {
    private static StandInServer server;

    private SdkTestSupport() {}

    public static synchronized StandInServer server() throws Exception {
        if (server == null) server = StandInServer.start(0);
        return server;
    }

    public static String endpoint() throws Exception {
        return "http://127.0.0.1:" + server().port() + "/";
    }

    /**
     * Lets the background tasks a previous test started finish (they reach the SDK through its
     * singleton), then drops the SDK state that test left in static fields.
     */
    public static void resetSdk() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 5_000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            EventsBatchUploader.shutdownAll();
            DecisionTask.shutdownDecisionTask();
        } catch (Exception ignored) {
        }
        Plotline.instance = null;
        PlotlineInternal.instance = null;
        RetrofitHolder.retrofit = null;
        RetrofitHolder.longTimeoutRetrofit = null;
    }

    public static AppCompatActivity activity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.plotline_modal);
        return controller.setup().get();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Puts back the dashboard copy a test saved before changing it; nothing when it saved none. */
    public static void putBackDashboard(JsonObject saved) throws Exception {
        if (saved == null) return;
        StandInServer server = server();
        synchronized (server) {
            JsonObject live = server.dashboard();
            for (String key : new ArrayList<>(live.keySet())) live.remove(key);
            for (String key : saved.keySet()) live.add(key, saved.get(key).deepCopy());
        }
    }

    /** A JSON value as the plain maps and lists Dart sends back. */
    public static Object plain(Object v) {
        if (v instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) v).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) v).opt(key)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(plain(((JSONArray) v).opt(i)));
            return list;
        }
        return v;
    }

    /** The requests the server got from one user on one path. */
    public static List<StandInServer.Request> requests(String userId, String path) throws Exception {
        return server().requests(path).stream().filter(r -> userId.equals(r.userId())).collect(Collectors.toList());
    }

    /** Starts the SDK for a new user against the stand-in server and waits until it is initialized. */
    public static AppCompatActivity initSdk(String userId) throws Exception {
        resetSdk();
        AppCompatActivity activity = activity();
        Plotline.init(activity, "test-key", userId, endpoint());
        await("init", () -> Boolean.TRUE.equals(Plotline.getInstance().getInitialized()));
        return activity;
    }
}
