/*
 * Models the reply to editing a comment. Gson fills data and errors from the top-level JSON keys.
 * Callers reach the edited comment through getData().getUpdateComment().getComment(), and each
 * step returns null when its key is missing.
 */
package com.ralvabex.mybubblz.models.dashboard.comment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Comments;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class UpdateCommentResponse {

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

    /**
     * Wraps the object under the "updateComment" key, which holds the edited comment under its own
     * "comment" key.
     */
    public class UpdateComment {
        @SerializedName("comment")
        @Expose
        private Comments comment;

        public Comments getComment() {
            return comment;
        }
    }

    public class Data {
        @SerializedName("updateComment")
        @Expose
        private UpdateCommentResponse.UpdateComment updateComment;

        public UpdateCommentResponse.UpdateComment getUpdateComment() {
            return updateComment;
        }
    }
}
