/*
 * Robolectric tests that widget buttons and flow-step buttons with the REQUEST_PUSH_PERMISSION and
 * REDIRECT_TO_SETTINGS actions either ask for the notification permission or open the app's
 * notification settings, and that each push call reaches the server. Widgets are built with
 * WidgetJobTest's helpers, and flow steps are found on screen through CampaignJobTest. Each test's
 * dashboard edits are undone afterwards.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.SdkTestSupport.*;
import static so.plotline.insights.WidgetJobTest.*;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: the push actions of a widget or a flow step reach PlotlinePush, which asks for the permission or opens settings. */
@RunWith(RobolectricTestRunner.class)
public class PushHooksJobTest {

    @After
    public void restoreDashboard() {
        putBackDashboard();
    }

    private static List<String> permissions(String userId) {
        // The server keeps push calls from every test, so they are filtered to this user and
        // reduced to their permission states in arrival order.
        return server().pushCalls().stream().filter(c -> userId.equals(c.get("userId").getAsString()))
                .map(c -> c.get("permission").getAsString()).collect(Collectors.toList());
    }

    @Test
    public void pushActionsAskForPermissionAndOpenSettings() throws Exception {
        addDefaultWidget("push", buttons("Allow", "REQUEST_PUSH_PERMISSION", "", "Settings", "REDIRECT_TO_SETTINGS", ""), "");
        AppCompatActivity activity = initWithWidgets("push-user");
        PlotlineWidget widget = new PlotlineWidget(activity, "push");
        attach(activity, widget);
        await("buttons", () -> findText(widget, "Settings") != null);

        findText(widget, "Allow").performClick();
        // While the permission is not granted, the click makes a runtime request for
        // POST_NOTIFICATIONS and reports "requested".
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        await("requested", () -> permissions("push-user").equals(Arrays.asList("requested")));
        // Once granted, no prompt is needed and the grant is reported.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        findText(widget, "Allow").performClick();
        await("granted", () -> permissions("push-user").equals(Arrays.asList("requested", "granted")));

        findText(widget, "Settings").performClick();
        // The settings click starts an activity with the app notification settings action and this
        // app's package as the extra.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // Three clicks are expected: Allow twice and Settings once, each reported as a click
        // action.
        await("clicks", () -> actions("push-user", "click").size() == 3);
    }

    @Test
    public void flowStepPushButtonsAskForPermissionAndOpenSettings() throws Exception {
        editDashboard(dashboard -> {
            dashboard.getAsJsonArray("flows").add(JsonParser.parseString("{\"id\":\"f_push\",\"triggerType\":\"EVENT\","
                    + "\"triggerEvents\":[\"push_ask\"],\"flowSteps\":[{\"id\":\"p1\",\"type\":\"MODAL\",\"root\":"
                    + buttons("Allow", "REQUEST_PUSH_PERMISSION", "") + "},{\"id\":\"p2\",\"type\":\"MODAL\",\"root\":"
                    + buttons("Settings", "REDIRECT_TO_SETTINGS", "") + "}]}"));
        });
        AppCompatActivity activity = initSdk("push-flow-user");
        // The trigger event opens the first step; clicking Allow leads on to the second step,
        // which holds the Settings button.
        Plotline.track("push_ask");
        await("allow step", () -> CampaignJobTest.onScreen("Allow") != null);
        CampaignJobTest.onScreen("Allow").performClick();
        await("requested", () -> permissions("push-flow-user").equals(Arrays.asList("requested")));
        await("settings step", () -> CampaignJobTest.onScreen("Settings") != null);
        CampaignJobTest.onScreen("Settings").performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
