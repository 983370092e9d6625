/*
 * Gson model of a note: its text, author, creation time, counts, ratings, nested comments,
 * attached media and link preview. Unlike Medium, it also has setters for id, author and
 * createdAt, so a Note can be filled in code as well as from JSON. author, createdAt and
 * ratersCount can be written here but have no getter in this class.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.dashboard.comment.CommentsResponse;

public class Note {
    /**
     * A primitive int, so a missing id key, or a Note built in code without setId, leaves 0.
     */
    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("text")
    @Expose
    private String text;

    @SerializedName("author")
    @Expose
    private User author;

    @SerializedName("created_at")
    @Expose
    private String createdAt;

    /**
     * Missing count keys read as 0 and a missing liked key reads as false, because these fields
     * are primitives. The setters overwrite the values directly without any range check, so a
     * negative count would be kept as given.
     */
    @SerializedName("comments_count")
    @Expose
    private int commentsCount;

    @SerializedName("likes_count")
    @Expose
    private int likesCount;

    @SerializedName("liked")
    @Expose
    private boolean liked;

    @SerializedName("visits_count")
    @Expose
    private int visitsCount;

    @SerializedName("user_rating")
    @Expose
    private int userRating;

    /**
     * A float, so a fractional value such as 4.5 survives deserialization, while user_rating above
     * is truncated to a whole int.
     */
    @SerializedName("rating")
    @Expose
    private float rating;

    /**
     * Written only through setRatersCount; no getter here reads it back.
     */
    @SerializedName("raters_count")
    @Expose
    private int ratersCount;

    /**
     * Null when the key is absent. setComments replaces the whole nested object rather than
     * merging lists.
     */
    @SerializedName("comments")
    @Expose
    private CommentsResponse comments;

    /**
     * The media and link_preview objects are null when their keys are missing or JSON null, so
     * callers must check both before use.
     */
    @SerializedName("media")
    @Expose
    private MediaImage media;

    @SerializedName("link_preview")
    @Expose
    private LinkPreview linkPreview;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public boolean getLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getVisitsCount() {
        return visitsCount;
    }

    public void setVisitsCount(int visitsCount) {
        this.visitsCount = visitsCount;
    }

    public int getUserRating() {
        return userRating;
    }

    public void setUserRating(int userRating) {
        this.userRating = userRating;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setRatersCount(int ratersCount) {
        this.ratersCount = ratersCount;
    }

    public CommentsResponse getComments() {
        return comments;
    }

    public void setComments(CommentsResponse comments) {
        this.comments = comments;
    }

    public MediaImage getMedia() {
        return media;
    }

    public void setMedia(MediaImage media) {
        this.media = media;
    }

    public LinkPreview getLinkPreview() {
        return linkPreview;
    }

    public void setLinkPreview(LinkPreview linkPreview) {
        this.linkPreview = linkPreview;
    }
}
