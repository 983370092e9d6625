/*
 * Shows one bubble as a list row with its name, like and member counts, description, private-kind
 * icon, like state, avatar and option area, and opens BubbleActivity when the row is tapped.
 * bindView must run before any tap, because it sets the context and the bubble that onClick uses.
 * The views are public final fields for outside use. The description, kind icon and option area
 * are null-checked before use, so one holder serves layouts that lack them.
 */
package com.ralvabex.mybubblz.adapters.holders.bubble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.models.Bubbles;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import im.ene.toro.ToroAdapter;

public class BubbleHolder extends ToroAdapter.ViewHolder implements View.OnClickListener {
  public final TextView userBubbleName;
  public final TextView userBubbleDescription;
  public final TextView bubblesMembersCount;
  public final TextView bubblesLikesCount;
  public final LinearLayout likeLinearLayout, bubbleOption;
  public final ImageView bubbleLikeButton;
  public final ImageView kindOfBubble;
  public final ImageView bubbleNotification;
  public final CircleImageView userBubbleAvatar;
  public final Button actionBubble;
  public final Button actionBubbleLeave;
  private Context context;
  private Bubbles bubble;

  public BubbleHolder(View view) {
    super(view);
    this.userBubbleName = (TextView) view.findViewById(R.id.bubbleName);
    this.userBubbleDescription = (TextView) view.findViewById(R.id.bubbleDescription);
    this.bubblesMembersCount = (TextView) view.findViewById(R.id.bubblesMembersCount);
    this.bubblesLikesCount = (TextView) view.findViewById(R.id.bubblesLikesCount);
    this.likeLinearLayout = (LinearLayout) view.findViewById(R.id.linearLayoutLike);
    this.bubbleOption = (LinearLayout) view.findViewById(R.id.bubbleOption);
    this.bubbleLikeButton = (ImageView) view.findViewById(R.id.bubbleLikeButton);
    this.kindOfBubble = (ImageView) view.findViewById(R.id.kindOfBubble);
    this.bubbleNotification = (ImageView) view.findViewById(R.id.bubbleNotification);
    this.userBubbleAvatar = (CircleImageView) view.findViewById(R.id.bubblesAvatar);
    this.actionBubble = (Button) view.findViewById(R.id.actionBubble);
    this.actionBubbleLeave = (Button) view.findViewById(R.id.actionBubbleLeave);
    view.setOnClickListener(this);
  }

  @Override public void onClick(final View v) {
    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row's adapter position is
    // unknown, and that value is passed on unchanged.
    startBubbleActivity(bubble, getAdapterPosition());
  }

  private void startBubbleActivity(Bubbles bubble, int currentPosition) {
    // Sends the bubble as JSON under "bubble" and the row index under "position". Request code 1
    // goes through startActivityForResult, which needs the context to be an Activity.
    Intent intent = new Intent(context, BubbleActivity.class);
    intent.putExtra("bubble", new Gson().toJson(bubble));
    intent.putExtra("position", currentPosition);
    ((Activity) context).startActivityForResult(intent, 1);
  }

  public void bindView(Bubbles bubbles, Context context) {
    this.context = context;
    bubble = bubbles;
    userBubbleName.setText(bubbles.getName());
    // Integer.toString is needed because setText with an int would look the number up as a string
    // resource id.
    bubblesLikesCount.setText(Integer.toString(bubbles.getLikesCount()));
    bubblesMembersCount.setText(Integer.toString(bubbles.getMembersCount()));
    if (userBubbleDescription != null) {
      if (bubbles.getDescription() != null) {
        userBubbleDescription.setVisibility(View.VISIBLE);
        userBubbleDescription.setText(bubbles.getDescription());
      } else {
        // INVISIBLE rather than GONE keeps the description's space, so rows without a description
        // keep their height.
        userBubbleDescription.setVisibility(View.INVISIBLE);
      }
    }
    if (kindOfBubble != null) {
      // The comparison is written resource.equals(kind), so a null kind hides the icon.
      if (context.getString(R.string.bubble_kind_private).equals(bubbles.getKind())) {
        kindOfBubble.setVisibility(View.VISIBLE);
      } else {
        kindOfBubble.setVisibility(View.GONE);
      }
    }
      if (bubbles.getLiked()) {
        bubbleLikeButton.setImageResource(R.drawable.like_icon_click);
      } else {
        bubbleLikeButton.setImageResource(R.drawable.like_icon);
      }
      // A null or empty URL sets the default avatar directly, and a failed load falls back to the
      // same drawable, so a recycled row never keeps an older bubble's avatar.
      if (bubbles.getAvatarUrl() != null && !bubbles.getAvatarUrl().isEmpty()) {
        Picasso.with(this.context)
                .load("" + bubbles.getAvatarUrl())
                .into(userBubbleAvatar,new Callback() {
                  @Override public void onSuccess() {

                  }

                  @Override public void onError() {
                    userBubbleAvatar.setImageResource(R.drawable.default_avatar);
                  }
                });
      } else {
        userBubbleAvatar.setImageResource(R.drawable.default_avatar);
      }
      // Any non-null role, even an empty one, shows the option area.
      if (bubbles.getUserRole() != null && bubbleOption != null) {
        bubbleOption.setVisibility(View.VISIBLE);
      } else if (bubbleOption != null) {
        bubbleOption.setVisibility(View.GONE);
      }

  }

  /**
   * The Toro binding hooks are empty; rows are filled only through bindView.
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
