/*
 * Parsed reply to deleting a whole group chat. "data" holds the destroyWheelChatGroupChatMutation
 * wrapper with a boolean status, and "errors" holds any error list. The chain is getData(),
 * getDestroyWheelChatGroupChatMutation(), then getStatus().
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class DestroyGroupWheelChatResponse {

    @Expose
    @SerializedName("data")
    private DestroyGroupWheelChatResponse.Data data;
    @Expose
    @SerializedName("errors")
    private List<Error> errors = null;

    public Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public class DestroyWheelChatGroupChatMutation {
        /**
         * Reads false when the key is missing, so a missing key and an explicit false look the
         * same.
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
        @SerializedName("destroyWheelChatGroupChatMutation")
        private DestroyGroupWheelChatResponse.DestroyWheelChatGroupChatMutation destroyWheelChatGroupChatMutation = null;

        public DestroyGroupWheelChatResponse.DestroyWheelChatGroupChatMutation getDestroyWheelChatGroupChatMutation() {
            return destroyWheelChatGroupChatMutation;
        }
    }

}
