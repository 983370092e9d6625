/*
 * Holds the Gson-mapped reply to a current-user query: a data object wrapping currentUser, next to
 * an optional errors list. Callers read getData().getCurrentUser() for the user and getErrors()
 * for any failures.
 */
package com.ralvabex.mybubblz.models.dashboard.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.User;

import java.util.List;

public class CurrentUserResponse {
    public class Data {

        @SerializedName("currentUser")
        @Expose
        private User currentUser;

        public User getCurrentUser() {
            return currentUser;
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
