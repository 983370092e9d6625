/*
 * Holds one channel as read from JSON through Gson: its id, name, type, kind and an optional
 * message history. Callers can swap the history after parsing through its setter, and can swap its
 * edges the same way.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WidgetChannel {
    /**
     * A missing "id" key leaves this at 0, since a primitive int cannot be null.
     */
    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("kind")
    private String kind;
    @Expose
    @SerializedName("history")
    private HistoryResponse history;


    public int getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getType() {
        return type;
    }
    public String getKind() {
        return kind;
    }
    public HistoryResponse getHistory() { return history; }
    public void setHistory(HistoryResponse history) { this.history = history; }

    /**
     * Gson takes the element type Edge<Message> from the field's generic declaration, so edges
     * parse as typed edges and not as raw maps.
     */
    public class HistoryResponse {
        @Expose
        @SerializedName("edges")
        private List<Edge<Message>> edges = null;

        public void setEdges(List<Edge<Message>> edges) { this.edges = edges; }
        public List<Edge<Message>> getEdges() {
            return edges;
        }
    }
}
