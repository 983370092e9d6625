/*
 * Drives a row of four radio buttons that switches a BubbleFragment between its feeds, gallery,
 * video and members content. bindView stores the bubble, context and fragment, checks the
 * requested button and loads that tab at once, then gives all four buttons one shared click
 * listener. On a tap the listener skips the tab already shown, and otherwise stores the new id in
 * fragment.currentCheckedTabs before calling the matching init method.
 */
package com.ralvabex.mybubblz.adapters.holders.bubble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.bubbles.BubbleFragment;
import com.ralvabex.mybubblz.models.Bubbles;

import im.ene.toro.ToroAdapter;

public class BubbleTabsHolder extends ToroAdapter.ViewHolder implements View.OnClickListener {
  private BubbleFragment fragment;
  private Context context;
  private Bubbles bubble;
  private RadioGroup radioGroupBubble;
  private RadioButton radioButtonFeeds, radioButtonGallery, radioButtonVideo, radioButtonMembers;
  /**
   * One listener serves all four buttons and dispatches on the view id. It reads the fragment
   * field at click time, so taps reach the fragment set by the latest bindView and are dropped
   * while that field is null.
   */
  private View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.radioButtonFeeds:
          // Example: with currentCheckedTabs equal to radioButtonFeeds, tapping Feeds again skips
          // initFeeds, while tapping Gallery sets the field to radioButtonGallery and runs
          // initGallery.
          if (fragment != null && fragment.currentCheckedTabs != R.id.radioButtonFeeds) {
            Log.d("BubbleTabsHolder","onClick");
            fragment.currentCheckedTabs = R.id.radioButtonFeeds;
            fragment.initFeeds();
          }
          break;
        case R.id.radioButtonGallery:
          if (fragment != null && fragment.currentCheckedTabs != R.id.radioButtonGallery) {
            fragment.currentCheckedTabs = R.id.radioButtonGallery;
            fragment.initGallery();
          }
          break;
        case R.id.radioButtonVideo:
          if (fragment != null && fragment.currentCheckedTabs != R.id.radioButtonVideo) {
            fragment.currentCheckedTabs = R.id.radioButtonVideo;
            fragment.initVideo();
          }
          break;
        case R.id.radioButtonMembers:
          if (fragment != null && fragment.currentCheckedTabs != R.id.radioButtonMembers) {
            fragment.currentCheckedTabs = R.id.radioButtonMembers;
            fragment.initMembers();
          }
          break;
      }
    }
  };

  public BubbleTabsHolder(final View view, Context context) {
    super(view);
    this.context = context;
    this.radioGroupBubble = (RadioGroup) view.findViewById(R.id.radioGroupBubble);
    this.radioButtonFeeds = (RadioButton) view.findViewById(R.id.radioButtonFeeds);
    this.radioButtonGallery = (RadioButton) view.findViewById(R.id.radioButtonGallery);
    this.radioButtonVideo = (RadioButton) view.findViewById(R.id.radioButtonVideo);
    this.radioButtonMembers = (RadioButton) view.findViewById(R.id.radioButtonMembers);
  }

  /**
   * Uses the bubble stored by the latest bindView together with this row's current adapter
   * position.
   */
  @Override public void onClick(final View v) {
    startBubbleActivity(bubble, getAdapterPosition());
  }

  /**
   * The context must be an Activity, because it is cast to one to call startActivityForResult with
   * request code 1. The bubble travels as a Gson JSON string under "bubble" and the position under
   * "position".
   */
  private void startBubbleActivity(Bubbles bubble, int currentPosition) {
    Intent intent = new Intent(context, BubbleActivity.class);
    intent.putExtra("bubble", new Gson().toJson(bubble));
    intent.putExtra("position", currentPosition);
    ((Activity) context).startActivityForResult(intent, 1);
  }

  public void bindView(final Bubbles bubbles, final Context context, BubbleFragment fragment,
                       final int checkedId) {
    this.context = context;
    bubble = bubbles;
    this.fragment = fragment;
    // Unlike a tap, binding runs the init method even when currentCheckedTabs already equals
    // checkedId, so every bind reloads that tab. Checking the group first keeps the shown button
    // in step with the loaded tab.
    radioGroupBubble.check(checkedId);

    if (checkedId == R.id.radioButtonFeeds) {
      if (fragment != null) {
        fragment.currentCheckedTabs = R.id.radioButtonFeeds;
        fragment.initFeeds();
      }
    } else if (checkedId == R.id.radioButtonGallery) {
      if (fragment != null) {
        fragment.currentCheckedTabs = R.id.radioButtonGallery;
        fragment.initGallery();
      }
    } else if (checkedId == R.id.radioButtonVideo) {
      if (fragment != null) {
        fragment.currentCheckedTabs = R.id.radioButtonVideo;
        fragment.initVideo();
      }
    } else { // any other id selects the members tab
      if (fragment != null) {
        fragment.currentCheckedTabs = R.id.radioButtonMembers;
        fragment.initMembers();
      }
    }
    // The same listener instance is set on every bind, and setOnClickListener replaces the
    // previous one, so rebinding does not stack handlers.
    radioButtonFeeds.setOnClickListener(onClickListener);
    radioButtonGallery.setOnClickListener(onClickListener);
    radioButtonVideo.setOnClickListener(onClickListener);
    radioButtonMembers.setOnClickListener(onClickListener);

  }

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
