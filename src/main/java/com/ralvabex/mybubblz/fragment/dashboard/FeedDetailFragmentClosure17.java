package com.ralvabex.mybubblz.fragment.dashboard;

class FeedDetailFragmentClosure17 implements Runnable
{
  final FeedDetailFragment feedDetailFragment;

  FeedDetailFragmentClosure17(FeedDetailFragment feedDetailFragment)
  {
    this.feedDetailFragment = feedDetailFragment;
  }

  public void run()
  {
    feedDetailFragment.scrollViewFeedDetail.fullScroll(130);
  }
}
