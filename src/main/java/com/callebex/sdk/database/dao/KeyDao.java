package com.callebex.sdk.database.dao;

import com.activeandroid.query.Select;
import com.callebex.sdk.database.Key;

/**
 * Reads the key in use.
 */
public final class KeyDao {

    /**
     * The key switched to last, or null when none was.
     */
    public static Key getCurrentKey() {
        return new Select().from(Key.class).where("LastUsedAt IS NOT NULL").orderBy("LastUsedAt DESC").executeSingle();
    }
}
