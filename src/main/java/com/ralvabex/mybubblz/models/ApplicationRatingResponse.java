/*
 * Gson-mapped envelope with a data object and an errors list. The data object wraps one
 * MyApplicationRating record, which holds an id, a user id, a last-state flag, a count and two
 * timestamps. Reading the record goes through getData().getMyApplicationRating(). Both the data
 * object and the record can be null, depending on which keys the JSON carries.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ApplicationRatingResponse {

    @SerializedName("data")
    @Expose
    private Data data;
    /**
     * Initialized to null and left null when the JSON has no "errors" key, so a null list and an
     * empty list both mean no errors were given.
     */
    @SerializedName("errors")
    @Expose
    private List<Error> errors = null;

    public Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public class Data {

        @SerializedName("myApplicationRating")
        @Expose
        private MyApplicationRating myApplicationRating;

        public MyApplicationRating getMyApplicationRating() {
            return myApplicationRating;
        }
        /**
         * Unlike the outer classes, this record has setters for every field, so the client can
         * build or adjust it locally.
         */
        public class MyApplicationRating {

            @SerializedName("id")
            @Expose
            private int id;
            @SerializedName("user_id")
            @Expose
            private int userId;
            /**
             * A primitive, so it reads false when the key is missing.
             */
            @SerializedName("last_state")
            @Expose
            private boolean lastState;
            @SerializedName("count")
            @Expose
            private int count;
            /**
             * The field and getter names keep the snake_case of the JSON keys, unlike the
             * camelCase fields above.
             */
            @SerializedName("created_at")
            @Expose
            private String created_at;
            @SerializedName("updated_at")
            @Expose
            private String updated_at;

            public int getId() {
                return id;
            }

            public int getUserId() {
                return userId;
            }

            public boolean isLastState() {
                return lastState;
            }

            public int getCount() {
                return count;
            }

            public String getCreated_at() {
                return created_at;
            }

            public String getUpdated_at() {
                return updated_at;
            }

            public void setId(int id) {
                this.id = id;
            }

            public void setUserId(int userId) {
                this.userId = userId;
            }

            public void setLastState(boolean lastState) {
                this.lastState = lastState;
            }

            public void setCount(int count) {
                this.count = count;
            }

            public void setCreated_at(String created_at) {
                this.created_at = created_at;
            }

            public void setUpdated_at(String updated_at) {
                this.updated_at = updated_at;
            }
        }
    }
}
