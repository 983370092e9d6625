/*
 * Unpacks a reply shaped data.readWheelChatGroupMessage, holding a message and a missed-message
 * count, beside an optional errors list, through Gson annotations. Reading goes getData(), then
 * getReadWheelChatGroupMessage(), then the two getters, and any level whose key is absent comes
 * back null.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Message;

import java.util.List;

public class OneReadGroupMessageResponse {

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

    public class ReadWheelChatGroupMessage {

        @SerializedName("message")
        @Expose
        private Message message;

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

    public class Data {

        @SerializedName("readWheelChatGroupMessage")
        @Expose
        private ReadWheelChatGroupMessage readWheelChatGroupMessage;

        public ReadWheelChatGroupMessage getReadWheelChatGroupMessage() {
            return readWheelChatGroupMessage;
        }
    }

}
