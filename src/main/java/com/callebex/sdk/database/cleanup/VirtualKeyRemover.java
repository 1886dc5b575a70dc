package com.callebex.sdk.database.cleanup;

import com.activeandroid.query.Delete;
import com.callebex.sdk.database.VirtualKey;

/**
 * Removes the virtual keys (tokens) stored for a key, as cleaning its tokens and deleting it do.
 */
public final class VirtualKeyRemover {

    public static void removeByKeyId(Long keyId) {
        new Delete().from(VirtualKey.class).where("Key = ?", keyId).execute();
    }
}
