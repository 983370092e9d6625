/*
 * Holds the reply to createBasicUser: data.createBasicUser carries a confirmation_token string,
 * exposed as getConfirmationToken, and errors lists Error entries or stays null when absent. Only
 * that token is mapped, so other keys in the object are dropped on parsing.
 */
package com.ralvabex.mybubblz.models.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class CreateBasicUserResponse {

    @Expose
    @SerializedName("data")
    private Data data;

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
        @SerializedName("createBasicUser")
        private CreateBasicUser createBasicUser;

        public CreateBasicUser getCreateBasicUser() {
            return createBasicUser;
        }
    }

    public class CreateBasicUser {
        @Expose
        @SerializedName("confirmation_token")
        private String confirmationToken;

        public String getConfirmationToken() {
            return confirmationToken;
        }
    }
}
