/*
 * Checks how Plotline.track reaches the server, either sent at once or stored and uploaded in
 * batches, and what the event table records for each name. Tests read the server side through
 * requests and the sent helper, and the database side through the event and stored-event DAOs via
 * bg. The batch test edits the dashboard settings before init, so restoreDashboard runs after
 * every test to reset the SDK and undo that edit.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.SdkTestSupport.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import so.plotline.insights.Database.EventAttributeRow;
import so.plotline.stub.server.StandInServer;

/** Job 2: Plotline.track sends, batches and records events. */
@RunWith(RobolectricTestRunner.class)
public class EventsJobTest {

    @After
    public void restoreDashboard() {
        // The SDK is reset before the dashboard is restored, so the next test's init reads the
        // restored settings.
        resetSdk();
        putBackDashboard();
    }

    @Test
    public void trackSendsMetricEventAtOnceAndBatchesItsCompositeEvent() throws Exception {
        String user = "events-job";
        initSdk(user);
        // In the default dashboard buy is sent at once and also yields big_buy, which only goes
        // out through the batch.
        Plotline.track("buy", new JSONObject().put("amount", 250));

        await("buy sent", () -> !sent(user, "buy").isEmpty());
        JsonObject buy = sent(user, "buy").get(0);
        assertEquals(250, buy.getAsJsonObject("properties").get("amount").getAsInt());
        // Only batched events carry a timestamp, which is how the two paths are told apart here
        // and at big_buy.
        assertFalse("a metric event goes out at once, not from the batch", buy.has("timestamp"));

        await("big_buy uploaded in a batch", () -> !sent(user, "big_buy").isEmpty());
        JsonObject bigBuy = sent(user, "big_buy").get(0);
        assertTrue(bigBuy.has("timestamp"));
        // The batched big_buy carries no properties even though buy had an amount.
        assertEquals(0, bigBuy.getAsJsonObject("properties").size());
        assertEquals("buy is not batched as well", 1, sent(user, "buy").size());
        // The event table counts big_buy once, for the single buy tracked.
        assertEquals(Integer.valueOf(1), bg(() -> Plotline.getInstance().getDb().getEventDao().findEvent("big_buy")).count);
    }

    /** A new name is registered once with its property names; each track adds a count, a timestamp, its properties. */
    @Test
    public void newEventIsRegisteredOnceAndEveryTrackIsCounted() throws Exception {
        String user = "events-count";
        // The user name in the event name keeps other tests' tracks from matching the register
        // filter below.
        String name = "wishlist_" + user;
        initSdk(user);
        Plotline.track(name, new JSONObject().put("sku", "a"));
        // The next two tracks wait for registration so they count against a known event and no
        // second register request is sent.
        await("registered", () -> Plotline.getInstance().getEvents().contains(name));
        Plotline.track(name, new JSONObject().put("sku", "b"));
        Plotline.track(name, new JSONObject().put("sku", "c"));

        await("counted three times", () -> {
            EventAttributeRow row = bg(() -> Plotline.getInstance().getDb().getEventDao().findEvent(name));
            return row != null && row.count == 3;
        });
        EventAttributeRow row = bg(() -> Plotline.getInstance().getDb().getEventDao().findEvent(name));
        JSONArray times = new JSONArray(row.timestamps);
        assertEquals(3, times.length());
        // Timestamps run oldest to newest: the first equals firstUsed, the last equals lastUsed,
        // and none go backwards.
        assertTrue(times.getLong(0) == row.firstUsed && times.getLong(1) <= times.getLong(2) && times.getLong(2) == row.lastUsed);
        assertEquals("the last track's properties", "c", new JSONObject(row.properties).getString("sku"));

        List<StandInServer.Request> registers = requests(user, "/sdk/event/register").stream()
                .filter(r -> r.body.get("eventName").getAsString().equals(name)).collect(Collectors.toList());
        assertEquals(1, registers.size());
        // Registration carries the property names of the first track as a JSON array, not their
        // values.
        assertEquals("[\"sku\"]", registers.get(0).body.get("properties").toString());
        assertTrue("a configured name is not registered", requests(user, "/sdk/event/register").stream()
                .noneMatch(r -> r.body.get("eventName").getAsString().equals("buy")));
    }

    /** Stored events go out every maxEventsWaitTime seconds (first after 5 s), at most maxEventsBatch a request. */
    @Test
    public void batchesRespectSizeAndWaitAndDeleteUploadedRows() throws Exception {
        String user = "events-batch";
        editDashboard(dashboard -> {
            // Batches of at most 2 every second; an empty metricEvents list means no buy is sent
            // at once, so every buy goes through a batch.
            JsonObject settings = dashboard.getAsJsonObject("settings");
            settings.addProperty("maxEventsBatch", 2);
            settings.addProperty("maxEventsWaitTime", 1);
            settings.add("metricEvents", new JsonArray());
        });
        resetSdk();
        AppCompatActivity activity = activity();
        Plotline.track("buy", new JSONObject().put("n", 0), activity); // queued until init, then replayed
        Plotline.init(activity, "test-key", user, endpoint());
        await("init", () -> Boolean.TRUE.equals(Plotline.getInstance().getInitialized()));
        // Timing starts after init; the pre-init buy is stored when init replays it.
        long start = System.currentTimeMillis();
        for (int i = 1; i <= 3; i++) Plotline.track("buy", new JSONObject().put("n", i));

        // Four rows, n from 0 to 3, must be stored before checking that none have been uploaded;
        // getEvents reads at most 100.
        await("stored", () -> bg(() -> Plotline.getInstance().getDb().storedEventDao().getEvents(100)).size() >= 4);
        assertTrue("nothing is uploaded before the first run", requests(user, "/sdk/event/track").isEmpty());
        await("first upload", () -> !sent(user, "buy").isEmpty());
        long elapsed = System.currentTimeMillis() - start;
        // 3500 ms leaves a margin below the 5 s first run for timer and polling jitter.
        assertTrue("first upload about 5 s after init, took " + elapsed, elapsed > 3500);
        await("the rest a second apart", () -> sent(user, "buy").size() == 4);

        List<StandInServer.Request> uploads = requests(user, "/sdk/event/track");
        // Four events at no more than 2 per request need at least two uploads.
        assertTrue(uploads.size() >= 2);
        for (StandInServer.Request r : uploads) assertTrue(r.body.getAsJsonArray("events").size() <= 2);
        List<Integer> order = new ArrayList<>();
        for (JsonObject e : sent(user, "buy")) order.add(e.getAsJsonObject("properties").get("n").getAsInt());
        // Upload order follows storage order, with the replayed pre-init event first.
        assertEquals("[0, 1, 2, 3]", order.toString());
        await("uploaded rows deleted",
                () -> bg(() -> Plotline.getInstance().getDb().storedEventDao().getEvents(100)).isEmpty());
    }

    /** The events named name in the bodies of /sdk/event/track requests from this user. */
    private static List<JsonObject> sent(String user, String name) {
        List<JsonObject> out = new ArrayList<>();
        // Both immediate and batched events arrive at /sdk/event/track, so this collects either
        // kind.
        for (StandInServer.Request r : requests(user, "/sdk/event/track")) {
            for (JsonElement e : r.body.getAsJsonArray("events")) {
                if (name.equals(e.getAsJsonObject().get("eventName").getAsString())) out.add(e.getAsJsonObject());
            }
        }
        return out;
    }
}
