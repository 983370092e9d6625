/*
 * Holds a username and a numeric id read from JSON; id falls back to 0 when its key is missing.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangeUserStatus {

    @Expose
    @SerializedName("username")
    private String username;
    @Expose
    @SerializedName("id")
    private int id;

    public String getUsername() {
        return username;
    }

    public int getId() {
        return id;
    }
}
