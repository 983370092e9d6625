/*
 * Response carrying the unread counters for a bubble: blog, feed, chat and gallery. The counters
 * come through data.bubbleCounters, with errors beside data.
 */
package com.ralvabex.mybubblz.models.bubble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetBubbleCountResponse {

    @SerializedName("data")
    @Expose
    private Data data;
    @SerializedName("errors")
    @Expose
    private List<com.ralvabex.mybubblz.models.Error> errors = null;

    public Data getData() {
        return data;
    }

    public List<com.ralvabex.mybubblz.models.Error> getErrors() {
        return errors;
    }

    public class Data {

        /**
         * The Java field is named counters while the JSON key is bubbleCounters. Renaming the
         * field keeps the mapping; changing the annotation breaks it.
         */
        @SerializedName("bubbleCounters")
        @Expose
        private Counters counters;

        public Counters getCounters() {
            return counters;
        }
    }

    public class Counters {

        /**
         * All four counters are primitive ints, so any key the server leaves out reads as 0. For
         * example, a payload with only chat_unread_items_count of 3 gives 3 for chat and 0 for
         * blog, feed and gallery.
         */
        @SerializedName("blog_unread_items_count")
        @Expose
        private int blogUnreadItemsCount;
        @SerializedName("feed_unread_items_count")
        @Expose
        private int feedUnreadItemsCount;
        @SerializedName("chat_unread_items_count")
        @Expose
        private int chatUnreadItemsCount;
        @SerializedName("gallery_unread_items_count")
        @Expose
        private int galleryUnreadItemsCount;

        public int getBlogUnreadItemsCount() {
            return blogUnreadItemsCount;
        }

        public int getFeedUnreadItemsCount() {
            return feedUnreadItemsCount;
        }

        public int getChatUnreadItemsCount() {
            return chatUnreadItemsCount;
        }

        public int getGalleryUnreadItemsCount() {
            return galleryUnreadItemsCount;
        }
    }
}
