package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.callebex.sdk.api.model.ApiVirtualKey;
import com.callebex.sdk.database.cleanup.VirtualKeyRemover;
import com.callebex.sdk.service.object.response.OtaKey;

import java.util.Date;

import lombok.Getter;

/**
 * A stored key, with its vehicle. Its virtual keys (offline tokens) are VirtualKey rows that
 * refer to it; a virtual key the backend gives on its own is also referred to from here.
 */
@Getter
@Table(name = "Keys")
public class Key extends Model {

    @Column(name = "OtaId")
    private Long otaId;

    @Column(name = "ExtId")
    private String extId;

    @Column(name = "BeginDate")
    private Date beginDate;

    @Column(name = "EndDate")
    private Date endDate;

    @Column(name = "Status")
    private String status;

    @Column(name = "LastUsedAt")
    private Date lastUsedAt;

    @Column(name = "Vehicle")
    private Vehicle vehicle;

    @Column(name = "VirtualKey")
    private VirtualKey virtualKey;

    public static Key getKey(long otaId) {
        return new Select().from(Key.class).where("OtaId = ?", otaId).executeSingle();
    }

    public static Key insertKey(OtaKey otaKey) {
        Key key = new Key();
        updateKey(key, otaKey);
        return key;
    }

    /**
     * Stores the key's values and its vehicle. Virtual keys that come with it replace the stored
     * ones; a key without any (one read from the database) keeps them.
     */
    public static void updateKey(Key key, OtaKey otaKey) {
        key.otaId = otaKey.getOtaId();
        key.extId = otaKey.getExtId();
        key.beginDate = otaKey.getBeginDate() != null ? otaKey.getBeginDate().toDate() : null;
        key.endDate = otaKey.getEndDate() != null ? otaKey.getEndDate().toDate() : null;
        if (otaKey.getStatus() != null) {
            key.status = otaKey.getStatus();
        }
        key.lastUsedAt = otaKey.getLastUsedAt();
        if (otaKey.getVehicle() != null) {
            if (key.vehicle == null) {
                key.vehicle = new Vehicle();
            }
            key.vehicle.update(otaKey.getVehicle());
            key.vehicle.save();
        }
        key.save();
        if (otaKey.getVirtualKey() != null || otaKey.getVirtualKeys() != null) {
            VirtualKeyRemover.removeByKeyId(key.getId());
            key.virtualKey = null;
            if (otaKey.getVirtualKeys() != null) {
                for (ApiVirtualKey token : otaKey.getVirtualKeys()) {
                    new VirtualKey(key, token).save();
                }
            }
            if (otaKey.getVirtualKey() != null) {
                key.virtualKey = new VirtualKey(key, otaKey.getVirtualKey());
                key.virtualKey.save();
            }
            key.save();
        }
    }
}
