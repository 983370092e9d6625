/*
 * Models the reply to an application-rating update as a "data" object plus an "errors" list.
 * Callers reach the rating through getData().getUpdateApplicationRating().getApplicationRating().
 * Each step of that chain is null when its JSON key is absent, so every level needs a null check.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UpdateApplicationRatingResponse {

    @Expose
    @SerializedName("data")
    private Data data;
    /**
     * This field starts null and stays null when the reply carries no "errors" key. Callers must
     * test for null, not for an empty list, before iterating.
     */
    @Expose
    @SerializedName("errors")
    private List<Error> errors = null;

    public List<Error> getErrors() {
        return errors;
    }

    public Data getData() {
        return data;
    }

    public class Data {
        @Expose
        @SerializedName("updateApplicationRating")
        private UpdateApplicationRating updateApplicationRating;

        public UpdateApplicationRating getUpdateApplicationRating() {
            return updateApplicationRating;
        }

        public class UpdateApplicationRating {
            @Expose
            @SerializedName("application_rating")
            private ApplicationRating applicationRating;

            public ApplicationRating getApplicationRating() {
                return  applicationRating;
            }

            /**
             * The fields map the snake_case JSON keys onto camelCase names.
             */
            public class ApplicationRating {
                @Expose
                @SerializedName("id")
                private String id;

                /**
                 * When its key is missing, lastState defaults to false and count defaults to 0.
                 * These defaults look the same as real values, so a missing key cannot be told
                 * apart from a genuine false or 0.
                 */
                @Expose
                @SerializedName("last_state")
                private boolean lastState;

                @Expose
                @SerializedName("count")
                private int count;

                /**
                 * The created_at, updated_at and demonstrated_at timestamps are kept as the raw
                 * strings from the JSON, and no code here parses them.
                 */
                @Expose
                @SerializedName("created_at")
                private String createdAt;

                @Expose
                @SerializedName("updated_at")
                private String updatedAt;

                @Expose
                @SerializedName("demonstrated_at")
                private String demonstratedAt;

                public String getId() {
                    return id;
                }

                public boolean isLastState() {
                    return lastState;
                }

                public int getCount() {
                    return count;
                }

                public String getCreatedAt() {
                    return createdAt;
                }

                public String getUpdatedAt() {
                    return updatedAt;
                }

                public String getDemonstratedAt() {
                    return demonstratedAt;
                }

                /**
                 * The setters change only this local object, and nothing in this class sends the
                 * changed values anywhere.
                 */
                public void setId(String id) {
                    this.id = id;
                }

                public void setLastState(boolean lastState) {
                    this.lastState = lastState;
                }

                public void setCount(int count) {
                    this.count = count;
                }

                public void setCreatedAt(String createdAt) {
                    this.createdAt = createdAt;
                }

                public void setUpdatedAt(String updatedAt) {
                    this.updatedAt = updatedAt;
                }

                public void setDemonstratedAt(String demonstratedAt) {
                    this.demonstratedAt = demonstratedAt;
                }
            }
        }
    }


}
