/*
 * Carries a country code string from the poster of the event to its subscribers.
 */
package com.ralvabex.mybubblz.event;

public class EventBusSelectCountry {
    private String codeCountry;

    public EventBusSelectCountry(String codeCountry){
        this.codeCountry = codeCountry;
    }

    public String getCodeCountry() {
        return codeCountry;
    }
}
