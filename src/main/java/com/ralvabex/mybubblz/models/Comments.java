/*
 * Models one comment read from JSON by Gson, including its author, like state, media, link preview
 * and a page of nested replies. The nested replies are themselves Comments wrapped in
 * NestedComment edges, so a thread forms a tree that is walked through getComment().getEdges().
 * Setters exist only for liked, likesCount, commentsCount and linkPreview, so those values can be
 * changed in place after parsing and every other field stays as parsed.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Comments {
    @Expose
    @SerializedName("id")
    private int id;
    /**
     * Absent keys leave this at 0, as with the other int fields.
     */
    @Expose
    @SerializedName("parent_id")
    private int parentId;

    @Expose
    @SerializedName("comments_count")
    private int commentsCount;

    @Expose
    @SerializedName("author")
    private User author;
    /**
     * Body and text are read from separate keys and the class does not merge them, so callers pick
     * whichever one the payload fills.
     */
    @Expose
    @SerializedName("body")
    private String body;
    @Expose
    @SerializedName("text")
    private String text;
    @Expose
    @SerializedName("created_at")
    private String createdAt;
    @Expose
    @SerializedName("liked")
    private boolean liked;
    @Expose
    @SerializedName("likes_count")
    private int likesCount;
    @Expose
    @SerializedName("media")
    private MediaImage media;


    @Expose
    @SerializedName("link_preview")
    private LinkPreview linkPreview;


    /**
     * Null when the key is absent, and then no replies can be reached through getComment even if
     * commentsCount is above zero.
     */
    @Expose
    @SerializedName("comments")
    private NestedComment comment;

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public User getAuthor() {
        return author;
    }

    public String getBody() {
        return body;
    }

    public String getText() {
        return text;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean getLiked() {
        return liked;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public LinkPreview getLinkPreview() {
        return linkPreview;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public NestedComment getComment() {
        return comment;
    }

    // Media Pagination
    public class MediaImage {
        @Expose
        @SerializedName("edges")
        private ArrayList<Edge<Medium>> edges = null;

        public ArrayList<Edge<Medium>> getEdges() {
            return  edges;
        }
    }

    public MediaImage getMedia() {
        return media;
    }

    // Nested Comment Pagination
    public class NestedComment {
        @Expose
        @SerializedName("edges")
        private ArrayList<Edge<Comments>> edges = null;

        public ArrayList<Edge<Comments>> getEdges() {
            return  edges;
        }
    }

    public void setLinkPreview(LinkPreview linkPreview) {
        this.linkPreview = linkPreview;
    }
}
