/*
 * Gson model of one media item: its author, creation time, picture and thumbnail URLs, video
 * links, comment, like and visit counts, ratings and nested comments. The setters on the URLs,
 * counts, liked flag and ratings let callers change an item after deserialization, for example
 * after a like or a rating. attach is the one field with no JSON annotations and no getter here;
 * it is only written through setAttach.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.dashboard.comment.CommentsResponse;

import java.util.ArrayList;

public class Medium {
    /**
     * id is a primitive, so a response without an id key yields 0 rather than null.
     */
    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("author")
    @Expose
    private User author;

    @SerializedName("created_at")
    @Expose
    private String createdAt;

    @SerializedName("picture_url")
    @Expose
    private String pictureUrl;

    @SerializedName("thumb_url")
    @Expose
    private String thumbUrl;

    /**
     * Stays null when the JSON has no video_links key, so callers must null-check before
     * iterating. setVideoLinks stores the given list reference itself.
     */
    @SerializedName("video_links")
    @Expose
    private ArrayList<String> videoLinks = null;

    @SerializedName("recoding_job_id")
    @Expose
    private String recodingJobId;

    /**
     * The counts and liked are primitives, so missing keys read as 0 or false. For example, a
     * payload without likes_count gives getLikesCount() == 0, which looks the same as an item with
     * no likes.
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

    /**
     * user_rating is an int and rating is a float, so rating can hold a fraction such as 3.5 while
     * the user's own rating is always a whole number.
     */
    @SerializedName("user_rating")
    @Expose
    private int userRating;

    @SerializedName("rating")
    @Expose
    private float rating;

    /**
     * Null when the comments key is missing or JSON null; getComments returns this object
     * directly.
     */
    @SerializedName("comments")
    @Expose
    private CommentsResponse comments;

    /**
     * No Expose annotation, so a Gson built to require Expose neither reads nor writes this flag.
     * It starts false and changes only through setAttach.
     */
    private boolean attach;

    public int getId() {
        return id;
    }

    public User getAuthor() {
        return author;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public ArrayList<String> getVideoLinks() {
        return videoLinks;
    }

    public void setVideoLinks(ArrayList<String> videoLinks) {
        this.videoLinks = videoLinks;
    }

    public String getRecodingJobId() {
        return recodingJobId;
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

    public CommentsResponse getComments() {
        return comments;
    }

    public void setAttach(boolean attach) {
        this.attach = attach;
    }
}
