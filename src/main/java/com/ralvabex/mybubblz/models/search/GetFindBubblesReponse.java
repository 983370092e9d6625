/*
 * Maps, through Gson annotations, the response to a bubble search: data holds the findBubbles
 * object, whose edges list carries one Bubbles per result, and errors lists any errors returned
 * with it.
 */
package com.ralvabex.mybubblz.models.search;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class GetFindBubblesReponse {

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

        /**
         * This key is camelCase, unlike the snake_case keys elsewhere, and must match the JSON
         * exactly for Gson to fill the field.
         */
        @SerializedName("findBubbles")
        @Expose
        private FindBubbles findBubbles;

        public FindBubbles getFindBubbles() {
            return findBubbles;
        }

    }

    public class FindBubbles {

        @SerializedName("edges")
        @Expose
        private List<Edge<Bubbles>> edges = null;

        public List<Edge<Bubbles>> getEdges() {
            return edges;
        }

    }

}
