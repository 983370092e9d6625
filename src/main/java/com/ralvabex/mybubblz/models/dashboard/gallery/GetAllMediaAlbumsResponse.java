/*
 * Models the reply that lists all media of a gallery together with its album. Gson fills data and
 * errors from the top-level keys, and callers reach the album, the media edges and the unviewed
 * count through getData().getMyGalleryAllMedia(). That middle object is null when the reply lacks
 * "myGalleryAllMedia".
 */
package com.ralvabex.mybubblz.models.dashboard.gallery;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Album;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.Medium;

import java.util.List;

public class GetAllMediaAlbumsResponse {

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


    public class MyGalleryAllMedia {
        @SerializedName("album")
        @Expose
        private Album album;

        @SerializedName("unviewed_media_count")
        @Expose
        private int unviewedMediaCount;

        @SerializedName("edges")
        @Expose
        private List<Edge<Medium>> edges = null;

        public Album getAlbum() {
            return album;
        }

        public List<Edge<Medium>> getEdges() {
            return edges;
        }

        public int getUnviewedMediaCount() {
            return unviewedMediaCount;
        }
    }

    public class Data {
        @SerializedName("myGalleryAllMedia")
        @Expose
        private GetAllMediaAlbumsResponse.MyGalleryAllMedia myGalleryAllMedia;

        public GetAllMediaAlbumsResponse.MyGalleryAllMedia getMyGalleryAllMedia() {
            return myGalleryAllMedia;
        }
    }
}
