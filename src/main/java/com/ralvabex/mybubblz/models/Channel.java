/*
 * Gson-mapped chat channel: id, kind, type and chat type, a friend id, names, counts, the current
 * user's role, a mute flag, and nested wrappers for message history and members. Both wrappers
 * hold a list of edges and expose setEdges, so the client can replace the lists after parsing.
 * Channel does not override equals or hashCode, so two instances are compared by reference.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Channel {

    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("kind")
    @Expose
    private String kind;

    /**
     * An int that reads 0 when the key is absent.
     */
    @SerializedName("friend_id")
    @Expose
    private int friendId;

    @SerializedName("channel_name")
    @Expose
    private String channelName;

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("chat_type")
    @Expose
    private String chatType;

    /**
     * Kept as the raw string from the JSON, not converted to a boolean.
     */
    @SerializedName("read_by_anybody")
    @Expose
    private String readByAnybody;

    @SerializedName("history")
    @Expose
    private HistoryResponse history;

    @SerializedName("members")
    @Expose
    private MemberResponse members;

    @SerializedName("user_role")
    @Expose
    private String userRole;

    /**
     * Mapped from "missed_messages_count". setMissedMessage lets the client reset it locally.
     */
    @SerializedName("missed_messages_count")
    @Expose
    private int missedMessage;

    @SerializedName("created_at")
    @Expose
    private String createdAt;

    @SerializedName("mute")
    @Expose
    private boolean mute;

    @SerializedName("members_count")
    @Expose
    private int membersCount;

    @SerializedName("name")
    @Expose
    private String name;

    /**
     * Kept apart from name; nothing here falls back from one to the other when one is null.
     */
    @SerializedName("default_name")
    @Expose
    private String defaultName;

    @SerializedName("avatar_url")
    @Expose
    private String avatarUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public int getMissedMessage() {
        return missedMessage;
    }

    public int getMembersCount() {
        return membersCount;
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

    /**
     * getMute and isMute both return the same field.
     */
    public boolean getMute() {
        return mute;
    }

    public String getName() {
        return name;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public String getType() {
        return type;
    }

    public String getKind() {
        return kind;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public HistoryResponse getHistory() {
        return history;
    }

    public void setHistory(HistoryResponse history) {
        this.history = history;
    }

    public boolean isMute() {
        return mute;
    }

    public MemberResponse getMembers() {
        return members;
    }

    public void setMembers(MemberResponse members) {
        this.members = members;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public String getChatType() {
        return chatType;
    }

    public String getUserRole() {
        return userRole;
    }

    public int getFriendId() {
        return friendId;
    }

    public String getReadByAnybody() {
        return readByAnybody;
    }

    /**
     * Null until the "members" key is parsed or setMembers is called. setEdges replaces the whole
     * list rather than merging into it.
     */
    public class MemberResponse {
        @SerializedName("edges")
        @Expose
        private List<Edge<User>> edges = null;

        public void setEdges(List<Edge<User>> edges) {
            this.edges = edges;
        }

        public List<Edge<User>> getEdges() {
            return edges;
        }
    }

    /**
     * Holds message edges under "history". setEdges swaps the whole list, so adding older messages
     * means building the combined list first.
     */
    public class HistoryResponse {
        @SerializedName("edges")
        @Expose
        private List<Edge<Message>> edges = null;

        public void setEdges(List<Edge<Message>> edges) {
            this.edges = edges;
        }

        public List<Edge<Message>> getEdges() {
            return edges;
        }
    }
}
