/*
 * Carries no data, and its type alone signals a change to a bar's visibility.
 */
package com.ralvabex.mybubblz.event;

public class EventVisibilityBar {
    public EventVisibilityBar(){
    }
}
