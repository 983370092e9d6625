/*
 * Parsed reply to adding a member to a group chat. The top-level "data" object leads through the
 * addMemberToWheelChatGroupChatMutation wrapper to the updated Channel under "chat", and "errors"
 * carries any error list. Callers read getData(), then the wrapper, then getChat(), and each step
 * can be null when its key is missing.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Channel;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class AddGroupMemberResponse {
    @Expose
    @SerializedName("data")
    private AddGroupMemberResponse.Data data;
    /**
     * Stays null, not empty, when the reply has no errors key, so check it for null before
     * iterating.
     */
    @Expose
    @SerializedName("errors")
    private List<Error> errors = null;

    public class AddMemberToWheelChatGroupChatMutation {

        @Expose
        @SerializedName("chat")
        private Channel chat;

        public Channel getChat() {
            return chat;
        }
    }

    public class Data {
        @Expose
        @SerializedName("addMemberToWheelChatGroupChatMutation")
        private AddGroupMemberResponse.AddMemberToWheelChatGroupChatMutation addMemberToWheelChatGroupChatMutation;

        public AddGroupMemberResponse.AddMemberToWheelChatGroupChatMutation getAddMemberToWheelChatGroupChatMutation() {
            return addMemberToWheelChatGroupChatMutation;
        }
    }

    public AddGroupMemberResponse.Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }
}
