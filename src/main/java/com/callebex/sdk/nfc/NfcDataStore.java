package com.callebex.sdk.nfc;

import android.content.Context;

import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.Synthesis;

import java.util.List;

/**
 * The card's stored state (NfcCardSession) as the service reads it: what the last NFC operation
 * left.
 */
public class NfcDataStore extends NfcCardSession {

    public NfcDataStore(Context context) {
        super(context);
    }

    public List<EventValue> getLastEvents() {
        return getEventValues();
    }

    public Synthesis getLastSynthesis() {
        return getSynthesis();
    }
}
