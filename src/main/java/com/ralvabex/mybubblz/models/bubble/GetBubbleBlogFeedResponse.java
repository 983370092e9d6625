/*
 * Response for a blog feed page: data.postsFromBlog holds the activity edges and the unread count,
 * and errors sits beside data. Each nested level can be null, so callers check data, then
 * postsFromBlog, before reading the edges or the count.
 */
package com.ralvabex.mybubblz.models.bubble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Edge;

import java.util.List;

public class GetBubbleBlogFeedResponse {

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

        @SerializedName("postsFromBlog")
        @Expose
        private PostsFromBlog postsFromBlog;

        public PostsFromBlog getPostsFromBlog() {
            return postsFromBlog;
        }
    }

    public class PostsFromBlog {

        /**
         * Each element is an Edge wrapping an Activity. The list is null when the key is missing,
         * so callers must tell null apart from an empty feed.
         */
        @SerializedName("edges")
        @Expose
        private List<Edge<Activity>> edges = null;
        /**
         * A primitive int, so a missing unread_activities_count reads as 0, the same as a feed
         * with nothing unread.
         */
        @SerializedName("unread_activities_count")
        @Expose
        private int unreadActivitiesCount;

        public List<Edge<Activity>> getEdges() {
            return edges;
        }

        public int getUnreadActivitiesCount() {
            return unreadActivitiesCount;
        }
    }
}
