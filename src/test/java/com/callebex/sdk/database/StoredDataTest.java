/*
 * Runs the SDK's ActiveAndroid tables through the steps the service takes. A backend key JSON is
 * parsed into ApiOtaKey, converted to OtaKey and inserted or updated as a Key with its Vehicle and
 * VirtualKey tokens, then read back through KeyDao, KeyRepository and DataConverter. The tests
 * that read keys first store one through switchToKey, on the database that setUp opens before each
 * test. Other tests cover using up tokens, a VehicleSynthesis built from raw Synthesis and GPS
 * bytes, the deletes that wipe every table, and OtaKeyRequest validity.
 */
package com.callebex.sdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.callebex.sdk.api.model.ApiOtaKey;
import com.callebex.sdk.api.serializer.DateTimeSerializer;
import com.callebex.sdk.core.converter.DataConverter;
import com.callebex.sdk.core.converter.EventByteUtil;
import com.callebex.sdk.core.util.BytesFormatter;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.GpsPosition;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.database.dao.KeyDao;
import com.callebex.sdk.database.keys.KeyRepository;
import com.callebex.sdk.service.object.DoorsState;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaVehicleData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.ByteBuffer;
import java.util.Date;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

    /**
     * Only the DateTime adapter is registered; it parses strings such as beginDate
     * "2024-05-01T10:00:00Z" into ApiOtaKey.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(DateTime.class, new DateTimeSerializer()).create();

    @Before
    public void setUp() {
        // Opens ActiveAndroid on the Robolectric application before each test, so that Key,
        // Vehicle and the other models can be saved and queried.
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication(), false);
    }

    /**
     * For a one-digit i, random becomes the eight characters "0000000" plus i, so token(1) gives
     * "00000001", which the tests read back as getT1(). The index is also i.
     */
    private static String token(int i) {
        return "{\"tokenPart1\":\"A1A1A1A1\",\"tokenPart2\":\"B2B2B2B2\",\"random\":\"0000000" + i + "\",\"t2\":\"C3C3C3C3\","
                + "\"bluetoothName\":\"CAR-42\",\"index\":" + i + "}";
    }

    /**
     * As the service's switchToKey does with a key the backend sent.
     */
    private Key switchToKey(String json) {
        // Converts the parsed JSON to the OtaKey that the Key insert and update methods take.
        OtaKey otaKey = DataConverter.toOtaKey(gson.fromJson(json, ApiOtaKey.class));
        // Looks the key up by its backend id; null means this id was never stored.
        Key key = Key.getKey(otaKey.getOtaId());
        // The last-used time is set before either branch, so an update refreshes it just as an
        // insert does.
        otaKey.setLastUsedAt(new Date());
        if (key != null) {
            // The existing row is updated in place and returned, so its database id stays the
            // same; aKeySwitchedToAgain relies on this.
            Key.updateKey(key, otaKey);
            return key;
        }
        // Only a new key gets ACTIVE here. The second test still expects ACTIVE after an update
        // that never sets a status.
        otaKey.setStatus("ACTIVE");
        Key.insertKey(otaKey);
        // Reads the key back after inserting it, so the caller gets the stored row.
        return Key.getKey(otaKey.getOtaId());
    }

    /**
     * Key 42 for vehicle 7, plate AB-123, with two tokens of index 1 and 2.
     */
    private Key storeBackendKey() {
        return switchToKey("{\"id\":42,\"extId\":\"booking-1\",\"beginDate\":\"2024-05-01T10:00:00Z\","
                + "\"vehicle\":{\"id\":7,\"plate\":\"AB-123\",\"enabled\":true},"
                + "\"virtualKeys\":[" + token(1) + "," + token(2) + "]}");
    }

    @Test
    public void aBackendKeyIsStoredWithItsVehicleAndTokensAndReadBackAsTheCurrentKey() {
        storeBackendKey();

        // DataConverter maps the stored current Key back to an OtaKey, so the fields are checked
        // as the app receives them.
        OtaKey current = DataConverter.toOtaKey(KeyDao.getCurrentKey());
        assertEquals(Long.valueOf(42), current.getOtaId());
        assertTrue(current.isEnabled());
        // The backend sent two tokens, so two remain.
        assertEquals(2, current.getRemainingTokens());
        assertEquals("AB-123", current.getVehicle().getPlate());
        assertEquals(Long.valueOf(7), current.getVehicle().getOtaId());
        // Millisecond comparison again, so the zone of the stored date does not matter.
        assertEquals(new DateTime(2024, 5, 1, 10, 0, org.joda.time.DateTimeZone.UTC).getMillis(), current.getBeginDate().getMillis());
        assertEquals("ACTIVE", current.getStatus());
        // Reads with false here; the use-up test shows that true consumes the token. Token 1 comes
        // first.
        VirtualKey token = KeyRepository.getVirtualKey(KeyDao.getCurrentKey(), false);
        assertEquals("00000001", token.getT1());
        assertEquals("CAR-42", token.getBluetoothName());
        assertEquals(Long.valueOf(42), token.getKey().getOtaId());
    }

    @Test
    public void aKeySwitchedToAgainKeepsItsRowAndTakesTheNewTokens() {
        Key first = storeBackendKey();
        // Same id 42, now with plate CD-456, a single token 3, and no extId or beginDate.
        Key again = switchToKey("{\"id\":42,\"vehicle\":{\"id\":7,\"plate\":\"CD-456\"},\"virtualKeys\":[" + token(3) + "]}");

        // An unchanged row id shows that the update branch ran rather than a second insert.
        assertEquals(first.getId(), again.getId());
        assertEquals(1, new Select().from(Key.class).execute().size());
        // Only one vehicle row exists, so vehicle 7 is updated in place; its plate now reads
        // CD-456.
        assertEquals(1, new Select().from(Vehicle.class).execute().size());
        OtaKey otaKey = DataConverter.toOtaKey(Key.getKey(42));
        assertEquals("CD-456", otaKey.getVehicle().getPlate());
        // The two earlier tokens are replaced rather than added to: 2 old plus 1 new leaves 1, not
        // 3.
        assertEquals(1, otaKey.getRemainingTokens());
        assertEquals("ACTIVE", otaKey.getStatus());
    }

    @Test
    public void aTokenIsUsedUpOnceReadForAnActionAndAnEmptyKeyGivesNone() {
        Key key = storeBackendKey();

        // true takes the first token and uses it up, so 2 tokens become 1. The next call returns
        // token 2 and leaves 0.
        VirtualKey token = KeyRepository.getVirtualKey(key, true);
        assertEquals("00000001", token.getT1());
        assertEquals(1, DataConverter.toOtaKey(key).getRemainingTokens());
        assertEquals("00000002", KeyRepository.getVirtualKey(key, true).getT1());

        // With no token left the repository returns null, and the converted key then reports
        // itself disabled.
        assertNull(KeyRepository.getVirtualKey(key, true));
        OtaKey empty = DataConverter.toOtaKey(key);
        assertEquals(0, empty.getRemainingTokens());
        assertFalse(empty.isEnabled());
    }

    @Test
    public void theVirtualKeyAKeyComesWithIsNotUsedUp() {
        // Key 43 arrives with a single virtualKey object instead of a virtualKeys list.
        Key key = switchToKey("{\"id\":43,\"virtualKey\":" + token(9) + "}");

        // Reading twice with true returns token 9 both times and the key stays enabled, so this
        // token is never consumed.
        assertEquals("00000009", KeyRepository.getVirtualKey(key, true).getT1());
        assertEquals("00000009", KeyRepository.getVirtualKey(Key.getKey(43), true).getT1());
        assertTrue(DataConverter.toOtaKey(Key.getKey(43)).isEnabled());
    }

    @Test
    public void aSynthesisSavedForTheKeysVehicleIsReadBackAsItsLastVehicleData() {
        Key key = storeBackendKey();
        // Doors locked, engine running, as the vehicle reported them.
        byte[] block1 = ByteBuffer.allocate(Synthesis.BLOCK_1_LENGTH).putInt(1714557600).putFloat(12345.5f).put((byte) 80)
                .put((byte) 0b11).putFloat(12.5f).put((byte) 2).array();
        // The GPS block holds latitude 48.85, longitude 2.35, 5f and the same epoch seconds,
        // filling GpsPosition.LENGTH.
        byte[] gps = ByteBuffer.allocate(GpsPosition.LENGTH).putFloat(48.85f).putFloat(2.35f).putFloat(5f).putInt(1714557600).array();
        // Synthesis takes block 1 as a hex string, so the bytes are formatted first.
        // isSynthesisValid confirms that the layout was accepted.
        Synthesis synthesis = new Synthesis(BytesFormatter.format(block1));
        assertTrue(synthesis.isSynthesisValid());

        // As SynthesisReader builds it and the service handles the vehicle's "doors unlocked" event.
        VehicleSynthesis vehicleSynthesis = EventByteUtil.toVehicleSynthesis(synthesis, new GpsPosition(gps));
        vehicleSynthesis.initialize();
        vehicleSynthesis.setKey(key);
        vehicleSynthesis.setVehicle(key.getVehicle());
        // The event byte is 0x21; the read-back below expects action id 5 from these bytes.
        EventValue event = new EventValue(new byte[]{0x21, 0x00, 0x05});
        vehicleSynthesis.setLastOperation(EventByteUtil.toOperation(event.getEventByte()));
        vehicleSynthesis.setLastState(EventByteUtil.toState(event.getEventByte()));
        // The doors state is derived from the event byte together with the vehicle data. So
        // although block 1 reports locked doors, the read-back expects UNLOCKED.
        vehicleSynthesis.setDoorsState(EventByteUtil.toDoorsState(vehicleSynthesis.getVehicleData(), event.getEventByte()));
        vehicleSynthesis.setActionId(event.getActionId());
        vehicleSynthesis.save();

        // As the service's getLastVehicleData() reads it.
        VehicleSynthesis last = new Select().from(VehicleSynthesis.class).where("Vehicle = ?", key.getVehicle().getId())
                .orderBy("_id DESC").executeSingle();
        // Values come back as written: mileage 12345.5, energy 80, latitude 48.85. The 1714557600
        // seconds become 1714557600000 ms.
        OtaVehicleData data = DataConverter.toVehicleData(last);
        assertTrue(data.isEngineRunning());
        assertEquals(DoorsState.UNLOCKED, data.getDoorsState());
        assertEquals(12345.5f, data.getMileage(), 0f);
        assertEquals(80, data.getEnergy());
        assertEquals(48.85f, data.getLatitude(), 0f);
        assertEquals(1714557600000L, data.getDate().getTime());
        assertEquals(5, last.getActionId());
        // No eco state was set, so it reads null.
        assertNull(last.getEcoState());
    }

    @Test
    public void resettingTheSdkWipesAllStoredData() {
        Key key = storeBackendKey();
        // A VehicleSynthesis and a LastVehicleSynthesis are tied to the key's vehicle, so every
        // wiped table holds a row.
        VehicleSynthesis synthesis = new VehicleSynthesis();
        synthesis.setVehicle(key.getVehicle());
        synthesis.save();
        LastVehicleSynthesis lastSynthesis = new LastVehicleSynthesis();
        lastSynthesis.setVehicle(key.getVehicle());
        lastSynthesis.save();

        // As resetSdkValues does.
        new Delete().from(VehicleSynthesis.class).execute();
        new Delete().from(LastVehicleSynthesis.class).execute();
        new Delete().from(VirtualKey.class).execute();
        // Tokens and syntheses are deleted before the Vehicle and Key rows they refer to.
        new Delete().from(Vehicle.class).execute();
        new Delete().from(Key.class).execute();

        assertNull(KeyDao.getCurrentKey());
        assertTrue(new Select().from(Key.class).execute().isEmpty());
        assertTrue(new Select().from(VirtualKey.class).execute().isEmpty());
        assertTrue(new Select().from(VehicleSynthesis.class).execute().isEmpty());
        // After the wipe, looking up the vehicle's last synthesis finds no row.
        assertNull(key.getVehicle().getLastVehicleSynthesis());
    }

    @Test
    public void aKeyRequestWithoutItsKeyIsNotValid() {
        // A request with no key id, or an EnableKeyBuilder given null, is invalid; setting id 42
        // makes a GetKey request valid.
        assertFalse(new OtaKeyRequest.GetKeyBuilder().create().isValid());
        assertFalse(new OtaKeyRequest.EnableKeyBuilder(null).create().isValid());
        assertTrue(new OtaKeyRequest.GetKeyBuilder().setOtaId(42L).create().isValid());
    }
}
