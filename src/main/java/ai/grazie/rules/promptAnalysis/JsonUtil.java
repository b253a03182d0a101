/*
 * Reads Gson object fields leniently, returning defaults instead of throwing when a field is
 * missing or has the wrong JSON type: an empty string, an empty list or zero.
 */
package ai.grazie.rules.promptAnalysis;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class JsonUtil {
    static final Gson GSON = new Gson();

    static String getStringField(final JsonObject obj, final String field) {
        final JsonElement el = obj.get(field);
        // JSON null and objects both fall back to the empty string.
        return (el != null && el.isJsonPrimitive()) ? el.getAsString() : "";
    }

    static List<String> getListField(final JsonObject obj, final String field) {
        final JsonElement el = obj.get(field);
        if (el != null && el.isJsonArray()) {
            final List<String> result = new ArrayList<>();
            for (final JsonElement item : el.getAsJsonArray()) {
                // Non-primitive array items are skipped silently.
                if (item.isJsonPrimitive()) result.add(item.getAsString());
            }
            return result;
        }
        return List.of();
    }

    static int getIntField(final JsonObject obj, final String field) {
        final JsonElement el = obj.get(field);
        // A primitive that is not numeric still makes getAsInt throw.
        return (el != null && el.isJsonPrimitive()) ? el.getAsInt() : 0;
    }
}
