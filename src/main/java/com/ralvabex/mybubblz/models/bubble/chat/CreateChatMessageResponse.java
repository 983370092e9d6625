/*
 * Maps the JSON reply to creating a chat message: "data" leads through "createChatMessage" to a
 * single Message, and "errors" holds any reported errors. Read it as getData(), then
 * getCreateChatMessage(), then getMessages(), null-checking each level, since a key absent from
 * the JSON leaves its field null.
 */
package com.ralvabex.mybubblz.models.bubble.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Message;

import java.util.List;

public class CreateChatMessageResponse {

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

    public class CreateChatMessage {

        /**
         * The key is singular and holds one Message, although the field and getter use a plural
         * name.
         */
        @SerializedName("message")
        @Expose
        private Message messages;

        public Message getMessages() {
            return messages;
        }
    }

    public class Data {

        @SerializedName("createChatMessage")
        @Expose
        private CreateChatMessage createChatMessage;

        public CreateChatMessage getCreateChatMessage() {
            return createChatMessage;
        }
    }
}
