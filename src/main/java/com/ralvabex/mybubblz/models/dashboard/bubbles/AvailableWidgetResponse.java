/*
 * Maps a reply shaped data.availableWidgets, a list of strings, plus an optional errors list, onto
 * objects with Gson. getData().getAvailableWidgets() yields null rather than an empty list when
 * the key is absent, so callers should check for null before iterating.
 */
package com.ralvabex.mybubblz.models.dashboard.bubbles;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AvailableWidgetResponse {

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

        @SerializedName("availableWidgets")
        @Expose
        private List<String> availableWidgets = null;

        public List<String> getAvailableWidgets() {
            return availableWidgets;
        }
    }

}
