/*
 * Reads a missed-message count from the JSON key wheel_chat_missed_messages_count into an int,
 * which is 0 when the key is absent.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UnreadUserMessage {
    @SerializedName("wheel_chat_missed_messages_count")
    @Expose
    private int unread;

    public int getUnread() {
        return unread;
    }
}
