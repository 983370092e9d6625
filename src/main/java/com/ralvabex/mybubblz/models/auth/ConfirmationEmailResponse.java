/*
 * Holds the reply to sendConfirmationEmail: data.sendConfirmationEmail is an object whose only
 * mapped key is email, read through getEmail. errors lists Error entries and stays null when the
 * reply has no errors key. Any other keys inside the object are ignored by Gson.
 */
package com.ralvabex.mybubblz.models.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class ConfirmationEmailResponse {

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
        @SerializedName("sendConfirmationEmail")
        private SendConfirmationEmail sendConfirmationEmail;

        public SendConfirmationEmail getSendConfirmationEmail() {
            return sendConfirmationEmail;
        }
    }

    public class SendConfirmationEmail {
        @Expose
        @SerializedName("email")
        private String email;

        public String getEmail() {
            return email;
        }
    }
}
