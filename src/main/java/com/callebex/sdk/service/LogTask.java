package com.callebex.sdk.service;

import com.callebex.sdk.database.LogAction;

/**
 * Stores one entry of the service's log as a LogAction (SyncState.NEW, dated when logged), to be
 * reported to the key backend. Runs on the service's database thread.
 */
final class LogTask implements Runnable {

    private final LogAction action = new LogAction();

    LogTask(String message, CalleBexService.LogSource source, String result, String location, String operation,
            boolean success) {
        action.setLocation(location);
        action.setMessage(message);
        action.setSource(source.name());
        action.setOperation(operation);
        action.setResult(result);
        action.setSuccess(success);
    }

    @Override
    public void run() {
        action.save();
    }
}
