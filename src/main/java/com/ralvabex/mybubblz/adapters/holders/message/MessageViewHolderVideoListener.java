/*
 * Handles the events of one embedded YouTube player in a message row. When the player is ready, it
 * is added to the shared Constants.players list and stored on the holder, and the linked video is
 * cued at the saved second. It is never started automatically. The current second is mirrored into
 * the holder while the video plays. When this player reaches PLAYING, all other registered players
 * are paused.
 */
package com.ralvabex.mybubblz.adapters.holders.message;

import com.ralvabex.mybubblz.aws.Constants;
import com.ralvabex.mybubblz.models.Message;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

class MessageViewHolderVideoListener extends AbstractYouTubePlayerListener {
    final MessageViewHolder messageViewHolder;
    final YouTubePlayer youTubePlayer;
    final Message message;

    MessageViewHolderVideoListener(MessageViewHolder messageViewHolder, YouTubePlayer youTubePlayer, Message message) {
        this.messageViewHolder = messageViewHolder;
        this.youTubePlayer = youTubePlayer;
        this.message = message;
    }

    /**
     * This method is called when the player is ready to execute requests.
     */
    @Override
    public void onReady() {
        Constants.players.add(youTubePlayer);
        messageViewHolder.youTubePlayer = youTubePlayer;
        // This always cues, even for a non-zero saved second. The video waits for the user, then
        // starts from that second, e.g. 30.0 begins half a minute in.
        youTubePlayer.cueVideo(messageViewHolder.code, message.getLinkPreview().getSecond());
        messageViewHolder.setVideoTitle(messageViewHolder.linkedPreviewVideo.getPlayerUIController(), messageViewHolder.code);
    }

    @Override
    public void onCurrentSecond(float second) {
        super.onCurrentSecond(second);

        // Keeps the holder's second equal to the most recent position reported by this player.
        messageViewHolder.second = second;
    }

    @Override
    public void onStateChange(PlayerConstants.PlayerState state) {
        super.onStateChange(state);
        // Only the PLAYING state triggers the loop. Pausing or ending this player leaves the
        // others untouched.
        if (state == PlayerConstants.PlayerState.PLAYING) {
            for (YouTubePlayer player: Constants.players) {
                if (!youTubePlayer.equals(player)) {
                    player.pause();
                }
            }
        }
    }
}
