/*
 * Gson adapter for Long that reads the strings "" and "null" as 0 and leaves every other value to
 * getAsLong. On output, values are written back as plain JSON numbers.
 */
package com.evterel.component.network;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

/**
 * long/Long 解析: an empty string (or "null") reads as 0 instead of failing the whole response.
 */
public class LongDefaultAdapter implements JsonSerializer<Long>, JsonDeserializer<Long> {

    @Override
    public Long deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            // Arrays and objects throw here; the catch sends them on to getAsLong.
            String value = json.getAsString();
            if ("".equals(value) || "null".equals(value)) {
                return 0L;
            }
        } catch (Exception ignore) {
            // not a primitive: left to getAsLong below
        }
        try {
            // Example: "12" or 12 gives 12, while "abc" raises NumberFormatException, which is
            // rethrown as Gson's own parse error.
            return json.getAsLong();
        } catch (NumberFormatException e) {
            throw new JsonSyntaxException(e);
        }
    }

    @Override
    public JsonElement serialize(Long src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src);
    }
}
