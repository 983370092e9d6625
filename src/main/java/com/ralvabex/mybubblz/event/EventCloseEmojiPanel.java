/*
 * Carries no data, and its type alone signals that the emoji panel should close.
 */
package com.ralvabex.mybubblz.event;

public class EventCloseEmojiPanel {
    public EventCloseEmojiPanel(){
    }
}
