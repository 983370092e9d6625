/*
 * Stand-in for PusherAndroid (com.pusher.android, Pusher's Android library), which no registry here
 * serves: the served pusher-java-client's Pusher, which is all of it that the app uses.
 */
package com.pusher.android;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;

public class PusherAndroid extends Pusher {

    public PusherAndroid(String apiKey, PusherOptions options) {
        super(apiKey, options);
    }
}
