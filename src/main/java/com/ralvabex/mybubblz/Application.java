/*
 * Application subclass that holds process-wide state: a static reference to itself, a lazily built
 * video cache proxy, one shared Pusher connection and a flag marking the session as unauthorized.
 * On start it installs the emoji provider and connects Pusher if a user is already stored under
 * the "user" preference. After a login, updateApplicationAfterLogin clears the flag and reconnects
 * with the newly stored credentials.
 */
package com.ralvabex.mybubblz;

import android.content.Context;
import android.preference.PreferenceManager;

import com.danikula.videocache.HttpProxyCacheServer;
import com.google.gson.Gson;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;
import com.pusher.android.PusherAndroid;
import com.pusher.client.PusherOptions;
import com.pusher.client.util.HttpAuthorizer;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;

import java.util.HashMap;

public class Application extends android.app.Application {

    /**
     * Assigned in onCreate so static code can reach the application object; it is null until
     * onCreate has run.
     */
    public static Application instance;

    /**
     * Replaced on each successful startPusher; it stays null while no user is stored.
     */
    private static PusherAndroid pusher;
    private static HttpProxyCacheServer proxy;

    private boolean unauthorized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The emoji provider has to be installed before any emoji view is inflated, so this runs
        // first.
        EmojiManager.install(new IosEmojiProvider());
        startPusher();
    }

    public static PusherAndroid getPusher() {
        return pusher;
    }

    public static HttpProxyCacheServer getProxy(Context context) {
        if (proxy == null) {
            // Built from the application context so the cache proxy does not keep the caller's
            // activity alive.
            proxy = new HttpProxyCacheServer(context.getApplicationContext());
        }
        return proxy;
    }

    public boolean isUnauthorized() {
        return unauthorized;
    }

    public void setUnauthorized(boolean unauthorized) {
        this.unauthorized = unauthorized;
    }

    public void updateApplicationAfterLogin() {
        // The flag is cleared before reconnecting, using the credentials that were just saved.
        unauthorized = false;
        startPusher();
    }

    // Connects to Pusher as the signed-in user, whose private channels the server authorizes;
    // the Pusher host and port are settings like the server's address
    public void startPusher() {
        User user = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(this).getString("user", null), User.class);
        // Gson returns null when the stored JSON is missing, so nothing connects until someone
        // logs in.
        if (user == null) {
            return;
        }
        if (pusher != null) {
            // The old connection is closed first so only one connection stays open.
            pusher.disconnect();
        }
        // These headers are sent with every private-channel authorization request made to the
        // server.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", user.getAccessToken());
        headers.put("Client-ID", user.getClientId());
        HttpAuthorizer authorizer = new HttpAuthorizer(RestClient.getServerUrl() + "pusher/auth");
        authorizer.setHeaders(headers);
        PusherOptions options = new PusherOptions()
                .setAuthorizer(authorizer)
                .setHost(System.getProperty("mybubblz.pusher_host", getString(R.string.pusher_host)))
                .setWsPort(Integer.parseInt(System.getProperty("mybubblz.pusher_port", getString(R.string.pusher_port))))
                .setEncrypted(false);
        pusher = new PusherAndroid(getString(R.string.pusher_key), options);
        pusher.connect();
    }
}
