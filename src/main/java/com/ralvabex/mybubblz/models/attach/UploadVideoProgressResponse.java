/*
 * Holds an upload-progress reply. data carries a videoUploadingProgress object that Gson maps to
 * UploadVideoProgress, with an int progress, a state string and a Medium. errors stays null when
 * the reply has no errors key.
 */
package com.ralvabex.mybubblz.models.attach;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.Medium;

import java.util.List;

public class UploadVideoProgressResponse {
    @Expose
    @SerializedName("data")
    private Data data;

    @Expose
    @SerializedName("errors")
    private List<Error> errors = null;

    public Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public class Data {
        @Expose
        @SerializedName("videoUploadingProgress")
        private UploadVideoProgress uploadVideoProgress;

        public UploadVideoProgress getUploadVideoProgress() {
            return uploadVideoProgress;
        }


    }

    public class UploadVideoProgress {

        /**
         * Plain int copied from the JSON; no range is checked here, and it reads 0 when the key is
         * absent.
         */
        @Expose
        @SerializedName("progress")
        private int progress;

        @Expose
        @SerializedName("state")
        private String state;

        /**
         * Null when the progress object in the reply has no medium key.
         */
        @Expose
        @SerializedName("medium")
        private Medium medium;

        public int getProgress() {
            return progress;
        }

        public String getState() {
            return state;
        }

        public Medium getMedium() {
            return medium;
        }

    }
}
