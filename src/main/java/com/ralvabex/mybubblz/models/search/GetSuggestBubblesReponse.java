/*
 * Maps, through Gson annotations, the response to a bubble suggestion query, shaped like the
 * search response: data holds suggestBubbles, whose edges list carries one Bubbles per suggestion,
 * and errors lists any returned errors.
 */
package com.ralvabex.mybubblz.models.search;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class GetSuggestBubblesReponse {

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

        @SerializedName("suggestBubbles")
        @Expose
        private SuggestBubbles suggestBubbles;

        public SuggestBubbles getSuggestBubbles() {
            return suggestBubbles;
        }

    }

    public class SuggestBubbles {

        /**
         * Stays null, not an empty list, when the edges key is missing from the JSON.
         */
        @SerializedName("edges")
        @Expose
        private List<Edge<Bubbles>> edges = null;

        public List<Edge<Bubbles>> getEdges() {
            return edges;
        }

    }
}
