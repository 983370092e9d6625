/*
 * Carries a search word string to subscribers of this event type.
 */
package com.ralvabex.mybubblz.event;

public class EventUpdateSearchWord {
    private String searchWord;

    public EventUpdateSearchWord(String searchWord){
        this.searchWord = searchWord;
    }

    public String getSearchWord() {
        return searchWord;
    }
}
