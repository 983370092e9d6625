/*
 * Holds a pushed payload about new feed items, read by Gson from the JSON keys
 * unread_activities_count, load_more, feed and type, and turns it into an Activity for display
 * through fillActivityField. Feed entries carry only an id and a User, while ObjectNewItem maps
 * the full fields of a single posted item, such as text, media links, ratings and counters.
 * Getters return parsed values as they are, so missing lists stay null and missing numbers and
 * flags stay 0 or false.
 */
package com.ralvabex.mybubblz.models.pusher;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.LinkPreview;
import com.ralvabex.mybubblz.models.User;

import java.util.ArrayList;
import java.util.List;

public class NewItem {

    @SerializedName("unread_activities_count")
    @Expose
    private int unreadActivitiesCount;
    @SerializedName("load_more")
    @Expose
    private boolean loadMore;
    @SerializedName("feed")
    @Expose
    private List<Feed> feed = null;
    @SerializedName("type")
    @Expose
    private String type;

    public int getUnreadActivitiesCount() {
        return unreadActivitiesCount;
    }

    public boolean getLoadMore() {
        return loadMore;
    }

    public List<Feed> getFeed() {
        return feed;
    }

    public String getType() {
        return type;
    }

    /**
     * Builds a new Activity with the unread count and its button always shown; id and author come
     * from the first feed entry only, so with an empty feed they keep Activity's own defaults. The
     * feed list must be present, since size() is called on it with no null check. For example, a
     * count of 3 with feed entries of ids 10 and 11 gives an Activity with count 3, id 10 and the
     * user of entry 10.
     */
    public Activity fillActivityField(Context ctx) {
        Activity a = new Activity();
        a.setUnreadCount(unreadActivitiesCount);
        a.setShowButton(true);
        if (feed.size() > 0) {
            a.setId(feed.get(0).getId());
            a.setAuthor(feed.get(0).getUser());
        }
        return  a;
    }

    /**
     * One entry of the pushed feed, reduced to the item id and the User who posted it.
     */
    public class Feed {

        @SerializedName("user")
        @Expose
        private User user;
        @SerializedName("id")
        @Expose
        private int id;

        public int getId() {
            return id;
        }

        public User getUser() {
            return user;
        }

    }

    public class ObjectNewItem {

        @SerializedName("id")
        @Expose
        private int id;
        @SerializedName("private")
        @Expose
        private boolean _private;
        @SerializedName("created_at")
        @Expose
        private String createdAt;
        @SerializedName("trimmed_text")
        @Expose
        private String trimmedText;
        @SerializedName("text")
        @Expose
        private String text;
        @SerializedName("blog_id")
        @Expose
        private String blogId;
        /**
         * The average rating arrives as a float, while the caller's own rating and the raters
         * count are whole numbers.
         */
        @SerializedName("rating")
        @Expose
        private float rating;
        @SerializedName("user_rating")
        @Expose
        private int userRating;
        @SerializedName("raters_count")
        @Expose
        private int ratersCount;
        @SerializedName("video_links")
        @Expose
        private ArrayList<String> videoLinks = null;
        @SerializedName("picture_url")
        @Expose
        private String pictureUrl;
        @SerializedName("thumb_url")
        @Expose
        private String thumbUrl;
        @SerializedName("likes_count")
        @Expose
        private int likesCount;
        @SerializedName("liked")
        @Expose
        private boolean liked;
        @SerializedName("link_preview")
        @Expose
        private LinkPreview linkPreview;
        @SerializedName("visits_count")
        @Expose
        private int visitsCount;
        @SerializedName("comments_count")
        @Expose
        private int commentsCount;

        public int getId() {
            return id;
        }

        public boolean getPrivate() {
            return _private;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getTrimmedText() {
            return trimmedText;
        }

        public String getText() {
            return text;
        }

        public String getBlogId() {
            return blogId;
        }

        public float getRating() {
            return rating;
        }

        public int getRatersCount() {
            return ratersCount;
        }

        public int getUserRating() {
            return userRating;
        }

        public ArrayList<String> getVideoLinks() {
            return videoLinks;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }

        public String getThumbUrl() {
            return thumbUrl;
        }

        public int getLikesCount() {
            return likesCount;
        }

        public boolean getLiked() {
            return liked;
        }

        public LinkPreview getLinkPreview() {
            return linkPreview;
        }

        public int getVisitsCount() {
            return visitsCount;
        }

        public int getCommentsCount() {
            return commentsCount;
        }

    }
}
