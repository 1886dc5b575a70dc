/*
 * Gives every stored log entry in the list the same sync state and saves each entry with it.
 */
package com.callebex.sdk.database.keys;

import com.callebex.sdk.database.LogAction;
import com.callebex.sdk.service.object.SyncState;

import java.util.List;

/**
 * Database work on the stored log entries.
 */
public final class DatabaseCallbacks {

    public static void updateSyncState(List<LogAction> actions, SyncState syncState) {
        // An empty list saves nothing.
        for (LogAction action : actions) {
            action.setSyncState(syncState);
            action.save();
        }
    }
}
