package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonElement;

/**
 * Holds the document being patched. A replace of the root swaps the whole document through
 * setJson.
 */
public class JsonTarget {
    public JsonElement json;

    public JsonElement getJson() {
        return json;
    }

    public void setJson(JsonElement json) {
        this.json = json;
    }

    public JsonTarget(JsonElement json) {
        super();
        this.json = json;
    }

}
