/*
 * Carries a typing indicator: whether someone is typing, who sent it and which channel it belongs
 * to. Gson fills it from JSON keys that match the field names, and the setters let the same object
 * be built or changed in code.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PusherFriendTyping {

    @SerializedName("typing")
    @Expose
    private boolean typing;

    @SerializedName("fromUsername")
    @Expose
    private String fromUsername;

    @SerializedName("channelName")
    @Expose
    private String channelName;

    /**
     * @return isTyping
     */
    public boolean isTyping() {
        return typing;
    }

    /**
     * @return channelName
     */
    public String getChannelName() {
        return channelName;
    }

    /**
     * @return fromUsername
     */
    public String getFromUsername() {
        return fromUsername;
    }

    /**
     * @param typing
     */
    public void setTyping(boolean typing) {
        this.typing = typing;
    }

    /**
     * @param channelName
     */
    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /**
     * @param fromUsername
     */
    public void setFromUsername(String fromUsername) {
        this.fromUsername = fromUsername;
    }
}
