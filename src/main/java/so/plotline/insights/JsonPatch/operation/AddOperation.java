/*
 * Implements the JSON Patch add step. It resolves the pointer's parent, then either sets an object
 * member or inserts into an array so that later elements shift right; any other container kind is
 * left unchanged.
 */
package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import so.plotline.insights.JsonPatch.JsonPointer;

public class AddOperation extends PatchOperation {
    @SerializedName("value")
    public JsonElement value;

    @Override
    public String getOp() {
        return "add";
    }

    @Override
    public void apply(JsonTarget target) {
        JsonElement json = target.getJson();
        JsonElement container = path.getParent().evaluate(json);

        if (container.isJsonObject()) {
            container.getAsJsonObject().add(path.getLastToken(), value);
        } else if (container.isJsonArray()) {
            // Rebuild the array so the value can be inserted at the index.
            JsonArray array = container.getAsJsonArray();
            // The token "-" appends, so a three-element array gives index 3; any other token is
            // parsed as an integer.
            int index = (path.getLastToken().equals("-") ? array.size() : Integer.valueOf(path.getLastToken()));

            // Drains the array into a list, inserts there, and re-adds every element; e.g. [a,b,c]
            // with token "1" becomes [a,value,b,c].
            List<JsonElement> moved = new ArrayList<>();
            for (Iterator<JsonElement> iterator = array.iterator(); iterator.hasNext(); ) {
                JsonElement element = iterator.next();
                iterator.remove();
                moved.add(element);
            }

            moved.add(index, value);

            for (JsonElement element : moved) {
                array.add(element);
            }
        }
    }

    public AddOperation(JsonPointer path, JsonElement value) {
        super();
        this.value = value;
        this.path = path;
    }
}
