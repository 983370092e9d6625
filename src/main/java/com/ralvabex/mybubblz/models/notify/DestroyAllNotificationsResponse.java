/*
 * Maps the reply to clearing all notifications. Unlike the other responses it also has setters for
 * data and errors, so callers can build or replace a response in code.
 */
package com.ralvabex.mybubblz.models.notify;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class DestroyAllNotificationsResponse {

    @SerializedName("data")
    @Expose
    private DestroyAllNotificationsResponse.Data data;
    @SerializedName("errors")
    @Expose
    private List<Error> errors ;

    public DestroyAllNotificationsResponse.Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public void setData(DestroyAllNotificationsResponse.Data data) {
        this.data = data;
    }

    public void setErrors(List<Error> errors) {
        this.errors = errors;
    }

    public class Data {

        /**
         * The int comes from a "data" key nested inside the outer "data" object, not from an "id"
         * key; if that key is absent it stays 0.
         */
        @SerializedName("data")
        @Expose
        private int id;


        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }

}
