/*
 * Drives NfcHceService as a reader would, passing hex command APDUs to processCommandApdu and
 * comparing the hex reply, status word last. setUp builds the service and marks a SecurityManager
 * session valid. Token commands need a key inserted by switchToKey. The tests cover select, the
 * token read, answer and release sequence, profile and UUID reads, reader-written events and
 * synthesis that reach a local broadcast receiver and NfcDataStore, and the ISO 7816 status words
 * of refused commands.
 */
package com.callebex.sdk.nfc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.callebex.sdk.api.model.ApiVirtualKey;
import com.callebex.sdk.core.receiver.NfcEventReceiver;
import com.callebex.sdk.core.util.BytesFormatter;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.nfc.NfcCardSession;
import com.callebex.sdk.nfc.NfcDataStore;
import com.callebex.sdk.security.SecurityManager;
import com.callebex.sdk.service.object.response.OtaKey;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The car's NFC reader, played by sending command APDUs (CLA INS P1 P2 Lc data) to the card.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcHceServiceTest {

    /**
     * ISO 7816 success status word, appended after the data of each accepted command.
     */
    private static final String OK = "9000";

    private final Application app = RuntimeEnvironment.getApplication();
    private NfcHceService card;

    @Before
    public void setUp() {
        // Robolectric builds the service through its lifecycle, so onCreate has run before any
        // command.
        card = Robolectric.buildService(NfcHceService.class).create().get();
        // Token commands need a valid session; refusedCommandsGiveTheirStatusWords turns it
        // invalid to get 6985.
        SecurityManager securityManager = new SecurityManager(app);
        securityManager.setSessionKey("session");
        securityManager.setValid(true);
    }

    /**
     * Converts hex to bytes and back. The null is the extras Bundle of
     * HostApduService.processCommandApdu.
     */
    private String send(String apdu) {
        return BytesFormatter.format(card.processCommandApdu(BytesFormatter.fromHexString(apdu), null));
    }

    /**
     * Token i ends each field in i: token(1) has random 00000001, t2 C3C3C3C1, and parts A1A1A1A1
     * and B2B2B2B1.
     */
    private static ApiVirtualKey token(int i) {
        return new Gson().fromJson("{\"random\":\"0000000" + i + "\",\"t2\":\"C3C3C3C" + i + "\","
                + "\"tokenPart1\":\"A1A1A1A" + i + "\",\"tokenPart2\":\"B2B2B2B" + i + "\"}", ApiVirtualKey.class);
    }

    /**
     * As the service does when it switches to a key.
     */
    private static void switchToKey(long otaId, ApiVirtualKey... tokens) {
        // Only the id, last-used time and tokens are set; these commands need nothing more from
        // the key.
        OtaKey otaKey = new OtaKey();
        otaKey.setOtaId(otaId);
        otaKey.setLastUsedAt(new Date());
        otaKey.setVirtualKeys(Arrays.asList(tokens));
        Key.insertKey(otaKey);
    }

    @Test
    public void theReaderSelectsAuthenticatesAndReadsTheKeysNextToken() {
        // Select by AID (INS A4, Lc 06) is answered even before any key exists.
        assertEquals("61657347656E6572696376372E30" + OK, send("00A4040006616573417070"));
        switchToKey(42, token(1), token(2));

        // INS 82 with P1 00 returns the current token's random, 00000001.
        assertEquals("00000001" + OK, send("0082000000"));
        // P1 01 sends the reader's answer; DEADBEEF does not match token 1's t2, so the card
        // answers 6A80.
        assertEquals("6A80", send("0082010004DEADBEEF"));
        // INS 01 before a matching answer is refused with 6985.
        assertEquals("6985", send("0001000000"));

        // The answer equals token 1's t2 in lower case, so letter case is not compared.
        assertEquals(OK, send("0082010004c3c3c3c1"));
        // INS 01 now returns tokenPart1 and tokenPart2. A second INS 01 is refused, and INS 82
        // moves on to token 2, so token 1 was used up.
        assertEquals("A1A1A1A1B2B2B2B1" + OK, send("0001000000"));
        assertEquals("6985", send("0001000000"));
        assertEquals("00000002" + OK, send("0082000000"));
    }

    @Test
    public void theReaderReadsTheProfileAndTheCardsUuid() {
        switchToKey(42, token(1));

        // INS 03 returns 64 bytes, so 128 hex characters plus the 4 of 9000. The reply begins with
        // key id 42 as four bytes, 0000002A.
        String profile = send("0003000000");
        assertEquals(64 * 2 + 4, profile.length());
        assertEquals("0000002A", profile.substring(0, 8));

        // INS 04 returns a 16-byte UUID that is the same on each read.
        String uuid = send("0004000000");
        assertEquals(16 * 2 + 4, uuid.length());
        assertTrue(uuid.endsWith(OK));
        assertEquals(uuid, send("0004000000"));
    }

    @Test
    public void writtenEventsAndSynthesisReachTheAppWhenTheReaderNotifiesIt() {
        switchToKey(42, token(1));
        final List<EventValue> events = new ArrayList<>();
        final List<VehicleSynthesis> syntheses = new ArrayList<>();
        // The callback stores each event alongside the synthesis it comes with.
        NfcEventReceiver receiver = new NfcEventReceiver(new NfcCardSession(app), (event, synthesis) -> {
            events.add(event);
            syntheses.add(synthesis);
        });
        // The receiver listens on the local broadcast action that the reader's notify command
        // leads to.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.callebex.sdk.NFC_EVENT"));
        // Fifteen bytes, matching the Lc 0F of the write below.
        String synthesis = "5F0000004479C0000A014148000000";

        // INS 08 writes the synthesis. Each INS 0A writes one 3-byte event: event byte 0x11 or
        // 0x21, and action id 7 or 8 in the last byte, as the asserts show.
        assertEquals(OK, send("000800000F" + synthesis));
        assertEquals(OK, send("000A000003110007"));
        assertEquals(OK, send("000A000003210008"));
        // INS 0D notifies the app, but the broadcast is delivered only when the main looper runs.
        assertEquals(OK, send("000D000000"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, events.size());
        assertEquals(7, events.get(0).getActionId());
        assertEquals(0x21, events.get(1).getEventByte());
        assertEquals(7, syntheses.get(0).getActionId());
        // The delivered synthesis keeps the 30 written hex characters at its start and is 96 hex
        // characters (48 bytes) long.
        assertTrue(syntheses.get(1).getRawSynthesis().startsWith(synthesis));
        assertEquals(96, syntheses.get(1).getRawSynthesis().length());
        assertTrue(syntheses.get(1).isEngineRunning());
        assertEquals(Long.valueOf(42), syntheses.get(1).getKey().getOtaId());
        // INS 09 reads both events back, joined in the order they were written.
        assertEquals("110007210008" + OK, send("0009000000"));
        assertEquals(2, new NfcDataStore(app).getLastEvents().size());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void refusedCommandsGiveTheirStatusWords() {
        // An unknown INS FF gives 6D00.
        assertEquals("6D00", send("00FF000000"));
        // A one-byte command is too short to parse and gives 6A80.
        assertEquals("6A80", send("00"));
        // Without a stored key, a token read gives 6985.
        assertEquals("6985", send("0082000000"));

        switchToKey(42, token(1));
        // INS 82 takes P1 00 or 01 above; P1 02 gives 6B00.
        assertEquals("6B00", send("0082020000"));
        // With the session invalid, the same well-formed token read gives 6985.
        new SecurityManager(app).setValid(false);
        assertEquals("6985", send("0082000000"));
    }
}
