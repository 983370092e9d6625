/*
 * Models one chat message as parsed by Gson, with its sender, text, media, link preview, read
 * state and type. Most fields also have setters, so a Message can be assembled field by field in
 * code as well as parsed from JSON. Fields that are not set and keys absent from the JSON keep
 * Java defaults: 0 for ids, false for iAmAuthor and null for strings and objects.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Message{

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("chat_id")
    private int chatId;

    /**
     * Taken from the i_am_author key; getIamAuthor and isiAmAuthor both read this field, and
     * setiAmAuthor writes it.
     */
    @Expose
    @SerializedName("i_am_author")
    private boolean iAmAuthor;

    @Expose
    @SerializedName("missed_messages_count")
    private int missedMessagesCount;

    @Expose
    @SerializedName("channel_id")
    private int channelId;

    @Expose
    @SerializedName("text")
    private String text;

    @Expose
    @SerializedName("author")
    private User author;

    @Expose
    @SerializedName("media")
    private MediaImage media;

    /**
     * Typed as String, so callers compare text rather than test a boolean.
     */
    @Expose
    @SerializedName("read_by_anybody")
    private String readByAnybody;

    @Expose
    @SerializedName("created_at")
    private String createdAt;

    @Expose
    @SerializedName("message_type")
    private String messageType;


    /**
     * Null until it is set or parsed; getReadAt returns the raw string and does no date parsing.
     */
    @Expose
    @SerializedName("read_at")
    private String readAt;

    @Expose
    @SerializedName("link_preview")
    private LinkPreview linkPreview;

    public int getId() {
        return id;
    }

    public int getChatId() {
        return chatId;
    }

    public int getChannelId() {
        return channelId;
    }

    public User getAuthor() {
        return author;
    }

    public MediaImage getMedia() {
        return media;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getReadAt() {
        return readAt;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setiAmAuthor(boolean iAmAuthor) {
        this.iAmAuthor = iAmAuthor;
    }

    public boolean getIamAuthor() {
        return iAmAuthor;
    }

    public void setMedia(MediaImage media) {
        this.media = media;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Writes the same text field as setText.
     */
    public void setMessage(String text) {
        this.text = text;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public void setReadAt(String readAt) {
        this.readAt = readAt;
    }
    public LinkPreview getLinkPreview() {
        return linkPreview;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getMessageType() {
        return messageType;
    }

    public int getMissedMessagesCount() {
        return missedMessagesCount;
    }

    public String getReadByAnybody() {
        return readByAnybody;
    }

    public boolean isiAmAuthor() {
        return iAmAuthor;
    }

    public void setLinkPreview(LinkPreview linkPreview) {
        this.linkPreview = linkPreview;
    }
}
