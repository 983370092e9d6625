/*
 * Holds the reply to completeAccount: data.completeAccount is an object whose user key is parsed
 * into the full models User. That means all of that class's fields, including access_token and
 * client_id, can be filled. errors stays null when the reply has no errors key.
 */
package com.ralvabex.mybubblz.models.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.User;

import java.util.List;

public class CompletePasswordResponse {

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
        @SerializedName("completeAccount")
        private SignInUser completeAccount;

        public SignInUser getCompleteAccount() {
            return completeAccount;
        }
    }

    public class SignInUser {
        @Expose
        @SerializedName("user")
        private User user;

        public User getUser() {
            return user;
        }
    }
}
