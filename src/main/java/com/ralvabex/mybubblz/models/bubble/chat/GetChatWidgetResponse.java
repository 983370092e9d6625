/*
 * Maps the JSON reply for a bubble's chat widget: "data" holds the Chat under the key
 * "chat_widget", and "errors" lists any reported errors. Each getter returns null when its key is
 * absent, so check getData() before calling getChat().
 */
package com.ralvabex.mybubblz.models.bubble.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Chat;

import java.util.List;

public class GetChatWidgetResponse {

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

        @SerializedName("chat_widget")
        @Expose
        private Chat chat;

        public Chat getChat() {
            return chat;
        }
    }
}
