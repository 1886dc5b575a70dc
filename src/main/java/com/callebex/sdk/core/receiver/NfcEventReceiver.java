/*
 * Turns the event bytes gathered during an NFC session into vehicle synthesis records and hands
 * each record to a listener. On each broadcast it reads the event values and the raw synthesis
 * from the NfcCardSession and builds one VehicleSynthesis per event value. Doors, operation and
 * state are decoded from that event's byte, and the current key and its vehicle are attached when
 * a key is known.
 */
package com.callebex.sdk.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callebex.sdk.core.converter.EventByteUtil;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.dao.KeyDao;
import com.callebex.sdk.database.keys.KeyRepository;
import com.callebex.sdk.nfc.NfcCardSession;
import com.callebex.sdk.service.object.SyncState;

import java.util.List;

public final class NfcEventReceiver extends BroadcastReceiver {
    private final NfcCardSession nfcCard;
    private final SdkStateListener listener;
    /**
     * Loaded from KeyDao when the receiver is built and replaceable through setKey; while it is
     * null, records go out with no vehicle or key attached.
     */
    private Key key;

    public NfcEventReceiver(final NfcCardSession nfcCard, final SdkStateListener listener) {
        this.nfcCard = nfcCard;
        this.listener = listener;

        new KeyRepository();
        this.key = KeyDao.getCurrentKey();
    }

    public final void setKey(final Key key) {
        this.key = key;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final List<EventValue> eventValues = nfcCard.getEventValues();
        final Synthesis synthesis = nfcCard.getSynthesis();

        // One record per event value, all sharing the same raw synthesis; an empty list means the
        // listener is never called.
        for (final EventValue eventValue: eventValues) {
            final VehicleSynthesis vehicleSynthesis = new VehicleSynthesis();
            vehicleSynthesis.setRawSynthesis(synthesis.getRawSynthesis());
            vehicleSynthesis.setDoorsState(EventByteUtil.toDoorsState(vehicleSynthesis, eventValue.getEventByte()));
            vehicleSynthesis.setLastOperation(EventByteUtil.toOperation(eventValue.getEventByte()));
            vehicleSynthesis.setLastState(EventByteUtil.toState(eventValue.getEventByte()));
            vehicleSynthesis.setSyncState(SyncState.NEW);
            vehicleSynthesis.setRawSynthesis(synthesis.getRawSynthesis());
            vehicleSynthesis.setActionId(eventValue.getActionId());

            if (key != null) {
                vehicleSynthesis.setVehicle(key.getVehicle());
                vehicleSynthesis.setKey(key);
            }

            listener.onNfcAction(eventValue, vehicleSynthesis);
        }
    }
}
