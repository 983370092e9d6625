/*
 * Parsed reply to marking all messages of a chat as read. "data" holds readAllWheelChatMessages
 * with a boolean status, and "errors" holds any error list; read it as getData(), then
 * getReadAllWheelChatMessages(), then isStatus().
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class GetReadPrivateMessageResponse {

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
        @SerializedName("readAllWheelChatMessages")
        @Expose
        private ReadAllWheelChatMessages readAllWheelChatMessages;

        public ReadAllWheelChatMessages getReadAllWheelChatMessages() {
            return readAllWheelChatMessages;
        }
    }

    public class ReadAllWheelChatMessages {
        /**
         * Exposed as isStatus(), unlike the getStatus() used by the other status wrappers here,
         * and it reads false when the key is missing.
         */
        @SerializedName("status")
        @Expose
        private boolean status;

        public boolean isStatus() {
            return status;
        }
    }
}
