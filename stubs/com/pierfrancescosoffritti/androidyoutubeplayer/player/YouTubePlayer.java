/*
 * Stand-in for android-youtube-player's YouTubePlayer (com.pierfrancescosoffritti.androidyoutubeplayer),
 * which no registry here serves: it renders nothing, but keeps the video loaded or cued, whether it plays
 * and its current second (counted on the clock while playing), and tells its listeners when these change.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.os.SystemClock;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayer {

    private final List<AbstractYouTubePlayerListener> listeners = new ArrayList<>();
    private String videoId;
    private PlayerConstants.PlayerState state = PlayerConstants.PlayerState.UNSTARTED;
    private float second;
    private long playingSince;

    YouTubePlayer() {
    }

    public void addListener(AbstractYouTubePlayerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Loads the video and plays it from startSeconds. */
    public void loadVideo(String videoId, float startSeconds) {
        start(videoId, startSeconds, PlayerConstants.PlayerState.PLAYING);
    }

    /** Loads the video and waits at startSeconds until it is played. */
    public void cueVideo(String videoId, float startSeconds) {
        start(videoId, startSeconds, PlayerConstants.PlayerState.VIDEO_CUED);
    }

    public void pause() {
        if (state != PlayerConstants.PlayerState.PLAYING) {
            return;
        }
        second = currentSecond();
        for (AbstractYouTubePlayerListener listener : new ArrayList<>(listeners)) {
            listener.onCurrentSecond(second);
        }
        setState(PlayerConstants.PlayerState.PAUSED);
    }

    /** Called by the view once the player is handed out: the player takes requests from now on. */
    void ready() {
        for (AbstractYouTubePlayerListener listener : new ArrayList<>(listeners)) {
            listener.onReady();
        }
    }

    private void start(String videoId, float startSeconds, PlayerConstants.PlayerState newState) {
        this.videoId = videoId;
        second = Math.max(0f, startSeconds);
        for (AbstractYouTubePlayerListener listener : new ArrayList<>(listeners)) {
            listener.onCurrentSecond(second);
        }
        setState(newState);
    }

    private float currentSecond() {
        if (state != PlayerConstants.PlayerState.PLAYING) {
            return second;
        }
        return second + (SystemClock.uptimeMillis() - playingSince) / 1000f;
    }

    private void setState(PlayerConstants.PlayerState newState) {
        if (newState == PlayerConstants.PlayerState.PLAYING) {
            playingSince = SystemClock.uptimeMillis();
        }
        state = newState;
        for (AbstractYouTubePlayerListener listener : new ArrayList<>(listeners)) {
            listener.onStateChange(newState);
        }
    }
}
