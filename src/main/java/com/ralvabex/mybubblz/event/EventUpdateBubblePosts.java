/*
 * Carries a video link string to subscribers that update bubble posts.
 */
package com.ralvabex.mybubblz.event;

public class EventUpdateBubblePosts {
    private String linkVideo;

    public EventUpdateBubblePosts(String linkVideo) {
        this.linkVideo = linkVideo;
    }

    public String getLinkVideo() {
        return linkVideo;
    }
}
