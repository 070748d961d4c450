package so.plotline.insights;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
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
    /** The dashboard as it was before the first editDashboard since the last putBackDashboard; null when unchanged. */
    private static JsonObject savedDashboard;

    private SdkTestSupport() {}

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    public static String endpoint() {
        return server().url();
    }

    /**
     * Lets the background tasks a previous test started finish (they reach the SDK through its
     * singleton), then drops the SDK state that test left in static fields.
     */
    public static void resetSdk() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        BooleanSupplier done = () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        if (!done.getAsBoolean()) runLooperUntil(5_000, done);
        try {
            EventsBatchUploader.shutdownAll();
            DecisionTask.shutdownDecisionTask();
        } catch (Exception ignored) {
        }
        Plotline.instance = null;
        // A previous test's late network call may rebuild the clients at any time; the fresh
        // instance already points at the stand-in, so they never take the default endpoint.
        Plotline.getInstance().setEndpoint(endpoint());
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
        if (!runLooperUntil(10_000, condition)) fail("timed out waiting for " + what);
    }

    /** Runs the main looper, then checks the condition, every 20 ms until it holds (true) or millis have passed (false). */
    private static boolean runLooperUntil(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Runs a body off the main thread (Room refuses main-thread queries) and returns its result. */
    public static <T> T bg(Callable<T> body) {
        try {
            FutureTask<T> task = new FutureTask<>(body);
            new Thread(task).start();
            return task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Changes the server's live dashboard under the server's lock; the first change since the last
     * putBackDashboard keeps a copy for it. A test class that edits calls putBackDashboard from its @After.
     */
    public static void editDashboard(Consumer<JsonObject> edit) {
        StandInServer server = server();
        synchronized (server) {
            if (savedDashboard == null) savedDashboard = server.dashboard().deepCopy();
            edit.accept(server.dashboard());
        }
    }

    /** Puts back the dashboard as it was before the first editDashboard; nothing when there was none. */
    public static void putBackDashboard() {
        StandInServer server = server();
        synchronized (server) {
            if (savedDashboard == null) return;
            JsonObject live = server.dashboard();
            for (String key : new ArrayList<>(live.keySet())) live.remove(key);
            for (String key : savedDashboard.keySet()) live.add(key, savedDashboard.get(key).deepCopy());
            savedDashboard = null;
        }
    }

    /** The first TextView in the view tree whose text is text, or null. */
    public static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = findText(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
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
    public static List<StandInServer.Request> requests(String userId, String path) {
        return server().requests(path).stream().filter(r -> userId.equals(r.userId())).collect(Collectors.toList());
    }

    /** Starts the SDK for a new user against the stand-in server and waits until it is initialized. */
    public static AppCompatActivity initSdk(String userId) {
        resetSdk();
        AppCompatActivity activity = activity();
        Plotline.init(activity, "test-key", userId, endpoint());
        await("init", () -> Boolean.TRUE.equals(Plotline.getInstance().getInitialized()));
        return activity;
    }
}
