/*
 * Reads the reply to a feedback submission; getStatus yields false when the "status" key is
 * absent.
 */
package com.ralvabex.mybubblz.models.feedback;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FeedbackResponse {

    @SerializedName("status")
    @Expose
    private boolean status;

    public boolean getStatus() {
        return status;
    }
}
