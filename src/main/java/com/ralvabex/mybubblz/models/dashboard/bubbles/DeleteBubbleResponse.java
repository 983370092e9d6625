/*
 * Maps a reply shaped data.destroyBubble.status, plus an optional errors list, onto nested objects
 * with Gson. Callers go getData(), then getDestroyBubble(), then getStatus(), and the first two
 * steps can return null when their keys are missing.
 */
package com.ralvabex.mybubblz.models.dashboard.bubbles;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeleteBubbleResponse {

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

        @SerializedName("destroyBubble")
        @Expose
        private DestroyBubble destroyBubble;

        public DestroyBubble getDestroyBubble() {
            return destroyBubble;
        }

    }

    public class DestroyBubble {

        @SerializedName("status")
        @Expose
        private boolean status;

        public boolean getStatus() {
            return status;
        }

    }
}
