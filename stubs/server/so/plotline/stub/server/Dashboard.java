// Stand-in for the SDK's backend, which cannot be had here: a small local replacement used by the
// tests and by manual runs. Not part of the SDK.
package so.plotline.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import static so.plotline.stub.server.StandInServer.arr;
import static so.plotline.stub.server.StandInServer.str;

/**
 * The dashboard side: the contents of dashboard.json and what is computed from them.
 * File layout: "settings" (copied into every config), "events", "attributes",
 * "compositeCodeEvents", "flows", "studies", "journeys", "widgets", "featureFlags".
 * Keys only the server reads (left out of what the SDK gets): flow/journey "controlGroup",
 * flag "targeting" (postfix conditions on the user's attributes) and "variants"
 * [{variantId, payload, weight}], journey "flowIds" (its flows in order).
 */
final class Dashboard {

    /** What the server remembers per user. */
    static final class User {
        final JsonObject attributes = new JsonObject();
        /** journeyId -> index in the journey's flowIds of the next flow to hand out. */
        final Map<String, Integer> journeySteps = new HashMap<>();
    }

    private static final Set<String> SERVER_KEYS = new LinkedHashSet<>(Arrays.asList(
            "controlGroup", "targeting", "variants", "flowIds", "flowSteps", "questions"));

    final JsonObject data;

    Dashboard(JsonObject data) {
        this.data = data;
    }

    private JsonArray list(String key) {
        return arr(data, key);
    }

    /** The full /sdk/init config for a user (without configVersion). */
    JsonObject config(String userId, User user, Collection<String> eventNames, Collection<String> attributeNames) {
        JsonObject c = new JsonObject();
        JsonObject settings = data.getAsJsonObject("settings");
        if (settings != null) {
            for (Map.Entry<String, JsonElement> e : settings.entrySet()) c.add(e.getKey(), e.getValue().deepCopy());
        }
        c.add("events", union(list("events"), eventNames));
        c.add("attributes", union(list("attributes"), attributeNames));
        c.add("compositeCodeEvents", list("compositeCodeEvents").deepCopy());
        c.add("flows", stripped(list("flows")));
        c.add("studies", stripped(list("studies")));
        c.add("journeys", stripped(list("journeys")));
        c.add("widgets", list("widgets").deepCopy());
        JsonArray flags = new JsonArray();
        for (JsonElement f : list("featureFlags")) flags.add(flag(userId, user, f.getAsJsonObject()));
        c.add("featureFlags", flags);
        return c;
    }

    private static JsonArray union(JsonArray fixed, Collection<String> more) {
        Set<String> all = new LinkedHashSet<>();
        for (JsonElement e : fixed) all.add(e.getAsString());
        all.addAll(more);
        JsonArray out = new JsonArray();
        for (String s : all) out.add(s);
        return out;
    }

    private static JsonArray stripped(JsonArray items) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) out.add(strip(e.getAsJsonObject()));
        return out;
    }

    private static JsonObject strip(JsonObject o) {
        JsonObject copy = o.deepCopy();
        for (String k : SERVER_KEYS) copy.remove(k);
        return copy;
    }

    /** A feature flag evaluated for one user: inTargetGroup from "targeting", variant by weight. */
    private JsonObject flag(String userId, User user, JsonObject f) {
        JsonObject out = strip(f);
        boolean in = matches(arr(f, "targeting"), user.attributes);
        out.addProperty("inTargetGroup", in);
        if (!out.has("conditions")) out.add("conditions", new JsonArray());
        JsonArray variants = arr(f, "variants");
        if (!in) {
            out.addProperty("variantId", "");
            out.addProperty("payload", "");
        } else if (variants.size() > 0) {
            int total = 0;
            for (JsonElement v : variants) total += v.getAsJsonObject().has("weight") ? v.getAsJsonObject().get("weight").getAsInt() : 1;
            int bucket = Math.floorMod((userId + ":" + str(f, "key")).hashCode(), Math.max(total, 1));
            for (JsonElement v : variants) {
                JsonObject variant = v.getAsJsonObject();
                bucket -= variant.has("weight") ? variant.get("weight").getAsInt() : 1;
                if (bucket < 0) {
                    out.addProperty("variantId", str(variant, "variantId"));
                    out.addProperty("payload", str(variant, "payload"));
                    break;
                }
            }
        }
        return out;
    }

    /**
     * /sdk/campaign/trigger: the first campaign in data file order that the request lists as
     * eligible; eligible control-group flows/journeys are listed as not shown/entered instead.
     */
    JsonObject trigger(JsonObject request, User user) {
        Set<String> eligible = new LinkedHashSet<>();
        for (JsonElement e : arr(request, "campaigns")) {
            eligible.add(e.isJsonObject() ? str(e.getAsJsonObject(), "id") : e.getAsString());
        }
        JsonObject out = new JsonObject();
        JsonArray flowsNotShown = new JsonArray();
        JsonArray journeysNotEntered = new JsonArray();
        for (String kind : data.keySet()) {
            if (!kind.equals("flows") && !kind.equals("studies") && !kind.equals("journeys")) continue;
            for (JsonElement e : list(kind)) {
                JsonObject c = e.getAsJsonObject();
                String id = str(c, "id");
                if (!eligible.contains(id)) continue;
                if (c.has("controlGroup") && c.get("controlGroup").getAsBoolean()) {
                    (kind.equals("journeys") ? journeysNotEntered : flowsNotShown).add(id);
                    continue;
                }
                if (out.has("campaignType")) continue;
                if (kind.equals("flows")) {
                    out.addProperty("campaignType", "FLOW");
                    out.add("flowData", flowData(c, journeyOf(id, user)));
                } else if (kind.equals("studies")) {
                    out.addProperty("campaignType", "STUDY");
                    out.add("studyData", studyData(c));
                } else {
                    JsonObject next = nextFlow(c, user);
                    if (next == null) continue;
                    out.addProperty("campaignType", "JOURNEY");
                    JsonObject journeyData = new JsonObject();
                    journeyData.add("nextFlow", next);
                    out.add("journeyData", journeyData);
                }
            }
        }
        if (!out.has("campaignType")) out.addProperty("campaignType", "NONE");
        if (flowsNotShown.size() > 0) out.add("newFlowsNotShown", flowsNotShown);
        if (journeysNotEntered.size() > 0) out.add("newJourneysNotEntered", journeysNotEntered);
        return out;
    }

    private JsonObject flowData(JsonObject flow, String journeyId) {
        JsonObject d = new JsonObject();
        d.addProperty("flowId", str(flow, "id"));
        if (journeyId != null) d.addProperty("journeyId", journeyId);
        d.add("flowSteps", arr(flow, "flowSteps").deepCopy());
        if (flow.has("labels")) d.add("labels", flow.get("labels").deepCopy());
        return d;
    }

    private static JsonObject studyData(JsonObject study) {
        JsonObject d = new JsonObject();
        d.addProperty("studyId", str(study, "id"));
        boolean thanks = study.has("showThankYouScreen") && study.get("showThankYouScreen").getAsBoolean();
        d.addProperty("showThankYouScreen", thanks);
        d.addProperty("thankYouScreenText", study.has("thankYouScreenText") ? str(study, "thankYouScreenText") : "Thank you!");
        d.add("questions", arr(study, "questions").deepCopy());
        d.addProperty("hidePlotline", study.has("hidePlotline") && study.get("hidePlotline").getAsBoolean());
        d.addProperty("delay", study.has("delay") ? study.get("delay").getAsInt() : 0);
        if (study.has("labels")) d.add("labels", study.get("labels").deepCopy());
        return d;
    }

    /** The journey this user has entered that contains the flow, or null. */
    private String journeyOf(String flowId, User user) {
        for (JsonElement e : list("journeys")) {
            JsonObject j = e.getAsJsonObject();
            if (user.journeySteps.containsKey(str(j, "id")) && arr(j, "flowIds").contains(new JsonPrimitive(flowId))) {
                return str(j, "id");
            }
        }
        return null;
    }

    /** The journey's next flow for this user (advancing the user along it), or null when done. */
    private JsonObject nextFlow(JsonObject journey, User user) {
        String journeyId = str(journey, "id");
        JsonArray flowIds = arr(journey, "flowIds");
        int step = user.journeySteps.getOrDefault(journeyId, 0);
        while (step < flowIds.size()) {
            String flowId = flowIds.get(step++).getAsString();
            for (JsonElement e : list("flows")) {
                JsonObject flow = e.getAsJsonObject();
                if (!str(flow, "id").equals(flowId)) continue;
                user.journeySteps.put(journeyId, step);
                JsonObject next = strip(flow);
                for (Map.Entry<String, JsonElement> d : flowData(flow, journeyId).entrySet()) next.add(d.getKey(), d.getValue());
                return next;
            }
        }
        return null;
    }

    /** Widgets whose conditions (or items' conditions) name one of these attributes. */
    JsonArray widgetsUsing(Set<String> attributeNames) {
        JsonArray out = new JsonArray();
        if (attributeNames.isEmpty()) return out;
        for (JsonElement w : list("widgets")) {
            for (String name : attributeNames) {
                if (w.toString().contains("\"propertyName\":\"" + name + "\"")) {
                    out.add(w.deepCopy());
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Evaluates postfix conditions ({"type":"PROPERTY",propertyName,comparator,value} and
     * {"type":"OPERATOR","operator":"AND"|"OR"}) against attributes; empty = true. Same
     * comparators as the SDK's composite-event filters.
     */
    static boolean matches(JsonArray conditions, JsonObject attributes) {
        if (conditions.size() == 0) return true;
        Deque<Boolean> stack = new ArrayDeque<>();
        for (JsonElement e : conditions) {
            JsonObject c = e.getAsJsonObject();
            if (str(c, "type").equals("OPERATOR")) {
                if (stack.size() < 2) return false;
                boolean b = stack.pop(), a = stack.pop();
                String op = str(c, "operator");
                if (op.equals("AND")) stack.push(a && b);
                else if (op.equals("OR")) stack.push(a || b);
                else return false;
            } else if (str(c, "type").equals("PROPERTY")) {
                JsonElement v = attributes.get(str(c, "propertyName"));
                String actual = v == null || v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString();
                stack.push(compare(str(c, "comparator"), actual, c.has("value") && !c.get("value").isJsonNull() ? str(c, "value") : null));
            }
        }
        return stack.size() == 1 && stack.pop();
    }

    private static boolean compare(String comparator, String actual, String value) {
        boolean both = actual != null && value != null;
        switch (comparator) {
            case "EXISTS": return actual != null;
            case "DOES_NOT_EXIST": return actual == null;
            case "EQUALS": return actual != null && actual.equals(value);
            case "NOT_EQUALS": return actual != null && !actual.equals(value);
            case "GREATER_THAN": return both && order(actual, value) > 0;
            case "LESS_THAN": return both && order(actual, value) < 0;
            case "GREATER_THAN_OR_EQUALS": return both && order(actual, value) >= 0;
            case "LESS_THAN_OR_EQUALS": return both && order(actual, value) <= 0;
            case "CONTAINS": return both && actual.contains(value);
            case "DOES_NOT_CONTAIN": return both && !actual.contains(value);
            case "IS_ONE_OF": return both && Arrays.asList(value.split(",")).contains(actual);
            case "IS_NOT_ONE_OF": return !both || !Arrays.asList(value.split(",")).contains(actual);
            case "REGEX_MATCH":
                try {
                    return both && Pattern.compile(value).matcher(actual).matches();
                } catch (Exception e) {
                    return false;
                }
            default: return true;
        }
    }

    /** Numeric order when both parse as numbers, else string order. */
    private static int order(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
