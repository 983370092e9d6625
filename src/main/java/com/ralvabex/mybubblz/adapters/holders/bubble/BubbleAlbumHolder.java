/*
 * Holds the avatar image, title and photo-count views of one album row so they are found once per
 * holder. The ToroAdapter bind and window attach and detach callbacks do nothing here.
 */
package com.ralvabex.mybubblz.adapters.holders.bubble;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvabex.mybubblz.R;

import im.ene.toro.ToroAdapter;

public class BubbleAlbumHolder extends ToroAdapter.ViewHolder {
  public final ImageView albumAvatar;
  public final TextView albumTitle;
  public final TextView albumPhotoCount;

  public BubbleAlbumHolder(View itemView) {
    super(itemView);
    albumAvatar = (ImageView) itemView.findViewById(R.id.albumAvatar);
    albumTitle = (TextView) itemView.findViewById(R.id.albumTitle);
    albumPhotoCount = (TextView) itemView.findViewById(R.id.albumPhotoCount);

  }

  /**
   * The item is not read, so the three public views keep whatever content was last written into
   * them from outside.
   */
  @Override
  public void bind(RecyclerView.Adapter adapter, Object item) {

  }

  @Override
  public void onAttachedToWindow() {

  }

  @Override
  public void onDetachedFromWindow() {

  }
}
