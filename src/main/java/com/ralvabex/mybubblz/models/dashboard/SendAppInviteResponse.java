/*
 * Maps a reply shaped data.sendUserInvitation.status, plus an optional errors list, onto nested
 * objects with Gson. Callers read getData(), then getSendInvitation(), then getStatus().
 */
package com.ralvabex.mybubblz.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SendAppInviteResponse {

    @SerializedName("data")
    @Expose
    private Data data;
    @SerializedName("errors")
    @Expose
    private List<com.ralvabex.mybubblz.models.Error> errors = null;

    public Data getData() {
        return data;
    }

    public List<com.ralvabex.mybubblz.models.Error> getErrors() {
        return errors;
    }

    public class Data {

        /**
         * The key is sendUserInvitation, but the field and getter use sendInvitation; the
         * annotation, not the name, ties the field to the JSON.
         */
        @SerializedName("sendUserInvitation")
        @Expose
        private SendUserInvitation sendInvitation;

        public SendUserInvitation getSendInvitation() {
            return sendInvitation;
        }

    }

    public class SendUserInvitation {

        @SerializedName("status")
        @Expose
        private boolean status;

        public boolean getStatus() {
            return status;
        }

    }
}
