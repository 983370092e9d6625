/*
 * Holds the reply to resetPasswordRequest: data.resetPasswordRequest is an object whose login
 * string is its only mapped key, and errors stays null when the reply has none. Check data and the
 * inner object for null before reading getLogin, since each getter returns the raw field.
 */
package com.ralvabex.mybubblz.models.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class ResetPasswordResponse {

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
        @SerializedName("resetPasswordRequest")
        private ResetPasswordRequest resetPasswordRequest;

        public ResetPasswordRequest getResetPasswordRequest() {
            return resetPasswordRequest;
        }
    }

    public class ResetPasswordRequest {
        @Expose
        @SerializedName("login")
        private String login;

        public String getLogin() {
            return login;
        }
    }
}
