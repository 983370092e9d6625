/*
 * Parsed reply to changing a group chat's avatar. "data" holds the updateWheelChatGroupChatAvatar
 * wrapper, whose "chat" entry becomes the updated Channel, and "errors" holds any error list. Read
 * it as getData(), then getUpdateWheelChatGroupChatAvatar(), then getChannel(), and check each
 * step for null.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Channel;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class ChangeAvatarChannelResponse {

    @Expose
    @SerializedName("data")
    private ChangeAvatarChannelResponse.Data data;
    @Expose
    @SerializedName("errors")
    private List<Error> errors = null;

    public class UpdateWheelChatGroupChatAvatar {

        /**
         * The JSON key is "chat", though the Java field and getter are named channel.
         */
        @Expose
        @SerializedName("chat")
        private Channel channel;

        public Channel getChannel() {
            return channel;
        }
    }

    public class Data {
        @Expose
        @SerializedName("updateWheelChatGroupChatAvatar")
        private ChangeAvatarChannelResponse.UpdateWheelChatGroupChatAvatar updateWheelChatGroupChatAvatar = null;

        public ChangeAvatarChannelResponse.UpdateWheelChatGroupChatAvatar getUpdateWheelChatGroupChatAvatar() {
            return updateWheelChatGroupChatAvatar;
        }
    }

    public ChangeAvatarChannelResponse.Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }
}
