/*
 * Holds the id and username Gson reads from a JSON event; id is a primitive, so it is 0 when the
 * key is missing.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PusherBubbleOnline {

    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("username")
    @Expose
    private String username;

    /**
     * @return username
     */
    public String getUsername() {
        return username;
    }

    public int getId() {
        return id;
    }
}
