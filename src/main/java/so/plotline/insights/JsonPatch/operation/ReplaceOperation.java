package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import so.plotline.insights.JsonPatch.JsonPointer;

public class ReplaceOperation extends PatchOperation {

    @SerializedName("value")
    public JsonElement value;

    @Override
    public String getOp() {
        return "replace";
    }

    @Override
    public void apply(JsonTarget target) {
        JsonElement json = target.getJson();
        JsonElement container = path.getParent().evaluate(json);

        if (container.isJsonObject()) {
            // On objects this sets the key whether or not it already exists.
            container.getAsJsonObject().add(path.getLastToken(), value);
        } else if (container.isJsonArray()) {
            JsonArray array = container.getAsJsonArray();
            int index = (path.getLastToken().equals("-") ? array.size() : Integer.valueOf(path.getLastToken()));
            // An index at or past the end appends instead of throwing. On a 3-element array, both
            // "-" and "5" add the value at position 3.
            if (index < array.size()) {
                array.set(index, value);
            } else {
                array.add(value);
            }
        } else if (path.tokens.isEmpty()) {
            // Only a replace of the root "" swaps the whole document held by the target. Any other
            // container that is neither object nor array leaves the document unchanged.
            target.setJson(value);
        }
    }

    public ReplaceOperation(JsonPointer path, JsonElement value) {
        super();
        this.path = path;
        this.value = value;
    }
}
