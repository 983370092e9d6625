/*
 * Response listing gallery albums. The albums come through data.galleryWidgetAlbums.edges as a
 * list of Edge<Album>, with errors beside data.
 */
package com.ralvabex.mybubblz.models.bubble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Album;
import com.ralvabex.mybubblz.models.Edge;

import java.util.List;

public class GetBubbleAlbumsResponse {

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

        @SerializedName("galleryWidgetAlbums")
        @Expose
        private GalleryWidgetAlbums galleryWidgetAlbums;

        public GalleryWidgetAlbums getGalleryWidgetAlbums() {
            return galleryWidgetAlbums;
        }
    }

    public class GalleryWidgetAlbums {

        /**
         * Gson reads the generic type from the field declaration, so each element becomes an Edge
         * holding an Album. The list is null if the key is missing, and empty if the JSON array is
         * empty.
         */
        @SerializedName("edges")
        @Expose
        private List<Edge<Album>> edges = null;

        public List<Edge<Album>> getEdges() {
            return edges;
        }
    }
}
