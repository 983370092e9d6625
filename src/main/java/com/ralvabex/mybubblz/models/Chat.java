/*
 * Holds one chat as Gson reads it from JSON, with each field bound to its snake_case key through
 * SerializedName. Messages and both channel lists arrive as paged wrappers, and each wrapper
 * exposes an edges list that its getter returns unchanged. Keys missing from the JSON leave the
 * ints at 0, the boolean false and the wrappers null, so callers check getHistory, getChannel and
 * getPrivateChannel for null before calling getEdges.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Chat {

    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("created_at")
    private String createdAt;
    @Expose
    @SerializedName("kind")
    private String kind;
    @Expose
    @SerializedName("enabled")
    private boolean enabled;

    @Expose
    @SerializedName("history")
    private HistoryResponse history;
    /**
     * Bound to the plural key channels, although the field and its getter use the singular name.
     */
    @Expose
    @SerializedName("channels")
    private ChannelResponse channel;

    /**
     * Private channels use their own wrapper type, with the same edges shape as ChannelResponse.
     */
    @Expose
    @SerializedName("private_channels")
    private ChannelPrivateResponse privateChannel;

    public int getId() {
        return id;
    }


    public String getCreatedAt() {
        return createdAt;
    }

    public String getKind() {
        return kind;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public HistoryResponse getHistory() {
        return history;
    }

    public ChannelResponse getChannel() {
        return channel;
    }



    // Channel Pagination
    public class ChannelResponse {
        @Expose
        @SerializedName("edges")
        private List<Edge<WidgetChannel>> edges = null;

        public List<Edge<WidgetChannel>> getEdges() {
            return  edges;
        }

    }

    public ChannelPrivateResponse getPrivateChannel() {
        return privateChannel;
    }

    // Channel Private Pagination
    public class ChannelPrivateResponse {
        @Expose
        @SerializedName("edges")
        private List<Edge<WidgetChannel>> edges = null;

        public List<Edge<WidgetChannel>> getEdges() {
            return  edges;
        }
    }
    // Message Pagination
    public class HistoryResponse {
        @Expose
        @SerializedName("edges")
        private List<Edge<Message>> edges = null;

        public List<Edge<Message>> getEdges() {
            return  edges;
        }
    }
}
