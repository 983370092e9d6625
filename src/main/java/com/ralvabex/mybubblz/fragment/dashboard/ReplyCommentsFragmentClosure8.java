package com.ralvabex.mybubblz.fragment.dashboard;

class ReplyCommentsFragmentClosure8 implements Runnable
{
	final ReplyCommentsFragment replyCommentsFragment;

	ReplyCommentsFragmentClosure8(ReplyCommentsFragment replyCommentsFragment)
	{
		this.replyCommentsFragment = replyCommentsFragment;
	}

	public void run()
	{
		replyCommentsFragment.scrollViewReplyComment.fullScroll(130);
	}
}
