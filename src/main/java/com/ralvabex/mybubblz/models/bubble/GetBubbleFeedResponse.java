/*
 * Response for a bubble's activity feed. The activities are reached through data.bubbleFeed.edges
 * as Edge<Activity> elements, with errors beside data; each level may be null.
 */
package com.ralvabex.mybubblz.models.bubble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Edge;

import java.util.List;

public class GetBubbleFeedResponse {

    @SerializedName("data")
    @Expose
    private Data data;
    @SerializedName("errors")
    @Expose
    private List<com.ralvabex.mybubblz.models.Error> errors = null;

    public Data getData() {
        return data;
    }

    public List<com.ralvabex.mybubblz.models.Error> getErrors() {
        return errors;
    }

    public class Data {

        @SerializedName("bubbleFeed")
        @Expose
        private BubbleFeed bubbleFeed;

        public BubbleFeed getBubbleFeed() {
            return bubbleFeed;
        }
    }

    public class BubbleFeed {

        /**
         * Null when the edges key is absent, and empty for an empty JSON array. Callers must
         * handle both before iterating.
         */
        @SerializedName("edges")
        @Expose
        private List<Edge<Activity>> edges = null;

        public List<Edge<Activity>> getEdges() {
            return edges;
        }
    }
}
