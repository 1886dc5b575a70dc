package com.callebex.sdk.database.keys;

/**
 * A store the service and the key repository create and keep; the queries are in the models and
 * in KeyRepository.
 */
public final class DatabaseMigrator {
}
