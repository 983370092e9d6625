/*
 * Connects a note row to an embedded YouTube player. Once the player is ready, it hands the player
 * to the holder. It cues the video without playing when the saved second is 0, and otherwise loads
 * and plays from that second. Each playback tick writes the current second back to the holder so
 * playback can resume later.
 */
package com.ralvabex.mybubblz.adapters.holders;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

class CategoryUserFeedNoteHolderVideoListener extends AbstractYouTubePlayerListener {

    final CategoryUserFeedNoteHolder noteHolder;
    final YouTubePlayer player;

    CategoryUserFeedNoteHolderVideoListener(CategoryUserFeedNoteHolder noteHolder, YouTubePlayer player) {
        this.noteHolder = noteHolder;
        this.player = player;
    }

    @Override
    public void onReady() {
        noteHolder.youTubePlayer = player;
        if (noteHolder.note.getLinkPreview().getSecond() == 0) {
            player.cueVideo(noteHolder.code, noteHolder.note.getLinkPreview().getSecond());
        } else {
            player.loadVideo(noteHolder.code, noteHolder.note.getLinkPreview().getSecond());
        }

        noteHolder.setVideoTitle(noteHolder.linkedPreviewVideo.getPlayerUIController(), noteHolder.code);
    }

    @Override
    public void onCurrentSecond(float second) {
        super.onCurrentSecond(second);
        noteHolder.second = second;
    }
}
