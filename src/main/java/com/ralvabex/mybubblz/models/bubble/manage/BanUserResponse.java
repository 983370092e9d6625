/*
 * Maps the JSON reply to banning a member from a bubble: "data" leads through
 * "banMemberFromBubble" to a boolean status, and "errors" lists any reported errors. The result is
 * read as getData(), then getBanMemberFromBubble(), then getStatus(), with null checks on the
 * objects in between.
 */
package com.ralvabex.mybubblz.models.bubble.manage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BanUserResponse {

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

    public class BanMemberFromBubble {

        /**
         * Defaults to false when the key is missing, so false alone does not show whether the ban
         * was refused.
         */
        @SerializedName("status")
        @Expose
        private boolean status;

        public boolean getStatus() {
            return status;
        }
    }

    public class Data {

        @SerializedName("banMemberFromBubble")
        @Expose
        private BanMemberFromBubble banMemberFromBubble = null;

        public BanMemberFromBubble getBanMemberFromBubble() {
            return banMemberFromBubble;
        }
    }
}
