package com.callebex.sdk.nfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.callebex.sdk.core.util.BytesFormatter;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.Synthesis;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The card's stored state: its UUID, the last synthesis the reader wrote and the event values of
 * its last notification, all hexadecimal. It is kept in private SharedPreferences, so every
 * instance (the HCE service makes one per command, the service's NFC receiver holds another)
 * sees the same.
 */
public class NfcCardSession {

    private static final String PREFERENCES = "CalleBexNfcCard";
    private static final String UUID_KEY = "uuid";
    private static final String SYNTHESIS_KEY = "synthesis";
    private static final String EVENT_VALUES_KEY = "eventValues";

    private final SharedPreferences preferences;

    public NfcCardSession(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * 16 random bytes, made on the first read and kept.
     */
    public String getUuid() {
        String uuid = preferences.getString(UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(UUID_KEY, uuid).apply();
        }
        return uuid;
    }

    public void setSynthesis(String synthesis) {
        preferences.edit().putString(SYNTHESIS_KEY, synthesis).apply();
    }

    /**
     * Null before the reader wrote one.
     */
    public Synthesis getSynthesis() {
        String synthesis = preferences.getString(SYNTHESIS_KEY, null);
        return synthesis == null ? null : new Synthesis(synthesis);
    }

    public void setEventValues(List<String> eventValues) {
        preferences.edit().putString(EVENT_VALUES_KEY, TextUtils.join(",", eventValues)).apply();
    }

    /**
     * The event values, one after the other.
     */
    public String getEventBytes() {
        return preferences.getString(EVENT_VALUES_KEY, "").replace(",", "");
    }

    public List<EventValue> getEventValues() {
        List<EventValue> events = new ArrayList<>();
        for (String eventValue : TextUtils.split(preferences.getString(EVENT_VALUES_KEY, ""), ",")) {
            events.add(new EventValue(BytesFormatter.fromHexString(eventValue)));
        }
        return events;
    }
}
