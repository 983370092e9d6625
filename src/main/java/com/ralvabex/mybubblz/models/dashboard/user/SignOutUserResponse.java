/*
 * Maps the JSON reply of a sign-out call through Gson, nested as data, then signOutUser, then
 * user. Reading the user takes getData().getSignOutUser().getUser(). Any link in that chain stays
 * null when its key is absent from the JSON, so check each one before the next call.
 */
package com.ralvabex.mybubblz.models.dashboard.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.User;

import java.util.List;

public class SignOutUserResponse {


    public class SignInUser {
        @SerializedName("user")
        @Expose
        private User user;

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }
    }

    public class Data {
        @SerializedName("signOutUser")
        @Expose
        private SignInUser signOutUser;

        public SignInUser getSignOutUser() {
            return signOutUser;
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
