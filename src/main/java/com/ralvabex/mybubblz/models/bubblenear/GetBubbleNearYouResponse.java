/*
 * Maps the JSON reply listing bubbles near the user: "data" holds "interesting_bubbles", whose
 * "edges" array becomes a list of Edge<Bubbles>, and "errors" lists any reported errors. Callers
 * go getData(), then getInterestingBubbles(), then getEdges(), null-checking each level.
 */
package com.ralvabex.mybubblz.models.bubblenear;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;

import java.util.List;

public class GetBubbleNearYouResponse {

    @SerializedName("data")
    @Expose
    private GetBubbleNearYouResponse.Data data;

    @SerializedName("errors")
    @Expose
    private List<com.ralvabex.mybubblz.models.Error> errors = null;

    public Data getData() {
        return data;
    }

    public List<com.ralvabex.mybubblz.models.Error> getErrors() {
        return errors;
    }

    public class InterestingBubbles {

        /**
         * Gson takes the element type from this field's generic declaration, so each array entry
         * is built as an Edge of Bubbles.
         */
        @SerializedName("edges")
        @Expose
        private List<Edge<Bubbles>> edges = null;

        public List<Edge<Bubbles>> getEdges() {
            return edges;
        }
    }

    public class Data {

        @SerializedName("interesting_bubbles")
        @Expose
        private InterestingBubbles interestingBubbles;

        public InterestingBubbles getInterestingBubbles() {
            return interestingBubbles;
        }
    }
}
