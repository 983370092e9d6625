/*
 * Gson target for the reply to a complaint-creating call. The field data.createComplaint.status
 * carries the outcome as a boolean, and errors lists any failures returned beside it.
 */
package com.ralvabex.mybubblz.models.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class ComplaintPostResponse {
    public class CreateComplaint {
        @SerializedName("status")
        @Expose
        private boolean status;

        public boolean getStatus() {
            return status;
        }
    }

    public class Data {
        @SerializedName("createComplaint")
        @Expose
        private CreateComplaint createComplaint = null;

        public CreateComplaint getCreateComplaint() {
            return createComplaint;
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
