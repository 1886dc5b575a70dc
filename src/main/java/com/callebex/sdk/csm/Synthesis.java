package com.callebex.sdk.csm;

import com.callebex.sdk.core.util.BytesFormatter;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

/**
 * A vehicle synthesis as the vehicle's box sends it, held as hexadecimal text. Its bytes,
 * big-endian:
 * <pre>
 * block 1, 15 bytes (alone, a whole synthesis):
 *   0-3    time of the reading, seconds since 1970-01-01 UTC (unsigned)
 *   4-7    mileage, in the odometer unit (IEEE 754 float; -1 = unknown)
 *   8      energy level, in the fuel unit (0-254; 255 = unknown)
 *   9      flags: bit 0 engine running, 1 doors locked, 2 connected to a charger,
 *          3 malfunction indicator lamp on, 4 odometer in miles (else kilometres),
 *          5 electric (else fuel), 6 energy in percent (else litres)
 *   10-13  battery voltage, volts (float)
 *   14     number of active fault codes
 * block 2, 16 bytes (optional):
 *   15     eco state (0 = none)
 *   16     eco score, 17 trip score, 18 driving score
 *   19-22  consumption (float)
 *   23-26  consumed (float)
 *   27-30  average consumption (float)
 * </pre>
 * Over Bluetooth each block comes in its own notification, followed by one flag byte that is 1
 * when block 2 follows; over NFC the synthesis is written zero-padded to 48 bytes. Missing bytes
 * read as 0.
 */
public final class Synthesis {

    public static final int BLOCK_1_LENGTH = 15;
    public static final int LENGTH = 31;

    private String rawSynthesis;

    public Synthesis(String rawSynthesis) {
        this.rawSynthesis = rawSynthesis;
    }

    public String getRawSynthesis() {
        return rawSynthesis;
    }

    public void setRawSynthesis(String rawSynthesis) {
        this.rawSynthesis = rawSynthesis;
    }

    /**
     * Whole bytes of hexadecimal text, at least block 1.
     */
    public boolean isSynthesisValid() {
        return rawSynthesis != null && rawSynthesis.length() % 2 == 0 && rawSynthesis.length() >= 2 * BLOCK_1_LENGTH
                && rawSynthesis.matches("[0-9A-Fa-f]*");
    }

    private ByteBuffer bytes() {
        return ByteBuffer.wrap(Arrays.copyOf(BytesFormatter.fromHexString(rawSynthesis), LENGTH));
    }

    private boolean flag(int bit) {
        return (bytes().get(9) & (1 << bit)) != 0;
    }

    public Date getDate() {
        return new Date((bytes().getInt(0) & 0xFFFFFFFFL) * 1000);
    }

    public float getMileage() {
        return bytes().getFloat(4);
    }

    public int getEnergy() {
        int energy = bytes().get(8) & 0xFF;
        return energy == 0xFF ? -1 : energy;
    }

    public boolean isEngineRunning() {
        return flag(0);
    }

    public boolean isDoorsLocked() {
        return flag(1);
    }

    public boolean isConnectedToLoader() {
        return flag(2);
    }

    public boolean isMalfunctionIndicatorLamp() {
        return flag(3);
    }

    public OdometerUnit getOdometerUnit() {
        return flag(4) ? OdometerUnit.MILE : OdometerUnit.KILOMETER;
    }

    public EnergyType getEnergyType() {
        return flag(5) ? EnergyType.ELECTRIC : EnergyType.FUEL;
    }

    public FuelUnit getFuelUnit() {
        return flag(6) ? FuelUnit.PERCENT : FuelUnit.LITER;
    }

    public float getBatteryVoltage() {
        return bytes().getFloat(10);
    }

    public int getActiveDtcErrorCode() {
        return bytes().get(14) & 0xFF;
    }

    public Integer getEcoState() {
        int ecoState = bytes().get(15) & 0xFF;
        return ecoState == 0 ? null : ecoState;
    }

    public int getEcoScore() {
        return bytes().get(16) & 0xFF;
    }

    public int getTripScore() {
        return bytes().get(17) & 0xFF;
    }

    public int getDrivingScore() {
        return bytes().get(18) & 0xFF;
    }

    public float getConsumption() {
        return bytes().getFloat(19);
    }

    public float getConsumed() {
        return bytes().getFloat(23);
    }

    public float getAverageConsumption() {
        return bytes().getFloat(27);
    }
}
