/*
 * Gson mapping for the reply to a note update, where data.updateNote.note holds the returned Note
 * and errors lists any failures. A reply without a data key leaves getData() null.
 */
package com.ralvabex.mybubblz.models.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.Note;

import java.util.List;

public class UpdateNoteResponse {
    public class UpdateNote {

        @SerializedName("note")
        @Expose
        private Note note;

        public Note getNote() {
            return note;
        }

    }

    public class Data {
        @SerializedName("updateNote")
        @Expose
        private UpdateNote updateNote;

        public UpdateNote getUpdateNote() {
            return updateNote;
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
