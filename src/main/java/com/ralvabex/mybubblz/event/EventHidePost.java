/*
 * Carries the list position of a post that subscribers should hide.
 */
package com.ralvabex.mybubblz.event;

public class EventHidePost {
    private int position;

    public EventHidePost(int position){
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
