package eu.wellevex.sdk.video.serial;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import eu.wellevex.sdk.video.contract.dto.stomp.event.ProtocolEvent;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;

/**
 * Deserializer for {@link ProtocolEvent} from JSON
 */
public class ProtocolEventDeserializer implements JsonDeserializer {

    private final Gson gson;

    private final Map<String, Class<?>> classMap;

    private final Map<String, Type> typeMap;

    /**
     * Initialize deserializer with class map and type map
     *
     * @param classMap Class map
     * @param typeMap  Type map
     */
    public ProtocolEventDeserializer(Map<String, Class<?>> classMap, Map<String, Type> typeMap) {
        this.classMap = classMap;
        this.typeMap = typeMap;

        final GsonBuilder gsonBuilder = new GsonBuilder();
        // Dates arrive as epoch milliseconds, e.g. 1500 means 1.5 seconds after the epoch.
        gsonBuilder.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) -> ProtocolEventDeserializer.parseDate(json, typeOfT, context));

        this.gson = gsonBuilder.create();
    }

    /**
     * Parse a JSON date element to Date
     *
     * @param element json element
     * @param type    type
     * @param context json context
     * @return a date
     * @throws JsonParseException parse exception
     */
    private static Date parseDate(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        // A non-numeric element makes getAsLong throw.
        long milliseconds = element.getAsLong();
        return new Date(milliseconds);
    }

    /**
     * Parse a JSON element into a protocol event
     *
     * @param element JSON element
     * @param type    type
     * @param context context
     * @return a protocol event
     * @throws JsonParseException parse exception
     */
    public ProtocolEvent parseEvent(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {

        // A non-object element makes getAsJsonObject throw.
        JsonObject jsonObject = element.getAsJsonObject();

        JsonElement elementEventName = jsonObject.get("name");
        // Without a name the event is dropped as null rather than reported as an error.
        if (elementEventName == null) {
            return null;
        }

        String eventName = elementEventName.getAsString();
        ProtocolEvent event = new ProtocolEvent(eventName);

        JsonElement eventData = jsonObject.get("data");
        // A missing or JSON-null data field gives an event without data.
        if (eventData == null || eventData.isJsonNull()) {
            return event;
        }

        // Lookup order is classMap, then typeMap, then a primitive read as a string. An unmapped
        // object or array leaves data unset.
        Class<?> clazz = classMap.get(event.getName());
        if (clazz != null) {
            Object data = gson.fromJson(eventData, clazz);
            event.setData(data);
            return event;
        }

        Type typeOfData = typeMap.get(event.getName());
        if (typeOfData != null) {
            Object data = gson.fromJson(eventData, typeOfData);
            event.setData(data);
            return event;
        }

        // Numbers and booleans end up as their string form.
        if (eventData.isJsonPrimitive()) {
            String data = eventData.getAsString();
            event.setData(data);
        }

        return event;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseEvent(json, typeOfT, context);
    }

}
