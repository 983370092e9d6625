/*
 * Maps a reply listing gallery albums, reached through getData, getUserGalleryAlbums and getEdges,
 * with each Album wrapped in an Edge.
 */
package com.ralvabex.mybubblz.models.friend;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Album;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class GetFriendAlbumsResponse {
    @SerializedName("data")
    @Expose
    private Data data;
    /**
     * Read independently of data; either one may be null, so callers check each.
     */
    @SerializedName("errors")
    @Expose
    private List<Error> errors = null;

    public List<Error> getErrors() {
        return errors;
    }

    public GetFriendAlbumsResponse.Data getData() {
        return data;
    }


    public class UserGalleryAlbums {

        @SerializedName("edges")
        @Expose
        private List<Edge<Album>> edges = null;

        public List<Edge<Album>> getEdges() {
            return edges;
        }

    }

    public class Data {

        /**
         * Unlike the snake_case keys elsewhere, this key is camelCase and must match the JSON key
         * exactly.
         */
        @SerializedName("userGalleryAlbums")
        @Expose
        private UserGalleryAlbums userGalleryAlbums;

        public UserGalleryAlbums getUserGalleryAlbums() {
            return userGalleryAlbums;
        }

    }

}
