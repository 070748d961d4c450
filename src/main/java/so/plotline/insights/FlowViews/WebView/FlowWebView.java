/*
 * Shows a WEBVIEW element with JavaScript and DOM storage on, and lets the page trigger flow
 * actions. A page call reaches Bridge on the WebView's JavaScript thread. There it is parsed,
 * posted to the main thread and passed to whatever ActionHandler is set when it runs, with "id"
 * read as well as the listed keys.
 */
package so.plotline.insights.FlowViews.WebView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import so.plotline.insights.DataRegistry.ActionHandler;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowElement;

/**
 * Shows a WEBVIEW element: node.content is loaded as a URL when it is one, else as HTML. Loading
 * starts in the constructor. The page can run a flow action with
 * PlotlineBridge.onAction('{"type":..,"target":..,"screen":..,"data":..,"dismiss":true|false}').
 */
public class FlowWebView extends WebView {
    /**
     * The name of the global object the page's script calls.
     */
    public static final String BRIDGE_NAME = "PlotlineBridge";

    /**
     * Read only when an action runs, so a listener set after loading still gets later actions;
     * while it is null, actions are dropped.
     */
    public ActionHandler actionListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public FlowWebView(Context context, FlowElement node) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to
        // another app.
        setWebViewClient(new WebViewClient());
        // Added before any load, because an injected interface only shows up in pages loaded after
        // it is added.
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);

        // Null content loads as an empty HTML document.
        String content = node.content == null ? "" : node.content.trim();
        if (isUrl(content)) {
            loadUrl(content);
        } else {
            loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
    }

    public void setActionListener(ActionHandler actionListener) {
        this.actionListener = actionListener;
    }

    private static boolean isUrl(String content) {
        String lower = content.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("file:")
                || lower.startsWith("about:") || lower.startsWith("data:");
    }

    private class Bridge {
        /**
         * Called by the page on the WebView's JavaScript thread; the action runs on the main
         * thread.
         */
        @JavascriptInterface
        public void onAction(String json) {
            try {
                // Parsing happens on the JavaScript thread. Malformed JSON is caught and logged
                // below, and no action is posted.
                JSONObject action = new JSONObject(json);
                mainHandler.post(() -> {
                    ActionHandler listener = actionListener;
                    if (listener != null) {
                        // Absent string keys become null, dismiss defaults to false, and the last
                        // argument is always false.
                        listener.onAction(
                                action.optString("id", null),
                                action.optString("type", null),
                                action.optString("target", null),
                                action.optString("screen", null),
                                action.optString("data", null),
                                action.optBoolean("dismiss", false),
                                false
                        );
                    }
                });
            } catch (Exception e) {
                DebugHelper.log("Unreadable WebView action: " + e.getMessage());
            }
        }
    }
}
