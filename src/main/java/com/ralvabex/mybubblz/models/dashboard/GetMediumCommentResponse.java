/*
 * Maps a reply shaped data.medium, plus an optional errors list, onto objects with Gson. Callers
 * take getData() and then getMedium(), and either step returns null when its JSON key was missing;
 * errors stays null unless the reply carries that key.
 */
package com.ralvabex.mybubblz.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Medium;

import java.util.List;

public class GetMediumCommentResponse {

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

        @SerializedName("medium")
        @Expose
        private Medium medium;

        public Medium getMedium() {
            return medium;
        }

    }

}
