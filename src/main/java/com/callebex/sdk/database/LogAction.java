/*
 * Stores one row per logged SDK operation, with its place, operation, outcome and sync state.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.callebex.sdk.service.object.SyncState;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One logged SDK operation: where, what and with what result, to be reported to the backend.
 */
@Getter
@Setter
@Table(name = "LogActions")
public class LogAction extends Model {

    /**
     * Defaults to the moment the object is created, not when it is saved.
     */
    @Column(name = "Date")
    private Date date = new Date();

    @Column(name = "Location")
    private String location;

    @Column(name = "Message")
    private String message;

    @Column(name = "Source")
    private String source;

    @Column(name = "Operation")
    private String operation;

    @Column(name = "Result")
    private String result;

    @Column(name = "Success")
    private boolean success;

    /**
     * New rows start as NEW, so unsynced entries can be selected by this column.
     */
    @Column(name = "SyncState")
    private SyncState syncState = SyncState.NEW;
}
