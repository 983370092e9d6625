/*
 * Maps a feed reply shaped data.my_feed.edges, plus an optional errors list, onto nested objects
 * with Gson. Each entry is an Edge wrapping an Activity, so callers walk getData(),
 * getMyFeedMobile() and getEdges(), and then unwrap each edge.
 */
package com.ralvabex.mybubblz.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Edge;

import java.util.List;

public class GetMobileFeedResponse {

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

    public class MyFeedMobile {

        @SerializedName("edges")
        @Expose
        private List<Edge<Activity>> edges = null;

        public List<Edge<Activity>> getEdges() {
            return edges;
        }

    }

    public class Data {

        /**
         * The JSON key is my_feed while the Java name is myFeedMobile; renaming the field does no
         * harm, but the key must keep matching the reply.
         */
        @SerializedName("my_feed")
        @Expose
        private MyFeedMobile myFeedMobile;

        public MyFeedMobile getMyFeedMobile() {
            return myFeedMobile;
        }

    }
}
