/*
 * Gathers the fields of a new comment so they can be written out as JSON. Callers fill it through
 * setters, and Gson writes each field under its snake_case key, for example objectId as
 * "object_id". Nothing here checks that fields are set or fit together. Only the video link list
 * can be read back.
 */
package com.ralvabex.mybubblz.models.dashboard.comment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CreateCommentRequest {

    @SerializedName("object_type")
    @Expose
    private String objectType;
    /**
     * The id fields are ints, so an id whose setter is never called still holds 0 rather than
     * being absent.
     */
    @SerializedName("object_id")
    @Expose
    private int objectId;
    @SerializedName("parent_id")
    @Expose
    private int parentId;
    /**
     * Stays null until setVideoLinks is called, so getVideoLinks can return null.
     */
    @SerializedName("video_links")
    @Expose
    private List<String> videoLinks = null;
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
     * The JSON key is "link_picture_url", so this value goes out beside the other link_ fields,
     * not with the uploaded files under "picture_files".
     */
    @SerializedName("link_picture_url")
    @Expose
    private String pictureUrl;
    @SerializedName("picture_files")
    @Expose
    private ArrayList<String> pictureFiles;

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setVideoLinks(List<String> videoLinks) {
        this.videoLinks = videoLinks;
    }

    public void setText(String Text) {
        text = Text;
    }

    public void setLinkUrl(String LinkUrl) {
        linkUrl = LinkUrl;
    }

    public void setLinkTitle(String LinkTitle) {
        linkTitle = LinkTitle;
    }

    public void setLinkDescription(String LinkDescription) {
        linkDescription = LinkDescription;
    }

    public void setPictureUrl(String PictureUrl) {
        pictureUrl = PictureUrl;
    }

    /**
     * Fills pictureFiles, written as "picture_files", even though the method name says pictures.
     */
    public void setPictures(ArrayList<String> pictureFiles) {
        this.pictureFiles = pictureFiles;
    }

    public List<String> getVideoLinks() {
        return videoLinks;
    }
}
