/*
 * Holds the reply to a reset-code check: data.checkResetPasswordCode is a single string rather
 * than an object, and errors lists Error entries, or stays null when absent.
 */
package com.ralvabex.mybubblz.models.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class CheckResetPasswordCodeResponse {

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
        /**
         * Read as a raw string; nothing here interprets its value.
         */
        @Expose
        @SerializedName("checkResetPasswordCode")
        private String checkResetPasswordCode;

        public String getCheckResetPasswordCode() {
            return checkResetPasswordCode;
        }
    }
}
