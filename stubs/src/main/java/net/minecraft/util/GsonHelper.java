/* Stand-in for Minecraft's GsonHelper: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

/** Typed reads of JSON object members; required reads throw {@link JsonSyntaxException}. */
public final class GsonHelper {
    private GsonHelper() {
    }

    /** Required string member. */
    public static String m_13906_(JsonObject json, String name) {
        JsonElement e = required(json, name, "a string");
        // Only a JSON string is accepted here; the game's helper takes any primitive, so a number
        // such as 5 gives "5" there but throws here.
        if (e instanceof JsonPrimitive p && p.isString()) return p.getAsString();
        throw wrongType(name, e, "a string");
    }

    public static String m_13851_(JsonObject json, String name, String fallback) {
        return json.has(name) ? m_13906_(json, name) : fallback;
    }

    /** Required int member. */
    public static int m_13927_(JsonObject json, String name) {
        JsonElement e = required(json, name, "an int");
        if (e instanceof JsonPrimitive p && p.isNumber()) return p.getAsInt();
        throw wrongType(name, e, "an int");
    }

    public static int m_13824_(JsonObject json, String name, int fallback) {
        return json.has(name) ? m_13927_(json, name) : fallback;
    }

    /** Required float member. */
    public static float m_13915_(JsonObject json, String name) {
        JsonElement e = required(json, name, "a float");
        if (e instanceof JsonPrimitive p && p.isNumber()) return p.getAsFloat();
        throw wrongType(name, e, "a float");
    }

    public static float m_13820_(JsonObject json, String name, float fallback) {
        return json.has(name) ? m_13915_(json, name) : fallback;
    }

    public static boolean m_13855_(JsonObject json, String name, boolean fallback) {
        if (!json.has(name)) return fallback;
        JsonElement e = json.get(name);
        // Only a boolean primitive passes; the game's helper accepts any primitive, reading a
        // string such as "true" as its boolean.
        if (e instanceof JsonPrimitive p && p.isBoolean()) return p.getAsBoolean();
        throw wrongType(name, e, "a boolean");
    }

    /** Required object member. */
    public static JsonObject m_13930_(JsonObject json, String name) {
        JsonElement e = required(json, name, "a JsonObject");
        if (e.isJsonObject()) return e.getAsJsonObject();
        throw wrongType(name, e, "a JsonObject");
    }

    public static JsonArray m_13832_(JsonObject json, String name, JsonArray fallback) {
        if (!json.has(name)) return fallback;
        JsonElement e = json.get(name);
        if (e.isJsonArray()) return e.getAsJsonArray();
        throw wrongType(name, e, "a JsonArray");
    }

    private static JsonElement required(JsonObject json, String name, String expected) {
        JsonElement e = json.get(name);
        if (e == null) throw new JsonSyntaxException("Missing " + name + ", expected to find " + expected);
        return e;
    }

    private static JsonSyntaxException wrongType(String name, JsonElement e, String expected) {
        return new JsonSyntaxException("Expected " + name + " to be " + expected + ", was " + e);
    }
}
