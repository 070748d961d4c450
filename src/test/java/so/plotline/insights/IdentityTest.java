/*
 * Robolectric tests of identity calls checked against the test server's recorded events and
 * requests. They cover identify with both setLocale forms, both logout forms followed by a fresh
 * init, new-attribute registration with realtime versus batched identify, and closing a mock study
 * through ActivityCallback.dismissStudy. identifies narrows server events to one user's $identify
 * events. received turns a check that throws into false, so await keeps polling while events are
 * still arriving.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.SdkTestSupport.*;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: identify, locale, logout and init again; identify's rules; closing a shown study. */
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

    /**
     * getAsString on each event's userId and eventName throws if a field is missing, which is why
     * callers wrap this in received.
     */
    private static List<JsonObject> identifies(String userId) throws Exception {
        return server().events().stream()
                .filter(e -> userId.equals(e.get("userId").getAsString()) && "$identify".equals(e.get("eventName").getAsString()))
                .collect(Collectors.toList());
    }

    private static boolean received(Check check) {
        try {
            return check.ok();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lets received take lambdas that call identifies or requests, which declare throws Exception.
     */
    private interface Check {
        boolean ok() throws Exception;
    }

    @Test
    public void identifySetLocaleLogoutAndInitAgain() throws Exception {
        AppCompatActivity activity = initSdk("id-user");
        Plotline.identify(new JSONObject().put("plan", "pro"));
        // The setLocale form without a context must still send an identify with locale "de" but
        // store nothing, as the next assert checks.
        Plotline.setLocale("de");
        SharedPreferences prefs = activity.getSharedPreferences("PlotlineSharedPrefs", Context.MODE_PRIVATE);
        assertNull(prefs.getString("locale", null));
        // The context form must both send locale "fr" and save it under "locale" in
        // PlotlineSharedPrefs, checked once all three identifies have arrived.
        Plotline.setLocale(activity, "fr");
        await("identify and locale", () -> received(() -> identifies("id-user").stream().anyMatch(e -> e.toString().contains("\"plan\":\"pro\""))
                && identifies("id-user").stream().anyMatch(e -> e.toString().contains("\"locale\":\"de\""))
                && identifies("id-user").stream().anyMatch(e -> e.toString().contains("\"locale\":\"fr\""))));
        assertEquals("fr", prefs.getString("locale", null));
        SharedPreferences flags = activity.getSharedPreferences("PlotlineFFSharedPrefs", Context.MODE_PRIVATE);
        // Waiting until the flag prefs hold entries means the later emptiness check shows that
        // logout cleared them, not that they never arrived.
        await("flags stored", () -> !flags.getAll().isEmpty());

        // After logout with a context and an idle, the SDK must be uninitialized, the user id must
        // be "", the stored userId must be gone and the flag prefs must be empty.
        Plotline.logout(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Plotline.getInstance().getInitialized());
        assertEquals("", Plotline.getInstance().getIdentityManager().getUserId());
        assertNull(prefs.getString("userId", null));
        assertTrue(flags.getAll().isEmpty());

        // Init with a new user id must batch events again, shown by after_relogin reaching the
        // server under id-user-2.
        Plotline.init(activity, "test-key", "id-user-2", endpoint());
        await("init again", () -> Boolean.TRUE.equals(Plotline.getInstance().getInitialized()));
        Plotline.track("after_relogin");
        await("batched event after re-init", () -> received(() -> server().events().stream().anyMatch(e ->
                "id-user-2".equals(e.get("userId").getAsString()) && "after_relogin".equals(e.get("eventName").getAsString()))));
    }

    @Test
    public void identifyRegistersNewNamesOnceAndSendsRealtimeAttributesAtOnce() throws Exception {
        initSdk("rule-user");
        // shoe_size is a name the SDK does not yet know, so this identify is expected to go out at
        // once and to register the name.
        Plotline.identify(new JSONObject().put("plan", "basic").put("shoe_size", "42"));
        await("realtime identify", () -> received(() -> identifies("rule-user").stream()
                .anyMatch(e -> e.getAsJsonObject("properties").has("shoe_size"))));
        await("registered", () -> Plotline.getInstance().getAttributes().contains("shoe_size"));
        Plotline.identify(new JSONObject().put("shoe_size", "43"));
        await("batched identify", () -> received(() -> identifies("rule-user").stream()
                .anyMatch(e -> e.getAsJsonObject("properties").toString().contains("\"shoe_size\":\"43\""))));

        // Exactly one register request mentioning shoe_size shows that the second identify did not
        // register the name again.
        long registrations = requests("rule-user", "/sdk/attribute/register").stream()
                .filter(r -> r.body.toString().contains("shoe_size")).count();
        assertEquals(1, registrations);
        JsonObject realtime = identifies("rule-user").stream()
                .filter(e -> e.getAsJsonObject("properties").has("plan")).findFirst().get();
        JsonObject batched = identifies("rule-user").stream()
                .filter(e -> e.getAsJsonObject("properties").toString().contains("\"shoe_size\":\"43\"")).findFirst().get();
        // The immediately sent identify has no timestamp field, while the batched one carries one.
        assertFalse(realtime.has("timestamp"));
        assertTrue(batched.has("timestamp"));
        // Only one identify has plan, so the second call did not resend attributes already sent.
        assertEquals(1, identifies("rule-user").stream().filter(e -> e.getAsJsonObject("properties").has("plan")).count());
    }

    @Test
    public void deprecatedLogoutKeepsUserForNextInit() throws Exception {
        AppCompatActivity activity = initSdk("keep-user");
        // Logout without a context must keep the stored user, so the init below, given no user id,
        // must init as keep-user, making two /sdk/init requests for that id.
        Plotline.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Plotline.getInstance().getInitialized());

        Plotline.init(activity, "test-key");
        await("init with stored user", () -> Boolean.TRUE.equals(Plotline.getInstance().getInitialized()));
        assertEquals(2, requests("keep-user", "/sdk/init").size());
    }

    @Test
    public void dismissStudyClosesShownStudy() throws Exception {
        AppCompatActivity activity = initSdk("study-user");
        Plotline.showMockStudy(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        // The shown mock study dialog must close once the main looper runs after dismissStudy.
        ActivityCallback.dismissStudy();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
    }
}
