/*
 * Response for updating a blog post. The updated post sits at data.updateBlogPost.post, with
 * errors beside data; callers null-check each level.
 */
package com.ralvabex.mybubblz.models.bubble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Post;

import java.util.List;

public class UpdateBlogPostResponse {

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

        @SerializedName("updateBlogPost")
        @Expose
        private UpdateBlogPost updateBlogPost;

        public UpdateBlogPost getUpdateBlogPost() {
            return updateBlogPost;
        }
    }

    public class UpdateBlogPost {

        /**
         * Null when the post key is missing, for example when errors were returned instead.
         */
        @SerializedName("post")
        @Expose
        private Post post;

        public Post getPost() {
            return post;
        }
    }
}
