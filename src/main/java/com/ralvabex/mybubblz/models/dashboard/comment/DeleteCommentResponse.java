/*
 * Models the reply to a comment deletion. Gson fills data and errors from the top-level JSON keys,
 * and callers read the outcome as getData().getDestroyComment().getStatus(). Either data or the
 * nested destroyComment can be null when the reply lacks that key, so check before going deeper.
 */
package com.ralvabex.mybubblz.models.dashboard.comment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class DeleteCommentResponse {

    @SerializedName("data")
    @Expose
    private DeleteCommentResponse.Data data;

    @SerializedName("errors")
    @Expose
    private List<Error> errors = null;


    public DeleteCommentResponse.Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public class DestroyComment {
        @SerializedName("status")
        @Expose
        private boolean status;

        public boolean getStatus() {
            return status;
        }
    }

    public class Data {
        @SerializedName("destroyComment")
        @Expose
        private DeleteCommentResponse.DestroyComment destroyComment;

        public DeleteCommentResponse.DestroyComment getDestroyComment() {
            return destroyComment;
        }
    }
}
