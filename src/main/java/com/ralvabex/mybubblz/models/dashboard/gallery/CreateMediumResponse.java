/*
 * Models the reply to uploading media into a gallery. Gson fills data and errors from the
 * top-level JSON keys, and callers reach the uploaded items through
 * getData().getCreateMedium().getMedium(). Each step is null when its key is absent.
 */
package com.ralvabex.mybubblz.models.dashboard.gallery;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.Medium;

import java.util.List;

public class CreateMediumResponse {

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

    public class CreateMedium {
        /**
         * The JSON key is "media", a list, even though the field and getter say medium.
         */
        @SerializedName("media")
        @Expose
        private List<Medium> medium;

        public List<Medium> getMedium() {
            return medium;
        }
    }

    public class Data {
        /**
         * The JSON key is "uploadMediaToGallery", not createMedium; renaming the field leaves the
         * mapping intact only while this annotation stays.
         */
        @SerializedName("uploadMediaToGallery")
        @Expose
        private CreateMedium createMedium;

        public CreateMedium getCreateMedium() {
            return createMedium;
        }
    }
}
