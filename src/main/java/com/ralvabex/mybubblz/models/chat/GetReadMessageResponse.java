/*
 * Parsed reply to marking a message as read. "data" holds readWheelChatMessage, which pairs the
 * affected Message with a missed-message count, and "errors" holds any error list. Read it via
 * getData(), then getReadWheelChatMessage(), then getMessage() or getMissedMessagesCount().
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.Message;

import java.util.List;

public class GetReadMessageResponse {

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
        @SerializedName("readWheelChatMessage")
        @Expose
        private ReadWheelChatMessage readWheelChatMessage;

        public ReadWheelChatMessage getReadWheelChatMessage() {
            return readWheelChatMessage;
        }
    }

    public class ReadWheelChatMessage {

        @SerializedName("message")
        @Expose
        private Message message;
        /**
         * Kept as a String, so callers have to parse it to get a number, and it is null when the
         * key is absent.
         */
        @SerializedName("missed_messages_count")
        @Expose
        private String missedMessagesCount;

        public Message getMessage() {
            return message;
        }

        public String getMissedMessagesCount() {
            return missedMessagesCount;
        }
    }
}
