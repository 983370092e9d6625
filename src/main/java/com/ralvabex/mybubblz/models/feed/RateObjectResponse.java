/*
 * Maps the JSON reply to a rating call through Gson. The field data.rateObject.object is parsed
 * into a Rating, and errors lists any failures returned with it.
 */
package com.ralvabex.mybubblz.models.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.Rating;

import java.util.List;

public class RateObjectResponse {
    public class RateObject {
        /**
         * The JSON key is object, and the Java side exposes it under the name rating through
         * getRating, so renaming either side breaks the mapping.
         */
        @SerializedName("object")
        @Expose
        private Rating rating;

        public Rating getRating() {
            return rating;
        }

    }

    public class Data {

        @SerializedName("rateObject")
        @Expose
        private RateObject rateObject;

        public RateObject getRateObject() {
            return rateObject;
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
