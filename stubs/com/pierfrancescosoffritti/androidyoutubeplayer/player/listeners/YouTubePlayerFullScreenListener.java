/*
 * Stand-in for android-youtube-player's YouTubePlayerFullScreenListener
 * (com.pierfrancescosoffritti.androidyoutubeplayer), which no registry here serves.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

public interface YouTubePlayerFullScreenListener {

    void onYouTubePlayerEnterFullScreen();

    void onYouTubePlayerExitFullScreen();
}
