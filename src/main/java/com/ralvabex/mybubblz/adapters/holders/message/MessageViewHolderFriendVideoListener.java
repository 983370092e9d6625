/*
 * Handles the events of one embedded YouTube player in a message row. When the player is ready, it
 * adds itself to the shared Constants.players list and attaches itself to the view holder. It then
 * cues or starts the linked video at the message's saved second. As playback runs, it copies the
 * position into the holder's second field. Each time this player starts playing, every other
 * player in the shared list is paused.
 */
package com.ralvabex.mybubblz.adapters.holders.message;

import com.ralvabex.mybubblz.aws.Constants;
import com.ralvabex.mybubblz.models.Message;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

class MessageViewHolderFriendVideoListener extends AbstractYouTubePlayerListener {
    final MessageViewHolder messageViewHolder;
    final YouTubePlayer youTubePlayerFriend;
    final Message message;

    MessageViewHolderFriendVideoListener(MessageViewHolder messageViewHolder, YouTubePlayer youTubePlayerFriend, Message message) {
        this.messageViewHolder = messageViewHolder;
        this.youTubePlayerFriend = youTubePlayerFriend;
        this.message = message;
    }

    /**
     * This method is called when the player is ready to execute requests.
     */
    @Override
    public void onReady() {
        Constants.players.add(youTubePlayerFriend);
        messageViewHolder.youTubePlayerFriend = youTubePlayerFriend;
        // An exact 0 means the video is only cued, which shows it without playing. Any other
        // value, for example 12.5, loads the video so playback resumes at 12.5 seconds.
        if (message.getLinkPreview().getSecond() == 0.0f) {
            // The holder's code is passed as the video id, so it must be set before the player
            // becomes ready.
            youTubePlayerFriend.cueVideo(messageViewHolder.code, message.getLinkPreview().getSecond());
        } else {
            youTubePlayerFriend.loadVideo(messageViewHolder.code, message.getLinkPreview().getSecond());
        }
        messageViewHolder.setVideoTitle(messageViewHolder.linkedPreviewVideoFriend.getPlayerUIController(), messageViewHolder.code);
    }

    @Override
    public void onCurrentSecond(float second) {
        super.onCurrentSecond(second);

        // Overwritten on every progress tick, so the holder always has the last second the player
        // reported.
        messageViewHolder.second = second;
    }

    @Override
    public void onStateChange(PlayerConstants.PlayerState state) {
        super.onStateChange(state);
        if (state == PlayerConstants.PlayerState.PLAYING) {
            for (YouTubePlayer player: Constants.players) {
                // Players are matched with equals, so this listener's own player is skipped and
                // keeps playing.
                if (!youTubePlayerFriend.equals(player)) {
                    player.pause();
                }
            }
        }
    }
}
