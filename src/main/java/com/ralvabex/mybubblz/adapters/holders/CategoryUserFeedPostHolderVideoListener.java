/*
 * Listens to one YouTube player shown in a feed-post holder. When the player is ready, it
 * registers the player in the shared Constants.players collection, stores it on the holder and
 * loads or cues the post's video at the saved second. It then keeps the holder's second up to date
 * and pauses the other registered players once this one starts playing.
 */
package com.ralvabex.mybubblz.adapters.holders;

import com.ralvabex.mybubblz.aws.Constants;
import com.ralvabex.mybubblz.models.LinkPreview;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

class CategoryUserFeedPostHolderVideoListener extends AbstractYouTubePlayerListener {
    final CategoryUserFeedPostHolder holder;
    final YouTubePlayer youTubePlayer;

    CategoryUserFeedPostHolderVideoListener(CategoryUserFeedPostHolder holder, YouTubePlayer player) {
        this.holder = holder;
        this.youTubePlayer = player;
    }

    @Override
    public void onReady() {
        // Registering here lets other players' PLAYING callbacks pause this one, and lets this one
        // pause them.
        Constants.players.add(youTubePlayer);
        if (null == holder.post.getLinkPreview()) {
            holder.post.setLinkPreview(new LinkPreview());
        }

        holder.youTubePlayer = youTubePlayer;
        // A nonzero saved second loads the video from that offset, which starts playback; zero
        // only cues it, so it waits for the user.
        if (!(0 == holder.post.getLinkPreview().getSecond()))
            youTubePlayer.loadVideo(holder.code, holder.post.getLinkPreview().getSecond());
        else youTubePlayer.cueVideo(holder.code, holder.post.getLinkPreview().getSecond());

        holder.setVideoTitle(holder.linkedPreviewVideo.getPlayerUIController(), holder.code);
    }

    @Override
    public void onCurrentSecond(float second) {
        super.onCurrentSecond(second);
        holder.second = second;
    }

    @Override
    public void onStateChange(PlayerConstants.PlayerState state) {
        super.onStateChange(state);
        if (state == PlayerConstants.PlayerState.PLAYING) {
            for (YouTubePlayer player : Constants.players) {
                if (!youTubePlayer.equals(player)) {
                    player.pause();
                }
            }
        }
    }
}
