/*
 * Parsed reply to deleting a message in a group chat. "data" holds the
 * destroyWheelChatGroupMessage wrapper with a boolean status, and "errors" holds any error list.
 * Callers go getData(), getDestroyWheelChatGroupMessage(), then getStatus(), and the wrapper is
 * null when its key is missing.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class DestroyGroupWheelChatMessageResponse {

    @Expose
    @SerializedName("data")
    private DestroyGroupWheelChatMessageResponse.Data data;
    /**
     * Stays null, not empty, when the reply has no errors key.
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

    public class DestroyWheelChatGroupMessage {
        @Expose
        @SerializedName("status")
        private boolean status;

        public boolean getStatus() {
            return status;
        }
    }

    public class Data {
        @Expose
        @SerializedName("destroyWheelChatGroupMessage")
        private DestroyGroupWheelChatMessageResponse.DestroyWheelChatGroupMessage destroyWheelChatGroupMessage = null;

        public DestroyGroupWheelChatMessageResponse.DestroyWheelChatGroupMessage getDestroyWheelChatGroupMessage() {
            return destroyWheelChatGroupMessage;
        }
    }

}
