/*
 * Maps a reply shaped data.muteBubble.status, plus an optional errors list, onto nested objects
 * with Gson. Callers read getData(), then getMuteBubble(), then getStatus().
 */
package com.ralvabex.mybubblz.models.dashboard.bubbles;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model class used for generic response of muteBubble
 */
public class MuteBubbleResponse {

    @SerializedName("data")
    @Expose
    private Data data;
    @SerializedName("errors")
    @Expose
    private List<com.ralvabex.mybubblz.models.Error> errors = null;

    public Data getData() {
        return data;
    }

    public List<com.ralvabex.mybubblz.models.Error> getErrors() {
        return errors;
    }

    public class Data {

        @SerializedName("muteBubble")
        @Expose
        private MuteBubble muteBubble;

        public MuteBubble getMuteBubble() {
            return muteBubble;
        }

    }

    public class MuteBubble {

        @SerializedName("status")
        @Expose
        private boolean status;

        public boolean getStatus() {
            return status;
        }

    }

}
