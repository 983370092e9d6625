/*
 * Syncs an app-rating record between the server and the default SharedPreferences, sending the
 * user's access token and client id with each request. myApplicationRating fetches the current
 * record and stores its launch count, last state and update time under COUNT_LAUNCHED_APP,
 * LAST_STATE and LAST_UPDATE. When updateApp is true, it then calls
 * updateApplicationRating(false). updateApplicationRating builds its request from those same keys
 * and writes back what the server returns. Both requests run on the io scheduler and deliver
 * results on the Android main thread.
 */
package com.ralvabex.mybubblz.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.models.User;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RatingAPI {

    private final String TAG = RatingAPI.class.getSimpleName();

    private Context context;
    private User user;
    private RestInterface client;

    public RatingAPI(Context context, User user) {
        client = new RestClient().getApiService();
        this.context = context;
        this.user = user;
    }

    public void myApplicationRating(boolean updateApp) {
        // The request body is a fixed string resource, so only the token and client id vary
        // between users.
        String json = context.getString(R.string.myApplicationRating);
        Log.d(TAG, json);
        RequestBody params = RequestBody.create(MediaType.parse("application/json"), json);
        client.myApplicationRating(params, user.getAccessToken(), user.getClientId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(myApplicationRatingBeanResponse -> {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("COUNT_LAUNCHED_APP", myApplicationRatingBeanResponse.body().getData().getMyApplicationRating().getCount()).apply();
                    editor.putBoolean("LAST_STATE", myApplicationRatingBeanResponse.body().getData().getMyApplicationRating().isLastState()).apply();
                    // Stays null if updated_at does not match yyyy-MM-dd HH:mm:ss, and LAST_UPDATE
                    // then keeps its old value; parsing uses the device's default time zone.
                    Date date = null;
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        date = dateFormat.parse(myApplicationRatingBeanResponse.body().getData().getMyApplicationRating().getUpdated_at());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (date != null)
                        editor.putLong("LAST_UPDATE", date.getTime()).apply();
                    // The update runs here, after the fetched count and state are stored, so it
                    // increments the server's count rather than an older local one.
                    if (updateApp)
                        updateApplicationRating(false);
                }, throwable -> {
                });
    }

    /**
     * When changed is false the call counts a launch, so the stored count rises by one before
     * sending: a stored 4 is saved and sent as 5. When changed is true, the stored count is sent
     * unchanged. Missing keys default to count 0 and state false.
     */
    public void updateApplicationRating(boolean changed) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int count = preferences.getInt("COUNT_LAUNCHED_APP", 0);
        if (!changed) {
            count++;
            preferences.edit().putInt("COUNT_LAUNCHED_APP", count).apply();
        }
        // The format is filled, in order, with the stored last state, the changed flag and the
        // count.
        String json = String.format(context.getResources().getString(R.string.updateApplicationRating), preferences.getBoolean("LAST_STATE", false), changed, count);
        Log.d(TAG, json);
        RequestBody params = RequestBody.create(MediaType.parse("application/json"), json);

        client.updateApplicationRating(params, user.getAccessToken(), user.getClientId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The server's count and state overwrite the local values, including any
                    // increment made above.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("COUNT_LAUNCHED_APP", response.body().getData().getUpdateApplicationRating().getApplicationRating().getCount()).apply();
                    editor.putBoolean("LAST_STATE", response.body().getData().getUpdateApplicationRating().getApplicationRating().isLastState()).apply();
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = null;
                    try {
                        // demonstratedAt is preferred for LAST_UPDATE, and createdAt is used only
                        // when demonstratedAt is null.
                        if (response.body().getData().getUpdateApplicationRating().getApplicationRating().getDemonstratedAt() != null)
                            date = dateFormat.parse(response.body().getData().getUpdateApplicationRating().getApplicationRating().getDemonstratedAt());
                        else
                            date = dateFormat.parse(response.body().getData().getUpdateApplicationRating().getApplicationRating().getCreatedAt());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (date != null)
                        editor.putLong("LAST_UPDATE", date.getTime()).apply();
                }, throwable -> {

                });
    }
}
