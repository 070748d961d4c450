package so.plotline.insights.Helpers;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;

/**
 * Finds target elements inside the host app's WebView (set with Plotline.setWebView) by running
 * JavaScript in it. A page element is matched by its id attribute. Every search calls back
 * exactly once, on the main thread; when the page does not answer within SEARCH_TIMEOUT_MS the
 * search answers as if nothing was found.
 */
public class FlowSearch {
    public static final long SEARCH_TIMEOUT_MS = 3000;

    private static FlowSearch instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WeakReference<WebView> webViewRef = new WeakReference<>(null);
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private boolean enabled = false;

    public interface IFlowSearchCallback {
        void onPositionsFound(JSONArray positions);

        void onRectFound(RectF bounds);

        void onElementsFound(List<ElementSearchObject> elements);
    }

    /**
     * Where the WebView is: bounds is its rect in the window, in dp (the unit of the page's CSS
     * pixels).
     */
    public static class WebViewInfo {
        public RectF bounds;

        public WebViewInfo(RectF bounds) {
            this.bounds = bounds;
        }
    }

    public static synchronized FlowSearch getInstance() {
        if (instance == null) {
            instance = new FlowSearch();
        }
        return instance;
    }

    /**
     * Searches this WebView from now on. The activity may be null.
     */
    public void setWebView(WebView webView, Activity activity) {
        webViewRef = new WeakReference<>(webView);
        activityRef = new WeakReference<>(activity);
        enabled = webView != null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private static WebView webView() {
        FlowSearch search = getInstance();
        return search.enabled ? search.webViewRef.get() : null;
    }

    /**
     * A WebView is set and search is on.
     */
    public static boolean isEnabled() {
        return webView() != null;
    }

    /**
     * A WebView is set, search is on, the WebView is attached and shown, and its activity (when
     * one was given) is not finishing.
     */
    public static boolean isWebViewPresent() {
        WebView webView = webView();
        Activity activity = getInstance().activityRef.get();
        return webView != null && webView.isAttachedToWindow() && webView.isShown()
                && (activity == null || !activity.isFinishing());
    }

    public static WebViewInfo getWebViewInfo() {
        WebView webView = webView();
        if (webView == null) {
            return new WebViewInfo(new RectF());
        }
        int[] location = new int[2];
        webView.getLocationInWindow(location);
        return new WebViewInfo(new RectF(
                DimensionUtils.pxToDp(location[0]),
                DimensionUtils.pxToDp(location[1]),
                DimensionUtils.pxToDp(location[0] + webView.getWidth()),
                DimensionUtils.pxToDp(location[1] + webView.getHeight())));
    }

    /**
     * Calls onElementsFound with those of elements whose element is on the page and visible.
     */
    public static void searchWebViewForElements(List<ElementSearchObject> elements, IFlowSearchCallback callback) {
        JSONArray ids = new JSONArray();
        for (ElementSearchObject element : elements) {
            ids.put(element.clientElementId == null ? "" : element.clientElementId);
        }
        String script = "(function(ids){" + VISIBLE_RECT
                + "var found=[];for(var i=0;i<ids.length;i++){if(rectOf(ids[i])){found.push(i);}}return found;})(" + ids + ")";
        run(script, result -> {
            List<ElementSearchObject> found = new ArrayList<>();
            if (result instanceof JSONArray) {
                JSONArray indices = (JSONArray) result;
                for (int i = 0; i < indices.length(); i++) {
                    int index = indices.optInt(i, -1);
                    if (index >= 0 && index < elements.size()) {
                        found.add(elements.get(index));
                    }
                }
            }
            callback.onElementsFound(found);
        });
    }

    /**
     * Calls onRectFound with the element's rect relative to the WebView, in px, or with null when
     * it is not on the page or not visible.
     */
    public static void searchElementInWebView(String clientFragmentId, String clientElementId, IFlowSearchCallback callback) {
        String script = "(function(id){" + VISIBLE_RECT + "return rectOf(id);})(" + JSONObject.quote(clientElementId == null ? "" : clientElementId) + ")";
        run(script, result -> {
            RectF rect = null;
            if (result instanceof JSONObject) {
                JSONObject position = (JSONObject) result;
                float x = DimensionUtils.scale(position.optDouble("x", 0));
                float y = DimensionUtils.scale(position.optDouble("y", 0));
                rect = new RectF(x, y,
                        x + DimensionUtils.scale(position.optDouble("width", 0)),
                        y + DimensionUtils.scale(position.optDouble("height", 0)));
            }
            callback.onRectFound(rect);
        });
    }

    /**
     * Calls onPositionsFound with every visible element of the page that has an id, as
     * {clientElementId, clientFragmentId, isWidget, position{x, y, width, height}} in CSS pixels
     * relative to the WebView. The array is empty when nothing was found.
     */
    public static void search(IFlowSearchCallback callback) {
        String script = "(function(){" + VISIBLE_RECT
                + "var out=[];var nodes=document.querySelectorAll('[id]');"
                + "for(var i=0;i<nodes.length;i++){var r=rectOf(nodes[i].id);if(r){out.push({clientElementId:nodes[i].id,"
                + "clientFragmentId:'',isWidget:false,position:r});}}return out;})()";
        run(script, result -> callback.onPositionsFound(result instanceof JSONArray ? (JSONArray) result : new JSONArray()));
    }

    /**
     * Defines rectOf(id): the integer rect of the element with that id when it has a size and
     * overlaps the viewport, else null.
     */
    private static final String VISIBLE_RECT = "function rectOf(id){var e=document.getElementById(id);if(!e){return null;}"
            + "var r=e.getBoundingClientRect();if(r.width<=0||r.height<=0||r.bottom<=0||r.right<=0"
            + "||r.top>=window.innerHeight||r.left>=window.innerWidth){return null;}"
            + "return {x:Math.round(r.left),y:Math.round(r.top),width:Math.round(r.width),height:Math.round(r.height)};}";

    private interface ResultHandler {
        /**
         * result is the parsed value of the script (JSONArray, JSONObject, ...) or null.
         */
        void onResult(Object result);
    }

    /**
     * Runs the script in the WebView on the main thread and hands its value to handler once: when
     * the script answers, or null when there is no WebView or no answer in time.
     */
    private static void run(String script, ResultHandler handler) {
        AtomicBoolean answered = new AtomicBoolean(false);
        Runnable timeout = () -> {
            if (answered.compareAndSet(false, true)) {
                DebugHelper.log("WebView search got no answer");
                handler.onResult(null);
            }
        };
        mainHandler.post(() -> {
            WebView webView = webView();
            if (webView == null) {
                if (answered.compareAndSet(false, true)) {
                    handler.onResult(null);
                }
                return;
            }
            mainHandler.postDelayed(timeout, SEARCH_TIMEOUT_MS);
            try {
                webView.evaluateJavascript(script, value -> {
                    if (!answered.compareAndSet(false, true)) {
                        return;
                    }
                    mainHandler.removeCallbacks(timeout);
                    handler.onResult(parse(value));
                });
            } catch (Exception e) {
                DebugHelper.log("WebView search failed: " + e.getMessage());
                mainHandler.removeCallbacks(timeout);
                if (answered.compareAndSet(false, true)) {
                    handler.onResult(null);
                }
            }
        });
    }

    private static Object parse(String value) {
        if (value == null) {
            return null;
        }
        try {
            String text = value.trim();
            if (text.startsWith("[")) {
                return new JSONArray(text);
            }
            if (text.startsWith("{")) {
                return new JSONObject(text);
            }
        } catch (Exception e) {
            DebugHelper.log("WebView search answer unreadable: " + e.getMessage());
        }
        return null;
    }
}
