/*
 * Write-only request body that names a group chat by chat_id and carries lists of member ids and
 * bubble ids to add; it has setters but no getters.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AddMembersToGroupRequest {

    /**
     * A primitive, so it is sent as 0 if setChatId is never called.
     */
    @SerializedName("chat_id")
    @Expose
    private int chatId;
    @SerializedName("members")
    @Expose
    private ArrayList<Integer> members;
    @SerializedName("bubbles")
    @Expose
    private ArrayList<Integer> bubbles;

    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    public void setMembers(ArrayList<Integer> members) {
        this.members = members;
    }

    public void setBubbles(ArrayList<Integer> bubbles) {
        this.bubbles = bubbles;
    }
}
