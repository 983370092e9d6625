/*
 * Stand-in for android-youtube-player's PlayerUIController (com.pierfrancescosoffritti.androidyoutubeplayer),
 * which no registry here serves: the player draws no controls, so the video title becomes the player
 * view's content description.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.ui;

import android.view.View;

public class PlayerUIController {

    private final View playerView;

    public PlayerUIController(View playerView) {
        this.playerView = playerView;
    }

    public void setVideoTitle(String videoTitle) {
        playerView.setContentDescription(videoTitle);
    }
}
