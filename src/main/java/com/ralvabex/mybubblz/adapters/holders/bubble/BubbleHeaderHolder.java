/*
 * Builds the header of a single bubble's screen: avatar, cover, name, media and member counts,
 * description and the invite, join and leave buttons. It sends taps on these either to the owning
 * BubbleFragment or to new fragments placed in content_frame. The constructor reads the signed-in
 * user from default shared preferences, finds the views and registers itself as their click
 * listener. bindViews must run before any tap, because onClick reads the bubble it stores.
 * bindViews gates views by the user's role, then updateBubbleUI fills in content and applies one
 * of six visibility presets. Those presets also change views owned by the fragment.
 */
package com.ralvabex.mybubblz.adapters.holders.bubble;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.bubbles.BubbleFragment;
import com.ralvabex.mybubblz.fragment.bubbles.BubbleMemberListFragment;
import com.ralvabex.mybubblz.fragment.bubbles.InviteToBubbleFragment;
import com.ralvabex.mybubblz.fragment.bubbles.album.BubbleAlbumsFragment;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.User;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import im.ene.toro.ToroAdapter;

public class BubbleHeaderHolder extends ToroAdapter.ViewHolder implements View.OnClickListener {
  private final Context context;
  private BubbleFragment bubbleFragment;
  private Bubbles bubbles;
  private User user;
  private CircleImageView bubblesAvatar;
  private TextView bubbleName;
  private TextView membersTitleCount;
  private TextView mediaTitleCount;
  private TextView bubbleDescription;
  private ImageView bubbleCover, bubbleKind;
  private Button leaveBubble, inviteToBubble, joinToBubble;

  public BubbleHeaderHolder(final View itemView, Context context, final BubbleFragment fragment) {
    super(itemView);
    this.context = context;
    this.bubbleFragment = fragment;
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // The user is stored as JSON under "user"; when nothing is stored, getString returns null and
    // Gson's fromJson returns null, so user stays null.
    this.user = new Gson().fromJson(sharedPrefs.getString("user", null), User.class);
    this.bubblesAvatar =
            (CircleImageView) itemView.findViewById(R.id.bubblesAvatar);
    this.bubbleName = (TextView) itemView.findViewById(R.id.bubbleName);
    this.membersTitleCount =
            (TextView) itemView.findViewById(R.id.membersTitleCount);
    this.mediaTitleCount = (TextView) itemView.findViewById(R.id.mediaTitleCount);
    this.bubbleDescription = (TextView) itemView.findViewById(R.id.bubbleDescription);
    this.bubbleCover = (ImageView) itemView.findViewById(R.id.bubbleCover);
    this.bubbleKind = (ImageView) itemView.findViewById(R.id.bubbleKind);

    this.leaveBubble = (Button) itemView.findViewById(R.id.leaveBubble);
      this.inviteToBubble = (Button) itemView.findViewById(R.id.inviteToBubble);
      this.joinToBubble = (Button) itemView.findViewById(R.id.joinToBubble);
      // Avatar and cover are not registered here; bindViews gives them this listener only when the
      // user is the bubble owner.
      this.bubbleDescription.setOnClickListener(this);
      this.membersTitleCount.setOnClickListener(this);
      this.mediaTitleCount.setOnClickListener(this);
      this.leaveBubble.setOnClickListener(this);
      this.inviteToBubble.setOnClickListener(this);
      this.joinToBubble.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
     // The cast requires the holder's context to be an Activity; navigation uses the platform
     // FragmentManager, not the support one.
     FragmentManager fragmentManager =((Activity) context).getFragmentManager();
     Bundle args = new Bundle();
    switch (v.getId()){
      case R.id.bubbleDescription:
        // Toggles between unlimited lines and three. For example, if the layout starts at three
        // lines, the first tap expands to full text and the second collapses back to three.
        if (bubbleDescription.getMaxLines()  != Integer.MAX_VALUE) {
          bubbleDescription.setMaxLines(Integer.MAX_VALUE);
        } else  {
          bubbleDescription.setMaxLines(3);
        }
        break;
      case R.id.inviteToBubble:
        Fragment inviteFragment = new InviteToBubbleFragment();
        // Every navigation case hands the bubble over as a JSON string under the "bubble" argument
        // key.
        args.putString("bubble", new Gson().toJson(bubbles));
        inviteFragment.setArguments(args);
        // addToBackStack lets Back return from the invite screen to the bubble screen, because
        // replace removes the current fragment from content_frame.
        fragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_frame, inviteFragment)
                .commit();
        break;
      case R.id.joinToBubble:
        // Uses the user parsed in the constructor and the bound bubble's id; the fragment performs
        // the join.
        bubbleFragment.joinMeToBubble(user.getAccessToken(), user.getClientId(),
                bubbles.getId());
        break;
      case R.id.leaveBubble:
        bubbleFragment.showAlertDialog();
        break;
      case R.id.mediaTitleCount:
        // Albums open only when the gallery widget id is positive and some role is set; a member
        // of a bubble whose gallery id is 0 still gets the toast.
        if (bubbles.getGalleryWidgetId() > 0 && bubbles.getUserRole() != null) {
          // The header callback is optional and is notified before the fragment transaction.
          if (bubbleFragment.getHeaderCallback() != null) {
            bubbleFragment.getHeaderCallback().onMediaSelected();
          }
          args.putString("bubble",
                  new Gson().toJson(bubbles));
          BubbleAlbumsFragment bubbleAlbumsFragment =
                  new BubbleAlbumsFragment();
          bubbleAlbumsFragment.setArguments(args);
          fragmentManager.beginTransaction()
                  .addToBackStack(null)
                  .replace(R.id.content_frame, bubbleAlbumsFragment,
                          "BubbleAlbumListID")
                  .commit();
          // This break leaves the switch after navigating, so only the toast path reaches the
          // break below.
          break;
        } else {
          Toast.makeText(context, "Bubble doesn't have a gallery or you are not a member",
                  Toast.LENGTH_LONG)
                  .show();
        }
        break;
      case R.id.membersTitleCount:
        // There is no role check here, unlike media; bindViews hides this view for users without a
        // role, so they cannot tap it.
        if(bubbleFragment.getHeaderCallback() != null) {
          bubbleFragment.getHeaderCallback().onMemberSelected();
        }
        args.putString("bubble",
                new Gson().toJson(bubbles));
        Fragment fragment = new BubbleMemberListFragment();
        fragment.setArguments(args);
        fragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_frame, fragment,
                        "MemberListID")
                .commit();
        break;
      case R.id.bubblesAvatar:
        // Reached only for owners, since only they get this listener. The view is registered for
        // the fragment's context menu on each tap and the menu opens at once.
        bubbleFragment.registerForContextMenu(bubblesAvatar);
        bubblesAvatar.showContextMenu();
        break;
      case R.id.bubbleCover:
        bubbleFragment.registerForContextMenu(bubbleCover);
        bubbleCover.showContextMenu();
        break;
    }
  }

  /**
   * Stores the bubble for onClick, then shows the description and count views only for a non-null,
   * non-empty role. updateBubbleUI may hide the description again when its text is empty.
   */
  public void bindViews(Bubbles bubble) {
    this.bubbles = bubble;
    if (bubble.getUserRole() != null && !bubble.getUserRole().isEmpty()) {
      bubbleDescription.setVisibility(View.VISIBLE);
      mediaTitleCount.setVisibility(View.VISIBLE);
      membersTitleCount.setVisibility(View.VISIBLE);
      //menu for cover and avatar
      if (bubble.getUserRole().equals(context.getString(R.string.user_role_bubble_owner))) {
        bubbleCover.setOnClickListener(this);
        bubblesAvatar.setOnClickListener(this);
      } else {
        // A holder that was bound to an owner's bubble earlier still has the listener, and
        // setClickable(false) stops those taps on a non-owner bubble.
        bubbleCover.setClickable(false);
        bubblesAvatar.setClickable(false);
      }
    } else {
      bubbleCover.setClickable(false);
      bubblesAvatar.setClickable(false);
      bubbleDescription.setVisibility(View.GONE);
      mediaTitleCount.setVisibility(View.GONE);
      membersTitleCount.setVisibility(View.GONE);
    }
    updateBubbleUI(bubble);
  }

  /**
   * Picasso loads asynchronously and swaps in a default drawable on error. With a null URL no
   * request is made and the view keeps whatever image it already shows.
   */
  private void updateBubbleUI(Bubbles bubble) {
    if (bubble.getAvatarUrl() != null) {
      Picasso.with(context)
              .load("" + bubble.getAvatarUrl())
              .into(bubblesAvatar, new Callback() {
                @Override public void onSuccess() {

                }

                @Override public void onError() {
                  bubblesAvatar.setImageResource(R.drawable.default_avatar);
                }
              });
    }

    if (bubble.getCoverImage() != null) {
      Picasso.with(context)
              .load("" + bubble.getCoverImage())
              .into(bubbleCover, new Callback() {
                @Override public void onSuccess() {

                }

                @Override public void onError() {
                  bubbleCover.setImageResource(R.drawable.default_cover);
                }
              });
    }
    // A null kind, or any kind other than private, hides the lock icon.
    if (bubble.getKind() != null
            && bubble.getKind().equals(context.getString(R.string.bubble_kind_private))) {
      bubbleKind.setVisibility(View.VISIBLE);
    } else {
      bubbleKind.setVisibility(View.GONE);
    }
    if (bubble.getName() != null) {
      bubbleName.setText(bubble.getName());
    }
    // Both counts go through format strings taken from resources.
    mediaTitleCount.setText(String.format(context.getString(R.string.dashboard_friend_media),
            bubble.getMediaCount()));
    membersTitleCount.setText(
            String.format(context.getString(R.string.bubbles_members_count),
                    bubble.getMembersCount()));
    // Overrides bindViews: a role with an empty description still hides the description view.
    if (bubble.getDescription() != null &&
            !bubble.getDescription().isEmpty()
            && bubble.getUserRole() != null) {
      bubbleDescription.setVisibility(View.VISIBLE);
      bubbleDescription.setText(bubble.getDescription());
    } else {
      bubbleDescription.setVisibility(View.GONE);
    }

    // Owner and moderator share ownerUI. Guest and admin split by kind, and any unknown, null or
    // empty role falls to dontMemberOfBubble. The kind check is written as resource.equals(kind),
    // so a null kind picks the private variant, for example an admin with a null kind gets
    // adminPrivateUi.
    if (bubble.getUserRole() != null && !bubble.getUserRole().isEmpty()) {
      if (bubble.getUserRole().equals(context.getString(R.string.user_role_bubble_owner))
              || bubble.getUserRole().equals(context.getString(R.string.user_role_bubble_moderator))) {
        ownerUI();
      } else if (bubble.getUserRole().equals(context.getString(R.string.user_role_bubble_guest))) {
        if (context.getString(R.string.bubble_kind_public).equals(bubble.getKind())) {
          publicGuestUi();
        } else {
          privateGuestUi();
        }
      } else if (bubble.getUserRole().equals(context.getString(R.string.user_role_bubble_admin))) {
        if(context.getString(R.string.bubble_kind_public).equals(bubble.getKind())) {
          adminPublicUi();
        } else {
          adminPrivateUi();
        }
      } else {
        dontMemberOfBubble();
      }
    } else {
      dontMemberOfBubble();
    }
  }

  /**
   * Each preset sets the four action views, hides the fragment's locked-feed layout and shows the
   * no-feeds title only when the feed list is empty. Owners get add-post and invite but not join
   * or leave.
   */
  private void ownerUI() {
    bubbleFragment.addNewPost.setVisibility(View.VISIBLE);
    inviteToBubble.setVisibility(View.VISIBLE);
    joinToBubble.setVisibility(View.GONE);
    leaveBubble.setVisibility(View.GONE);

    bubbleFragment.getLockUserFeedLayout().setVisibility(View.GONE);
    if (bubbleFragment.getFeedsArray().size() > 0) {
      bubbleFragment.getNoFeedsTitle().setVisibility(View.GONE);
    } else {
      bubbleFragment.getNoFeedsTitle().setVisibility(View.VISIBLE);
    }
  }

  /**
   * A guest of a public bubble can post, invite and leave.
   */
  private void publicGuestUi() {
    bubbleFragment.addNewPost.setVisibility(View.VISIBLE);
    inviteToBubble.setVisibility(View.VISIBLE);
    joinToBubble.setVisibility(View.GONE);
    leaveBubble.setVisibility(View.VISIBLE);

    bubbleFragment.getLockUserFeedLayout().setVisibility(View.GONE);
    if (bubbleFragment.getFeedsArray().size() > 0) {
      bubbleFragment.getNoFeedsTitle().setVisibility(View.GONE);
    } else {
      bubbleFragment.getNoFeedsTitle().setVisibility(View.VISIBLE);
    }
  }

  /**
   * An admin of a private bubble gets no action buttons.
   */
  private void adminPrivateUi() {
    bubbleFragment.addNewPost.setVisibility(View.GONE);
    inviteToBubble.setVisibility(View.GONE);
    joinToBubble.setVisibility(View.GONE);
    leaveBubble.setVisibility(View.GONE);

    bubbleFragment.getLockUserFeedLayout().setVisibility(View.GONE);
    if (bubbleFragment.getFeedsArray().size() > 0) {
      bubbleFragment.getNoFeedsTitle().setVisibility(View.GONE);
    } else {
      bubbleFragment.getNoFeedsTitle().setVisibility(View.VISIBLE);
    }
  }

  /**
   * An admin of a public bubble sees only the join button.
   */
  private void adminPublicUi() {
    bubbleFragment.addNewPost.setVisibility(View.GONE);
    inviteToBubble.setVisibility(View.GONE);
    joinToBubble.setVisibility(View.VISIBLE);
    leaveBubble.setVisibility(View.GONE);

    bubbleFragment.getLockUserFeedLayout().setVisibility(View.GONE);
    if (bubbleFragment.getFeedsArray().size() > 0) {
      bubbleFragment.getNoFeedsTitle().setVisibility(View.GONE);
    } else {
      bubbleFragment.getNoFeedsTitle().setVisibility(View.VISIBLE);
    }
  }

  /**
   * A guest of a private bubble sees only the leave button.
   */
  private void privateGuestUi() {
    bubbleFragment.addNewPost.setVisibility(View.GONE);
    inviteToBubble.setVisibility(View.GONE);
    joinToBubble.setVisibility(View.GONE);
    leaveBubble.setVisibility(View.VISIBLE);

    bubbleFragment.getLockUserFeedLayout().setVisibility(View.GONE);
    if (bubbleFragment.getFeedsArray().size() > 0) {
      bubbleFragment.getNoFeedsTitle().setVisibility(View.GONE);
    } else {
      bubbleFragment.getNoFeedsTitle().setVisibility(View.VISIBLE);
    }
  }

  /**
   * Non-members see join and the locked-feed layout, and the no-feeds title is hidden whatever the
   * feed count.
   */
  private void dontMemberOfBubble() {
    bubbleFragment.addNewPost.setVisibility(View.GONE);
    inviteToBubble.setVisibility(View.GONE);
    joinToBubble.setVisibility(View.VISIBLE);
    leaveBubble.setVisibility(View.GONE);

    bubbleFragment.getLockUserFeedLayout().setVisibility(View.VISIBLE);
    bubbleFragment.getNoFeedsTitle().setVisibility(View.GONE);
  }

  /**
   * The Toro binding hooks are empty; data reaches this holder only through bindViews.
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
