/*
 * Parsed reply to muting a chat's notifications. "data" holds the muteWheelChatNotifications
 * wrapper with a boolean status, and "errors" holds any error list. The path is getData(),
 * getMuteWheelChatNotifications(), then getStatus().
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class MuteChannelResponse {
    @Expose
    @SerializedName("data")
    private MuteChannelResponse.Data data;
    @Expose
    @SerializedName("errors")
    private List<Error> errors = null;

    public Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public class MuteWheelChatNotifications {
        /**
         * A primitive, so a missing status key reads as false.
         */
        @Expose
        @SerializedName("status")
        private boolean status;

        public boolean getStatus() {
            return status;
        }

    }

    public class Data {
        @Expose
        @SerializedName("muteWheelChatNotifications")
        private MuteChannelResponse.MuteWheelChatNotifications muteWheelChatNotifications = null;

        public MuteChannelResponse.MuteWheelChatNotifications getMuteWheelChatNotifications() {
            return muteWheelChatNotifications;
        }
    }

}
