/*
 * Carries no data, and its type alone signals that a new message arrived.
 */
package com.ralvabex.mybubblz.event;

public class EventNewMessage {
    public EventNewMessage(){
    }
}
