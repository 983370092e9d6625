/*
 * Gson-mapped model of one feed entry. It holds the author and original author, a bubble
 * reference, an object type string, and one slot per kind of payload: note, post, bubble, event,
 * medium, album, activity item and announcement. Each annotated field binds to the JSON key named
 * in its @SerializedName. The unreadCount and showButton fields carry no annotations, and the four
 * Edge fields are transient, which Gson skips by default. Those values exist only through their
 * setters and act as client-side state attached to the entry.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Activity {

    @SerializedName("author")
    @Expose
    private User author;
    @SerializedName("originalAuthor")
    @Expose
    private User originalAuthor;
    /**
     * The "bubble" key is separate from "o_bubble": getSBubble returns this field, while getBubble
     * and setBubble work on oBubble.
     */
    @SerializedName("bubble")
    @Expose
    private Bubbles bubble;
    /**
     * The type string and the payload slots are independent here, and nothing in this class checks
     * which o_ field is filled for a given type.
     */
    @SerializedName("object_type")
    @Expose
    private String objectType;
    @SerializedName("o_note")
    @Expose
    private Note oNote;
    @SerializedName("o_post")
    @Expose
    private Post oPost;
    /**
     * The id is a long, while the nested models in this package use int ids.
     */
    @SerializedName("id")
    @Expose
    private long id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("privacy")
    @Expose
    private String privacy;
    @SerializedName("o_bubble")
    @Expose
    private Bubbles oBubble;
    @SerializedName("o_event")
    @Expose
    private Event oEvent;
    @SerializedName("o_medium")
    @Expose
    private Medium oMedium;

    @SerializedName("o_album")
    @Expose
    private Album oAlbum;

    @SerializedName("o_activity_item")
    @Expose
    private ActivityItem oActivityItem;

    @SerializedName("o_announcement")
    @Expose
    private Announcement oAnnouncement;

    @SerializedName("user_friendly_name")
    @Expose
    private String userFriendlyName;

    /**
     * A primitive field, so it stays false when the JSON has no "shared" key.
     */
    @SerializedName("shared")
    @Expose
    private boolean shared;


    private int unreadCount;

    /**
     * Transient, so Gson skips these four Edge fields by default and they stay null until a setter
     * fills them.
     */
    private transient Edge<Bubbles> userBubbles;
    private transient Edge<Medium> bubbleVideo;
    private transient Edge<Album> bubbleAlbums;
    private transient Edge<User> bubbleMembers;

    /**
     * The initializer only runs when an instance is built through the constructor; it defaults to
     * hiding the button.
     */
    private boolean showButton=false;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getUserFriendlyName() {
        return userFriendlyName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getPrivacy() {
        return privacy;
    }

    /**
     * Returns the "bubble" key, not the "o_bubble" payload; use getBubble for the latter.
     */
    public Bubbles getSBubble() {
        return bubble;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public Post getPost() {
        return oPost;
    }

    /**
     * Returns the "o_bubble" payload, which differs from getSBubble's "bubble" reference.
     */
    public Bubbles getBubble() {
        return oBubble;
    }

    public Event getEvent() { return oEvent; }

    public Medium getMedium() { return oMedium; }

    public Album getAlbum() { return oAlbum; }

    public Note getNote() {
        return oNote;
    }

    public ActivityItem getActivityItem() {
        return oActivityItem;
    }

    public Announcement getAnnouncement() {
        return oAnnouncement;
    }

    public void setNote(Note oNote) {
        this.oNote = oNote;
    }

    public void setPost(Post oPost) {
        this.oPost = oPost;
    }

    public void setMedium(Medium oMedium) {
        this.oMedium = oMedium;
    }

    public void setAlbum(Album oAlbum) {
        this.oAlbum = oAlbum;
    }

    public void setBubble(Bubbles oBubble) {
        this.oBubble = oBubble;
    }

    public User getOriginalAuthor() {
        return originalAuthor;
    }

    public void setOriginalAuthor(User originalAuthor) {
        this.originalAuthor = originalAuthor;
    }

    /**
     * The getter is named get rather than is, so frameworks that look for isShared will not find
     * it.
     */
    public boolean getShared() {
        return shared;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public boolean getShowButton() {
        return showButton;
    }

    public void setShowButton(boolean showButton) {
        this.showButton = showButton;
    }

    public Edge<Album> getBubbleAlbums() {
        return bubbleAlbums;
    }

    public void setBubbleAlbums(Edge<Album> bubbleAlbums) {
        this.bubbleAlbums = bubbleAlbums;
    }

    public Edge<User> getBubbleMembers() {
        return bubbleMembers;
    }

    public void setBubbleMembers(Edge<User> bubbleMembers) {
        this.bubbleMembers = bubbleMembers;
    }

    public Edge<Bubbles> getUserBubbles() {
        return userBubbles;
    }

    public void setUserBubbles(Edge<Bubbles> userBubbles) {
        this.userBubbles = userBubbles;
    }

    public Edge<Medium> getBubbleVideo() {
        return bubbleVideo;
    }

    public void setBubbleVideo(Edge<Medium> bubbleVideo) {
        this.bubbleVideo = bubbleVideo;
    }

}
