/*
 * Response for deleting a blog post. The outcome is read through data.destroyBlogPost.status, with
 * errors listed beside data.
 */
package com.ralvabex.mybubblz.models.bubble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeleteBlogPostResponse {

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

        @SerializedName("destroyBlogPost")
        @Expose
        private DestroyBlogPost destroyBlogPost;

        public DestroyBlogPost getDestroyBlogPost() {
            return destroyBlogPost;
        }
    }

    public class DestroyBlogPost {

        /**
         * A primitive boolean, so a missing status key reads as false, which looks the same as an
         * explicit failure.
         */
        @SerializedName("status")
        @Expose
        private boolean status;

        public boolean getStatus() {
            return status;
        }
    }
}
