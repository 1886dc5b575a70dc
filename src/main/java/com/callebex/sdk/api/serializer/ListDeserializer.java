/*
 * Builds a list of ApiVirtualKey from JSON for Gson, taking either an array or one bare object, so
 * a single key still comes back as a one-element list.
 */
package com.callebex.sdk.api.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.callebex.sdk.api.model.ApiVirtualKey;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Custom deserializer turning a JSON array, or a single JSON object, into a list of keys
 */
public final class ListDeserializer implements JsonDeserializer {

    @Override
    @SuppressWarnings("unchecked")
    public Object deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {
        List<ApiVirtualKey> targetList = new ArrayList<>();
        if (json.isJsonArray()) {
            for (JsonElement item : json.getAsJsonArray()) {
                // The element type is fixed to ApiVirtualKey and typeOfT is ignored, and an empty
                // array returns an empty list.
                targetList.add(context.deserialize(item, ApiVirtualKey.class));
            }
        } else if (json.isJsonObject()) {
            targetList.add(context.deserialize(json, ApiVirtualKey.class));
        } else {
            // A JSON primitive or null is rejected here with a RuntimeException naming the
            // element's class.
            throw new RuntimeException("Unexpected JSON type: " + json.getClass());
        }
        return targetList;
    }
}
