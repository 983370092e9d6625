package com.ralvabex.mybubblz.fragment.dashboard;

class ReplyCommentsFragmentClosure9 implements Runnable
{
	final ReplyCommentsFragment replyCommentsFragment;

	ReplyCommentsFragmentClosure9(ReplyCommentsFragment replyCommentsFragment)
	{
		this.replyCommentsFragment = replyCommentsFragment;
	}

	public void run()
	{
		replyCommentsFragment.scrollViewReplyComment.fullScroll(130);
	}
}
