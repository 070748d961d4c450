/*
 * Builds the current init payload on a background thread, caches it as the init_data row, then
 * passes it to the callback on the main thread. If the response's data object carries a
 * patchString, that patch is applied to the previous raw payload; otherwise data is used whole.
 * Any failure is printed and the callback still runs with whatever initData holds at that point.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.JsonPatch.JsonPatcher;
import so.plotline.insights.Network.InitDataCallback;
import so.plotline.insights.Plotline;

public class InitDataSaveTask extends AsyncTask<Void, Void, Void> {
    public final String rawInitData;
    public final JSONObject responseJson;
    public final InitDataCallback callback;

    /**
     * Starts as an empty object, so the callback gets {} rather than null if the response cannot
     * be read.
     */
    public JSONObject initData = new JSONObject();

    public InitDataSaveTask(String rawInitData, JSONObject responseJson, InitDataCallback callback) {
        this.rawInitData = rawInitData;
        this.responseJson = responseJson;
        this.callback = callback;
    }

    /**
     * Returns the stored row, or null when there is none or when the database call throws.
     */
    public static InitDataEntity getCachedInitData() {
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            InitDataDao initDataDao = db.getInitDataDao();
            return initDataDao.getInitData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            // Throws when the response has no "data" object, which the catch turns into a callback
            // with {}.
            JSONObject innerData = this.responseJson.getJSONObject("data");

            if (innerData.has("patchString")) {
                JsonParser parser = new JsonParser();

                // rawInitData is the earlier payload text the patch is written against;
                // unparseable text ends the task through the catch.
                JsonElement initData = parser.parse(this.rawInitData);

                JsonPatcher jsonPatcher = JsonPatcher.create(innerData.getString("patchString"));
                JsonElement patchedObject = jsonPatcher.apply(initData);

                this.initData = new JSONObject(patchedObject.toString());

                DebugHelper.log("Patching Init Data with Patch String");
            } else {
                this.initData = innerData;

                DebugHelper.log("Using Init Data Completely");
            }

            UserDatabase db = Plotline.getInstance().getDb();

            InitDataDao initDataDao = db.getInitDataDao();

            // Clear previous cache
            initDataDao.clear();

            // clear and insert run in separate transactions, so a failure between them leaves no
            // cached row until the next save.
            InitDataEntity initDataEntity = new InitDataEntity();
            initDataEntity.initData = initData.toString();
            // Taken from the payload itself. For example, "initCacheTTL": 3600000 stores 3600000,
            // and a missing key stores 0.
            initDataEntity.ttl = initData.optLong("initCacheTTL", 0);
            initDataEntity.lastInitTime = System.currentTimeMillis();

            // Storing it newly
            initDataDao.insert(initDataEntity);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        // Runs on the main thread after doInBackground, even when that step failed. The callback
        // must be non-null.
        this.callback.onResult(initData);

        super.onPostExecute(aVoid);
    }
}
