/*
 * A checked exception that carries an NfcError beside its message, so a catcher can branch on the
 * failure's kind.
 */
package com.callebex.sdk.nfc.exception;

import com.callebex.sdk.service.nfc.enumerator.NfcError;

public class NfcException extends Exception {
    private final NfcError error;

    public NfcException(final String message, final NfcError error) {
        super(message);
        this.error = error;
    }

    public NfcError getError() {
        return error;
    }
}
