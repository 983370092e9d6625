package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Notification {

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("code")
    private int code;

    @Expose
    @SerializedName("unread")
    private boolean unread;

    @Expose
    @SerializedName("last_bubble_posted_users")
    private LastBubblePostedNotification latestBubblePostNotification;

    @Expose
    @SerializedName("activity_id")
    private int activityId;

    @Expose
    @SerializedName("object_type")
    private String objectType;

    @Expose
    @SerializedName("object_id")
    private int objectId;

    @Expose
    @SerializedName("bubble")
    private Bubbles bubble;


    @Expose
    @SerializedName("created_at")
    private String createdAt;

    @Expose
    @SerializedName("channel")
    private Channel channel;

    @Expose
    @SerializedName("new_member_token")
    private String memberToken;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("text")
    private String text;

    @Expose
    @SerializedName("comment")
    private Comments comments;

    @Expose
    @SerializedName("initiator")
    private User initiator;

    public int getId() {
        return id;
    }

    public int getCode() {
        return code;
    }

    public int getActivityId() {
        return activityId;
    }

    public int getObjectId() {
        return objectId;
    }

    public String getMemberToken() {
        return memberToken;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Channel getChannel() {
        return channel;
    }

    public Comments getComments() {
        return comments;
    }

    public String getObjectType() {
        return objectType;
    }

    public Bubbles getBubble() {
        return bubble;
    }

    public User getInitiator() {
        return initiator;
    }

    public boolean getUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    // Nested User Response
    public class LastBubblePostedNotification {
        @Expose
        @SerializedName("edges")
        private List<Edge<User>> edges = null;

        public List<Edge<User>> getEdges() {
            return  edges;
        }
    }

    public LastBubblePostedNotification getLatestBubblePostNotification() {
        return latestBubblePostNotification;
    }
}
