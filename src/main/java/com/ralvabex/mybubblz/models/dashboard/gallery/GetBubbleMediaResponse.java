/*
 * Models the reply listing the media of a gallery. Gson fills data and errors from the top-level
 * JSON keys. Callers read the items as getData().getMediaFromGallery().getEdges(), each Edge
 * wrapping one Medium. Any step can be null when its key is missing, so check errors or data
 * first.
 */
package com.ralvabex.mybubblz.models.dashboard.gallery;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.Medium;

import java.util.List;

public class GetBubbleMediaResponse {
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

    public class MediaFromGallery {
        @SerializedName("edges")
        @Expose
        private List<Edge<Medium>> edges = null;

        public List<Edge<Medium>> getEdges() {
            return edges;
        }
    }

    public class Data {
        @SerializedName("mediaFromGallery")
        @Expose
        private MediaFromGallery mediaFromGallery;

        public MediaFromGallery getMediaFromGallery() {
            return mediaFromGallery;
        }
    }
}
