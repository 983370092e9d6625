/*
 * Stand-in for android-youtube-player's YouTubePlayerInitListener
 * (com.pierfrancescosoffritti.androidyoutubeplayer), which no registry here serves: what
 * YouTubePlayerView.initialize hands its player to (the app passes a lambda).
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;

public interface YouTubePlayerInitListener {

    void onInitSuccess(YouTubePlayer youTubePlayer);
}
