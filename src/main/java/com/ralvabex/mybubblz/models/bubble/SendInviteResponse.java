/*
 * Response for sending a bubble invitation. The result is a boolean at
 * data.sendBubbleInvitation.status, with errors beside data.
 */
package com.ralvabex.mybubblz.models.bubble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SendInviteResponse {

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

        /**
         * The Java field name sendInvitation differs from the JSON key sendBubbleInvitation; only
         * the annotation decides the mapping.
         */
        @SerializedName("sendBubbleInvitation")
        @Expose
        private SendBubbleInvitation sendInvitation;

        public SendBubbleInvitation getSendInvitation() {
            return sendInvitation;
        }
    }

    public class SendBubbleInvitation {

        /**
         * A primitive boolean, so a missing status reads as false, just like a refused invitation.
         */
        @SerializedName("status")
        @Expose
        private boolean status;

        public boolean getStatus() {
            return status;
        }
    }
}
