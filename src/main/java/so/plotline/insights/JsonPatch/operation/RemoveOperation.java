/*
 * Implements the remove step: resolves the pointer's parent and deletes the named object member or
 * array position; other container kinds are left untouched.
 */
package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import so.plotline.insights.JsonPatch.JsonPointer;

public class RemoveOperation extends PatchOperation {

    @Override
    public String getOp() {
        return "remove";
    }

    @Override
    public void apply(JsonTarget target) {
        JsonElement json = target.getJson();
        JsonElement container = path.getParent().evaluate(json);

        if (container.isJsonObject()) {
            container.getAsJsonObject().remove(path.getLastToken());
        } else if (container.isJsonArray()) {
            JsonArray array = container.getAsJsonArray();
            // The conditional yields a primitive int, so JsonArray.remove(int) removes by position
            // and shifts later elements left.
            array.remove(path.getLastToken().equals("-") ? array.size() : Integer.valueOf(path.getLastToken()));
        }
    }

    public RemoveOperation(JsonPointer path) {
        super();
        this.path = path;
    }

}
