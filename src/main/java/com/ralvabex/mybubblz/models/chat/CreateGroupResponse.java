/*
 * Parsed reply to creating a group chat. "data" holds the createWheelChatGroupChatMutation
 * wrapper, whose "chat" entry is the new Channel, and "errors" holds any error list. Read it
 * through getData(), getCreateWheelChatGroupChatMutation() and getChat().
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Channel;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class CreateGroupResponse {
    @Expose
    @SerializedName("data")
    private CreateGroupResponse.Data data;
    /**
     * Null rather than an empty list when the reply has no errors key.
     */
    @Expose
    @SerializedName("errors")
    private List<Error> errors = null;

    public class CreateWheelChatGroupChatMutation {

        @Expose
        @SerializedName("chat")
        private Channel chat;

        public Channel getChat() {
            return chat;
        }
    }

    public class Data {
        @Expose
        @SerializedName("createWheelChatGroupChatMutation")
        private CreateGroupResponse.CreateWheelChatGroupChatMutation createWheelChatGroupChatMutation;

        public CreateGroupResponse.CreateWheelChatGroupChatMutation getCreateWheelChatGroupChatMutation() {
            return createWheelChatGroupChatMutation;
        }
    }

    public CreateGroupResponse.Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }
}
