/*
 * Maps a reply carrying one Activity under "data" then "activity", reached through
 * getData().getActivity(), with a separate "errors" list. Each stays null when its key is missing.
 */
package com.ralvabex.mybubblz.models.notify;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class GetActivityResponse {

    @SerializedName("data")
    @Expose
    private Data data;
    @SerializedName("errors")
    @Expose
    private List<Error> errors = null;

    public Data getData() {
        return data;
    }


    public List<Error> getErrors() {
        return errors;
    }

    public class Data {

        @SerializedName("activity")
        @Expose
        private Activity activity;

        public Activity getActivity() {
            return activity;
        }

    }

}
