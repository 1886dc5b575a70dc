package com.callebex.sdk.nfc.exception;

import com.callebex.sdk.nfc.apdu.StatusWord;

/**
 * A command the card refuses, with the status word of its reply.
 */
public class CardletException extends Exception {
    private final StatusWord statusWord;

    public CardletException(final String message, final StatusWord statusWord) {
        super(message);
        this.statusWord = statusWord;
    }

    public StatusWord getStatusWord() {
        return statusWord;
    }
}
