/*
 * Maps the JSON reply to a comment-creation request: a "data" object whose "createComment" entry
 * wraps the new comment, beside an "errors" list. Callers reach the comment through getData,
 * getCreateComment and getComment in turn.
 */
package com.ralvabex.mybubblz.models.dashboard.comment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Comments;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class CreateCommentResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    @SerializedName("errors")
    @Expose
    private List<Error> errors = null;


    public Data getData() {
        return data;
    }

    /**
     * Returns null when the reply has no "errors" key, because Gson then leaves the field at its
     * null initial value.
     */
    public List<Error> getErrors() {
        return errors;
    }

    public class CreateComment {
        @SerializedName("comment")
        @Expose
        private Comments comment;

        public Comments getComment() {
            return comment;
        }
    }

    public class Data {
        @SerializedName("createComment")
        @Expose
        private CreateComment createComment;

        public CreateComment getCreateComment() {
            return createComment;
        }
    }
}
