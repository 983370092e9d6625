/*
 * Response for creating a blog post. The created activity sits at data.createBlogPost.activity and
 * errors sits beside data, so reaching the activity takes a null check at each level.
 */
package com.ralvabex.mybubblz.models.bubble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Activity;

import java.util.List;

public class CreateNewBlogPostResponse {

    @SerializedName("data")
    @Expose
    private Data data;
    /**
     * Null when the server sends no errors key; an empty array yields an empty list instead.
     */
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

        @SerializedName("createBlogPost")
        @Expose
        private CreateBlogPost createBlogPost;

        public CreateBlogPost getCreateBlogPost() {
            return createBlogPost;
        }
    }

    /**
     * Declared next to Data rather than inside it, yet Data's createBlogPost field uses this type.
     */
    public class CreateBlogPost {

        @SerializedName("activity")
        @Expose
        private Activity activity;

        public Activity getActivity() {
            return activity;
        }
    }
}
