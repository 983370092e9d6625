/*
 * Parsed reply to posting a message in a group chat. "data" leads to the
 * createWheelChatGroupMessage wrapper, whose "message" key holds the created Message, and "errors"
 * holds any error list. Callers walk getData(), getCreateWheelChatGroupMessage(), then
 * getMessages(), checking each result for null.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.Message;

import java.util.List;

public class CreateGroupMessageResponse {
    @Expose
    @SerializedName("data")
    private CreateGroupMessageResponse.Data data;
    @Expose
    @SerializedName("errors")
    private List<Error> errors = null;

    public class CreateWheelChatGroupMessage {

        /**
         * One Message object, despite the plural field and getter names.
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
        @SerializedName("createWheelChatGroupMessage")
        private CreateGroupMessageResponse.CreateWheelChatGroupMessage createWheelChatGroupMessage;

        public CreateGroupMessageResponse.CreateWheelChatGroupMessage getCreateWheelChatGroupMessage() {
            return createWheelChatGroupMessage;
        }
    }

    public CreateGroupMessageResponse.Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }
}
