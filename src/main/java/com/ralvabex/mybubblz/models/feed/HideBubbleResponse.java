/*
 * Gson target for the reply to hiding a bubble from the feed. It is read as
 * getData().getHideBubbleFromFeed().getStatus(), with getErrors() holding any error entries
 * alongside.
 */
package com.ralvabex.mybubblz.models.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class HideBubbleResponse {
    public class HideBubbleFromFeed {
        @SerializedName("status")
        @Expose
        private boolean status;

        public boolean getStatus() {
            return status;
        }
    }

    public class Data {
        @SerializedName("hideBubbleFromFeed")
        @Expose
        private HideBubbleFromFeed hideBubbleFromFeed = null;

        public HideBubbleFromFeed getHideBubbleFromFeed() {
            return hideBubbleFromFeed;
        }
    }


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
}
