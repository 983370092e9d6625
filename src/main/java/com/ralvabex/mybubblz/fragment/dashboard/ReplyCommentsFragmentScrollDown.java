/*
 * Runnable that, when run, scrolls the given reply comments fragment's scroll view all the way to
 * its bottom with fullScroll(FOCUS_DOWN).
 */
package com.ralvabex.mybubblz.fragment.dashboard;

import android.view.View;

class ReplyCommentsFragmentScrollDown implements Runnable
{
	final ReplyCommentsFragment replyCommentsFragment;

	ReplyCommentsFragmentScrollDown(ReplyCommentsFragment replyCommentsFragment)
	{
		this.replyCommentsFragment = replyCommentsFragment;
	}

	public void run()
	{
		replyCommentsFragment.scrollViewReplyComment.fullScroll(View.FOCUS_DOWN);
	}
}
