/*
 * Player listener for the video shown in a reply comment's link preview. When the player is ready,
 * it joins the shared Constants.players list, becomes the fragment's player and cues the video. It
 * keeps the fragment's current second up to date. When it starts playing, it pauses every other
 * registered player.
 */
package com.ralvabex.mybubblz.fragment.dashboard;

import com.ralvabex.mybubblz.aws.Constants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

import java.util.Iterator;

class ReplyCommentsFragmentVideoListener extends AbstractYouTubePlayerListener
{
	final ReplyCommentsFragment replyCommentsFragment;
	final YouTubePlayer youTubePlayer;

			ReplyCommentsFragmentVideoListener(ReplyCommentsFragment replyCommentsFragment,
		                          YouTubePlayer youTubePlayer){
		this.replyCommentsFragment = replyCommentsFragment;
		this.youTubePlayer = youTubePlayer;
	}

	public void onReady()
	{
		// Registering here lets onStateChange of any other player's listener pause this one.
		Constants.players.add(this.youTubePlayer);
		replyCommentsFragment.youTubePlayer = this.youTubePlayer;
		// The fragment's code is used as the video id, and the link preview's second is the start
		// time, so the video opens where it was left.
		this.youTubePlayer.cueVideo(replyCommentsFragment.code,
			replyCommentsFragment.comments.getLinkPreview().getSecond());
		replyCommentsFragment.setVideoTitle(replyCommentsFragment.linkedPreviewVideo.getPlayerUIController(), 
			replyCommentsFragment.code);
	}

	public void onCurrentSecond(float second)
	{
		super.onCurrentSecond(second);
		// The fragment reads this back as the position to resume from.
		replyCommentsFragment.second = second;
	}

	public void onStateChange(PlayerConstants.PlayerState state)
	{
		super.onStateChange(state);
		if (state == PlayerConstants.PlayerState.PLAYING)
		{
			Iterator iterator = Constants.players.iterator();
			while (iterator.hasNext()) {
				YouTubePlayer player = (YouTubePlayer)iterator.next();
				// Players are compared with equals, so this player keeps playing while all others
				// in the shared list are paused.
				if (!youTubePlayer.equals(player))
				    player.pause();
      }
		}
	}
}
