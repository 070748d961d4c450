/*
 * Keeps one process-wide instance holding the SDK's configuration, flags, stores, pending
 * callbacks and queued pre-init data, and exposes the static entry points an app calls. The init
 * overloads register one ActivityCallback with the Application lifecycle, record the user id
 * through IdentityManager and then pass control to Init.init. track, trackPage and identify hand
 * their work to Track, Identify and PageInspector. Events and attributes sent before setup wait in
 * bounded queues here until another component reads and clears them. Most fields are public and
 * unsynchronized, so other classes read and write them directly; only initializeDb is
 * synchronized.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.FeatureFlagPrefs;
import so.plotline.insights.Database.PrefsHelper;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Database.WidgetRecord;
import so.plotline.insights.Database.WidgetsLoadTask;
import so.plotline.insights.FlowViews.Stories.StoriesAdapter;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FlowSearch;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Listeners.FeatureFlagsLoadedListener;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Listeners.PlotlineEventsListener;
import so.plotline.insights.Listeners.PlotlineRedirectListener;
import so.plotline.insights.Listeners.PlotlineRedirectUrlListener;
import so.plotline.insights.Modal.PlotlineStudyDialog;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ComposeCoordinate;
import so.plotline.insights.Models.DefaultAttributes;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Models.IdentityManager;
import so.plotline.insights.Models.JourneyStore;
import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.Models.StudyStore;
import so.plotline.insights.Tasks.AsyncTaskRunner;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.PageInspector;

/**
 * Static helpers and other classes reach this state through getInstance(), so every field and list
 * belongs to one shared object for the life of the process.
 */
public class Plotline {
    /**
     * Created lazily by getInstance(); until then it is null, so code should use getInstance()
     * rather than read this field directly.
     */
    public static Plotline instance = null;

    public ActivityCallback activityCallback;

    public UserDatabase db;

    public String apiKey="";
    public String endpoint="https://api.insights.example";

    public DecisionTask decisionTask;

    /**
     * These flags are boxed Booleans read through getters and unboxed by callers such as
     * registerWidgetReadyCallback and getStudyShown.
     */
    public Boolean initialized=false;
    public Boolean isFeatureFlagsLoaded = false;
    public Boolean studyShown=false, isStudyDisabled=false;
    public Boolean shouldDisablePlotline = false;
    public Boolean shouldDetectOverlappingFragments = false;
    public Boolean shouldRegisterAttributesEvents = true;
    public Boolean shouldEnableFlows = true;
    public Boolean shouldEnableDebug =false;

    /**
     * Intervals in milliseconds, read by other classes through the getters; the defaults are 1000
     * and 500.
     */
    public long searchIntervalMillis=1000, scrollIntervalMillis=500;

    public PageInspector elementSearchTask;
    public EventsBatchUploader eventsBatchUploader;
    public IdentityManager identityManager = new IdentityManager();
    public DefaultAttributes defaultAttributes = new DefaultAttributes();

    public String locale="en";

    /**
     * The setters below ignore null, so these sets can be replaced but never set to null through
     * them.
     */
    public Set<String> events=new HashSet<String>(),
                        attributes=new HashSet<String>();
    public HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<String, ArrayList<JSONObject>>();

    public String metricEventsType="NONE";
    public Set<String> metricEvents=new HashSet<String>();

    public Set<String> realtimeAttributes=new HashSet<String>();

    /**
     * A sessionLimit of 0 means no limit: incrementSessionCount then does nothing and
     * hasExceededFlowsLimit always returns false.
     */
    public int sessionLimit=0, sessionCount=0;

    public Set<String> storedEvents=new HashSet<String>(),
            storedAttributes=new HashSet<String>();

    public StudyStore studyStore = new StudyStore();
    public FlowStore flowStore = new FlowStore();
    public JourneyStore journeyStore = new JourneyStore();
    public FeatureFlagStore featureFlagStore;
    public List<InitCallback> initCallbacks = new ArrayList<>();
    public List<FeatureFlagsLoadedListener> featureFlagsLoadedListeners = new ArrayList<>();
    public List<PlotlineWidget.WidgetReadyCallback> widgetsReadyCallbacks = new ArrayList<>();
    /**
     * Holds events tracked before setup finishes, oldest first, capped at maxPreInitEvents by
     * addPreInitEvent.
     */
    public List<Pair<String, JSONObject>> preInitEvents = new ArrayList<>();
    /**
     * Collects attributes sent before setup, merged together by addPreInitAttributes.
     */
    public JSONObject preInitAttributes = new JSONObject();
    public final int maxPreInitEvents = 100;
    public List<AttributeMonitor> attributeMonitors = new ArrayList<>();
    public StyleHelper colorStore = new StyleHelper();
    public int studyLandscapeWidth = -1;
    public Boolean isTestUser = false;
    public String testUserToken = "";
    public String currentPage = "";
    public String framework = "NATIVE";
    public DataRegistry.PageListener currentPageListener = null;
    public Map<Pair<String, String>, ComposeCoordinate> composeCoordinates = new HashMap<>();
    public Set<String> composeWidgets = new HashSet<>();
    public List<WidgetRecord> widgetsData = new ArrayList<>();
    public WidgetsLoadTask.WidgetsLoadedCallback widgetsDataListener = null;
    public PlotlineEventsListener plotlineEventsListener = null;
    public PlotlineRedirectListener plotlineRedirectListener = null;
    public PlotlineRedirectUrlListener plotlineRedirectUrlListener = null;
    public JSONObject pageCaptureUsers = null;
    public int minVideoAnalyticsDuration = 0;
    public boolean shouldDisableBackPressedListener = false;
    public boolean shouldAllowConcurrentTriggers = false;
    public boolean shouldCheckAccessibilityNodeInfo = true;
    /**
     * ConcurrentHashMap lets different threads read and write these maps without an outer lock;
     * the maps are handed out by reference through their getters.
     */
    public ConcurrentHashMap<String, Pair<Long, Long>> loadTimeMap = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, Double> preloadedHeights = new ConcurrentHashMap<>();


    /**
     * The counters already start at zero, so these assignments only restate the field defaults.
     */
    public Plotline() {
        sessionLimit = 0;
        sessionCount = 0;
    }

    // Singleton: Gets the class instance
    public static Plotline getInstance(){
        // The check and the assignment are not synchronized, so the first call should come from
        // one thread before others use the instance.
        if(instance == null ){
            instance = new Plotline();
        }
        return instance;
    }

    public ActivityCallback getActivityCallback(){
        return activityCallback;
    }

    /**
     * synchronized together with the null check means the database is built once; a later call
     * with another context returns at once and keeps the first database.
     */
    public synchronized void initializeDb(Context context) {
        if (db != null) {
            return;
        }

        // Each migration moves the schema up by one version, and Room applies them in sequence, so
        // a version-3 file on disk runs 3 to 4, 4 to 5, 5 to 6 and 6 to 7 in that order. A new
        // schema version needs a new Migration added to the addMigrations list below.
        Migration MIGRATION_1_2 = new Migration(1, 2) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // ALTER TABLE ADD COLUMN leaves existing event rows with null in the new column.
                database.execSQL("ALTER TABLE events ADD COLUMN timestamps TEXT");
                database.execSQL("CREATE TABLE IF NOT EXISTS `widget_data` (`clientElementId` TEXT NOT NULL, `widgetData` TEXT, `lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
            }
        };

        Migration MIGRATION_2_3 = new Migration(2, 3) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `init_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `initData` TEXT)");
            }
        };


        Migration MIGRATION_3_4 = new Migration(3, 4) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // storyview keeps one row per story id, the slide index last seen and an update
                // time.
                database.execSQL("CREATE TABLE IF NOT EXISTS `storyview` (`storyId` TEXT NOT NULL PRIMARY KEY, `last_viewed_slide_index` INTEGER, `lastUpdated` INTEGER)");
                database.execSQL("ALTER TABLE events ADD COLUMN properties TEXT");
            }
        };

        Migration MIGRATION_4_5 = new Migration(4, 5) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // Existing init_data rows get null for both new columns until they are rewritten.
                database.execSQL("ALTER TABLE `init_data` ADD COLUMN `ttl` INTEGER");
                database.execSQL("ALTER TABLE `init_data` ADD COLUMN `lastInitTime` INTEGER");
            }
        };

        Migration MIGRATION_5_6 = new Migration(5, 6) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `stored_events` (`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT, `eventProperties` TEXT, `timestamp` INTEGER)");
            }
        };

        // V7 create feature_flag table
        Migration MIGRATION_6_7 = new Migration(6, 7) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // The key column is quoted because the name clashes with an SQL keyword.
                database.execSQL("CREATE TABLE IF NOT EXISTS `feature_flags` (`featureFlagId` TEXT PRIMARY KEY NOT NULL, `key` TEXT, `inTargetGroup` INTEGER, `experimentType` TEXT, `variantId` TEXT, `payload` TEXT)");
            }
        };

        // create or initialize db
        db = Room
                .databaseBuilder(context.getApplicationContext(), UserDatabase.class, "event-db-4")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7)
                .build();
    }
    public UserDatabase getDb(){
        return db;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setDecisionTask(DecisionTask decisionTask){
        this.decisionTask = decisionTask;
    }
    public DecisionTask getDecisionTask(){
        return decisionTask;
    }

    public PageInspector getElementSearchTask(){
        return elementSearchTask;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setInitialized(Boolean initialized) {
        this.initialized = initialized;
    }

    public Boolean getInitialized(){return initialized;}

    public void setIsFeatureFlagsLoaded(Boolean loaded){
        this.isFeatureFlagsLoaded = loaded;
    }

    public Boolean getIsFeatureFlagsLoaded(){return isFeatureFlagsLoaded;}

    public FeatureFlagStore getFeatureFlagStore() {
        return featureFlagStore;
    }

    public void setFeatureFlagStore(FeatureFlagStore featureFlagStore) {
        this.featureFlagStore = featureFlagStore;
    }

    public long getSearchIntervalMillis() {
        return searchIntervalMillis;
    }

    public void setSearchIntervalMillis(long searchIntervalMillis) {
        this.searchIntervalMillis = searchIntervalMillis;
    }

    public long getScrollIntervalMillis() {
        return scrollIntervalMillis;
    }

    public void setScrollIntervalMillis(long scrollIntervalMillis) {
        this.scrollIntervalMillis = scrollIntervalMillis;
    }

    public EventsBatchUploader getEventsBatchUploader() {
        return eventsBatchUploader;
    }

    public void setEventsBatchUploader(EventsBatchUploader eventsBatchUploader) {
        this.eventsBatchUploader = eventsBatchUploader;
    }

    public Boolean shouldRegisterAttributesEvents(){
        return  shouldRegisterAttributesEvents;
    }

    public void setShouldRegisterAttributesEvents(Boolean shouldRegisterAttributesEvents){
        this.shouldRegisterAttributesEvents = shouldRegisterAttributesEvents;
    }

    public List<AttributeMonitor> getAttributeMonitors(){
        return attributeMonitors;
    }

    public String getLocale() {
        return locale;
    }

    /**
     * Besides storing the locale, this sends {"locale": locale} through identify, so the locale
     * also becomes a user attribute.
     */
    public void setsLocale(String locale) {
        this.locale = locale;
        try {
            identify(new JSONObject().put("locale", locale));
        } catch (JSONException e){
            // Unreachable
        }
    }

    public Set<String> getEvents() {
        return events;
    }

    public void setEvents(Set<String> events) {
        // A null argument is ignored and the previous set stays in place; the setters below follow
        // the same rule.
        if(events!=null) this.events = events;
    }

    public Set<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Set<String> attributes) {
        if(attributes!=null) this.attributes = attributes;
    }

    public HashMap<String, ArrayList<JSONObject>> getCompositeCodeEventsMap() {
        return compositeCodeEventsMap;
    }

    public void setCompositeCodeEventsMap(HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap) {
        if(compositeCodeEventsMap!=null) this.compositeCodeEventsMap = compositeCodeEventsMap;
    }

    public String getMetricEventsType() {
        return metricEventsType;
    }

    public void setMetricEventsType(String metricEventsType) {
        if(metricEventsType!=null) this.metricEventsType = metricEventsType;
    }

    public Set<String> getMetricEvents() {
        return metricEvents;
    }

    public void setMetricEvents(Set<String> metricEvents) {
        if(metricEvents!=null) this.metricEvents = metricEvents;
    }

    public Set<String> getRealtimeAttributes() {
        return realtimeAttributes;
    }

    public void setRealtimeAttributes(Set<String> realtimeAttributes) {
        if(realtimeAttributes!=null) this.realtimeAttributes = realtimeAttributes;
    }

    public void setSessionLimit(int sessionLimit) {
        this.sessionLimit = sessionLimit;
    }

    /**
     * The counter moves only when a limit is set. For example, with sessionLimit 2, two calls
     * bring sessionCount to 2 and hasExceededFlowsLimit starts returning true.
     */
    public void incrementSessionCount() { // NO-OP if limit is not set
        try {
            if (sessionLimit != 0) {
                sessionCount += 1;
                DebugHelper.log("Incremented Session Count:" + sessionCount);
            }
        } catch (Exception e){}
    }

    /**
     * Resets only the count; the limit is kept.
     */
    public void resetSessionCount() {
        sessionCount = 0;
    }

    /**
     * With sessionLimit 3, counts 0 to 2 return false and 3 or more return true; a limit of 0
     * never returns true.
     */
    public boolean hasExceededFlowsLimit() {
        try {
            if (sessionLimit != 0 && sessionCount >= sessionLimit) return true;
        } catch (Exception e){}
        return false;
    }

    public Set<String> getStoredEvents() {
        return storedEvents;
    }

    public void setStoredEvents(Set<String> storedEvents) {
        if(storedEvents!=null) this.storedEvents = storedEvents;
    }

    public Set<String> getStoredAttributes() {
        return storedAttributes;
    }

    public void setStoredAttributes(Set<String> storedAttributes) {
        if(storedAttributes!=null) this.storedAttributes = storedAttributes;
    }

    public StudyStore getStudyStore() {
        return studyStore;
    }

    /**
     * Returns null when there is no callback or no current activity, so callers must handle null
     * rather than an empty list.
     */
    public List<Fragment> getCurrentFragments() {
        if(activityCallback != null && activityCallback.getCurrentActivity() != null) return activityCallback.getCurrentFragments();
        else return null;
    }

    public Activity getResumedActivity() {
        if(activityCallback != null && activityCallback.getCurrentActivity() != null) return activityCallback.getCurrentActivity();
        else return null;
    }

    /**
     * At most 15 callbacks are kept; any further ones are dropped without notice.
     */
    public void registerInitCallback(InitCallback callback) {
        try {
            if (initCallbacks.size() < 15) {
                initCallbacks.add(callback);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Callbacks are queued only while not initialized; once initialized, this method neither
     * stores nor calls the callback.
     */
    public void registerWidgetReadyCallback(PlotlineWidget.WidgetReadyCallback callback) {
        try {
            if (!initialized) {
                widgetsReadyCallbacks.add(callback);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public List<InitCallback> getInitCallbacks() {
        return initCallbacks;
    }
    public List<PlotlineWidget.WidgetReadyCallback> getWidgetsReadyCallbacks() {
        return widgetsReadyCallbacks;
    }

    public FlowStore getFlowStore() {
        return flowStore;
    }
    public void setIsTestUser(Boolean isTestUser) { this.isTestUser = isTestUser; }
    public Boolean getIsTestUser() { return this.isTestUser; }
    /**
     * Turns the test-user flag into the "yes" or "no" value used as a header.
     */
    public String getIsTestUserHeader() { return (isTestUser) ? "yes" : "no"; }
    public void setTestUserToken(String s) { this.testUserToken = s;}
    public String getTestUserToken() { return testUserToken; }
    public void setShouldEnableFlows(Boolean shouldEnableFlows) { this.shouldEnableFlows = shouldEnableFlows; }
    public Boolean getShouldEnableFlows() { return this.shouldEnableFlows; }
    public boolean getShouldEnableDebug() { return this.shouldEnableDebug; }
    public JourneyStore getJourneyStore() { return this.journeyStore; }
    /**
     * The page listener runs at once on the calling thread, before this method returns.
     */
    public void setCurrentPage(String page) { currentPage = page; if (currentPageListener != null) currentPageListener.onPageChanged(page); }
    public String getCurrentPage() { return currentPage; }
    public void setCurrentPageListener(DataRegistry.PageListener pl) { currentPageListener = pl; }
    public String getFramework() { return framework; }
    public void setPlotlineFramework(String f) { framework = f;}
    public Map<Pair<String, String>, ComposeCoordinate> getComposeCoordinates() { return composeCoordinates; }
    public Set<String> getComposeWidgets() { return composeWidgets; }
    public void setWidgetsData(List<WidgetRecord> d) { widgetsData = d; }
    public List<WidgetRecord> getWidgetsData() {return widgetsData;}
    public void setWidgetsDataListener(WidgetsLoadTask.WidgetsLoadedCallback c) { widgetsDataListener = c; }
    public WidgetsLoadTask.WidgetsLoadedCallback getWidgetsDataListener() { return widgetsDataListener; }
    /**
     * Keeps a sliding window of the newest 100 events. For example, with 100 queued, the 101st
     * removes index 0 and then appends, so the size stays 100 and the oldest event is lost.
     */
    public void addPreInitEvent(String event, JSONObject properties){
        try {
            Pair<String, JSONObject> eventToBeQueued = new Pair<>(event, properties);
            if(preInitEvents.size()>=maxPreInitEvents){
                preInitEvents.remove(0); //remove first element if over capacity
            }
            preInitEvents.add(eventToBeQueued);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Each call merges the new attributes into what has been collected so far; which value wins
     * for a repeated key is decided by Analytics.mergeJson.
     */
    public void addPreInitAttributes(JSONObject attributes){
        preInitAttributes = Analytics.mergeJson(preInitAttributes, attributes);
    }
    public void clearPreInitAttributes(){
        preInitAttributes = new JSONObject();
    }
    /**
     * Swaps in a new list rather than clearing the old one, so a list obtained earlier from
     * getInitCallbacks keeps its entries.
     */
    public void clearCallBacks(){
        initCallbacks= new ArrayList<>();
    }
    public void clearWidgetReadyCallBacks(){
        widgetsReadyCallbacks= new ArrayList<>();
    }
    /**
     * Unlike the other clear methods, this clears the existing list in place, so references held
     * elsewhere see it empty.
     */
    public void clearFeatureFlagsLoadedListeners(){
        try {
            featureFlagsLoadedListeners.clear();
        } catch (Exception e) { e.printStackTrace(); }
    }
    public void clearPreInitEvents(){preInitEvents = new ArrayList<>();}
    /**
     * Returns a copy, so a caller can iterate it while new events are still being added.
     */
    public List<Pair<String, JSONObject>> getPreInitEvents(){
        return new ArrayList<>(preInitEvents);
    }
    public JSONObject getPreInitAttributes(){
        return preInitAttributes;
    }

    public Boolean getShouldDetectOverlappingFragments() { return shouldDetectOverlappingFragments; };

    public Boolean getShouldAllowConcurrentTriggers() { return shouldAllowConcurrentTriggers; };

    public boolean getShouldCheckAccessibilityNodeInfo() { return shouldCheckAccessibilityNodeInfo; };

    public List<FeatureFlagsLoadedListener> getFeatureFlagsLoadedListeners() {
        return featureFlagsLoadedListeners;
    }

    /**
     * Reads through getInstance() rather than this, so the singleton's listener is returned even
     * if called on another instance.
     */
    public PlotlineEventsListener getPlotlineEventListener() {
        return getInstance().plotlineEventsListener;
    }

    public PlotlineRedirectListener getPlotlineRedirectListener() { return getInstance().plotlineRedirectListener; }
    public PlotlineRedirectUrlListener getPlotlineRedirectUrlListener() { return getInstance().plotlineRedirectUrlListener; }
    public void setMinVideoAnalyticsDuration(int v) { minVideoAnalyticsDuration = v; }
    public int getMinVideoAnalyticsDuration() { return minVideoAnalyticsDuration; }

    public void setPageCaptureUsers(JSONObject users) { this.pageCaptureUsers = users; }
    public JSONObject getPageCaptureUsers() { return this.pageCaptureUsers; }

    public void setShouldAllowConcurrentTriggers(Boolean v) { this.shouldAllowConcurrentTriggers = v; }

    public void setShouldCheckAccessibilityNodeInfo(boolean shouldCheckAccessibilityNodeInfo) { this.shouldCheckAccessibilityNodeInfo = shouldCheckAccessibilityNodeInfo; }

    public ConcurrentHashMap<String, Pair<Long, Long>> getLoadTimeMap() {
        return loadTimeMap;
    }

    public ConcurrentHashMap<String, Double> getPreloadedHeights() { return preloadedHeights; }

    /**
     * Uses an empty analytics id.
     */
    public static void addComposeCoordinates(String studyId, RectF coordinates){
        addComposeCoordinates(studyId, "", coordinates);
    }

    /**
     * The key pairs the current page with the study id, so the same study on two pages is stored
     * twice, and re-adding on the same page replaces the entry with a new timestamp. Nothing is
     * stored while the SDK is disabled.
     */
    public static void addComposeCoordinates(String studyId, String analyticsId, RectF coordinates) {
        try {
            if(!getInstance().getShouldDisablePlotline()) {
                getInstance().getComposeCoordinates().put(
                        new Pair<>(getInstance().getCurrentPage(), studyId),
                        new ComposeCoordinate(analyticsId, coordinates, System.currentTimeMillis()
                        ));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The key uses the page current at removal time, so an entry added on an earlier page stays in
     * the map.
     */
    public static void removeComposeCoordinates(String studyId){
        getInstance().getComposeCoordinates().remove(new Pair<>(getInstance().getCurrentPage(), studyId));
    }

    /**
     * Unlike addComposeCoordinates, this adds the id even when the SDK is disabled.
     */
    public static void addComposeWidget(String studyId) {
        getInstance().getComposeWidgets().add(studyId);
    }

    public void setStudyLandscapeWidth(int width){
        this.studyLandscapeWidth = width;
    }

    public int getStudyLandscapeWidth(){
        return this.studyLandscapeWidth;
    }

    public void setDefaultAttributes(String appVersion, String sdkVersion, String appVersionCode, String deviceModel, String deviceManufacturer){
        getDefaultAttributes().setAppVersion(appVersion);
        getDefaultAttributes().setSdkVersion(sdkVersion);
        getDefaultAttributes().setAppVersionCode(appVersionCode);
        getDefaultAttributes().setDeviceModel(deviceModel);
        getDefaultAttributes().setDeviceManufacturer(deviceManufacturer);
    }
    public DefaultAttributes getDefaultAttributes(){
        return this.defaultAttributes;
    }

    // A disabled SDK counts as showing a study
    public Boolean getStudyShown() {
        // Because of the OR, isPlotlineVisible also returns true whenever the SDK is disabled.
        return studyShown || shouldDisablePlotline;
    }

    public static boolean isPlotlineVisible() {
        return getInstance().getStudyShown();
    }
    public void setStudyShown(Boolean value){
        this.studyShown = value;
    }

    /**
     * The flag is set first; disabling then dismisses any shown study, clears the search task's
     * searched ids and records an internal event, while enabling only records the event.
     */
    public static void setShouldDisablePlotline(Boolean value){
        try {
            getInstance().shouldDisablePlotline = value;
            if (value) {
                ActivityCallback.dismissStudy();
                if (getInstance().elementSearchTask != null) getInstance().elementSearchTask.clearSearchedIds();
                Analytics.trackInternalEvent("Plotline Disabled", new JSONObject(), new JSONObject());
            } else {
                Analytics.trackInternalEvent("Plotline Enabled", new JSONObject(), new JSONObject());
            }
        } catch (Exception e){ e.printStackTrace(); }
    }

    public static void debug(boolean value){
        getInstance().setShouldEnableDebug(value);
    }

    public void setShouldEnableDebug(boolean value){
        shouldEnableDebug = value;
    }

    public static void setShouldDisableBackPressedListener(boolean value){
        getInstance().shouldDisableBackPressedListener = value;
    }

    public boolean getShouldDisableBackPressedListener(){
        return  shouldDisableBackPressedListener;
    }

    /**
     * A null argument is ignored and the current styles are kept.
     */
    public static void setColor(JSONObject jsonColors){
        if(jsonColors!=null) {
            getInstance().colorStore.loadStyles(jsonColors);
        }
    }

    public Boolean getShouldDisablePlotline(){
        return shouldDisablePlotline;
    }

    public IdentityManager getIdentityManager(){
        return identityManager;
    }

    /**
     * Initialize RunTime
     **/
    public static void init(Context context, String apiKey) {
        // Uses an empty user id.
        init(context, apiKey, "");
    }

    /**
     * Initialize RunTime with your API end point
     **/
    public static void init(Context context, String apiKey, String uid, String endpoint) {
        // A null endpoint keeps the current one. The endpoint is set before the main init runs, so
        // that setup already uses it.
        if (endpoint != null) {
            getInstance().setEndpoint(endpoint);
        }

        init(context, apiKey, uid);
    }

    /**
     * Initialize RunTime
     **/
    public static void init(Context context, String apiKey, String uid) {

        // The lifecycle callback is created and registered only if none exists yet, so repeated
        // init calls do not register it twice.
        if (context != null && context.getApplicationContext() != null) {
            Plotline instance = Plotline.getInstance();

            if (instance.activityCallback == null) {

                instance.activityCallback = new ActivityCallback();

                // The cast relies on the application context being the Application object, which
                // is what registerActivityLifecycleCallbacks needs.
                Application application = (Application) context.getApplicationContext();
                // When the context leads to an activity, it is made the current activity, because
                // that activity may already be running and its lifecycle event would not reach the
                // new callback.
                Activity activity = Track.findActivity(context);
                if (activity != null && instance.activityCallback != null){
                    try {
                        // The assignment is posted to the main thread, so it takes effect after
                        // init returns rather than during it.
                        Handler mainThread = new Handler(Looper.getMainLooper());
                        mainThread.post(new Runnable(){
                            @Override
                            public void run() {
                                try {
                                    instance.activityCallback.setCurrentActivity(activity);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }});
                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }
                }
                if(instance.activityCallback != null) {
                    application.registerActivityLifecycleCallbacks(instance.activityCallback);
                }
            }
        }

        // The user id is recorded even when context is null, and Init receives IdentityManager's
        // stored id rather than uid directly.
        Plotline.getInstance().getIdentityManager().setUserId(context, uid);

        // Setup is skipped when context or apiKey is null; the lifecycle and user id steps above
        // still run.
        if(context != null && apiKey != null){
            Init.init(context, apiKey, Plotline.getInstance().getIdentityManager().getUserId());
        }
    }

    @Deprecated(forRemoval = true)
    public static void logout(){
        // This overload does not clear the stored user id or feature flags; the Context overload
        // below does.
        Plotline.getInstance().setInitialized(false);

        EventsBatchUploader.shutdownAll();
        DecisionTask.shutdownDecisionTask();
        ActivityCallback.dismissStudy();
        AsyncTaskRunner.execute(new WidgetsLoadTask(new JSONArray()));
    }

    public static void logout(Context context){
        try {
            // The instance is marked uninitialized first, then uploads and decisions stop, any
            // study is dismissed, and an empty widget list is loaded so widget data is replaced
            // with nothing.
            Plotline.getInstance().setInitialized(false);

            EventsBatchUploader.shutdownAll();
            DecisionTask.shutdownDecisionTask();
            ActivityCallback.dismissStudy();
            AsyncTaskRunner.execute(new WidgetsLoadTask(new JSONArray()));

            // The stored user id and feature flags are cleared last, after background work has
            // been stopped.
            Plotline.getInstance().getIdentityManager().clearUserId(context);
            FeatureFlagPrefs.clearFlags(context);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static void setPlotlineEventsListener(PlotlineEventsListener l) {
        getInstance().plotlineEventsListener = l;
    }

    /**
     * Registration runs later on the main thread. If flags are already loaded, the listener is
     * called right away and not stored; otherwise it waits in a list capped at 15, and later ones
     * are dropped.
     */
    public static void setOnFeatureFlagsLoadedListener(FeatureFlagsLoadedListener l) {
        try {
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                if(l == null) return;
                if(getInstance().getIsFeatureFlagsLoaded()){
                    l.onLoaded();
                } else {
                    if(getInstance().featureFlagsLoadedListeners.size() < 15){
                        getInstance().featureFlagsLoadedListeners.add(l);
                    }
                }
            });
        } catch (Exception  e) {
            e.printStackTrace();
        }
    }

    public static void setPlotlineRedirectListener(PlotlineRedirectListener l) {
        getInstance().plotlineRedirectListener = l;
    }

    public static void setPlotlineRedirectUrlListener(PlotlineRedirectUrlListener l) {
        getInstance().plotlineRedirectUrlListener = l;
    }

    /**
     * The feature flag lookups are static and pass straight to FeatureFlagStore.
     */
    public static String getFeatureFlagPayload(String key) {
        return FeatureFlagStore.getFeatureFlagPayload(key);
    }

    public static String getFeatureFlag(String key) {
        return FeatureFlagStore.getFeatureFlag(key);
    }

    public static Boolean isFeatureEnabled(String key) {
        return FeatureFlagStore.isFeatureEnabled(key);
    }

    public static void clearWidgetData(Context context) {
        PlotlineWidget.clearWidgetData(context);
    }

    public static void setShouldDetectOverlappingFragments(boolean v) { getInstance().shouldDetectOverlappingFragments = v; }

    public static void registerApplication(Application application){
        if(application!=null){
            Plotline instance = Plotline.getInstance();
            // Like init, this registers a callback only when none exists yet, so a call after init
            // or a repeated call adds no second registration.
            if(instance.activityCallback==null) {
                instance.activityCallback = new ActivityCallback();
                application.registerActivityLifecycleCallbacks(instance.activityCallback);
            }
        }
    }

    /**
     * A null view turns FlowSearch off, whereas the two-argument overload ignores null.
     */
    public static void setWebView(WebView view) {
        if (view != null) FlowSearch.getInstance().setWebView(view, null);
        else FlowSearch.getInstance().setEnabled(false);
    }

    /**
     * A null view does nothing here, so it leaves FlowSearch in its current state.
     */
    public static void setWebView(WebView view, Activity activity) {
        if (view != null) FlowSearch.getInstance().setWebView(view, activity);
    }

    /**
     * Reports an event
     */
    public static void track(String eventName, Context context) {
        // A null event name is dropped without notice by every track overload.
        if (eventName != null) {
            Track.trackEvent(eventName, null, context);
        }
    }

    /**
     * Reports an event
     */
    public static void track(String eventName) {
        if (eventName != null) {
            Track.trackEvent(eventName);
        }
    }

    /**
     * Reports an event with its properties
     */
    public static void track(String eventName, JSONObject properties) {
        if (eventName != null) {
            Track.trackEvent(eventName, properties);
        }
    }
    public static void track(String eventName, JSONObject properties, Context context) {
        if (eventName != null) {
            Track.trackEvent(eventName, properties, context);
        }
    }

    /**
     * tracks a page visit
     * sends an event a:{pageName}
     */
    public static void trackPage(String pageName) {
        // Passes a null activity, so the page inspector gets no activity from this call.
        if(pageName!=null) {
            trackPage(pageName, null);
        }
    }

    public static void trackPage(String pageName, Activity activity) {
        if(pageName!=null) {
            // Adds the "a:" prefix once: "home" becomes "a:home", while "a:home" stays as it is.
            if(pageName.startsWith("a:")== false)pageName="a:"+pageName;
            // The current page is set before tracking, so the page listener and any compose
            // coordinates added afterwards use the new page.
            Plotline.getInstance().setCurrentPage(pageName);
            track(pageName);
            // The previous inspector is paused before it is replaced, so only the inspector for
            // the newest page keeps running.
            if(getInstance().elementSearchTask!=null) getInstance().elementSearchTask.setPaused(true);
            getInstance().elementSearchTask = new PageInspector(pageName);
            getInstance().elementSearchTask.inspectPage(activity);

            // Dismiss a shown study whose campaign does not list this page
            try {
                Handler mainThread = new Handler(Looper.getMainLooper());
                // pageName is reassigned above and so is not effectively final; the lambda needs
                // this final copy.
                String currentPageName = pageName;
                mainThread.post(() -> {
                    try {
                        if (Plotline.getInstance().getStudyShown()) {
                            // The dismissal check runs on the main thread, after this method
                            // returns. It dismisses only when a study is showing and the current
                            // campaign lists pages that do not include the new page. A campaign
                            // with no pages is never dismissed here.
                            Campaign c = DataRegistry.getInstance().activeCampaign;
                            if( c != null && !c.pages.isEmpty() && !c.pages.contains(currentPageName)){
                                ActivityCallback.dismissStudy();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) { e.printStackTrace(); };
        }
    }

    /**
     * initializes with an optional stored device id
     * */
    public static void initAnonymousUser(Context context, String token){
        // An empty device id means nothing is written to preferences.
        initAnonymousUser(context, token, "");
    }

    public static void initAnonymousUser(Context context, String token, String deviceId){
        try {
            // A null deviceId throws here, which is caught, and init still runs.
            if(!deviceId.isEmpty())
                PrefsHelper.putString(context,"deviceId", deviceId);
        } catch (Exception e) { e.printStackTrace(); }
        // The token is used as the API key, with no user id.
        init(context, token);
    }

    /**
     * Sets user attributes
     */
    public static void identify(JSONObject attributes) {
        // Null attributes are ignored.
        if (attributes != null) {
            Identify.identifyUser(attributes);
        }
    }

    /**
     * sets the locale of the app
     */
    @Deprecated(forRemoval = true)
    public static void setLocale(String locale) {
        if(locale!=null) {
            Plotline.getInstance().setsLocale(locale);
        }
    }

    /**
     * Unlike the deprecated overload, this also saves the locale in preferences.
     */
    public static void setLocale(Context context, String locale) {
        if (locale != null) {
            Plotline.getInstance().setsLocale(locale);
            PrefsHelper.putString(context, "locale", locale);
        }
    }
    public static void setFramework(String f){
        if(f!=null) Plotline.getInstance().setPlotlineFramework(f);
    }

    /**
     * notify the element search task on scroll events
     * so that on scroll views can be detected.
     */
    public static void notifyScroll() {
        // Does nothing until trackPage has created a page inspector.
        if(getInstance().elementSearchTask!=null) getInstance().elementSearchTask.onScroll();
    }

    public static void showStory(Context context, String storyId, String slideId) {
        StoriesAdapter.launch(context, storyId, slideId);
    }

    public static void showMockStudy(Context context) {
        // Builds a study from the mock questions and shows it only if the context leads to an
        // activity; otherwise nothing happens.
        List<QuestionModel> master_questions = QuestionModel.getMockQuestions();

        Activity activity = Track.findActivity(context);
        if(activity!=null) {
            PlotlineStudyDialog dialog = PlotlineStudyDialog.create(
                    activity,
                    "mockStudy",
                    master_questions,
                    true,
                    "Thanks for your input",
                    false);
            dialog.show();
            // Registers the dialog with DataRegistry as the current study dialog after it is
            // shown.
            DataRegistry.getInstance().setStudyDialog(dialog);
        }
    }
}
