package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.FlowUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Listeners.PlotlineEventsListener;
import so.plotline.insights.Models.DecisionFlow;
import so.plotline.insights.Models.FlowElement;
import so.plotline.insights.Models.StudyStyle;
import so.plotline.insights.Models.WidgetItem;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlinePush;
import so.plotline.insights.R;

/**
 * Static helpers: JSON and event utilities, internal events, trigger timings, the view lookups
 * used by page capture, and a few styling helpers.
 */
public class Analytics {

    /**
     * Overlay views shown above the screen (for example a story slide overlay). They count as
     * covering what lies below them in getOverlappingRects.
     */
    public static final List<WeakReference<View>> registeredViews = new ArrayList<>();

    // ---------------------------------------------------------------- JSON and events

    /**
     * A new object with base's keys, then extra's keys (extra wins). Either may be null.
     */
    public static JSONObject mergeJson(JSONObject base, JSONObject extra) {
        JSONObject merged = new JSONObject();
        for (JSONObject source : new JSONObject[]{base, extra}) {
            if (source == null) continue;
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    merged.put(key, source.opt(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return merged;
    }

    /**
     * A new object without null values and non-finite numbers; values that are not JSON types are
     * kept as their text. Null gives null.
     */
    public static JSONObject sanitizeProperties(JSONObject properties) {
        if (properties == null) return null;
        JSONObject sanitized = new JSONObject();
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = properties.opt(key);
            if (value == null || value == JSONObject.NULL) continue;
            if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())) continue;
            if (value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite())) continue;
            if (!(value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof JSONObject || value instanceof JSONArray)) {
                value = String.valueOf(value);
            }
            try {
                sanitized.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sanitized;
    }

    /**
     * Records an event of the SDK itself through the normal track path, and hands it to the app's
     * PlotlineEventsListener on the main thread. triggeredProperties (may be null) are added to the
     * properties; the event's own properties win.
     */
    public static void trackInternalEvent(String eventName, JSONObject properties, JSONObject triggeredProperties) {
        final JSONObject merged = mergeJson(triggeredProperties, properties);
        try {
            Plotline.track(eventName, merged);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final PlotlineEventsListener listener = Plotline.getInstance().getPlotlineEventListener();
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                listener.onEvent(eventName, merged);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Null gives an empty set; entries keep their order.
     */
    public static Set<String> toStringList(JSONArray array) {
        Set<String> result = new LinkedHashSet<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            if (array.isNull(i)) continue;
            result.add(array.optString(i));
        }
        return result;
    }

    /**
     * The array's objects in order; entries that are not objects are skipped.
     */
    public static List<JSONObject> toJsonObjectList(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) result.add(object);
        }
        return result;
    }

    public static Set<String> getStoryIds(List<WidgetItem> stories) {
        Set<String> ids = new LinkedHashSet<>();
        if (stories == null) return ids;
        for (WidgetItem story : stories) {
            if (story != null && story.id != null) ids.add(story.id);
        }
        return ids;
    }

    /**
     * No expected fragment matches any fragment; otherwise the names must be equal.
     */
    public static boolean matchesFragment(String expected, String actual) {
        if (expected == null || expected.isEmpty()) return true;
        return expected.equals(actual);
    }

    // ---------------------------------------------------------------- trigger timings

    /**
     * Stores the request time of each campaign; the response time is added by
     * recordTriggerResponse.
     */
    public static void recordTriggerStart(List<DecisionFlow> campaigns) {
        long now = System.currentTimeMillis();
        for (DecisionFlow campaign : campaigns) {
            Plotline.getInstance().getLoadTimeMap().put(campaign.id, new Pair<>(now, null));
        }
    }

    public static void logTriggerRequest(List<DecisionFlow> campaigns) {
        StringBuilder builder = new StringBuilder("Triggering campaigns:");
        for (DecisionFlow campaign : campaigns) {
            builder.append(" ").append(campaign.id).append(" (").append(campaign.campaignType).append(")");
        }
        DebugHelper.log(builder.toString());
    }

    public static void recordTriggerResponse(String campaignId) {
        if (campaignId == null) return;
        Pair<Long, Long> times = Plotline.getInstance().getLoadTimeMap().get(campaignId);
        Long start = times != null ? times.first : null;
        Plotline.getInstance().getLoadTimeMap().put(campaignId, new Pair<>(start, System.currentTimeMillis()));
    }

    /**
     * first = API time (response - request), second = load time (now - response), in ms; either
     * is null when its times are missing. The entry is removed, so each trigger reports once.
     */
    public static Pair<Long, Long> getTriggerTimings(String campaignId) {
        if (campaignId == null) return null;
        Pair<Long, Long> times = Plotline.getInstance().getLoadTimeMap().remove(campaignId);
        if (times == null) return null;
        Long apiTime = (times.first != null && times.second != null) ? times.second - times.first : null;
        Long loadTime = times.second != null ? System.currentTimeMillis() - times.second : null;
        return new Pair<>(apiTime, loadTime);
    }

    // ---------------------------------------------------------------- web view

    /**
     * Loads the system WebView once on the main thread, so the first web content shows faster.
     */
    public static void initWebView(Context appContext) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                WebSettings.getDefaultUserAgent(appContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // ---------------------------------------------------------------- views for page capture

    public static void registerView(View view) {
        synchronized (registeredViews) {
            Iterator<WeakReference<View>> it = registeredViews.iterator();
            while (it.hasNext()) {
                View registered = it.next().get();
                if (registered == null || registered == view) it.remove();
            }
            registeredViews.add(new WeakReference<>(view));
        }
    }

    /**
     * The resource entry name of the view's id, or null when it has none.
     */
    public static String getElementId(View view) {
        if (view == null || view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * The visible fragments of the current activity; empty when there is none.
     */
    public static List<Fragment> getVisibleFragments() {
        List<Fragment> visible = new ArrayList<>();
        List<Fragment> fragments = Plotline.getInstance().getCurrentFragments();
        if (fragments == null) return visible;
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible()) visible.add(fragment);
        }
        return visible;
    }

    /**
     * The view inside root whose id has the given resource entry name, or null.
     */
    public static View findMatchingView(Activity activity, View root, String id) {
        if (activity == null || root == null || id == null) return null;
        int resId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        if (resId == 0) return null;
        return root.findViewById(resId);
    }

    /**
     * Screen rects of the visible fragments (by class simple name), then of the registered
     * overlay views, in drawing order: later entries lie above earlier ones.
     */
    public static Collection<Pair<String, RectF>> getOverlappingRects() {
        List<Pair<String, RectF>> rects = new ArrayList<>();
        for (Fragment fragment : getVisibleFragments()) {
            View view = fragment.getView();
            if (view != null && view.isShown()) {
                rects.add(new Pair<>(fragment.getClass().getSimpleName(), FlowUtils.getViewBounds(view)));
            }
        }
        synchronized (registeredViews) {
            for (WeakReference<View> ref : registeredViews) {
                View view = ref.get();
                if (view != null && view.isAttachedToWindow() && view.isShown()) {
                    rects.add(new Pair<>(view.getClass().getName(), FlowUtils.getViewBounds(view)));
                }
            }
        }
        return rects;
    }

    /**
     * True when a rect listed after the view's own fragment (or any rect, when the view belongs
     * to none) belongs to something else and intersects the view.
     */
    public static boolean isOverlapping(View view, String fragName, List<Pair<String, RectF>> rects) {
        if (view == null || rects == null || rects.isEmpty()) return false;
        int start = 0;
        if (fragName != null && !fragName.isEmpty()) {
            for (int i = 0; i < rects.size(); i++) {
                if (fragName.equals(rects.get(i).first)) start = i + 1;
            }
        }
        RectF viewRect = FlowUtils.getViewBounds(view);
        for (int i = start; i < rects.size(); i++) {
            Pair<String, RectF> other = rects.get(i);
            if (other.first != null && other.first.equals(fragName)) continue;
            if (other.second != null && RectF.intersects(viewRect, other.second)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- styling

    /**
     * Styles a flow button like the study buttons: the element's text styling, then the study
     * button colours, corner radius and padding.
     */
    public static void styleButton(Context context, FlowElement node, StudyStyle style, TextView button, String text) {
        FlowViewBuilder.styleTextView(context, node, style, button, text, false);

        int backgroundColor = StyleHelper.isHexColor(style.backgroundColor)
                ? Color.parseColor(style.backgroundColor)
                : StyleHelper.resolveColor(context, StyleHelper.buttonBackgroundColor, R.color.plotline_button_background);
        int textColor = StyleHelper.isHexColor(style.textColor)
                ? Color.parseColor(style.textColor)
                : StyleHelper.resolveColor(context, StyleHelper.buttonTextColor, R.color.plotline_button_text);
        Integer radius = style.cornerRadius;
        if (radius == null) radius = StyleHelper.buttonStyle.cornerRadius;
        if (radius == null) radius = 0;
        int strokeWidth = style.strokeWidth != null && StyleHelper.isHexColor(style.strokeColor) ? style.strokeWidth : 0;
        int strokeColor = strokeWidth > 0 ? Color.parseColor(style.strokeColor) : 0;

        button.setBackground(StyleHelper.createSolidDrawable(context, R.drawable.plotline_button_black,
                radius, backgroundColor, strokeWidth, strokeColor));
        button.setTextColor(textColor);
        float[] padding = StyleHelper.buttonPadding; // top, right, bottom, left
        button.setPadding(dpToPx(padding[3]), dpToPx(padding[0]), dpToPx(padding[1]), dpToPx(padding[2]));
        button.setGravity(Gravity.CENTER);
    }

    public static int dpToPx(double dp) {
        return (int) Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * A rounded rectangle of the given colour; radius in dp.
     */
    public static Drawable createBackgroundDrawable(int radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(radius));
        return drawable;
    }

    /**
     * The push, copy-text and callback actions of a button, as widgets, stories and flows run
     * them: nothing without a value or an activity. COPY_TEXT puts "copyText" on the clipboard
     * and shows "copyToast"; CALLBACK, only on ANDROID and only with a redirect listener set,
     * hands the listener every value as text (getString turns non-string JSON values into text).
     */
    public static void runHostAction(Activity activity, String type, String value, String platform) {
        if (value == null || activity == null) return;
        try {
            if (type.equals("REQUEST_PUSH_PERMISSION")) {
                PlotlinePush.requestPushPermission(activity);
            } else if (type.equals("REDIRECT_TO_SETTINGS")) {
                PlotlinePush.redirectToSettings(activity);
            } else if (type.equals("COPY_TEXT")) {
                JSONObject data = new JSONObject(value);
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Plotline", data.getString("copyText")));
                Toast.makeText(activity, data.getString("copyToast"), Toast.LENGTH_LONG).show();
            } else if ("ANDROID".equals(platform) && Plotline.getInstance().getPlotlineRedirectListener() != null) {
                JSONObject data = new JSONObject(value);
                HashMap<String, String> callbackData = new HashMap<>();
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    callbackData.put(key, data.getString(key));
                }
                Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(callbackData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs at once on the main thread, else posts to it.
     */
    public static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
