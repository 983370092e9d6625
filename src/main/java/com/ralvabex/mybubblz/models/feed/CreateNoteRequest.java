/*
 * Request body for creating a note, filled through setters and serialized by Gson into snake_case
 * keys such as picture_files and link_url. The text, privacy flag, picture files, link preview
 * fields and video links all travel together in one object.
 */
package com.ralvabex.mybubblz.models.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CreateNoteRequest {
    @SerializedName("text")
    @Expose
    private String text;
    /**
     * The leading underscore is there because private is a Java keyword; the JSON key is still
     * private.
     */
    @SerializedName("private")
    @Expose
    private boolean _private;
    @SerializedName("picture_files")
    @Expose
    private List<String> pictureFiles = null;
    @SerializedName("link_url")
    @Expose
    private String linkUrl;
    @SerializedName("link_title")
    @Expose
    private String linkTitle;
    @SerializedName("link_description")
    @Expose
    private String linkDescription;
    @SerializedName("link_picture_url")
    @Expose
    private String pictureUrl;

    public void setText(String text) {
        this.text = text;
    }

    /**
     * This takes a boxed Boolean and unboxes it into the primitive field, so callers must pass a
     * non-null value or a NullPointerException is thrown.
     */
    public void setPrivate(Boolean _private) {
        this._private = _private;
    }

    public void setPictureFiles(List<String> pictureFiles) {
        this.pictureFiles = pictureFiles;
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

    public void setPictureUrl(String picture_url) {
        this.pictureUrl = picture_url;
    }

    @SerializedName("video_links")
    @Expose
    private List<String> videoLinks;

    public void setVideoLinks(List<String> videoLinks) {
        this.videoLinks = videoLinks;
    }

    public List<String> getVideoLinks() {
        return videoLinks;
    }
}
