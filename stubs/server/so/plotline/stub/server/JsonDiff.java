// Stand-in for the SDK's backend, which cannot be had here: a small local replacement used by the
// tests and by manual runs. Not part of the SDK.
package so.plotline.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Computes an RFC 6902 JSON patch that turns one JSON value into another: objects are compared
 * key by key (remove / add / recurse), anything else that differs (arrays included) is replaced.
 */
public final class JsonDiff {
    private JsonDiff() {
    }

    public static JsonArray diff(JsonElement from, JsonElement to) {
        JsonArray ops = new JsonArray();
        diff("", from, to, ops);
        return ops;
    }

    private static void diff(String path, JsonElement from, JsonElement to, JsonArray ops) {
        if (from.equals(to)) return;
        if (from.isJsonObject() && to.isJsonObject()) {
            JsonObject a = from.getAsJsonObject();
            JsonObject b = to.getAsJsonObject();
            for (String key : a.keySet()) {
                if (!b.has(key)) ops.add(op("remove", path + "/" + escape(key), null));
            }
            for (Map.Entry<String, JsonElement> e : b.entrySet()) {
                String child = path + "/" + escape(e.getKey());
                if (a.has(e.getKey())) {
                    diff(child, a.get(e.getKey()), e.getValue(), ops);
                } else {
                    ops.add(op("add", child, e.getValue()));
                }
            }
            return;
        }
        ops.add(op("replace", path, to));
    }

    private static JsonObject op(String op, String path, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("op", op);
        o.addProperty("path", path);
        if (value != null) o.add("value", value.deepCopy());
        return o;
    }

    /** JSON pointer escaping of one reference token (RFC 6901). */
    static String escape(String token) {
        return token.replace("~", "~0").replace("/", "~1");
    }
}
