/*
 * Signs the user out after the server rejects the session: returnTOLogin clears the saved login,
 * token and user, then restarts at SplashActivity in a fresh task and closes the calling screen.
 */
package com.ralvabex.mybubblz.utils;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.ralvabex.mybubblz.Application;
import com.ralvabex.mybubblz.SplashActivity;

// An answer 401 from the server: the saved sign-in is dropped and the sign-in screen comes back
public class UnauthorizedError {

    private Activity activity;

    public UnauthorizedError(Activity activity) {
        this.activity = activity;
    }

    public void returnTOLogin() {
        // The app-wide flag makes every call after the first return at once, so several failing
        // requests restart the app only once.
        if (Application.instance.isUnauthorized()) {
            return;
        }
        Application.instance.setUnauthorized(true);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("login", 0)
                .remove("access_token")
                .remove("user")
                .apply();
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
