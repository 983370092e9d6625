/*
 * A Gson request body for editing a note. It is write-only: callers fill it through the setters,
 * and the converter turns it into JSON under the snake_case keys named in @SerializedName. A
 * string left unset stays null and is left out by a default Gson. An unset id is sent as 0.
 */
package com.ralvabex.mybubblz.models.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateNoteRequest {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("link_url")
    @Expose
    private String linkUrl;
    @SerializedName("link_title")
    @Expose
    private String linkTitle;
    @SerializedName("link_description")
    @Expose
    private String linkDescription;
    /**
     * The field pictureUrl goes out under the key link_picture_url, not picture_url.
     */
    @SerializedName("link_picture_url")
    @Expose
    private String pictureUrl;

    public void setId(int id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public void setLinkDescription(String linkDescription) {
        this.linkDescription = linkDescription;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }
}
