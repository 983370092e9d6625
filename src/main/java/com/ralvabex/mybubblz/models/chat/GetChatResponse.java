/*
 * Parsed reply to fetching one chat. "data" carries the Channel under the "wheelchat" key and
 * "errors" carries any error list; callers read getData().getChannel() after checking data for
 * null.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Channel;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class GetChatResponse {
    @Expose
    @SerializedName("data")
    private GetChatResponse.Data data;
    @Expose
    @SerializedName("errors")
    private List<Error> errors = null;

    public GetChatResponse.Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public class Data {
        /**
         * The key is "wheelchat", while GetGroupChatResponse reads "wheelGroupChat" into the same
         * Channel type.
         */
        @Expose
        @SerializedName("wheelchat")
        private Channel channel;

        public Channel getChannel() {
            return channel;
        }
    }
}
