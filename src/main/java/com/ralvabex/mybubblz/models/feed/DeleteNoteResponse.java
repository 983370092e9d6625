/*
 * Wraps the reply to deleting a note. The outcome is exposed as data.destroyNote.status alongside
 * the top-level errors list, and both are filled by Gson from the annotated keys.
 */
package com.ralvabex.mybubblz.models.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class DeleteNoteResponse {
    public class Data {
        @SerializedName("destroyNote")
        @Expose
        private DestroyNote destroyNote;

        public DestroyNote getDestroyNote() {
            return destroyNote;
        }

    }

    public class DestroyNote {

        @SerializedName("status")
        @Expose
        private boolean status;

        public boolean getStatus() {
            return status;
        }

    }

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
}
