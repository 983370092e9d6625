/*
 * Gson-mapped bubble: an id, one id per widget (blog, chat, files, gallery, events), descriptive
 * strings, counts, the current user's role, and like and mute flags. It also has three inner
 * wrappers, for interests, members and banned users, each holding a list of edges. equals and
 * hashCode both use only the id, so two instances with the same id match in sets and maps whatever
 * their other fields hold.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Bubbles {
    /**
     * This id is the only input to equals and hashCode. Changing it with setId while the object
     * sits in a hash-based collection leaves it stored under its old hash.
     */
    @SerializedName("id")
    @Expose
    private int id;

    /**
     * A widget id is an int that reads 0 when its key is absent. Each has a setter so it can be
     * filled after parsing.
     */
    @SerializedName("blog_widget_id")
    @Expose
    private int blogWidgetId;

    @SerializedName("chat_widget_id")
    @Expose
    private int chatWidgetId;

    @SerializedName("files_widget_id")
    @Expose
    private int filesWidgetId;

    @SerializedName("gallery_widget_id")
    @Expose
    private int galleryWidgetId;

    @SerializedName("events_widget_id")
    @Expose
    private int eventsWidgetId;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("members_count")
    @Expose
    private int membersCount;

    @SerializedName("media_count")
    @Expose
    private int mediaCount;

    @SerializedName("permalink")
    @Expose
    private String permalink;

    @SerializedName("user_role")
    @Expose
    private String userRole;

    @SerializedName("kind")
    @Expose
    private String kind;

    @SerializedName("likes_count")
    @Expose
    private int likesCount;

    @SerializedName("liked")
    @Expose
    private boolean liked;

    @SerializedName("avatar_url")
    @Expose
    private String avatarUrl;

    /**
     * Mapped from "cover_image_url", but the field and getter drop the "Url" suffix.
     */
    @SerializedName("cover_image_url")
    @Expose
    private String coverImage;

    /**
     * Null unless "interests" is present, and the wrapper's own edges list can also be null, so
     * there are two levels to check.
     */
    @SerializedName("interests")
    @Expose
    private Interests interests = null;

    @SerializedName("members")
    @Expose
    private BubbleMembers members;

    /**
     * Mapped from "banned_users". It has the same shape as members but is a distinct type.
     */
    @SerializedName("banned_users")
    @Expose
    private BubbleBannedMembers bannedMembers;

    @SerializedName("zip_code")
    @Expose
    private String zipCode;

    /**
     * Mapped from "total_unread_items_count". setUnreadItems lets the client change it locally,
     * for example by setting it to 0 once items are read.
     */
    @SerializedName("total_unread_items_count")
    @Expose
    private int unreadItems;

    @SerializedName("mute")
    @Expose
    private boolean mute;


    /**
     * An explicit no-argument constructor, so Gson builds instances through it and the null field
     * initializers run.
     */
    public Bubbles() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getUserRole() {
        return userRole;
    }

    public String getKind() {
        return kind;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public boolean getLiked() {
        return liked;
    }

    public String getPermalink() {
        return permalink;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getBlogWidgetId() {
        return blogWidgetId;
    }

    public int getChatWidgetId() {
        return chatWidgetId;
    }

    public int getEventsWidgetId() {
        return eventsWidgetId;
    }

    public int getFilesWidgetId() {
        return filesWidgetId;
    }

    public int getGalleryWidgetId() {
        return galleryWidgetId;
    }

    public void setChatWidgetId(int chatWidgetId) {
        this.chatWidgetId = chatWidgetId;
    }

    public void setEventsWidgetId(int eventsWidgetId) {
        this.eventsWidgetId = eventsWidgetId;
    }

    public void setGalleryWidgetId(int galleryWidgetId) {
        this.galleryWidgetId = galleryWidgetId;
    }

    public void setBlogWidgetId(int blogWidgetId) {
        this.blogWidgetId = blogWidgetId;
    }

    public void setFilesWidgetId(int filesWidgetId) {
        this.filesWidgetId = filesWidgetId;
    }

    public int getUnreadItems() {
        return unreadItems;
    }

    public void setPermalink(String permalink) {
        this.permalink = permalink;
    }

    public void setUnreadItems(int unreadItems) {
        this.unreadItems = unreadItems;
    }

    public String getZipCode() {
        return zipCode;
    }

    public Interests getInterests() {
        return interests;
    }

    public BubbleMembers getMembers() {
        return members;
    }

    public BubbleBannedMembers getBannedMembers() {
        return bannedMembers;
    }

    public boolean isMute() {
        return mute;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /**
     * Uses instanceof, so a null argument returns false and a subclass instance with the same id
     * counts as equal. For example, two Bubbles with id 7 and different names are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Bubbles) {
            Bubbles bubbles=(Bubbles)obj;
            return id==bubbles.getId();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // equality is by id, so the hash must be as well
        return id;
    }

    /**
     * Wrapper matching the object under "interests"; its only content is the edges list.
     */
    public class Interests {
        @SerializedName("edges")
        @Expose
        private List<Edge<Interest>> edges = null;

        public List<Edge<Interest>> getEdges() {
            return edges;
        }
    }

    /**
     * Wrapper matching the "members" object; it has the same edges shape as BubbleBannedMembers.
     */
    public class BubbleMembers {
        @SerializedName("edges")
        @Expose
        private List<Edge<User>> edges = null;

        public List<Edge<User>> getEdges() {
            return edges;
        }
    }

    public class BubbleBannedMembers {
        @SerializedName("edges")
        @Expose
        private List<Edge<User>> edges = null;

        public List<Edge<User>> getEdges() {
            return edges;
        }
    }
}
