/*
 * Carries updated post text to subscribers of this event.
 */
package com.ralvabex.mybubblz.event;

public class EventUpdatePost {
    private String text;

    public EventUpdatePost(String text){
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
