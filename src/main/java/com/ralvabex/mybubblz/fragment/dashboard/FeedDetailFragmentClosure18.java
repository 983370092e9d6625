package com.ralvabex.mybubblz.fragment.dashboard;

class FeedDetailFragmentClosure18 implements Runnable
{
  final FeedDetailFragment feedDetailFragment;

  FeedDetailFragmentClosure18(FeedDetailFragment feedDetailFragment)
  {
    this.feedDetailFragment = feedDetailFragment;
  }

  public void run()
  {
    feedDetailFragment.scrollViewFeedDetail.fullScroll(130);
  }
}
