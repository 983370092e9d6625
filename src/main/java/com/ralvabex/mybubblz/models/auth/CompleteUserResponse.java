/*
 * Holds the reply to setUserDetails: data.setUserDetails wraps a user object, and errors stays
 * null when absent. The getter for that key is getUserDetails, without the set prefix.
 */
package com.ralvabex.mybubblz.models.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class CompleteUserResponse {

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
        @SerializedName("setUserDetails")
        private SignInUser setUserDetails;

        public SignInUser getUserDetails() {
            return setUserDetails;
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

    /**
     * This nested User, not the models User, receives the user object here. Only client_id and
     * access_token are kept, and Gson drops every other key inside it on parsing.
     */
    public class User {
        @Expose
        @SerializedName("client_id")
        private String clientId;

        @Expose
        @SerializedName("access_token")
        private String accessToken;

        public String getAccessToken() {
            return accessToken;
        }

        public String getClientId() {
            return clientId;
        }
    }
}
