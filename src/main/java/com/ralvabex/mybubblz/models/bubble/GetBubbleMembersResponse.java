/*
 * Response for a bubble's members. Here data holds one object of type Bubbles under the key
 * bubble, not a list, and errors sits beside data.
 */
package com.ralvabex.mybubblz.models.bubble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Bubbles;

import java.util.List;

public class GetBubbleMembersResponse {

    @SerializedName("data")
    @Expose
    private Data data;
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

        /**
         * Null when the bubble key is missing, so callers check it before reading members from it.
         */
        @SerializedName("bubble")
        @Expose
        private Bubbles bubble;

        public Bubbles getBubble() {
            return bubble;
        }
    }
}
