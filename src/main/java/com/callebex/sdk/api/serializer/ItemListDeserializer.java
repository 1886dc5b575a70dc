/*
 * Builds a list of ApiVehicle from JSON for Gson, accepting either an array or a single bare
 * object, so a response carrying one vehicle still yields a list.
 */
package com.callebex.sdk.api.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.callebex.sdk.api.model.ApiVehicle;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Custom deserializer turning a JSON array, or a single JSON object, into a list of vehicles
 */
public final class ItemListDeserializer implements JsonDeserializer {

    @Override
    @SuppressWarnings("unchecked")
    public Object deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {
        List<ApiVehicle> targetList = new ArrayList<>();
        if (json.isJsonArray()) {
            for (JsonElement item : json.getAsJsonArray()) {
                // Each element goes back through the Gson context as ApiVehicle whatever typeOfT
                // asks for, and an empty array gives an empty list.
                targetList.add(context.deserialize(item, ApiVehicle.class));
            }
        } else if (json.isJsonObject()) {
            targetList.add(context.deserialize(json, ApiVehicle.class));
        } else {
            // Primitives and JSON null end up here, raising a RuntimeException rather than
            // JsonParseException.
            throw new RuntimeException("Unexpected JSON type: " + json.getClass());
        }
        return targetList;
    }
}
