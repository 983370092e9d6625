/*
 * Gson-mapped engagement data for one item: nested comments, the like flag and count, visits,
 * rating values and text content. Setters exist only for comments count, likes count, liked, user
 * rating and rating, so the client can update those after a local action. The id, visits, raters
 * count, content and comments are read-only here.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.dashboard.comment.CommentsResponse;

public class ActivityItem {
    /**
     * Holds a nested comments response object, not a plain list; it is null when the key is
     * absent.
     */
    @SerializedName("comments")
    @Expose
    private CommentsResponse comments;

    @SerializedName("id")
    @Expose
    private int id;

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

    /**
     * The user rating is an int while the aggregate rating is a float.
     */
    @SerializedName("user_rating")
    @Expose
    private int userRating;

    @SerializedName("rating")
    @Expose
    private float rating;

    /**
     * There is no setter for the raters count, so a local setRating or setUserRating call leaves
     * this count unchanged.
     */
    @SerializedName("raters_count")
    @Expose
    private int ratersCount;

    @SerializedName("content")
    @Expose
    private String content;

    public int getId() {
        return id;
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

    public int getVisitsCount() {
        return visitsCount;
    }

    public int getUserRating() {
        return userRating;
    }

    public float getRating() {
        return rating;
    }

    public int getRatersCount() {
        return ratersCount;
    }

    /**
     * Setting liked does not adjust likesCount; callers change the two separately through their
     * own setters.
     */
    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setUserRating(int userRating) {
        this.userRating = userRating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public CommentsResponse getComments() {
        return comments;
    }

    public String getContent() {
        return content;
    }
}
