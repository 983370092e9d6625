/*
 * Parsed reply to deleting a chat. "data" holds the destroyWheelChat wrapper with a boolean
 * status, and "errors" holds any error list; read it through getData(), getDestroyWheelChat() and
 * getStatus().
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class DestroyWheelChatResponse {

    @Expose
    @SerializedName("data")
    private DestroyWheelChatResponse.Data data;
    @Expose
    @SerializedName("errors")
    private List<Error> errors = null;

    public Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public class DestroyWheelChat {
        /**
         * A missing status key leaves this false.
         */
        @Expose
        @SerializedName("status")
        private boolean status;

        public boolean getStatus() {
            return status;
        }
    }

    public class Data {
        @Expose
        @SerializedName("destroyWheelChat")
        private DestroyWheelChatResponse.DestroyWheelChat destroyWheelChat = null;

        public DestroyWheelChatResponse.DestroyWheelChat getDestroyWheelChat() {
            return destroyWheelChat;
        }
    }

}
