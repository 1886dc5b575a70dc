package com.callebex.sdk.csm;

import java.util.Arrays;

/**
 * An event the vehicle's box reports, over Bluetooth or NFC, as 3 bytes:
 * <pre>
 * byte 0     the event byte: high 4 bits = operation code, low 4 bits = state code
 *            (the order of service.object.response.OtaOperation and OtaState; 0 = UNKNOWN)
 * bytes 1-2  the action id, unsigned, big-endian
 * </pre>
 * Missing bytes read as 0.
 */
public final class EventValue {

    private final byte eventByte;
    private final int actionId;

    public EventValue(byte[] event) {
        byte[] bytes = Arrays.copyOf(event, 3);
        this.eventByte = bytes[0];
        this.actionId = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
    }

    public byte getEventByte() {
        return eventByte;
    }

    public int getActionId() {
        return actionId;
    }
}
