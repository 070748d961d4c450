/*
 * Starts the SDK: the constructor prepares the database, device and version data and may record an
 * app update, and the background step then loads the remote configuration and applies it to the
 * Plotline singleton. A cached configuration is used while it is younger than its TTL; otherwise
 * it is fetched, and applyConfig runs from the network callback. applyConfig copies each optional
 * setting into the singleton, creates the decision task and event uploader when needed, then marks
 * the SDK initialized. Only after that does it track the open and server events, run the waiting
 * init callbacks, and replay events and attributes queued before initialization.
 */
package so.plotline.insights.Tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.DataRegistry;
import so.plotline.insights.Database.FeatureFlagsTask;
import so.plotline.insights.Database.InitDataEntity;
import so.plotline.insights.Database.InitDataSaveTask;
import so.plotline.insights.Database.PrefsHelper;
import so.plotline.insights.Database.WidgetsLoadTask;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Plotline;

public class SdkInitTask extends AsyncTask<Void, Void, Void> {

    /**
     * The application context is kept rather than the caller's context, so the task does not hold
     * an activity.
     */
    public Context appContext;
    public String apiKey;
    public String endpoint;
    /**
     * These stay empty when the constructor's setup throws before assigning them, and are then
     * passed on as they are.
     */
    public String appVersion = "";
    public String sdkVersion = "";
    public String appVersionCode = "";
    public String deviceModel = "";
    public String deviceManufacturer = "";

    @Override
    public Void doInBackground(Void... voids) {
        Plotline instance = Plotline.getInstance();
        instance.setApiKey(this.apiKey);
        instance.setDefaultAttributes(this.appVersion, this.sdkVersion, this.appVersionCode, this.deviceModel, this.deviceManufacturer);

        // Use the cached config while it is still valid, otherwise fetch it from the network
        JSONObject initData = readCachedConfig();
        // Null covers no cache, a missing TTL or timestamp, an expired entry, and any read or
        // parse error.
        if (initData == null) {
            // doInBackground returns before the fetch completes; applyConfig then runs on the
            // thread that delivers the callback.
            EventTracker.fetchInitData(jsonObject -> onConfigRetrieved(jsonObject));
        } else {
            applyConfig(initData);
        }

        return null;
    }

    public final void applyConfig(JSONObject initData) {
        JSONArray events = new JSONArray();
        JSONArray attributes = new JSONArray();
        JSONArray studies = new JSONArray();
        JSONArray journeys = new JSONArray();
        JSONArray flows = new JSONArray();
        JSONArray serverEvents = new JSONArray();
        JSONArray resources = new JSONArray();

        HashMap<String, ArrayList<JSONObject>> compositeCodeEvents = new HashMap<>();
        try {
            /*
               Get the required json and initialize the config.
             */

            events = initData.getJSONArray("events");
            attributes = initData.getJSONArray("attributes");
            studies = initData.getJSONArray("studies");
            // Group composite code events by their code event name
            for (JSONObject compositeCodeEvent : Analytics.toJsonObjectList(initData.getJSONArray("compositeCodeEvents"))) {
                String codeEventName = compositeCodeEvent.getString("codeEventName");
                if (!compositeCodeEvents.containsKey(codeEventName)) {
                    compositeCodeEvents.put(codeEventName, new ArrayList<>());
                }
                compositeCodeEvents.get(codeEventName).add(compositeCodeEvent);
            }

            if (initData.has("shouldRegisterAttributesEvents")) {
                boolean shouldRegisterAttributesEvents = initData.getBoolean("shouldRegisterAttributesEvents");
                Plotline.getInstance().setShouldRegisterAttributesEvents(shouldRegisterAttributesEvents);
            }
            if (initData.has("shouldEnableFlows")) {
                Plotline.getInstance().setShouldEnableFlows(initData.getBoolean("shouldEnableFlows"));
            }

            if (initData.has("searchIntervalMillis")) {
                long searchIntervalMillis = initData.getLong("searchIntervalMillis");
                Plotline.getInstance().setSearchIntervalMillis(searchIntervalMillis);
            }

            if (initData.has("scrollIntervalMillis")) {
                long scrollIntervalMillis = initData.getLong("scrollIntervalMillis");
                Plotline.getInstance().setScrollIntervalMillis(scrollIntervalMillis);
            }

            if (initData.has("productColors")) {
                // Get the colors from API and set it
                JSONObject productColors = initData.getJSONObject("productColors");
                Plotline.setColor(productColors);
            }

            if (initData.has("studyLandscapeWidth")) {
                int studyLandscapeWidth = initData.getInt("studyLandscapeWidth");
                Plotline.getInstance().setStudyLandscapeWidth(studyLandscapeWidth);
            }

            if (initData.has("journeys")) {
                journeys = initData.getJSONArray("journeys");
                Plotline.getInstance().getJourneyStore().clear();
                Plotline.getInstance().getJourneyStore().load(journeys);
                // Defaults to 10 when the key is absent; the task is only created when none
                // exists, so a later config with another interval keeps the first task.
                int decisionTaskInterval = 10;
                if (initData.has("decisionTaskInterval")) {
                    decisionTaskInterval = initData.getInt("decisionTaskInterval");
                }
                if (Plotline.getInstance().getDecisionTask() == null) {
                    Plotline.getInstance().setDecisionTask(new DecisionTask(decisionTaskInterval));
                }
            }

            if (initData.has("flows")) {
                flows = initData.getJSONArray("flows");
                Plotline.getInstance().getFlowStore().clear();
                Plotline.getInstance().getFlowStore().load(flows);
            }

            if (initData.has("pageCaptureUsers")) {
                try {
                    Plotline.getInstance().setPageCaptureUsers(initData.getJSONObject("pageCaptureUsers"));
                    // Posted to the main looper so DataRegistry.setup runs on the UI thread, using
                    // the endpoint given to the constructor.
                    new Handler(Looper.getMainLooper()).post(() -> this.setupPageCapture());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (initData.has("metricEventsType")) {
                String metricEventsType = initData.optString("metricEventsType", "NONE");
                Plotline.getInstance().setMetricEventsType(metricEventsType);

                // Any other value, such as "NONE", is still stored but starts no uploader, so
                // enqueueEvent has nothing to send events to.
                if (metricEventsType.equals("ALL") || metricEventsType.equals("SELECTED")) {
                    // Default limits are 100 events per batch and 30 seconds between uploads.
                    int maxEventsBatch = 100;
                    if (initData.has("maxEventsBatch")) {
                        maxEventsBatch = initData.getInt("maxEventsBatch");
                    }
                    int maxEventsWaitTime = 30;
                    if (initData.has("maxEventsWaitTime")) {
                        maxEventsWaitTime = initData.getInt("maxEventsWaitTime");
                    }

                    // An existing uploader is kept along with its old limits; shutdownAll() clears
                    // it, which lets a later config create a new one.
                    if (Plotline.getInstance().getEventsBatchUploader() == null) {
                        Plotline.getInstance().setEventsBatchUploader(new EventsBatchUploader(maxEventsBatch, maxEventsWaitTime));
                    }

                    if (metricEventsType.equals("SELECTED")) {
                        JSONArray storedEvents = initData.optJSONArray("storedEvents");
                        JSONArray storedAttributes = initData.optJSONArray("storedAttributes");

                        Plotline.getInstance().setStoredEvents(Analytics.toStringList(storedEvents));
                        Plotline.getInstance().setStoredAttributes(Analytics.toStringList(storedAttributes));
                    }
                }

            }



            if (initData.has("metricEvents")){
                JSONArray metricEvents = initData.getJSONArray("metricEvents");
                Plotline.getInstance().setMetricEvents(Analytics.toStringList(metricEvents));
            }

            if (initData.has("realtimeAttributes")){
                JSONArray realtimeAttributes = initData.getJSONArray("realtimeAttributes");
                Plotline.getInstance().setRealtimeAttributes(Analytics.toStringList(realtimeAttributes));
            }

            if (initData.has("sessionLimit")) {
                // Falls back to 0 when the value cannot be read as an int.
                int sessionLimit = initData.optInt("sessionLimit", 0);
                Plotline.getInstance().setSessionLimit(sessionLimit);
            }

            if (initData.has("minVideoAnalyticsDuration")) {
                int minVideoAnalyticsDuration = initData.getInt("minVideoAnalyticsDuration");
                Plotline.getInstance().setMinVideoAnalyticsDuration(minVideoAnalyticsDuration);
            }

            if (initData.has("widgets")) {
                JSONArray widgets = initData.getJSONArray("widgets");
                boolean shouldReloadWidgets = initData.optBoolean("shouldReloadWidgets", false);
                // Widgets are loaded off this thread, so they may not be ready when initialization
                // is marked complete.
                AsyncTaskRunner.execute(new WidgetsLoadTask(widgets, shouldReloadWidgets));
            }

            if (initData.has("shouldDetectOverlappingFragments")) {
                boolean shouldDetectOverlappingFragments = initData.optBoolean("shouldDetectOverlappingFragments", false);
                Plotline.setShouldDetectOverlappingFragments(shouldDetectOverlappingFragments);
            }

            if (initData.has("shouldAllowConcurrentTriggers")) {
                boolean shouldAllowConcurrentTriggers = initData.optBoolean("shouldAllowConcurrentTriggers", false);
                Plotline.getInstance().setShouldAllowConcurrentTriggers(shouldAllowConcurrentTriggers);
            }

            if (initData.has("featureFlags")) {
                JSONArray featureFlags = initData.getJSONArray("featureFlags");
                AsyncTaskRunner.execute(new FeatureFlagsTask(appContext, featureFlags));
            }

            // These stores are filled before setInitialized(true), so anything tracked from here
            // on sees the new events, attributes and studies.
            Plotline.getInstance().setEvents(Analytics.toStringList(events));
            Plotline.getInstance().setAttributes(Analytics.toStringList(attributes));
            Plotline.getInstance().setCompositeCodeEventsMap(compositeCodeEvents);
            Plotline.getInstance().getStudyStore().clear();
            Plotline.getInstance().getStudyStore().load(studies);
            Plotline.getInstance().setInitialized(true);
            // An identify call with an empty object, made before the queued attributes are sent
            // below.
            Plotline.identify(new JSONObject());
            Plotline.track("Default: App Open");
            Log.d("Plotline", "Plotline SDK successfully initialized");

            if (initData.has("serverEvents")) {
                try {
                    serverEvents = initData.getJSONArray("serverEvents");
                    // One malformed entry ends the loop, but the events already tracked before it
                    // stay tracked.
                    for (int i = 0; i < serverEvents.length(); i++) {
                        JSONObject serverEvent = serverEvents.getJSONObject(i);
                        Plotline.track(serverEvent.getString("eventName"), serverEvent.getJSONObject("properties"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (initData.has("res")) {
                try {
                    resources = initData.getJSONArray("res");
                    for (int i = 0; i < resources.length(); i++) {
                        // A failure on one resource stops the loop, and the resources after it are
                        // not loaded.
                        DimensionUtils.loadFile(resources.getString(i), appContext, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Call all waiting callbacks
            for (InitCallback callback : Plotline.getInstance().getInitCallbacks()) {
                // Each callback has its own try, so one that throws does not keep the rest from
                // running.
                try {
                    callback.onInitialized();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reset callbacks since they will not be used any more
            Plotline.getInstance().clearCallBacks();

            // Events queued before initialization are replayed in list order, after the App Open
            // and server events.
            for (Pair<String, JSONObject> event : Plotline.getInstance().getPreInitEvents()) {
                Plotline.track(event.first, event.second);
            }

            //then we clear all the pre init queued events
            Plotline.getInstance().clearPreInitEvents();

            //then we fetch all queued user attributes
            if (Plotline.getInstance().getPreInitAttributes().length() > 0) {
                Plotline.identify(Plotline.getInstance().getPreInitAttributes());
                Plotline.getInstance().clearPreInitAttributes();
            }

            Plotline.getInstance().getIdentityManager().syncIdentity(appContext);

            // The WebView is set up unless the config sets this flag to false.
            boolean shouldInitializeWebView = true;
            if (initData.has("shouldInitializeWebView")) {
                shouldInitializeWebView = initData.optBoolean("shouldInitializeWebView", true);
            }

            if (shouldInitializeWebView) {
                Analytics.initWebView(appContext);
            }

            // Defaults to true and, unlike most settings, is written even when the key is absent.
            boolean shouldCheckAccessibilityNodeInfo = true;

            if (initData.has("shouldCheckAccessibilityNodeInfo")) {
                shouldCheckAccessibilityNodeInfo = initData.optBoolean("shouldCheckAccessibilityNodeInfo", true);

            }
            Plotline.getInstance().setShouldCheckAccessibilityNodeInfo(shouldCheckAccessibilityNodeInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onConfigRetrieved(JSONObject initData) {
        applyConfig(initData);
    }

    /**
     * The TTL is compared in milliseconds against the age of lastInitTime. With lastInitTime
     * 1,000,000 and ttl 60,000, a time of 1,050,000 gives age 50,000 and the cache is used, while
     * 1,070,000 gives age 70,000 and null is returned.
     */
    public final JSONObject readCachedConfig() {
        try {
            InitDataEntity cachedInitData = InitDataSaveTask.getCachedInitData();
            if (cachedInitData == null) {
                return null;
            }

            Long ttl = cachedInitData.ttl;
            Long lastInitTime = cachedInitData.lastInitTime;
            if (ttl == null || lastInitTime == null) {
                return null;
            }
            if ((System.currentTimeMillis() - lastInitTime) <= ttl) {
                return new JSONObject(cachedInitData.initData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return null;
    }

    @SuppressLint("HardwareIds")
    public SdkInitTask(Context context, String apiKey, String endpoint){
        appContext = context.getApplicationContext();
        try {
            // Runs before any preference or event work, since tracked events and the uploader
            // depend on this database.
            Plotline.getInstance().initializeDb(context);

            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
            PrefsHelper.putString(context, "apiKey", apiKey);
            // The stored endpoint comes from the Plotline instance; the endpoint argument is only
            // kept in the field.
            PrefsHelper.putString(context, "endpoint", Plotline.getInstance().getEndpoint());
            PrefsHelper.putString(context, "appVersion", appVersion);

            deviceModel = Build.MODEL;
            deviceManufacturer = Build.MANUFACTURER;

            // If the app has been updated and the version code has changed, fire an event
            appVersionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            String appVersionCodeLastSession = PrefsHelper.getString(context, "appVersionCode", "");

            // An empty value means no earlier launch was recorded, so no update event is sent.
            // With a stored "41" and a current code of 42, the event carries oldVersion "41" and
            // currentVersion 42; an equal or lower code, or a stored 0, sends nothing.
            if (!appVersionCodeLastSession.isEmpty()) {
                // A stored value that is not a number throws here, and the outer catch then also
                // skips saving the new code and creating the feature flag store.
                int appVersionCodeLastSessionInt = Integer.valueOf(appVersionCodeLastSession);
                int appVersionCodeInt = Integer.valueOf(appVersionCode);

                if (appVersionCodeLastSessionInt != 0 && appVersionCodeInt > appVersionCodeLastSessionInt) {
                    JSONObject appUpdatedProperties = new JSONObject();
                    appUpdatedProperties.put("oldVersion", appVersionCodeLastSession);
                    appUpdatedProperties.put("currentVersion", appVersionCodeInt);
                    Plotline.track("Default: App Updated", appUpdatedProperties);
                }
            }

            // Saved after the comparison, so the next launch compares against this version.
            PrefsHelper.putString(context, "appVersionCode", appVersionCode);

            Plotline.getInstance().setFeatureFlagStore(new FeatureFlagStore(appContext));

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Assigned outside the try, so both fields are set even when the setup above fails.
        this.apiKey = apiKey;
        this.endpoint = endpoint;
    }


    private void setupPageCapture() {
        DataRegistry.setup(this.endpoint);
    }
}
