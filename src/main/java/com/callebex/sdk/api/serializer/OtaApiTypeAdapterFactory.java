/*
 * Wraps the Gson adapter of any type so that reading parses the input into a tree first and, when
 * the tree is an object whose "ota-api" member is itself an object, deserializes that inner object
 * instead. Writing passes through unchanged.
 */
package com.callebex.sdk.api.serializer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Custom adapter used by GSON for extracting and parsing JSON elements
 */
public final class OtaApiTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
        // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would
        // otherwise use and cannot recurse into this wrapper.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> jsonElementAdapter = gson.getAdapter(JsonElement.class);

        // The nullSafe wrapper reads JSON null as null and writes null values as JSON null before
        // the delegate is reached.
        return new TypeAdapter<T>() {
            @Override
            public void write(final JsonWriter out, final T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(final com.google.gson.stream.JsonReader in) throws IOException {
                JsonElement tree = jsonElementAdapter.read(in);
                // Unwrap the payload nested under "ota-api" when present
                if (tree.isJsonObject()) {
                    JsonObject object = tree.getAsJsonObject();
                    if (object.has("ota-api") && object.get("ota-api").isJsonObject()) {
                        tree = object.get("ota-api");
                    }
                }
                // For example {"ota-api":{"id":1}} is read as {"id":1}, while {"ota-api":1} is
                // read whole.
                return delegate.fromJsonTree(tree);
            }
        }.nullSafe();
    }
}
