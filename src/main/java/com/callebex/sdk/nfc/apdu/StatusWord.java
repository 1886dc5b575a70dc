package com.callebex.sdk.nfc.apdu;

/**
 * Status words (SW1 SW2) closing each reply of the card, with ISO 7816-4's values.
 */
public enum StatusWord {
    SW_OK(0x90, 0x00),
    SW_INS_CONDITIONS_NOT_SATISFIED(0x69, 0x85),
    SW_WRONG_DATA(0x6A, 0x80),
    SW_CE_WRONG_P1_P2(0x6B, 0x00),
    SW_INS_NOT_SUPPORTED(0x6D, 0x00);

    private final byte[] bytes;

    StatusWord(final int sw1, final int sw2) {
        this.bytes = new byte[]{(byte) sw1, (byte) sw2};
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
