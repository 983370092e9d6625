/*
 * Holds a reply that carries one Medium under data.medium, plus errors, which stays null when the
 * reply has no errors key. getData() can be null, so check it before calling getMedium().
 */
package com.ralvabex.mybubblz.models.album;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.Medium;

import java.util.List;

public class GetMediumResponse {

    @Expose
    @SerializedName("data")
    private Data data;

    @Expose
    @SerializedName("errors")
    private List<Error> errors = null;

    public Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public class Data {
        @Expose
        @SerializedName("medium")
        private Medium medium;

        public Medium getMedium() { return medium; }

    }
}
