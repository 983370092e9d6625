/*
 * Maps a JSON reply shaped data.muteWheelGroupChatNotifications.status, plus an optional errors
 * list, onto nested objects through Gson's field annotations. Callers go getData(), then
 * getMuteWheelGroupChatNotifications(), then getStatus(), and must check each step for null,
 * because a missing key leaves that field null.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model class used for generic response of muteGroupChat
 */
public class MuteGroupChannelResponse {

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

        @SerializedName("muteWheelGroupChatNotifications")
        @Expose
        private MuteWheelGroupChatNotifications muteWheelGroupChatNotifications = null;

        public MuteWheelGroupChatNotifications getMuteWheelGroupChatNotifications() {
            return muteWheelGroupChatNotifications;
        }

    }

    public class MuteWheelGroupChatNotifications {

        @SerializedName("status")
        @Expose
        private boolean status;

        public boolean getStatus() {
            return status;
        }

    }

}
