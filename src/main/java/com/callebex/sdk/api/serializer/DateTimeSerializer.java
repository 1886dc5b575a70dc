/*
 * Converts Joda DateTime values to and from JSON strings for Gson, writing the value's toString
 * text and rebuilding a DateTime from that same text when reading.
 */
package com.callebex.sdk.api.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

/**
 * Custom serializer for Joda DateTime object
 */
public class DateTimeSerializer implements JsonDeserializer<DateTime>, JsonSerializer<DateTime>  {

	@Override
	public JsonElement serialize(DateTime value, Type type, JsonSerializationContext context) {
		return new JsonPrimitive(value.toString());
	}

	@Override
	public DateTime deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
		// The DateTime(Object) constructor parses the string as ISO format, and text it cannot
		// parse throws IllegalArgumentException, not JsonParseException.
		return new DateTime(json.getAsString());
	}
}
