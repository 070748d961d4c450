// Stand-in for the Flutter engine (host program, not served by any registry here): only what the plugin uses.
package io.flutter.plugin.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

/**
 * Messages as UTF-8 JSON text. Encoding takes JSONObject, JSONArray, Map, String, numbers and
 * booleans; a Double or Float is always written with a fraction or exponent (2.0, not 2), so it decodes as a
 * Double again. Decoding gives JSONObject, JSONArray, String, Integer, Long, Double or Boolean.
 */
public final class JSONMessageCodec implements MessageCodec<Object> {
    public static final JSONMessageCodec INSTANCE = new JSONMessageCodec();

    private JSONMessageCodec() {
    }

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        write(text, message);
        return ByteBuffer.wrap(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer buffer = message.duplicate();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        try {
            Object value = new JSONTokener(new String(bytes, StandardCharsets.UTF_8)).nextValue();
            // Flutter's own codec returns JSONObject.NULL for a JSON null and throws when text
            // follows the first value; this stub returns null and ignores any trailing text.
            return value == JSONObject.NULL ? null : value;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON message", e);
        }
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null || value == JSONObject.NULL) {
            out.append("null");
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            out.append('{');
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                out.append(JSONObject.quote(key)).append(':');
                write(out, object.opt(key));
                if (keys.hasNext()) {
                    out.append(',');
                }
            }
            out.append('}');
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                out.append(JSONObject.quote(String.valueOf(entry.getKey()))).append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            out.append('[');
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                write(out, array.opt(i));
            }
            out.append(']');
        } else if (value instanceof Double || value instanceof Float) {
            out.append(value instanceof Float ? Float.toString((Float) value) : Double.toString((Double) value));
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof String) {
            out.append(JSONObject.quote((String) value));
        } else {
            // A List or Java array ends up here, while Flutter's codec wraps any Collection or
            // array into a JSON array.
            throw new IllegalArgumentException("Not a JSON value: " + value.getClass().getName());
        }
    }
}
