/*
 * Parsed reply to fetching a group chat. "data" carries the Channel under "wheelGroupChat" and
 * "errors" carries any error list.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Channel;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class GetGroupChatResponse {
    @Expose
    @SerializedName("data")
    private GetGroupChatResponse.Data data;
    /**
     * Null, not empty, when no errors key is present.
     */
    @Expose
    @SerializedName("errors")
    private List<Error> errors = null;

    public GetGroupChatResponse.Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public class Data {
        /**
         * Same Channel type as in GetChatResponse; only the JSON key differs.
         */
        @Expose
        @SerializedName("wheelGroupChat")
        private Channel channel;

        public Channel getChannel() {
            return channel;
        }
    }
}
