/*
 * Request body for sending a message to the channel named by channel_name. It carries optional
 * text, picture files and video links, plus a link preview made of a URL, title, description and
 * picture URL. It is filled through setters, and only the video links can be read back.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CreateMessageRequest {
    @SerializedName("channel_name")
    @Expose
    private String channelName;
    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("picture_files")
    @Expose
    private List<String> pictureFiles;
    /**
     * With Gson's default settings, any field left null is left out of the JSON rather than sent
     * as null.
     */
    @SerializedName("video_links")
    @Expose
    private List<String> videoLinks;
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
     * The JSON key is link_picture_url, so this field belongs to the link preview, not to the
     * picture_files list.
     */
    @SerializedName("link_picture_url")
    @Expose
    private String pictureUrl;

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /**
     * The name is singular, but the call replaces the whole picture_files list.
     */
    public void setPictureFile(List<String> pictureFiles) {
        this.pictureFiles = pictureFiles;
    }

    public void setVideoLinks(List<String> videoLinks) {

        this.videoLinks = videoLinks;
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

    public List<String> getVideoLinks() {
        return videoLinks;
    }
}
