package so.plotline.insights.JsonPatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.JsonPatch.operation.AddOperation;
import so.plotline.insights.JsonPatch.operation.JsonTarget;
import so.plotline.insights.JsonPatch.operation.MoveOperation;
import so.plotline.insights.JsonPatch.operation.PatchOperation;
import so.plotline.insights.JsonPatch.operation.RemoveOperation;
import so.plotline.insights.JsonPatch.operation.ReplaceOperation;

/**
 * An RFC 6902 JSON Patch: a JSON array of {"op", "path", "value"?, "from"?} applied in order.
 * Any failure (bad patch text, unknown op, unresolvable path) throws, and the
 * whole patch counts as failed.
 */
public class JsonPatcher {

    public final List<PatchOperation> operations;

    public JsonPatcher(List<PatchOperation> operations) {
        this.operations = operations;
    }

    public static JsonPatcher create(String patchString) {
        JsonArray ops = JsonParser.parseString(patchString).getAsJsonArray();
        List<PatchOperation> operations = new ArrayList<>();
        for (JsonElement element : ops) {
            JsonObject op = element.getAsJsonObject();
            String name = op.get("op").getAsString();
            JsonPointer path = new JsonPointer(op.get("path").getAsString());
            switch (name) {
                case "add":
                    // Adding at the root "" replaces the whole document.
                    operations.add(path.tokens.isEmpty()
                            ? new ReplaceOperation(path, requireValue(op))
                            : new AddOperation(path, requireValue(op)));
                    break;
                case "remove":
                    operations.add(new RemoveOperation(path));
                    break;
                case "replace":
                    operations.add(new ReplaceOperation(path, requireValue(op)));
                    break;
                case "move":
                    operations.add(new MoveOperation(new JsonPointer(op.get("from").getAsString()), path));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown patch op: " + name);
            }
        }
        return new JsonPatcher(operations);
    }

    private static JsonElement requireValue(JsonObject op) {
        if (!op.has("value")) {
            throw new IllegalArgumentException("Patch op without value: " + op);
        }
        return op.get("value");
    }

    /**
     * Applies every operation to doc, which is changed in place, and returns the result (a
     * replace of the root returns a new element).
     */
    public JsonElement apply(JsonElement doc) {
        JsonTarget target = new JsonTarget(doc);
        for (PatchOperation operation : operations) {
            operation.apply(target);
        }
        return target.getJson();
    }
}
