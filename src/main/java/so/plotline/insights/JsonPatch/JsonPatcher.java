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
 * Any failure (bad patch text, unknown op, unresolvable path, failed "test") throws, and the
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
                case "copy":
                    operations.add(new CopyOperation(new JsonPointer(op.get("from").getAsString()), path));
                    break;
                case "test":
                    operations.add(new TestOperation(path, requireValue(op)));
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

    /** "copy": adds a deep copy of the value at from to path. */
    public static class CopyOperation extends PatchOperation {
        public final JsonPointer from;

        public CopyOperation(JsonPointer from, JsonPointer path) {
            super();
            this.from = from;
            this.parent = path;
        }

        @Override
        public String getOp() {
            return "copy";
        }

        @Override
        public void apply(JsonTarget target) {
            JsonElement value = from.evaluate(target.getJson()).deepCopy();
            if (parent.tokens.isEmpty()) {
                target.setJson(value);
            } else {
                new AddOperation(parent, value).apply(target);
            }
        }
    }

    /** "test": fails the patch unless the value at path equals value. */
    public static class TestOperation extends PatchOperation {
        public final JsonElement value;

        public TestOperation(JsonPointer path, JsonElement value) {
            super();
            this.parent = path;
            this.value = value;
        }

        @Override
        public String getOp() {
            return "test";
        }

        @Override
        public void apply(JsonTarget target) {
            if (!value.equals(parent.evaluate(target.getJson()))) {
                throw new IllegalStateException("Patch test failed at " + parent);
            }
        }
    }
}
