/*
 * Parsed reply to deleting a chat message. "data" holds the destroyChatMessage wrapper with a
 * boolean status, and "errors" holds any error list. The path is getData(),
 * getDestroyChatMessage(), then getStatus().
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class DestroyChatMessageResponse {

    @Expose
    @SerializedName("data")
    private DestroyChatMessageResponse.Data data;
    @Expose
    @SerializedName("errors")
    private List<Error> errors = null;

    public class DestroyChatMessage {

        /**
         * A primitive, so a wrapper that arrives without a status key reads as false, just like an
         * explicit false.
         */
        @Expose
        @SerializedName("status")
        private boolean status;

        public boolean getStatus() {
            return status;
        }
    }

    public class Data {
        @Expose
        @SerializedName("destroyChatMessage")
        private DestroyChatMessageResponse.DestroyChatMessage destroyChatMessage = null;

        public DestroyChatMessageResponse.DestroyChatMessage getDestroyChatMessage() {
            return destroyChatMessage;
        }
    }

    public DestroyChatMessageResponse.Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }
}
