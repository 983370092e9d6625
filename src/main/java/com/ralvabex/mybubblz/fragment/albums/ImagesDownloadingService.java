/*
 * Posts a stored create-medium request to the REST API and reports the outcome by broadcast. Each
 * start rebuilds the Preferences helper in onStartCommand; onHandleIntent then reads the request,
 * token and client id from it. It wraps the request in a JSON body and enqueues an asynchronous
 * createMedium call. The callback broadcasts an int result code and an optional message under the
 * response action. Transport failures go out under the error action instead.
 */
package com.ralvabex.mybubblz.fragment.albums;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.models.dashboard.gallery.CreateMediumResponse;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.Preferences;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ImagesDownloadingService extends IntentService {

    public static final String TAG = "ImgDownloadingService";
    public static final String ACTION_MY_UPLOAD_SERVICE = "com.ralvabex.mybubblz.fragment.albums.ImageDownLoadingService.RESPONSE";
    public static final String ACTION_MY_UPLOAD_ERROR_SERVICE = "com.ralvabex.mybubblz.fragment.albums.ImageDownLoadingService.ERROR";
    public static final String EXTRA_KEY_UPLOAD_OUT_INT = "EXTRA_OUT_INT";
    public static final String EXTRA_KEY_UPLOAD_OUT_STRING = "EXTRA_OUT_STRING";
    public static final String EXTRA_KEY_UPLOAD_ERROR_OUT= "EXTRA_OUT";

    /**
     * Built once per service instance, when the instance is constructed, and reused for every
     * intent this instance handles.
     */
    private RestInterface client = (new RestClient()).getApiService();

    private Preferences preferences;

    public ImagesDownloadingService() {
        super("ImagesDownloadingService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued for onHandleIntent, so preferences is
        // already set when onHandleIntent reads it.
        preferences = new Preferences(getApplicationContext());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String createMediums = preferences.getRequest();
        String clientId = preferences.getClientId();
        String token = preferences.getToken();
        // The stored request is inserted as the single argument of the createMedium format string
        // resource, giving the JSON body text.
        String data = String.format(getString(R.string.createMedium), createMediums);
        Log.d(TAG, data);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), data);

        // enqueue returns at once, so onHandleIntent finishes before either callback runs.
        client.createMedium(token, clientId, requestBody).enqueue(new Callback<CreateMediumResponse>() {
            @Override
            public void onResponse(Call<CreateMediumResponse> call, Response<CreateMediumResponse> response) {
                System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                // Result codes: 0 by default, 401 for HTTP 401, 201 when the body carries a
                // non-empty errors list, and 200 for a successful body with null errors. For
                // example, a 401 with no body stays 401 with a null message. A 401 whose body
                // lists errors becomes 201.
                int resultCode = 0;
                if (response.code() == 401) {
                    resultCode = 401;
                }
                String errorMessage = null;
                if (!response.isSuccessful() || response.body() == null ||
                        response.body().getErrors() != null) {
                    if (response.body() != null && response.body().getErrors() != null &&
                            response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        errorMessage = response.body().getErrors().get(0).getMessage();
                        resultCode = 201;
                    }
                } else {
                    Log.d(TAG, new Gson().toJson(response.body()));
                    resultCode = 200;
                }


                Intent in = new Intent();
                in.setAction(ACTION_MY_UPLOAD_SERVICE);
                // Receivers whose intent filter names this action also match the default category
                // this intent carries.
                in.addCategory(Intent.CATEGORY_DEFAULT);
                in.putExtra(EXTRA_KEY_UPLOAD_OUT_INT, resultCode);
                in.putExtra(EXTRA_KEY_UPLOAD_OUT_STRING, errorMessage);

                sendBroadcast(in);
            }

            @Override
            public void onFailure(Call<CreateMediumResponse> call, Throwable t) {
                t.printStackTrace();
                String errorMessage = null;
                // Only connection and timeout failures get a message. Any other throwable is
                // broadcast with a null message.
                if (t instanceof ConnectException || t instanceof SocketTimeoutException) {
                    // No connectivity
                    errorMessage = getApplicationContext().getResources().getString(R.string.error_send_message);
                }

                Intent in = new Intent();
                in.setAction(ACTION_MY_UPLOAD_ERROR_SERVICE);
                in.addCategory(Intent.CATEGORY_DEFAULT);
                in.putExtra(EXTRA_KEY_UPLOAD_ERROR_OUT, errorMessage);
                sendBroadcast(in);
            }
        });
    }
}
