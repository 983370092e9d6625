/*
 * Stand-in for android-youtube-player's PlayerConstants (com.pierfrancescosoffritti.androidyoutubeplayer),
 * which no registry here serves: the states the stand-in player goes through.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

public final class PlayerConstants {

    private PlayerConstants() {
    }

    public enum PlayerState {
        UNSTARTED, VIDEO_CUED, PLAYING, PAUSED
    }
}
