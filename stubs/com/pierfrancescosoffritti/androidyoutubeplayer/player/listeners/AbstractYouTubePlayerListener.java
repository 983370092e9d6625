/*
 * Stand-in for android-youtube-player's AbstractYouTubePlayerListener
 * (com.pierfrancescosoffritti.androidyoutubeplayer), which no registry here serves: the player events the
 * app listens to, each doing nothing unless overridden.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;

public abstract class AbstractYouTubePlayerListener {

    /** The player takes requests from now on. */
    public void onReady() {
    }

    public void onStateChange(PlayerConstants.PlayerState state) {
    }

    public void onCurrentSecond(float second) {
    }
}
