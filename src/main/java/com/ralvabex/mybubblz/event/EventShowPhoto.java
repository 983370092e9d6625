/*
 * Carries no data, and its type alone signals a request to show a photo.
 */
package com.ralvabex.mybubblz.event;

public class EventShowPhoto {
    public EventShowPhoto(){
    }
}
