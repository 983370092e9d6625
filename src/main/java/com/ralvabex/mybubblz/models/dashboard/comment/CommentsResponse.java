/*
 * Holds a comment list read from JSON: Gson fills edges from the "edges" array, each Edge wrapping
 * one Comments, and getEdges returns that same list or null.
 */
package com.ralvabex.mybubblz.models.dashboard.comment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Comments;
import com.ralvabex.mybubblz.models.Edge;

import java.util.ArrayList;

public class CommentsResponse {
    @SerializedName("edges")
    @Expose
    private ArrayList<Edge<Comments>> edges = null;

    public ArrayList<Edge<Comments>> getEdges() {
        return edges;
    }
}
