package com.callebex.sdk.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.callebex.sdk.service.CalleBexService;

import java.util.UUID;

/**
 * The SDK's credentials and session. The app's id, api key and authentication key are the
 * app's manifest <meta-data> (com.callebex.sdk.APP_ID, com.callebex.sdk.API_KEY,
 * com.callebex.sdk.AUTHENTICATION_KEY); the rest is kept in private SharedPreferences, so every
 * instance sees the same state.
 */
public class SecurityManager {

    private static final String PREFERENCES = "CalleBexSecurity";

    private final Context context;
    private final SharedPreferences preferences;

    public SecurityManager() {
        this(CalleBexService.getContext());
    }

    public SecurityManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private String readMetaData(String name) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getAppId() {
        return readMetaData("com.callebex.sdk.APP_ID");
    }

    public String getApiKey() {
        return readMetaData("com.callebex.sdk.API_KEY");
    }

    /**
     * Signs the sign-in requests.
     */
    public String getAuthenticationKey() {
        return readMetaData("com.callebex.sdk.AUTHENTICATION_KEY");
    }

    /**
     * Given by the backend at sign-in; signs every other request.
     */
    public String getSessionKey() {
        return preferences.getString("sessionKey", null);
    }

    public void setSessionKey(String sessionKey) {
        preferences.edit().putString("sessionKey", sessionKey).apply();
    }

    public boolean isAuthenticated() {
        return preferences.getBoolean("valid", false) && getSessionKey() != null;
    }

    /**
     * Invalidating drops the session and the access device token, so a new token is made when
     * it is next read.
     */
    public void setValid(boolean valid) {
        SharedPreferences.Editor editor = preferences.edit().putBoolean("valid", valid);
        if (!valid) {
            editor.remove("sessionKey").remove("accessDeviceToken");
        }
        editor.apply();
    }

    /**
     * This installation's token as an access device, made the first time it is read.
     */
    public synchronized String getAccessDeviceToken() {
        String token = preferences.getString("accessDeviceToken", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("accessDeviceToken", token).apply();
        }
        return token;
    }

    /**
     * The device token that the last sign-in was made with.
     */
    public void setDeviceToken(String deviceToken) {
        preferences.edit().putString("deviceToken", deviceToken).apply();
    }

    /**
     * Debugging only: this installation acts as the given access device.
     */
    public void setDebugAccess(String deviceKey, String deviceName) {
        preferences.edit().putString("accessDeviceToken", deviceKey).putString("accessDeviceName", deviceName).apply();
    }

    public long getConnectTimeout(long defaultSeconds) {
        return preferences.getLong("connectTimeout", defaultSeconds);
    }

    public void setConnectTimeout(int seconds) {
        preferences.edit().putLong("connectTimeout", seconds).apply();
    }

    public long getReadTimeout(long defaultSeconds) {
        return preferences.getLong("readTimeout", defaultSeconds);
    }

    public void setReadTimeout(int seconds) {
        preferences.edit().putLong("readTimeout", seconds).apply();
    }

    public void setNfcEnabled(boolean enabled) {
        preferences.edit().putBoolean("nfcEnabled", enabled).apply();
    }

    public void setPhoneGpsEnabled(boolean enabled) {
        preferences.edit().putBoolean("phoneGpsEnabled", enabled).apply();
    }
}
