/*
 * Carries one flag telling subscribers whether a fragment should close.
 */
package com.ralvabex.mybubblz.event;

public class EventCloseFragment {
    private boolean isClose;

    public EventCloseFragment(boolean isClose){
        this.isClose = isClose;
    }

    public boolean isClose() {
        return isClose;
    }
}
