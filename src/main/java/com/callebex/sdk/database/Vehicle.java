/*
 * Stores a vehicle, which Key.updateKey fills from an OtaVehicle and saves. Its synthesis rows are
 * found by querying their Vehicle column with this row's id.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.callebex.sdk.service.object.response.OtaVehicle;

import java.util.List;

import lombok.Getter;

/**
 * A stored vehicle; its syntheses and its last synthesis refer to it.
 */
@Getter
@Table(name = "Vehicles")
public class Vehicle extends Model {

    @Column(name = "OtaId")
    private Long otaId;

    @Column(name = "ExtId")
    private String extId;

    @Column(name = "Vin")
    private String vin;

    @Column(name = "Brand")
    private String brand;

    @Column(name = "Model")
    private String model;

    @Column(name = "Plate")
    private String plate;

    @Column(name = "Enabled")
    private boolean enabled;

    /**
     * Package-private and does not save, so Key.updateKey calls save right after it.
     */
    void update(OtaVehicle vehicle) {
        otaId = vehicle.getOtaId();
        extId = vehicle.getExtId();
        vin = vehicle.getVin();
        brand = vehicle.getBrand();
        model = vehicle.getModel();
        plate = vehicle.getPlate();
        enabled = vehicle.isEnabled();
    }

    public List<VehicleSynthesis> getSynthesisList() {
        // Newest first by row id, which is insertion order and not the synthesis date. Before the
        // vehicle is saved its id is null and nothing matches.
        return new Select().from(VehicleSynthesis.class).where("Vehicle = ?", getId()).orderBy("_id DESC").execute();
    }

    public LastVehicleSynthesis getLastVehicleSynthesis() {
        // Returns the first matching row, or null when none exists.
        return new Select().from(LastVehicleSynthesis.class).where("Vehicle = ?", getId()).executeSingle();
    }
}
