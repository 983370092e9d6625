/*
 * Parsed reply to sending a message. "data" holds the createWheelChatMessage wrapper, whose
 * "message" key is the created Message, and "errors" holds any error list. Callers read getData(),
 * then getCreateWheelChatMessage(), then getMessages().
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.Message;

import java.util.List;

public class CreateMessageResponse {

    @Expose
    @SerializedName("data")
    private CreateMessageResponse.Data data;
    @Expose
    @SerializedName("errors")
    private List<Error> errors = null;

    public class CreateWheelChatMessage {

        /**
         * A single Message, despite the plural field and getter names.
         */
        @Expose
        @SerializedName("message")
        private Message messages;

        public Message getMessages() {
            return messages;
        }
    }

    public class Data {
        @Expose
        @SerializedName("createWheelChatMessage")
        private CreateWheelChatMessage createWheelChatMessage;

        public CreateWheelChatMessage getCreateWheelChatMessage() {
            return createWheelChatMessage;
        }
    }

    public Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }
}
