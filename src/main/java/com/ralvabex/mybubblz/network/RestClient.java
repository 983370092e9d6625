/*
 * Builds the Retrofit service that the app's calls go through. RxJava call adapters let
 * RestInterface methods return observables, and Gson converts bodies such as UpdateNoteRequest.
 * Each call to getApiService builds a new Retrofit instance.
 */
package com.ralvabex.mybubblz.network;

import com.ralvabex.mybubblz.Application;
import com.ralvabex.mybubblz.R;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {

    // The server's address: the string resource server_url, or the system property mybubblz.server_url where it is set
    public static String getServerUrl() {
        // The default comes from Application.instance, so the application must exist. Retrofit 2
        // rejects a base URL that does not end in "/".
        return System.getProperty("mybubblz.server_url", Application.instance.getString(R.string.server_url));
    }

    public RestInterface getApiService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getServerUrl())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Retrofit builds the RestInterface implementation from that interface's annotations.
        return retrofit.create(RestInterface.class);
    }
}
