/*
 * Gson model of an invitation with a permalink and two tokens. The tokens have getters and
 * setters, while permalink can only be set, so this class is both filled from JSON and built in
 * code.
 */
package com.ralvabex.mybubblz.models.bubble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InviteToBubble {

    /**
     * Written only through setPermalink; no getter reads it back here.
     */
    @SerializedName("permalink")
    @Expose
    private String permalink;
    @SerializedName("new_member_token")
    @Expose
    private String newMemberToken;
    @SerializedName("confirmation_token")
    @Expose
    private String confirmationToken;

    public void setPermalink(String permalink) {
        this.permalink = permalink;
    }

    public String getNewMemberToken() {
        return newMemberToken;
    }

    public void setNewMemberToken(String newMemberToken) {
        this.newMemberToken = newMemberToken;
    }

    public String getConfirmationToken() {
        return confirmationToken;
    }

    public void setConfirmationToken(String confirmationToken) {
        this.confirmationToken = confirmationToken;
    }
}
