/*
 * Wraps a single Message under the JSON key message, and getMessage() returns null when the event
 * lacks that key.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Message;

public class PusherNewMessage {

    @SerializedName("message")
    @Expose
    private Message message;

    /**
     * @return message
     */
    public Message getMessage() {
        return message;
    }
}
