/*
 * Checks that two SecurityManager instances on the same application share their stored session
 * state. A session key and validity set through one are seen by the other, and invalidating
 * through either signs both out and replaces the access device token.
 */
package com.callebex.sdk.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityManagerTest {

    @Test
    public void invalidatingDropsTheSessionAndTheAccessDeviceToken() {
        SecurityManager security = new SecurityManager(RuntimeEnvironment.getApplication());
        String token = security.getAccessDeviceToken();
        security.setSessionKey("session");
        security.setValid(true);
        SecurityManager other = new SecurityManager(RuntimeEnvironment.getApplication());
        assertTrue(other.isAuthenticated());
        assertEquals(token, other.getAccessDeviceToken());

        // Invalidating through the second instance must change what the first instance reports.
        other.setValid(false);
        assertFalse(security.isAuthenticated());
        assertNotEquals(token, security.getAccessDeviceToken());
    }
}
