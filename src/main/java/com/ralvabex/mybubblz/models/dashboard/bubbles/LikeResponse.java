/*
 * Maps a reply that may carry createLike or destroyLike under data, each with a Like under the key
 * object, plus an optional errors list, through Gson. The two wrapper types are built the same
 * way, so a caller can see which one the reply held by checking which getter on Data returns
 * non-null.
 */
package com.ralvabex.mybubblz.models.dashboard.bubbles;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Like;

import java.util.List;

public class LikeResponse {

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

        @SerializedName("createLike")
        @Expose
        private CreateLike createLike;

        /**
         * Kept beside createLike so one Data class serves both replies; whichever key the JSON
         * lacks stays null.
         */
        @SerializedName("destroyLike")
        @Expose
        private DestroyLike destroyLike;

        public CreateLike getCreateLike() {
            return createLike;
        }

        public DestroyLike getDestroyLike() {
            return destroyLike;
        }

    }

    public class CreateLike {
        @SerializedName("object")
        @Expose
        private Like like;

        public Like getLike() {
            return like;
        }
    }

    public class DestroyLike {
        @SerializedName("object")
        @Expose
        private Like like;

        public Like getLike() {
            return like;
        }
    }
}
