/*
 * Carries a user's id, as a String, and an idle flag; idle reads false when its key is absent
 * because it is a primitive.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangeUserIdle {
    @Expose
    @SerializedName("userId")
    private String userId;
    @Expose
    @SerializedName("idle")
    private boolean idle;

    public String getUserId() {
        return userId;
    }

    public boolean getIdle() {
        return idle;
    }
}
