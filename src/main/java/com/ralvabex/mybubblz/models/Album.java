/*
 * Gson-mapped album with name, description, avatar and timestamps, plus the same engagement
 * counters as ActivityItem: comments, likes, visits and ratings. Its media come through the inner
 * MediaImage wrapper, which holds a list of Medium edges. Setters exist only for likes count,
 * liked, user rating, rating and comments count, so those are the only values the client can
 * change locally.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.dashboard.comment.CommentsResponse;

import java.util.ArrayList;

public class Album {
    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("comments_count")
    @Expose
    private int commentsCount;

    @SerializedName("avatar_url")
    @Expose
    private String avatarUrl;

    @SerializedName("name")
    @Expose
    private String name;

    /**
     * Both timestamps are kept as raw strings from the JSON, with no parsing here.
     */
    @SerializedName("created_at")
    @Expose
    private String createdAt;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("updated_at")
    @Expose
    private String updatedAt;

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

    @SerializedName("rating")
    @Expose
    private float rating;

    @SerializedName("raters_count")
    @Expose
    private int ratersCount;

    @SerializedName("comments")
    @Expose
    private CommentsResponse comments;

    /**
     * The media count is read from its own key and is not derived from the size of media edges, so
     * the two can differ.
     */
    @SerializedName("media_count")
    @Expose
    private int mediaCount;

    /**
     * The "media" key holds an object with an "edges" array, not the array itself, so reaching the
     * items takes getMedia().getEdges().
     */
    @SerializedName("media")
    @Expose
    private MediaImage media;




    public int getId() {
        return id;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getName() {
        return name;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDescription() {
        return description;
    }

    public boolean getLiked() {
        return liked;
    }

    public int getLikesCount() {
        return likesCount;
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

    public int getMediaCount() {
        return mediaCount;
    }

    public MediaImage getMedia() {
        return media;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setUserRating(int userRating) {
        this.userRating = userRating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public int getVisitsCount() {
        return visitsCount;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public CommentsResponse getComments() {
        return comments;
    }

    /**
     * Wrapper that matches the object shape under "media"; its only content is the edges list.
     */
    public class MediaImage {
        @SerializedName("edges")
        @Expose
        private  ArrayList<Edge<Medium>> edges = null;

        public ArrayList<Edge<Medium>> getEdges() {
            return edges;
        }
    }
}
