/*
 * Models the reply listing the albums of the user's gallery. Gson fills data and errors from the
 * top-level JSON keys. Callers read the albums as getData().getMyGalleryAlbums().getEdges(), each
 * Edge wrapping one Album.
 */
package com.ralvabex.mybubblz.models.dashboard.gallery;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Album;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class GetDashboardAlbumsResponse {

    @SerializedName("data")
    @Expose
    private GetDashboardAlbumsResponse.Data data;

    @SerializedName("errors")
    @Expose
    private List<Error> errors = null;


    public List<Error> getErrors() {
        return errors;
    }

    public Data getData() {
        return data;
    }

    public class MyGalleryAlbums {
        @SerializedName("edges")
        @Expose
        private List<Edge<Album>> edges = null;

        public List<Edge<Album>> getEdges() {
            return edges;
        }
    }

    public class Data {
        @SerializedName("myGalleryAlbums")
        @Expose
        private GetDashboardAlbumsResponse.MyGalleryAlbums myGalleryAlbums;

        public GetDashboardAlbumsResponse.MyGalleryAlbums getMyGalleryAlbums() {
            return myGalleryAlbums;
        }
    }
}
