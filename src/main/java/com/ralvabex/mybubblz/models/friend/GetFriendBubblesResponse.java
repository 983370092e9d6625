/*
 * Parses a JSON reply whose data.user object becomes a User, alongside a list of errors; Gson
 * fills both by their SerializedName keys.
 */
package com.ralvabex.mybubblz.models.friend;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.User;

import java.util.List;

public class GetFriendBubblesResponse {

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

    /**
     * getUser returns null if the reply's data has no user key.
     */
    public class Data {

        @SerializedName("user")
        @Expose
        private User user;

        public User getUser() {
            return user;
        }

    }

}
