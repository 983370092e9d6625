/*
 * Maps the JSON reply to adding a widget to a bubble: "data" leads through "addWidget" to a
 * boolean status, and "errors" lists any reported errors. Callers go getData(), then
 * getAddWidget(), then getStatus(), null-checking the first two levels.
 */
package com.ralvabex.mybubblz.models.bubble.manage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AddBubbleWidgetResponse {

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

    public class AddWidget {

        /**
         * As a primitive, a missing "status" key reads as false, the same as an explicit false.
         */
        @SerializedName("status")
        @Expose
        private boolean status;

        public boolean getStatus() {
            return status;
        }
    }

    public class Data {

        @SerializedName("addWidget")
        @Expose
        private AddWidget addWidget = null;

        public AddWidget getAddWidget() {
            return addWidget;
        }
    }
}
