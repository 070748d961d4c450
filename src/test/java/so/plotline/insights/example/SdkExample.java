/*
 * Drives the SDK as an app would, inside one Robolectric test: the activity starts the SDK in
 * onCreate, then the test waits for initialization, tracks events and a page, identifies the user,
 * waits for feature flags, shows a mock study and flushes the event batch, printing what each step
 * yields. Every wait goes through waitFor and idle, which keep running the main looper so
 * callbacks posted there are delivered while the SDK works in the background.
 */
package so.plotline.insights.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import so.plotline.insights.Modal.PlotlineStudyDialog;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

/**
 * How an app uses the SDK, run under Robolectric against an already running stand-in server
 * (endpoint from -Dplotline.endpoint, default http://127.0.0.1:8080/). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /** The app's screen: starts the SDK when created. */
    public static class ShopActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // setTheme has to come before super.onCreate for the theme to apply to the views the
            // activity builds.
            setTheme(R.style.plotline_modal);
            super.onCreate(savedInstanceState);
            Plotline.init(this, "demo-key", "demo-user", System.getProperty("plotline.endpoint", "http://127.0.0.1:8080/"));
        }
    }

    @Test
    public void run() throws Exception {
        ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
        // Initialization finishes asynchronously, so getInitialized is polled rather than read
        // right after setup.
        waitFor(() -> Plotline.getInstance().getInitialized());
        System.out.println("init: initialized, " + Plotline.getInstance().getEvents().size() + " known events");

        Plotline.track("viewed_item");
        Plotline.track("buy", new JSONObject().put("sku", "A1").put("amount", 20));
        Plotline.trackPage("Home", activity);
        Plotline.identify(new JSONObject().put("plan", "pro").put("city", "Paris"));
        System.out.println("tracked viewed_item, buy {sku:A1, amount:20}, page Home; identified plan=pro city=Paris");

        // A one-element array lets the lambda set a value the test thread reads later, since
        // captured locals must be effectively final.
        boolean[] flagsLoaded = {false};
        Plotline.setOnFeatureFlagsLoadedListener(() -> flagsLoaded[0] = true);
        waitFor(() -> flagsLoaded[0]);
        System.out.println("flag dark_mode: enabled=" + Plotline.isFeatureEnabled("dark_mode")
                + " payload=" + Plotline.getFeatureFlagPayload("dark_mode"));

        Plotline.showMockStudy(activity);
        // Half a second of looper idling gives the dialog time to show before ShadowDialog is
        // asked for the latest one.
        idle(500);
        PlotlineStudyDialog study = (PlotlineStudyDialog) ShadowDialog.getLatestDialog();
        System.out.println("mock study " + study.studyId + ": showing=" + study.isShowing() + ", " + study.steps.size() + " steps");

        Plotline.getInstance().getEventsBatchUploader().flush();
        idle(3000);
        System.out.println("batched events flushed; done");
    }

    private interface Condition {
        boolean holds();
    }

    private static void waitFor(Condition condition) {
        // Up to 500 rounds of idle(20), each at least 20 ms, so the wait lasts about ten seconds
        // or more before the final check.
        for (int i = 0; i < 500 && !condition.holds(); i++) idle(20);
        if (!condition.holds()) throw new AssertionError("timed out (is the stand-in server running?)");
    }

    /** Keeps the main looper running while background work goes on. */
    private static void idle(long millis) {
        // The do-while runs and sleeps at least once, even for a zero or negative duration.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets the loop run on to its end time instead of
                // stopping early.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }
}
