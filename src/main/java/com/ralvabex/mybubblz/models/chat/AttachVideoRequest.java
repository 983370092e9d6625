/*
 * Request body that ties video links to a target object, named by object_type and object_id, and
 * also carries a clientMutationId; each field has a plain getter and setter.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AttachVideoRequest {

    @SerializedName("clientMutationId")
    @Expose
    private String clientMutationId;

    @SerializedName("object_type")
    @Expose
    private String objectType;

    /**
     * Boxed Integer, so it can stay null until set, unlike the primitive chatId in
     * AddMembersToGroupRequest.
     */
    @SerializedName("object_id")
    @Expose
    private Integer objectId;

    /**
     * A single String here, unlike the List used for video_links in CreateMessageRequest, so all
     * links travel in one string value.
     */
    @SerializedName("video_links")
    @Expose
    private String videoLinks;

    public String getClientMutationId() {
        return clientMutationId;
    }

    public void setClientMutationId(String clientMutationId) {
        this.clientMutationId = clientMutationId;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public Integer getObjectId() {
        return objectId;
    }

    public void setObjectId(Integer objectId) {
        this.objectId = objectId;
    }

    public String getVideoLinks() {
        return videoLinks;
    }

    public void setVideoLinks(String videoLinks) {
        this.videoLinks = videoLinks;
    }

}
