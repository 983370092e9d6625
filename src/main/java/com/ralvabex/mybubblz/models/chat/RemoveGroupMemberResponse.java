/*
 * Maps a reply shaped data.removeMemberFromWheelChatGroupChat.chat, plus an optional errors list,
 * onto nested objects with Gson. The result is a whole Channel, reached through getData(),
 * getRemoveMemberFromWheelChatGroupChat() and getChat(), and each level is null if its key was
 * absent.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Channel;

import java.util.List;

public class RemoveGroupMemberResponse {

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

        @SerializedName("removeMemberFromWheelChatGroupChat")
        @Expose
        private RemoveMemberFromWheelChatGroupChat removeMemberFromWheelChatGroupChat;

        public RemoveMemberFromWheelChatGroupChat getRemoveMemberFromWheelChatGroupChat() {
            return removeMemberFromWheelChatGroupChat;
        }

    }

    public class RemoveMemberFromWheelChatGroupChat {

        @SerializedName("chat")
        @Expose
        private Channel chat;

        public Channel getChat() {
            return chat;
        }
    }
}
