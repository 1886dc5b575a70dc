package com.callebex.sdk.nfc.apdu;

/**
 * The card's instructions (the INS byte of a command APDU). SELECT and the authentication of the
 * reader take ISO 7816-4's values (SELECT, EXTERNAL AUTHENTICATE); the card's own instructions are
 * numbered from 0x01. Any other byte is UNKNOWN.
 */
public enum ApduInstruction {
    SELECT_APDU(0xA4),
    INS_AUTH_JK(0x82),
    INS_READ_TOKEN(0x01),
    AUTH_SK(0x02),
    READ_PROFILE(0x03),
    READ_UUID(0x04),
    WRITE_PROFILE(0x05),
    READ_SYNTHESIS(0x06),
    READ_SYNTHESIS_2(0x07),
    WRITE_SYNTHESIS(0x08),
    READ_EVENTBYTE(0x09),
    WRITE_EVENTBYTE(0x0A),
    READ_BUFFER(0x0B),
    WRITE_BUFFER(0x0C),
    NOTIFY_APP(0x0D),
    UNKNOWN(-1);

    private final int ins;

    ApduInstruction(final int ins) {
        this.ins = ins;
    }

    public static ApduInstruction fromByte(final byte ins) {
        for (final ApduInstruction instruction : values()) {
            if (instruction.ins == (ins & 0xFF)) {
                return instruction;
            }
        }
        return UNKNOWN;
    }
}
