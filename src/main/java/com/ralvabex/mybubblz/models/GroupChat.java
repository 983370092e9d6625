/*
 * Models a group chat as parsed by Gson: its channel name, creation time, mute flag,
 * missed-message count, member list and a paged message history. Unlike the history wrapper in
 * Chat, this one has a setter for its edges, so a loaded chat can take a new message page without
 * parsing again. The missed count, channel name and mute flag can also be changed in place.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GroupChat {
    @Expose
    @SerializedName("id")
    private int id;

    /**
     * Read from missed_messages_count, and stays 0 when that key is absent.
     */
    @Expose
    @SerializedName("missed_messages_count")
    private int missedMessage;


    @Expose
    @SerializedName("channel_name")
    private String channelName;
    @Expose
    @SerializedName("created_at")
    private String createdAt;

    @Expose
    @SerializedName("mute")
    private boolean mute;

    @Expose
    @SerializedName("history")
    private HistoryResponse history;

    @Expose
    @SerializedName("members")
    private ArrayList<User> members;



    public int getId() {
        return id;
    }

    public int getMissedMessage() {
        return missedMessage;
    }

    public void setMissedMessage(int missedMessage) {
        this.missedMessage = missedMessage;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean getMute() {
        return mute;
    }

    public HistoryResponse getHistory() {
        return  history;
    }

    public void setHistory(HistoryResponse history) {
        this.history = history;
    }

    // Message Pagination
    public class HistoryResponse {
        @Expose
        @SerializedName("edges")
        private List<Edge<Message>> edges = null;

        public void setEdges(List<Edge<Message>> edges) {
            this.edges = edges;
        }

        public List<Edge<Message>> getEdges() {
            return edges;
        }
    }

    /**
     * Reads the same field as getMute.
     */
    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

}
