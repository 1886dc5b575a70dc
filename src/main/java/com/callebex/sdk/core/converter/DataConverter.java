/*
 * Builds the SDK's public objects (OtaKey, OtaVehicle, OtaVehicleData, OtaLastVehicleData) from
 * stored ActiveAndroid rows and from backend models. A stored key gets its token count from a
 * query on the VirtualKey table and its enabled flag from KeyRepository. A backend key counts the
 * tokens it carries. Both synthesis conversions share setVehicleValues for the columns common to
 * VehicleValues. The list converters keep input order, map null elements to null entries, and
 * throw on a null list.
 */
package com.callebex.sdk.core.converter;

import com.activeandroid.query.Select;
import com.callebex.sdk.api.model.ApiOtaKey;
import com.callebex.sdk.api.model.ApiVehicle;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.Vehicle;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VehicleValues;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.keys.KeyRepository;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaVehicle;
import com.callebex.sdk.service.object.response.OtaVehicleData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Turns stored rows and backend answers into the SDK's public objects. Null gives null.
 */
public final class DataConverter {

    /**
     * Holds only static converters, so it is never instantiated.
     */
    private DataConverter() {
    }

    /**
     * A null key gives null. Status and lastUsedAt are copied only on this path, because backend
     * keys are converted without them.
     */
    public static OtaKey toOtaKey(Key key) {
        if (key == null) {
            return null;
        }
        OtaKey otaKey = new OtaKey();
        otaKey.setOtaId(key.getOtaId());
        otaKey.setExtId(key.getExtId());
        // Key stores java.util.Date while OtaKey takes Joda DateTime; toDateTime keeps null as
        // null.
        otaKey.setBeginDate(toDateTime(key.getBeginDate()));
        otaKey.setEndDate(toDateTime(key.getEndDate()));
        otaKey.setStatus(key.getStatus());
        otaKey.setLastUsedAt(key.getLastUsedAt());
        otaKey.setVehicle(toOtaVehicle(key.getVehicle()));
        // Enabled depends only on KeyRepository.getVirtualKey returning a row, not on the token
        // count set on the next line.
        otaKey.setEnabled(KeyRepository.getVirtualKey(key, false) != null);
        // Counts every VirtualKey row whose Key column is this key's id, including the single
        // token Key.updateKey saves, since that token's key is set too. For example, two listed
        // tokens plus one single token gives 3. An unsaved key has a null id and matches no rows.
        otaKey.setRemainingTokens(new Select().from(VirtualKey.class).where("Key = ?", key.getId()).execute().size());
        return otaKey;
    }

    /**
     * A key as the backend sent it, with the virtual keys Key.insertKey stores.
     */
    public static OtaKey toOtaKey(ApiOtaKey apiKey) {
        if (apiKey == null) {
            return null;
        }
        OtaKey otaKey = new OtaKey();
        otaKey.setOtaId(apiKey.getOtaId());
        otaKey.setExtId(apiKey.getExtId());
        otaKey.setBeginDate(apiKey.getBeginDate());
        otaKey.setEndDate(apiKey.getEndDate());
        otaKey.setVehicle(toOtaVehicle(apiKey.getVehicle()));
        otaKey.setVirtualKey(apiKey.getVirtualKey());
        otaKey.setVirtualKeys(apiKey.getVirtualKeys());
        // The count adds the list's size and 1 for a single token. Two listed tokens plus one
        // single token gives 3, and no tokens gives 0 with enabled false.
        int tokens = (apiKey.getVirtualKeys() != null ? apiKey.getVirtualKeys().size() : 0) + (apiKey.getVirtualKey() != null ? 1 : 0);
        otaKey.setRemainingTokens(tokens);
        otaKey.setEnabled(tokens > 0);
        return otaKey;
    }

    public static List<OtaKey> toCalleBex(List<Key> keys) {
        List<OtaKey> otaKeys = new ArrayList<>();
        for (Key key : keys) {
            otaKeys.add(toOtaKey(key));
        }
        return otaKeys;
    }

    public static OtaVehicle toOtaVehicle(Vehicle vehicle) {
        return vehicle == null ? null : new OtaVehicle(vehicle.getOtaId(), vehicle.getExtId(), vehicle.getVin(), vehicle.getBrand(),
                vehicle.getModel(), vehicle.getPlate(), vehicle.isEnabled());
    }

    public static OtaVehicle toOtaVehicle(ApiVehicle vehicle) {
        // The backend's id becomes the Ota id, while a stored vehicle supplies its own otaId
        // column.
        return vehicle == null ? null : new OtaVehicle(vehicle.getId(), vehicle.getExtId(), vehicle.getVin(), vehicle.getBrand(),
                vehicle.getModel(), vehicle.getPlate(), vehicle.isEnabled());
    }

    public static OtaVehicleData toVehicleData(VehicleSynthesis synthesis) {
        if (synthesis == null) {
            return null;
        }
        OtaVehicleData data = new OtaVehicleData();
        // VehicleSynthesis.getDate returns a Joda DateTime, which is turned back into a Date; a
        // synthesis never parsed keeps a null date.
        data.setDate(synthesis.getDate() != null ? synthesis.getDate().toDate() : null);
        // A mileage or energy of -1 means unknown and passes through unchanged.
        data.setMileage(synthesis.getMileageCurrent());
        data.setEnergy(synthesis.getEnergyCurrent());
        setVehicleValues(data, synthesis);
        data.setDoorsState(synthesis.getDoorsState());
        data.setLatitude(synthesis.getGpsLatitude());
        data.setLongitude(synthesis.getGpsLongitude());
        return data;
    }

    public static List<OtaVehicleData> convertToVehicleDataList(List<VehicleSynthesis> syntheses) {
        List<OtaVehicleData> data = new ArrayList<>();
        for (VehicleSynthesis synthesis : syntheses) {
            data.add(toVehicleData(synthesis));
        }
        return data;
    }

    public static OtaLastVehicleData convertLastVehicleData(LastVehicleSynthesis synthesis) {
        if (synthesis == null) {
            return null;
        }
        OtaLastVehicleData data = new OtaLastVehicleData();
        data.setDate(synthesis.getLastUpdate());
        data.setMileage(synthesis.getMileage());
        data.setMileageDate(synthesis.getMileageDate());
        data.setEnergy(synthesis.getEnergy());
        data.setEnergyDate(synthesis.getEnergyDate());
        setVehicleValues(data, synthesis);
        return data;
    }

    /**
     * Copies only the columns VehicleValues declares that OtaVehicleData takes. Eco state, scores
     * and consumption are not copied.
     */
    private static void setVehicleValues(OtaVehicleData data, VehicleValues values) {
        data.setEnergyType(values.getEnergyType());
        data.setFuelUnit(values.getFuelUnit());
        data.setOdometerUnit(values.getOdometerUnit());
        data.setEngineRunning(values.isEngineRunning());
        data.setBatteryVoltage(values.getBatteryVoltage());
        data.setActiveDtcErrorCode(values.getActiveDtcErrorCode());
        data.setConnectedToLoader(values.isConnectedToLoader());
        data.setMalfunctionIndicatorLamp(values.isMalfunctionIndicatorLamp());
    }

    private static DateTime toDateTime(Date date) {
        return date != null ? new DateTime(date) : null;
    }
}
