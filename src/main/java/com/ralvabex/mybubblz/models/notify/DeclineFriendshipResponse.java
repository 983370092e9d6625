/*
 * Maps the reply to declining a friendship: "data" holds "declineFriendship", whose boolean
 * "status" is read through getData().getDeclineFriendship().getStatus().
 */
package com.ralvabex.mybubblz.models.notify;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class DeclineFriendshipResponse {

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
    public class DeclineFriendship {

        /**
         * Defaults to false when the key is absent.
         */
        @SerializedName("status")
        @Expose
        private boolean status;

        public boolean getStatus() {
            return status;
        }

    }
    public class Data {

        /**
         * Stays null when the key is missing, so check it before calling getStatus.
         */
        @SerializedName("declineFriendship")
        @Expose
        private DeclineFriendship declineFriendship = null;

        public DeclineFriendship getDeclineFriendship() {
            return declineFriendship;
        }

    }

}
