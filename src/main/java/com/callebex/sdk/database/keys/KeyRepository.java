/*
 * Looks up and deletes keys in the ActiveAndroid database, along with the virtual keys linked to
 * them. Lookups try the OTA id before the external id. Deletion removes dependent rows before the
 * key itself, and resolving a virtual key can consume the stored row.
 */
package com.callebex.sdk.database.keys;

import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.cleanup.VirtualKeyRemover;
import com.callebex.sdk.database.dao.KeyDao;
import com.callebex.sdk.database.dao.VehicleStore;
import com.callebex.sdk.database.dao.VirtualKeyStore;
import com.callebex.sdk.database.dao.SynthesisDao;

import java.util.List;

public final class KeyRepository {
    private final KeyDao keyStore;
    private final SynthesisDao synthesisDao;
    private final VirtualKeyRemover virtualKeyRemover;
    private final VirtualKeyStore virtualKeyStore;
    private final VehicleStore vehicleStore;

    public KeyRepository() {
        keyStore = new KeyDao();
        synthesisDao = new SynthesisDao();
        virtualKeyRemover = new VirtualKeyRemover();
        virtualKeyStore = new VirtualKeyStore();
        vehicleStore = new VehicleStore();
    }

    /**
     * A non-null otaId wins, so extId is consulted only when otaId is null; a null or empty extId
     * then yields null without running a query.
     */
    public static Key findKey(final Long otaId, final String extId) {
        if (otaId != null) {
            return Key.getKey(otaId);
        } else if (!TextUtils.isEmpty(extId)) {
            return new Select().from(Key.class).where("ExtId = ?", extId).executeSingle();
        } else {
            return null;
        }
    }

    /**
     * Order: vehicle synthesis rows, then the virtual key (the linked object, or rows found by key
     * id), then the vehicle and its last synthesis, and last the key. A key without a vehicle only
     * has its own row removed, and the same object is returned.
     */
    public static Key deleteKey(final Key key) {
        if (key.getVehicle() !=null) {
            final List<VehicleSynthesis> vehicleSyntheses = key.getVehicle().getSynthesisList();
            if (vehicleSyntheses != null && !vehicleSyntheses.isEmpty()) {
                for (final VehicleSynthesis synthesis: vehicleSyntheses) {
                    synthesis.delete();
                }
            }

            if (key.getVirtualKey() != null) {
                key.getVirtualKey().delete();
            } else {
                VirtualKeyRemover.removeByKeyId(key.getId());
            }

            key.getVehicle().delete();
            if (key.getVehicle().getLastVehicleSynthesis() != null) {
                key.getVehicle().getLastVehicleSynthesis().delete();
            }
        }
        key.delete();
        return key;
    }

    /**
     * A linked virtual key is returned untouched even when removeExistingKey is true; otherwise
     * the row with the lowest _id for this key is used.
     */
    public static VirtualKey getVirtualKey(final Key key, final boolean removeExistingKey) {
        if (key.getVirtualKey() != null) {
            return key.getVirtualKey();
        } else {
            final long keyId = key.getId();
            final VirtualKey virtualKey = new Select().from(VirtualKey.class).where("Key = ?", keyId).orderBy("_id ASC").executeSingle();
            // The row is deleted but the loaded object is still returned, so the caller reads its
            // values once and a later lookup finds no row.
            if (removeExistingKey && virtualKey != null) {
                virtualKey.delete();
            }
            return virtualKey;
        }
    }

}
