/*
 * Implements the move step: reads the value at from, detaches it from its parent, then places it
 * at path the same way the add step inserts.
 */
package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import so.plotline.insights.JsonPatch.JsonPointer;

public class MoveOperation extends PatchOperation {

    public final JsonPointer from;

    @Override
    public String getOp() {
        return "move";
    }

    @Override
    public void apply(JsonTarget target) {
        JsonElement json = target.getJson();
        JsonElement value = this.from.evaluate(json);

        // Both parents are resolved against the document before the removal below changes it.
        JsonElement fromContainer = this.from.getParent().evaluate(json);
        JsonElement toContainer = this.path.getParent().evaluate(json);

        if (fromContainer.isJsonObject()) {
            fromContainer.getAsJsonObject().remove(this.from.getLastToken());
        } else if (fromContainer.isJsonArray()) {
            JsonArray array = fromContainer.getAsJsonArray();
            // The conditional yields a primitive int, so JsonArray.remove(int) runs and removes by
            // position rather than by element.
            array.remove(this.from.getLastToken().equals("-") ? array.size() : Integer.valueOf(this.from.getLastToken()));
        }

        if (toContainer.isJsonObject()) {
            toContainer.getAsJsonObject().add(path.getLastToken(), value);
        } else if (toContainer.isJsonArray()) {
            // Rebuild the array so the value can be inserted at the index.
            JsonArray array = toContainer.getAsJsonArray();
            // The index is computed after the removal, so when both pointers name the same array
            // it counts positions in the shortened array; e.g. moving /0 to /2 in [a,b,c] leaves
            // [b,c], and index 2 equals the size, giving [b,c,a].
            int index = (path.getLastToken().equals("-") ? array.size() : Integer.valueOf(path.getLastToken()));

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

    public MoveOperation(JsonPointer from, JsonPointer path) {
        super();
        this.path = path;
        this.from = from;
    }
}
