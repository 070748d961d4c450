package so.plotline.insights.Network;


import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Database.InitDataEntity;
import so.plotline.insights.Database.InitDataSaveTask;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.DecisionFlow;
import so.plotline.insights.Models.DefaultAttributes;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AsyncTaskRunner;

/**
 * Every request the SDK sends to its server. Calls are asynchronous; bodies are JSON text and
 * replies are parsed as JSON objects (an empty or non-object reply gives an empty object). The
 * SDK headers are added by HeaderInterceptor.
 *
 * <p>Init, trigger and upload-url replies are handed over on the main thread. Event uploads call
 * back on the thread that receives the reply, and always call back: onResult then onComplete on
 * success, onComplete alone on failure.</p>
 */
public class EventTracker {

    private interface CallFactory {
        Call<ResponseBody> create() throws Exception;
    }

    private interface Reply {
        void onSuccess(JSONObject response);

        void onFailure(Throwable error);
    }

    /** Logs failures and ignores replies. */
    private static Reply logOnly(final String what) {
        return new Reply() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure(Throwable error) {
                DebugHelper.log(what + " failed: " + error);
            }
        };
    }

    private static ApiService getApi() {
        return RetrofitHolder.getRetrofit().create(ApiService.class);
    }

    private static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    private static JSONObject parse(ResponseBody body) {
        if (body == null) return new JSONObject();
        try {
            String text = body.string();
            if (text == null || text.trim().isEmpty()) return new JSONObject();
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        } finally {
            body.close();
        }
    }

    /**
     * Sends the call built by factory. Any error, including one while building the call, reaches
     * reply.onFailure; an exception thrown by the reply itself is logged.
     */
    private static void send(final String what, CallFactory factory, final Reply reply) {
        Call<ResponseBody> call;
        try {
            call = factory.create();
        } catch (Throwable t) {
            deliverFailure(what, reply, t);
            return;
        }
        try {
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> c, Response<ResponseBody> response) {
                    if (!response.isSuccessful()) {
                        if (response.errorBody() != null) response.errorBody().close();
                        deliverFailure(what, reply, new IOException("HTTP " + response.code()));
                        return;
                    }
                    JSONObject json = parse(response.body());
                    try {
                        reply.onSuccess(json);
                    } catch (Throwable t) {
                        DebugHelper.log(what + " reply handling failed: " + t);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> c, Throwable t) {
                    deliverFailure(what, reply, t);
                }
            });
        } catch (Throwable t) {
            deliverFailure(what, reply, t);
        }
    }

    private static void deliverFailure(String what, Reply reply, Throwable error) {
        try {
            reply.onFailure(error);
        } catch (Throwable t) {
            DebugHelper.log(what + " failure handling failed: " + t);
        }
    }

    /**
     * Fetches the config. The reply goes to InitDataSaveTask, which applies a patch to the cached
     * config or takes the full config, caches it and hands it to the callback on the main thread.
     * If the request fails and a cached config exists, the callback gets that cached config.
     */
    public static void fetchInitData(final InitDataCallback callback) {
        InitDataEntity cached = InitDataSaveTask.getCachedInitData();
        final String rawInitData = cached != null ? cached.initData : null;
        Object configVersion = JSONObject.NULL;
        if (rawInitData != null) {
            try {
                configVersion = new JSONObject(rawInitData).opt("configVersion");
                if (configVersion == null) configVersion = JSONObject.NULL;
            } catch (JSONException e) {
                configVersion = JSONObject.NULL;
            }
        }
        final Object version = configVersion;
        send("init", () -> {
            Plotline plotline = Plotline.getInstance();
            DefaultAttributes attributes = plotline.getDefaultAttributes();
            JSONObject body = new JSONObject();
            body.put("userId", plotline.getIdentityManager().getUserId());
            body.put("appVersion", attributes.getAppVersion());
            body.put("appVersionCode", attributes.getAppVersionCode());
            body.put("osVersion", attributes.getAndroidVersion());
            body.put("sdkVersion", attributes.getSdkVersion());
            body.put("deviceModel", attributes.getDeviceModel());
            body.put("locale", plotline.getLocale());
            body.put("configVersion", version);
            return getApi().initSdk(getHeaders(), body.toString());
        }, new Reply() {
            @Override
            public void onSuccess(JSONObject response) {
                AsyncTaskRunner.execute(new InitDataSaveTask(rawInitData, response, callback));
            }

            @Override
            public void onFailure(Throwable error) {
                DebugHelper.log("init failed: " + error);
                if (rawInitData == null) return;
                Analytics.runOnMain(() -> {
                    try {
                        callback.onResult(new JSONObject(rawInitData));
                    } catch (Exception e) {
                        DebugHelper.log("cached config unusable: " + e);
                    }
                });
            }
        });
    }

    /**
     * Registers a new event name with its property names. The name joins the known events once
     * the server accepts it. extraHeaders and callback may be null.
     */
    public static void registerEvent(final String eventName, final ArrayList<String> propertyNames,
                                     final Map<String, String> extraHeaders, final JsonCallback callback) {
        send("event register", () -> {
            JSONObject body = new JSONObject();
            body.put("eventName", eventName);
            body.put("properties", new JSONArray(propertyNames != null ? propertyNames : new ArrayList<String>()));
            Map<String, String> headers = getHeaders();
            if (extraHeaders != null) headers.putAll(extraHeaders);
            return getApi().registerEvent(headers, body.toString());
        }, new Reply() {
            @Override
            public void onSuccess(JSONObject response) {
                Analytics.runOnMain(() -> Plotline.getInstance().getEvents().add(eventName));
                if (callback != null) {
                    callback.onResult(response);
                    callback.onComplete();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                DebugHelper.log("event register failed: " + error);
                if (callback != null) callback.onComplete();
            }
        });
    }

    /**
     * Registers new attribute names. They join the known attributes once the server accepts them.
     */
    public static void registerAttributes(final JSONArray names) {
        send("attribute register", () -> {
            JSONObject body = new JSONObject();
            body.put("attributes", names);
            return getApi().registerAttribute(getHeaders(), body.toString());
        }, new Reply() {
            @Override
            public void onSuccess(JSONObject response) {
                Analytics.runOnMain(() -> {
                    for (int i = 0; i < names.length(); i++) {
                        String name = names.optString(i, null);
                        if (name != null) Plotline.getInstance().getAttributes().add(name);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                DebugHelper.log("attribute register failed: " + error);
            }
        });
    }

    /**
     * Sends events ({eventName, properties, timestamp?}). The callback always gets onComplete,
     * after onResult when the server replied.
     */
    public static void uploadEvents(final JSONArray events, final JsonCallback callback) {
        send("event upload", () -> {
            JSONObject body = new JSONObject();
            body.put("events", events);
            return getApi().trackEvent(getHeaders(), body.toString());
        }, new Reply() {
            @Override
            public void onSuccess(JSONObject response) {
                if (callback == null) return;
                try {
                    callback.onResult(response);
                } finally {
                    callback.onComplete();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                DebugHelper.log("event upload failed: " + error);
                if (callback != null) callback.onComplete();
            }
        });
    }

    /**
     * Asks the server which of the campaigns to show for the event. The reply reaches the
     * callback on the main thread; nothing is delivered when the request fails.
     */
    public static void triggerCampaigns(final List<DecisionFlow> campaigns, final String eventName,
                                        final JSONObject properties, final InitDataCallback callback) {
        send("campaign trigger", () -> {
            JSONArray list = new JSONArray();
            for (DecisionFlow campaign : campaigns) {
                JSONObject item = new JSONObject();
                item.put("id", campaign.id);
                item.put("campaignType", campaign.campaignType);
                item.put("trackingId", campaign instanceof Flow ? ((Flow) campaign).trackingId : null);
                list.put(item);
            }
            JSONObject body = new JSONObject();
            body.put("eventName", eventName != null ? eventName : JSONObject.NULL);
            body.put("properties", properties != null ? properties : JSONObject.NULL);
            body.put("campaigns", list);
            return getApi().triggerCampaign(getHeaders(), body.toString());
        }, new Reply() {
            @Override
            public void onSuccess(JSONObject response) {
                Analytics.runOnMain(() -> {
                    try {
                        callback.onResult(response);
                    } catch (Exception e) {
                        DebugHelper.log("campaign trigger handling failed: " + e);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                DebugHelper.log("campaign trigger failed: " + error);
            }
        });
    }

    /**
     * Saves the answers of one study step.
     */
    public static void sendStepResponse(final String studyId, final String stepId, final JSONArray answers, final Boolean completed) {
        send("save response", () -> {
            JSONObject body = new JSONObject();
            body.put("studyId", studyId);
            body.put("stepId", stepId);
            body.put("answers", answers != null ? answers : new JSONArray());
            body.put("completed", completed != null && completed);
            return getApi().saveResponse(getHeaders(), body.toString());
        }, logOnly("save response"));
    }

    /**
     * Reports an action on a flow step ("videoWatched") or, with action "decision", a journey
     * decision ("yes"/"no" in text).
     */
    public static void track(String id, String campaignId, String sessionId, String action, String text,
                             boolean isEnd, String origin, String type, String actionValue) {
        saveAction("decision".equals(action) ? "decision" : "flow", id, campaignId, sessionId, action, text,
                isEnd, origin, type, actionValue, null);
    }

    /**
     * Reports an action on a widget ("show", "click") with the widget's properties.
     */
    public static void track(String id, String campaignId, String sessionId, String action, String text,
                             boolean isEnd, String origin, String type, String actionValue, JSONObject properties) {
        saveAction("widget", id, campaignId, sessionId, action, text, isEnd, origin, type, actionValue, properties);
    }

    private static void saveAction(final String source, final String id, final String campaignId, final String sessionId,
                                   final String action, final String text, final boolean isEnd, final String origin,
                                   final String type, final String actionValue, final JSONObject properties) {
        send("save action", () -> {
            JSONObject body = new JSONObject();
            body.put("source", source);
            body.put("id", id != null ? id : JSONObject.NULL);
            body.put("campaignId", campaignId != null ? campaignId : JSONObject.NULL);
            body.put("sessionId", sessionId != null ? sessionId : JSONObject.NULL);
            body.put("action", action != null ? action : JSONObject.NULL);
            body.put("text", text != null ? text : JSONObject.NULL);
            body.put("isEnd", isEnd);
            body.put("origin", origin != null ? origin : JSONObject.NULL);
            body.put("type", type != null ? type : JSONObject.NULL);
            body.put("actionValue", actionValue != null ? actionValue : JSONObject.NULL);
            if (properties != null) body.put("properties", properties);
            return getApi().saveFlowAction(getHeaders(), body.toString());
        }, logOnly("save action"));
    }

    /**
     * Reports a story slide being shown or its button being clicked.
     */
    public static void trackEvent(final String storyId, final String slideId, final String action, final String text,
                                  final boolean isLastSlide) {
        send("story action", () -> {
            JSONObject body = new JSONObject();
            body.put("source", "story");
            body.put("storyId", storyId != null ? storyId : JSONObject.NULL);
            body.put("slideId", slideId != null ? slideId : JSONObject.NULL);
            body.put("action", action != null ? action : JSONObject.NULL);
            body.put("text", text != null ? text : JSONObject.NULL);
            body.put("isLastSlide", isLastSlide);
            return getApi().saveFlowAction(getHeaders(), body.toString());
        }, logOnly("story action"));
    }

    /**
     * Reports that a local widget was loaded.
     */
    public static void reportWidgetLoaded(final String widgetId) {
        send("widget load", () -> {
            JSONObject body = new JSONObject();
            body.put("source", "widget");
            body.put("id", widgetId != null ? widgetId : JSONObject.NULL);
            body.put("action", "load");
            return getApi().saveFlowAction(getHeaders(), body.toString());
        }, logOnly("widget load"));
    }

    /**
     * Reports the feature flags that changed, with the flag values by key.
     */
    public static void trackFeatureFlags(final JSONArray changedFlags, final JSONObject flagKeys) {
        send("feature flags", () -> {
            JSONObject body = new JSONObject();
            body.put("flags", changedFlags != null ? changedFlags : new JSONArray());
            body.put("flagKeys", flagKeys != null ? flagKeys : new JSONObject());
            return getApi().saveFeatureFlagAction(getHeaders(), body.toString());
        }, logOnly("feature flags"));
    }

    /**
     * Gets an upload URL and key for the page's screenshot, PUTs the PNG file there on the
     * long-timeout client, then hands the reply (with "key") to the callback.
     */
    public static void uploadScreenshot(final String page, final String filePath, final InitDataCallback callback) {
        final File file = new File(filePath);
        send("upload url", () -> {
            JSONObject body = new JSONObject();
            body.put("page", page);
            body.put("fileName", file.getName());
            String token = Plotline.getInstance().getTestUserToken();
            return getApi().getPageUploadUrl(getHeaders(), token != null && !token.isEmpty() ? token : null, body.toString());
        }, new Reply() {
            @Override
            public void onSuccess(JSONObject response) {
                final String url = response.optString("url", "");
                if (url.isEmpty()) {
                    DebugHelper.log("upload url missing in reply");
                    return;
                }
                send("screenshot upload", () -> RetrofitHolder.getLongTimeoutRetrofit().create(ApiService.class)
                        .uploadFile(url, RequestBody.create(MediaType.parse("image/png"), file)), new Reply() {
                    @Override
                    public void onSuccess(JSONObject ignored) {
                        callback.onResult(response);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        DebugHelper.log("screenshot upload failed: " + error);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                DebugHelper.log("upload url failed: " + error);
            }
        });
    }

    /**
     * Registers a captured page: the uploaded screenshot's key, the screen size in px, the
     * elements found on screen and the orientation.
     */
    public static void sendScreenshotData(final String key, final String page, final int height, final int width,
                                          final JSONArray elements, final String orientation) {
        send("page register", () -> {
            JSONObject body = new JSONObject();
            body.put("key", key);
            body.put("page", page);
            body.put("height", height);
            body.put("width", width);
            body.put("elements", elements != null ? elements : new JSONArray());
            body.put("orientation", orientation);
            return getApi().registerPage(getHeaders(), body.toString());
        }, logOnly("page register"));
    }

    /**
     * Reports the notification permission state: "granted" or "requested".
     */
    public static void savePushPermission(final String permission) {
        send("save permission", () -> {
            JSONObject body = new JSONObject();
            body.put("permission", permission);
            return getApi().savePermission(getHeaders(), body.toString());
        }, logOnly("save permission"));
    }

    /**
     * Ends page capture for this user: the server drops the user from the capture list and the
     * test-user token is cleared.
     */
    public static void reset() {
        final String userId = Plotline.getInstance().getIdentityManager().getUserId();
        Plotline.getInstance().setTestUserToken("");
        send("remove capture user", () -> {
            JSONObject body = new JSONObject();
            body.put("userId", userId);
            return getApi().removePageCaptureUser(getHeaders(), body.toString());
        }, logOnly("remove capture user"));
    }
}
