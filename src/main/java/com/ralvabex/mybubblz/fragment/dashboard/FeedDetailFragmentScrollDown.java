/*
 * Runnable that, when run, scrolls the given feed detail fragment's scroll view all the way to its
 * bottom with fullScroll(FOCUS_DOWN).
 */
package com.ralvabex.mybubblz.fragment.dashboard;

import android.view.View;

class FeedDetailFragmentScrollDown implements Runnable
{
  final FeedDetailFragment feedDetailFragment;

  FeedDetailFragmentScrollDown(FeedDetailFragment feedDetailFragment)
  {
    this.feedDetailFragment = feedDetailFragment;
  }

  public void run()
  {
    feedDetailFragment.scrollViewFeedDetail.fullScroll(View.FOCUS_DOWN);
  }
}
