/*
 * Checks that a Gson built with the SDK's DateTimeSerializer, ItemListDeserializer for
 * List<ApiVehicle> and OtaApiTypeAdapterFactory can read a backend reply wrapped in "ota-api". The
 * reply gives its one vehicle as a lone object rather than an array, and the vehicle holds a
 * second wrapped synthesis. The test expects a one-element list, the UTC capture time and the
 * used-vehicle id.
 */
package com.callebex.sdk.api.serializer;

import static org.junit.Assert.assertEquals;

import com.callebex.sdk.api.model.ApiVehicle;
import com.callebex.sdk.api.response.VehicleListResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SerializerTest {

    /**
     * The test's JSON exercises each registration: a nested "ota-api" wrapper, a vehicle list
     * given as a single object, and an ISO capture date.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(DateTime.class, new DateTimeSerializer())
            .registerTypeAdapter(new TypeToken<List<ApiVehicle>>() {
            }.getType(), new ItemListDeserializer())
            .registerTypeAdapterFactory(new OtaApiTypeAdapterFactory())
            .create();

    @Test
    public void readsAWrappedReplyWithOneVehicleAsAList() {
        VehicleListResponse response = gson.fromJson("{\"ota-api\":{\"vehicleList\":{\"id\":7,\"plate\":\"AB-123\","
                + "\"vehicleSynthesis\":{\"ota-api\":{\"lastCaptureDate\":\"2024-05-01T10:00:00Z\"}}},"
                + "\"usedVehicleList\":[7]}}", VehicleListResponse.class);

        assertEquals(1, response.getVehicles().size());
        ApiVehicle vehicle = response.getVehicles().get(0);
        assertEquals(Long.valueOf(7), vehicle.getId());
        // Compares epoch milliseconds rather than DateTime objects, so the check holds whatever
        // zone the parsed value carries.
        assertEquals(new DateTime(2024, 5, 1, 10, 0, DateTimeZone.UTC).getMillis(),
                vehicle.getVehicleSynthesis().getLastCaptureDate().getMillis());
        assertEquals(Long.valueOf(7), response.getUsedVehicles().get(0));
    }
}
