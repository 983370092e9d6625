/*
 * Does the same job as the note listener, but for a post's embedded video. It reads the video code
 * and start offset from the fragment's post. It shares the Constants.players list with the other
 * listeners, so starting this player pauses every other registered player. onReady must run before
 * this player appears in that list.
 */
package com.ralvabex.mybubblz.fragment.dashboard;

import com.ralvabex.mybubblz.aws.Constants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

import java.util.Iterator;

class FeedDetailFragmentPostVideoListener extends AbstractYouTubePlayerListener
{
	final FeedDetailFragment feedDetailFragment;
	final YouTubePlayer youTubePlayer;

			FeedDetailFragmentPostVideoListener(FeedDetailFragment feedDetailFragment, YouTubePlayer youTubePlayer)
      {
        this.feedDetailFragment = feedDetailFragment;
        this.youTubePlayer = youTubePlayer;
      }
  
	public void onReady()
	{
		// Adds this player to the shared list that other listeners walk when they start playing.
		Constants.players.add(youTubePlayer);
		feedDetailFragment.youTubePlayer = youTubePlayer;
		// The post's link preview supplies the start offset for the cued video, which is not
		// played until the user starts it.
		youTubePlayer.cueVideo(feedDetailFragment.code, feedDetailFragment.post.getLinkPreview().getSecond());
		feedDetailFragment.setVideoTitle(feedDetailFragment.linkedPreviewVideo.getPlayerUIController(), 
			feedDetailFragment.code);
	}

	public void onCurrentSecond(float second)
	{
		super.onCurrentSecond(second);
		// Copies the playback position into the fragment on each update.
		feedDetailFragment.second = second;
	}

	public void onStateChange(PlayerConstants.PlayerState state)
	{
		super.onStateChange(state);
		if (state == PlayerConstants.PlayerState.PLAYING)
		{
			// Pauses every registered player except this one, whichever listener added it.
			Iterator iterator = Constants.players.iterator();

		while (iterator.hasNext()) {
			YouTubePlayer player = (YouTubePlayer)iterator.next();
			if (!youTubePlayer.equals(player))
			    player.pause();
		}
		}
	}
}
