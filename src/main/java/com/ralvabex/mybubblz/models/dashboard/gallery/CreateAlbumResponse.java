/*
 * Models the reply to creating an album. Gson fills data and errors from the top-level JSON keys.
 * The new album is read as getData().getCreateAlbum().getAlbum(), and each step returns null if
 * its key is missing, so check errors or data before going deeper.
 */
package com.ralvabex.mybubblz.models.dashboard.gallery;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Album;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class CreateAlbumResponse {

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

    public class CreateAlbum {
        @SerializedName("album")
        @Expose
        private Album album;
        public Album getAlbum() {
            return album;
        }
    }

    public class Data {
        @SerializedName("createAlbum")
        @Expose
        private CreateAlbum createAlbum;

        public CreateAlbum getCreateAlbum() {
            return createAlbum;
        }
    }
}
