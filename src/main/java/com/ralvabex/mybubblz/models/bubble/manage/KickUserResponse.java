/*
 * Maps the JSON reply to kicking a member from a bubble: "data" leads through
 * "kickMemberFromBubble" to a boolean status, and "errors" lists any reported errors. The result
 * is read as getData(), then getKickMemberFromBubble(), then getStatus(), with null checks on the
 * objects in between.
 */
package com.ralvabex.mybubblz.models.bubble.manage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KickUserResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    /**
     * Stays null when the reply has no "errors" key, so test for null before iterating.
     */
    @SerializedName("errors")
    @Expose
    private List<com.ralvabex.mybubblz.models.Error> errors = null;

    public Data getData() {
        return data;
    }

    public List<com.ralvabex.mybubblz.models.Error> getErrors() {
        return errors;
    }

    public class KickMemberFromBubble {

        @SerializedName("status")
        @Expose
        private boolean status;

        public boolean getStatus() {
            return status;
        }
    }

    public class Data {

        @SerializedName("kickMemberFromBubble")
        @Expose
        private KickMemberFromBubble kickMemberFromBubble = null;

        public KickMemberFromBubble getKickMemberFromBubble() {
            return kickMemberFromBubble;
        }
    }
}
