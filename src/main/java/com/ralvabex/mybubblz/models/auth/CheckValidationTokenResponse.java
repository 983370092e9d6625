/*
 * Envelope for a confirmation-token check response: a data object holding a checkConfirmationToken
 * string, plus an errors list.
 */
package com.ralvabex.mybubblz.models.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class CheckValidationTokenResponse {

    @Expose
    @SerializedName("data")
    private Data data;

    /**
     * Null when the errors key is absent. Callers must null-check both data and errors, since
     * either may be missing.
     */
    @Expose
    @SerializedName("errors")
    private List<Error> errors = null;

    public Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }

    /**
     * An inner, non-static class, so creating one in code needs an outer instance, as in
     * response.new Data().
     */
    public class Data {
        @Expose
        @SerializedName("checkConfirmationToken")
        private String checkConfirmationToken;

        public String getCheckConfirmationToken() {
            return checkConfirmationToken;
        }
    }
}
