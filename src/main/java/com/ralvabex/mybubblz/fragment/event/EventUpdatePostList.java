package com.ralvabex.mybubblz.fragment.event;

// Posted when a feed's text was edited in its detail screen: the list updates the item at that position
public class EventUpdatePostList {
    private String message;
    private int position;

    public EventUpdatePostList(String message, int position) {
        this.message = message;
        this.position = position;
    }

    public String getMessage() {
        return message;
    }

    public int getPosition() {
        return position;
    }
}
