/*
 * Standalone wrapper for a page of media edges, with the same shape as the inner MediaImage in
 * Comments but with a settable edges list.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MediaImage {
    @Expose
    @SerializedName("edges")
    private ArrayList<Edge<Medium>> edges = null;

    public ArrayList<Edge<Medium>> getEdges() {
        return  edges;
    }

    public void setEdges(ArrayList<Edge<Medium>> edges) {
        this.edges = edges;
    }
}
