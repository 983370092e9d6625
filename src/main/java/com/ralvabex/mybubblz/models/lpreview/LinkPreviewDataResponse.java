/*
 * Maps a link-preview reply: getData().getLinkPreview() yields the LinkPreview from
 * "linkPreviewData", and getErrors() yields the "errors" list beside it. Each stays null when its
 * key is missing.
 */
package com.ralvabex.mybubblz.models.lpreview;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.LinkPreview;

import java.util.List;

public class LinkPreviewDataResponse {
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

        @SerializedName("linkPreviewData")
        @Expose
        private LinkPreview linkPreview = null;

        public LinkPreview getLinkPreview() {
            return linkPreview;
        }

    }
}
