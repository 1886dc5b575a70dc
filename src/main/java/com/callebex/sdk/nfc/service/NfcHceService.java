/*
 * Emulates a contactless card applet through Android host card emulation, answering each command
 * APDU according to its instruction byte. Every reply is built by processResponse as optional data
 * followed by a status word, and every failure becomes a reply made of the status word alone.
 * Token release is a two-step exchange: INS_AUTH_JK with P1 0x01 checks T2 and sets
 * readTokenAllowed, and one INS_READ_TOKEN then returns SK1 and SK2 and clears it. Event bytes
 * from WRITE_EVENTBYTE accumulate until NOTIFY_APP passes them to the session and sends a local
 * broadcast.
 */
package com.callebex.sdk.nfc.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.callebex.sdk.security.SecurityManager;
import com.callebex.sdk.core.util.BytesFormatter;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.dao.KeyDao;
import com.callebex.sdk.database.keys.KeyRepository;
import com.callebex.sdk.nfc.NfcCardSession;
import com.callebex.sdk.nfc.apdu.ApduInstruction;
import com.callebex.sdk.nfc.apdu.StatusWord;
import com.callebex.sdk.nfc.exception.CardletException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class NfcHceService extends HostApduService {
    public static final byte[] APPLET_ID = {0x61, 0x65, 0x73, 0x41, 0x70, 0x70};
    private static final String TAG = "NfcService";
    /**
     * Sent as the data part of every SELECT_APDU reply.
     */
    private static final byte[] SELECT_APPLET_RESPONSE = {0x61, 0x65, 0x73, 0x47, 0x65, 0x6e, 0x65, 0x72, 0x69, 0x63, 0x76, 0x37, 0x2e, 0x30};
    private static final String DATA_SK1 = "SK1";
    private static final String DATA_SK2 = "SK2";
    private static final String EMPTY_KEY = "00000000000000000000000000000000";
    /**
     * Size of the zero-padded buffer that WRITE_SYNTHESIS fills.
     */
    static final int SYNTHESIS_MAX_LENGTH = 48;
    static final int EVENTBYTE_MAX_LENGTH = 3;
    static final int RANDOM_LENGTH = 4;
    static final int OFFSET_P1 = 2;
    static final int OFFSET_P2 = 3;
    /**
     * Command data starts after CLA, INS, P1, P2 and one length byte, at index 5.
     */
    static final int OFFSET_CDATA = 5;

    private KeyRepository keyService;
    /**
     * Set only by a correct T2; cleared by one token read or by deactivation.
     */
    private boolean readTokenAllowed = false;
    /**
     * Hex strings of written event bytes, kept across APDUs on this service instance until
     * NOTIFY_APP hands them off.
     */
    private ArrayList<String> eventValues = new ArrayList<>();
    private Key mKey;
    private SecurityManager mOtaSecurityManager;

    @Override
    public void onCreate() {
        super.onCreate();
        OtaLogger.log(Log.VERBOSE, TAG, "NFcHceService is being started");
        ActiveAndroid.initialize(this);
        keyService = new KeyRepository();
        mOtaSecurityManager = new SecurityManager(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OtaLogger.log(Log.VERBOSE, TAG, "NFcHceService is being destroyed");
    }


    @Override
    public byte[] processCommandApdu(final byte[] commandApdu, final Bundle bundle) {
        final NfcCardSession nfcSession = new NfcCardSession(this);
        // The current key is reloaded for every APDU, so a key change is seen by the next command.
        mKey = KeyDao.getCurrentKey();

        // Index 1 is the INS byte; an APDU shorter than two bytes throws here and gets
        // SW_WRONG_DATA from the general catch.
        try {
        final ApduInstruction apduInstruction = ApduInstruction.fromByte(commandApdu[1]);
        OtaLogger.log(Log.VERBOSE, TAG, "processCommandApdu() Command: " + apduInstruction + ", length: " + commandApdu.length);

        switch (apduInstruction) {
                case SELECT_APDU:
                    return processResponse(StatusWord.SW_OK.getBytes(), SELECT_APPLET_RESPONSE);
                case INS_AUTH_JK: {
                    // Both the T1 read and the T2 check need a stored key and an authenticated
                    // security manager.
                    if (mKey == null || !mOtaSecurityManager.isAuthenticated()) {
                        throw new CardletException("No key present", StatusWord.SW_INS_CONDITIONS_NOT_SATISFIED);
                    }
                    switch (commandApdu[OFFSET_P1]) {
                        case 0x00:
                            final VirtualKey virtualKey = KeyRepository.getVirtualKey(mKey, false);
                            // T1 is stored as hex and sent as raw bytes; if no virtual key is
                            // found the call throws and the reply is SW_WRONG_DATA.
                            return processResponse(StatusWord.SW_OK.getBytes(), BytesFormatter.fromHexString(virtualKey.getT1()));
                        case 0x01:
                            final VirtualKey dbKey = KeyRepository.getVirtualKey(mKey, false);
                            // Only the four bytes after the length byte are compared and any
                            // further data is ignored; copyOfRange pads shorter data with zero
                            // bytes.
                            final String receivedToken = BytesFormatter.format(Arrays.copyOfRange(commandApdu, NfcHceService.OFFSET_CDATA, NfcHceService.OFFSET_CDATA + 4));
                            if (!receivedToken.equalsIgnoreCase(dbKey.getT2())) {
                                throw new CardletException("Wrong T2", StatusWord.SW_WRONG_DATA);
                            }
                            readTokenAllowed = true;
                            return processResponse(StatusWord.SW_OK.getBytes());
                        default:
                            throw new CardletException("Wrong P1", StatusWord.SW_CE_WRONG_P1_P2);
                    }
                }
                case INS_READ_TOKEN: {
                    if (!readTokenAllowed) {
                        throw new CardletException("No prior authentication for reading tokens", StatusWord.SW_INS_CONDITIONS_NOT_SATISFIED);
                    }
                    if (mKey == null) {
                        throw new CardletException("No key present", StatusWord.SW_INS_CONDITIONS_NOT_SATISFIED);
                    }
                    // Passing true deletes a virtual key row found by key id, so its tokens are
                    // served from the object already loaded.
                    final VirtualKey virtualKey = KeyRepository.getVirtualKey(mKey,  true);
                    final byte[] sk1 = BytesFormatter.fromHexString(virtualKey.getSk1());
                    final byte[] sk2 = BytesFormatter.fromHexString(virtualKey.getSk2());

                    // The data is SK1 followed directly by SK2: two 16-byte values, for example,
                    // give 32 data bytes ahead of the status word.
                    final byte[] sk = new byte[sk1.length + sk2.length];
                    System.arraycopy(sk1, 0, sk, 0, sk1.length);
                    System.arraycopy(sk2, 0, sk, sk1.length, sk2.length);
                    // A second read now fails with SW_INS_CONDITIONS_NOT_SATISFIED until T2 is
                    // checked again.
                    readTokenAllowed = false;
                    return processResponse(StatusWord.SW_OK.getBytes(), sk);
                }
                case AUTH_SK: {
                    throw new CardletException("Instruction deprecated", StatusWord.SW_INS_NOT_SUPPORTED);
                }
                case READ_PROFILE: {
                    final byte[] profileIdData = new byte[64];
                    // With no key the profile id is 0. The id's big-endian bytes are right-aligned
                    // in the first four bytes of a 64-byte zero buffer: id 258 gives 01 02 at
                    // offsets 2 and 3.
                    final byte[] bytesProfileId = BigInteger.valueOf(mKey != null ? mKey.getOtaId() : 0).toByteArray();
                    System.arraycopy(bytesProfileId, 0, profileIdData, 4 - bytesProfileId.length, bytesProfileId.length);
                    return processResponse(StatusWord.SW_OK.getBytes(), profileIdData);
                }
                case READ_UUID: {
                    final byte[] uuid = BytesFormatter.fromHexString(nfcSession.getUuid());
                    return processResponse(StatusWord.SW_OK.getBytes(), uuid);
                }
                case WRITE_PROFILE:
                    throw new CardletException("Instruction not supported", StatusWord.SW_INS_NOT_SUPPORTED);
                case READ_SYNTHESIS:
                    throw new CardletException("Instruction not supported", StatusWord.SW_INS_NOT_SUPPORTED);
                case READ_SYNTHESIS_2:
                    throw new CardletException("Instruction not supported", StatusWord.SW_INS_NOT_SUPPORTED);
                case WRITE_SYNTHESIS: {
                    // The payload goes to the start of a 48-byte zeroed buffer, so shorter
                    // syntheses are zero-padded at the end; a payload over 48 bytes makes the copy
                    // throw, and the reply is SW_WRONG_DATA.
                    final byte[] synthesis = new byte[SYNTHESIS_MAX_LENGTH];
                    Arrays.fill(synthesis, (byte) 0);
                    System.arraycopy(commandApdu, OFFSET_CDATA, synthesis, 0, commandApdu.length - OFFSET_CDATA);
                    nfcSession.setSynthesis(BytesFormatter.format(synthesis));
                    return processResponse(StatusWord.SW_OK.getBytes());
                }
                case READ_EVENTBYTE: {
                    final byte[] eventByte = BytesFormatter.fromHexString(nfcSession.getEventBytes());
                    return processResponse(StatusWord.SW_OK.getBytes(), eventByte);
                }
                case WRITE_EVENTBYTE: {
                    // Everything after the length byte is taken as event data, whatever its size;
                    // each write appends one entry to eventValues.
                    final byte[] eventByte = new byte[commandApdu.length - OFFSET_CDATA];
                    Arrays.fill(eventByte, (byte) 0);
                    System.arraycopy(commandApdu, OFFSET_CDATA, eventByte, 0, commandApdu.length - OFFSET_CDATA);

                    eventValues.add(BytesFormatter.format(eventByte));
                    return processResponse(StatusWord.SW_OK.getBytes());
                }
                case READ_BUFFER: {
                    throw new CardletException("Instruction not supported", StatusWord.SW_INS_NOT_SUPPORTED);
                }
                case WRITE_BUFFER: {
                    throw new CardletException("Instruction not supported", StatusWord.SW_INS_NOT_SUPPORTED);
                }
                case NOTIFY_APP: {
                    // Hand a copy of the collected event bytes to the session, then reset them
                    nfcSession.setEventValues((List<String>) eventValues.clone());
                    eventValues.clear();

                    final Intent intent = new Intent("com.callebex.sdk.NFC_EVENT");
                    // The intent carries no extras; the event data was handed to the session
                    // through setEventValues just before.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                    return processResponse(StatusWord.SW_OK.getBytes());
                }
                default:
                    throw new CardletException("Instruction not supported", StatusWord.SW_INS_NOT_SUPPORTED);
            }
        } catch(final CardletException cardletException) {
            OtaLogger.log(Log.ERROR, TAG, "processCommandApdu() CardletException: " + cardletException.getLocalizedMessage());
            return processResponse(cardletException.getStatusWord().getBytes());
        } catch (Exception e) {
            OtaLogger.log(Log.ERROR, TAG, "processCommandApdu() Exception: " + e.getLocalizedMessage());
            return processResponse(StatusWord.SW_WRONG_DATA.getBytes());
        }
    }

    @Override
    public void onDeactivated(final int reason) {
        // Ends the token-read permission when the reader goes away, so the next field session must
        // pass the T2 check again.
        readTokenAllowed = false;
        OtaLogger.log(Log.VERBOSE, TAG, "onDeactivated() Reason: " + (reason == DEACTIVATION_DESELECTED ? "DEACTIVATION_DESELECTED" : "DEACTIVATION_LINK_LOSS"));
    }

    /**
     * With null or empty data the reply is the status word alone; otherwise the data comes first.
     * For example, 14 data bytes and a two-byte word give a 16-byte reply with the word at index
     * 14.
     */
    private byte[] processResponse(final byte[] sw, final byte[] data) {
        final byte[] response = new byte[sw.length + ((data != null && data.length > 0) ? data.length : 0)];
        if (data != null && data.length > 0) {
            // Join the data (if any) with the response code received from the APDU command
            System.arraycopy(data, 0, response, 0, data.length);
            System.arraycopy(sw, 0, response, data.length, sw.length);
        } else {
            System.arraycopy(sw, 0, response, 0, sw.length);
        }

        OtaLogger.log(Log.DEBUG, TAG, "Nfc result: " + BytesFormatter.format(sw) + ", data length: " + (data != null ? data.length : 0));
        return response;
    }

    private byte[] processResponse(final byte[] sw) {
        return processResponse(sw, null);
    }
}
