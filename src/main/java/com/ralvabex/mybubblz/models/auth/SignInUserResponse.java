/*
 * Holds the reply to signInUser: data.signInUser wraps a user key parsed into the full models
 * User, which carries access_token and client_id along with the profile. errors stays null when
 * absent.
 */
package com.ralvabex.mybubblz.models.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.User;

import java.util.List;

public class SignInUserResponse {

    @Expose
    @SerializedName("data")
    private Data data;

    @Expose
    @SerializedName("errors")
    private List<Error> errors = null;

    public Data getData() {
        return data;
    }
    public List<Error> getErrors() {
        return errors;
    }

    public class Data {
        @Expose
        @SerializedName("signInUser")
        private SignInUser signInUser;

        public SignInUser getSignInUser() {
            return signInUser;
        }

    }

    public class SignInUser {
        @Expose
        @SerializedName("user")
        private User user;

        public User getUser() {
            return user;
        }

        /**
         * Only setter in the chain; it replaces the parsed User on this wrapper and leaves data
         * and errors as they are.
         */
        public void setUser(User user) {
            this.user = user;
        }
    }
}
