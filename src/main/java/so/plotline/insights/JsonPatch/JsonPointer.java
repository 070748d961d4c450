package so.plotline.insights.JsonPatch;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An RFC 6901 JSON Pointer over Gson elements. "" is the whole document, "/a/0" is element 0 of
 * member "a". In a token "~1" stands for "/" and "~0" for "~".
 *
 * <p>The parent of the root pointer points above the document: it evaluates to JsonNull, which the
 * operations treat as "replace the whole document".</p>
 */
public class JsonPointer {

    /** Decoded reference tokens; null for the pointer above the root. */
    public final List<String> tokens;

    public JsonPointer(String path) {
        List<String> parsed = new ArrayList<>();
        if (!path.isEmpty()) {
            if (path.charAt(0) != '/') {
                throw new IllegalArgumentException("JSON pointer must start with '/': " + path);
            }
            for (String raw : path.substring(1).split("/", -1)) {
                parsed.add(raw.replace("~1", "/").replace("~0", "~"));
            }
        }
        this.tokens = Collections.unmodifiableList(parsed);
    }

    public JsonPointer(List<String> tokens) {
        this.tokens = tokens;
    }

    public JsonPointer getParent() {
        if (tokens == null || tokens.isEmpty()) {
            return new JsonPointer((List<String>) null);
        }
        return new JsonPointer(tokens.subList(0, tokens.size() - 1));
    }

    /**
     * The last token, or "" for the root.
     */
    public String getLastToken() {
        if (tokens == null || tokens.isEmpty()) {
            return "";
        }
        return tokens.get(tokens.size() - 1);
    }

    /**
     * Returns the element this pointer refers to in doc, without changing doc. Throws
     * IllegalArgumentException when a token does not resolve.
     */
    public JsonElement evaluate(JsonElement doc) {
        if (tokens == null) {
            return JsonNull.INSTANCE;
        }
        JsonElement current = doc;
        for (String token : tokens) {
            if (current != null && current.isJsonObject()) {
                if (!current.getAsJsonObject().has(token)) {
                    throw new IllegalArgumentException("No member '" + token + "' in " + this);
                }
                current = current.getAsJsonObject().get(token);
            } else if (current != null && current.isJsonArray()) {
                int index;
                try {
                    index = Integer.parseInt(token);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Bad array index '" + token + "' in " + this);
                }
                if (index < 0 || index >= current.getAsJsonArray().size()) {
                    throw new IllegalArgumentException("Array index " + index + " out of range in " + this);
                }
                current = current.getAsJsonArray().get(index);
            } else {
                throw new IllegalArgumentException("Cannot resolve '" + token + "' in " + this);
            }
        }
        return current;
    }

    @Override
    public String toString() {
        if (tokens == null) {
            return "<above root>";
        }
        StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            sb.append('/').append(token.replace("~", "~0").replace("/", "~1"));
        }
        return sb.toString();
    }
}
