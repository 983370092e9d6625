package com.ralvabex.mybubblz.utils;

import android.content.Context;
import android.content.SharedPreferences;

// What a screen hands to a background service: the signed-in user's token and client id and the
// request the service is to send (see ImagesDownloadingService).
public class Preferences {

    private static final String PREFERENCES_NAME = "mybubblz_service";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_REQUEST = "request";

    private final SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // Written at once: the service reads them as soon as it starts
    public void putToken(String token) {
        preferences.edit().putString(KEY_TOKEN, token).commit();
    }

    public String getToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    public void putClientId(String clientId) {
        preferences.edit().putString(KEY_CLIENT_ID, clientId).commit();
    }

    public String getClientId() {
        return preferences.getString(KEY_CLIENT_ID, null);
    }

    public void putRequest(String request) {
        preferences.edit().putString(KEY_REQUEST, request).commit();
    }

    public String getRequest() {
        return preferences.getString(KEY_REQUEST, null);
    }
}
