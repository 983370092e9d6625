/*
 * Maps a friends-feed reply. The top-level "data" object holds "user_feed", whose "edges" list
 * wraps each Activity in an Edge, and "errors" sits beside "data". Callers walk getData,
 * getFriendsFeed and then getEdges, and any step can return null when its key is missing.
 */
package com.ralvabex.mybubblz.models.friend;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class FriendsFeedResponse {

    @SerializedName("data")
    @Expose
    private Data data;
    @SerializedName("errors")
    @Expose
    private List<Error> errors = null;

    public Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public class Data {

        @SerializedName("user_feed")
        @Expose
        private FriendsFeed friendsFeed;

        public FriendsFeed getFriendsFeed() {
            return friendsFeed;
        }

    }

    public class FriendsFeed {

        @SerializedName("edges")
        @Expose
        private List<Edge<Activity>> edges = null;

        public List<Edge<Activity>> getEdges() {
            return edges;
        }



    }
}
