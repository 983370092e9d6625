/*
 * Paints the header of a user's profile page and handles its buttons, working closely with the
 * owning FriendFragment. bindViews stores the shown user, and updateUserUI fills the header. It
 * takes a reduced path for deleted accounts. For live ones it runs a chain of state helpers chosen
 * by friendship status, and later steps in that chain override earlier ones. Those helpers also
 * toggle the fragment's own lock layout, no-feeds title and progress bar, so header and page state
 * change together. onClick branches on view id and reads both the shown user and the signed-in
 * user. For that reason bindViews must have supplied a user before the buttons that need one are
 * tapped.
 */
package com.ralvabex.mybubblz.adapters.holders.user;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.friends.FriendAlbumsFragment;
import com.ralvabex.mybubblz.fragment.friends.FriendBubblesFragment;
import com.ralvabex.mybubblz.fragment.friends.FriendFragment;
import com.ralvabex.mybubblz.fragment.messages.ChannelListFragment;
import com.ralvabex.mybubblz.models.Channel;
import com.ralvabex.mybubblz.models.User;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import im.ene.toro.ToroAdapter;

public class UserHeaderHolder extends ToroAdapter.ViewHolder
        implements View.OnClickListener {
    private final Context context;
    /**
     * The profile being shown, set by bindViews. It stays null until then, and the bubbles, media,
     * chat and add/unblock clicks all read it.
     */
    private User user = null;
    /**
     * The signed-in user, decoded once from shared preferences. It is used for the chat id, access
     * token, client id, admin check and self-profile detection.
     */
    private User currentUser = null;
    private CircleImageView avatar = null;
    private ImageView isUserOnline = null;
    private TextView userWasDeletedTitle = null;
    private TextView dashboardFirstName = null;
    private TextView dashboardUsername = null;
    private TextView friendZipCode = null;
    private TextView bubblesCount = null;
    private TextView mediaCount = null;
    private TextView userBio = null;
    private ImageView userCover = null;
    private Button removeFromFriend = null;
    private Button chatWithFriend = null;
    private Button inviteToFriend = null;
    /**
     * The owning page. The header's state helpers change its views, and several clicks delegate to
     * its methods.
     */
    private FriendFragment friendFragment = null;

    public UserHeaderHolder(View view, Context context, FriendFragment friendFragment) {
        super(view);
        this.context = context;
        this.friendFragment = friendFragment;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        this.currentUser = gson.fromJson(preferences.getString("user", null), User.class);
        this.avatar = (CircleImageView) view.findViewById(R.id.dashboardUserAvatar);
        this.userWasDeletedTitle = (TextView) view.findViewById(R.id.userWasDeletedTitle);
        this.isUserOnline = (ImageView) view.findViewById(R.id.isUserOnline);
        this.dashboardFirstName = (TextView) view.findViewById(R.id.dashboardFirstName);
        this.dashboardUsername = (TextView) view.findViewById(R.id.dashboardUsername);
        this.friendZipCode = (TextView) view.findViewById(R.id.friendZipCode);
        // Hidden from the start. updateUserUI shows it only when the user has a zip code.
        this.friendZipCode.setVisibility(View.GONE);
        this.bubblesCount = (TextView) view.findViewById(R.id.bubblesTitleCount);
        this.mediaCount = (TextView) view.findViewById(R.id.mediaTitleCount);
        this.userBio = (TextView) view.findViewById(R.id.enterUserBio);
        this.userCover = (ImageView) view.findViewById(R.id.userCover);
        this.removeFromFriend = (Button) view.findViewById(R.id.removeFromFriend);
        this.chatWithFriend = (Button) view.findViewById(R.id.chatWithFriend);
        this.inviteToFriend = (Button) view.findViewById(R.id.addToFriend);
        // All six clickable views share this listener, and onClick tells them apart by view id.
        this.userBio.setOnClickListener(this);
        this.mediaCount.setOnClickListener(this);
        this.bubblesCount.setOnClickListener(this);
        this.removeFromFriend.setOnClickListener(this);
        this.chatWithFriend.setOnClickListener(this);
        this.inviteToFriend.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
        // One bundle per click. Each case fills only the keys its target fragment reads.
        Bundle bundle = new Bundle();
        switch (view.getId()) {
            case R.id.enterUserBio:
                // Integer.MAX_VALUE counts as expanded, and any other limit counts as collapsed.
                // So a bio limited to 3 lines expands on a tap and collapses back to 3 on the next
                // tap.
                if (userBio.getMaxLines() == Integer.MAX_VALUE) {
                    userBio.setMaxLines(3);
                } else {
                    userBio.setMaxLines(Integer.MAX_VALUE);
                }
                break;

            case R.id.bubblesTitleCount:
                // The header callback is told first. The shown user then travels as JSON under
                // "user". addToBackStack keeps this profile reachable with Back, while replace
                // swaps content_frame for the bubbles list tagged "BubblesID".
                friendFragment.getHeaderCallback().onBubblesSelected();
                bundle.putString("user", new Gson().toJson(user));
                FriendBubblesFragment friendBubblesFragment = new FriendBubblesFragment();
                friendBubblesFragment.setArguments(bundle);
                fragmentManager.beginTransaction()
                        .addToBackStack(null)
                        .replace(R.id.content_frame, friendBubblesFragment, "BubblesID")
                        .commit();
                break;

            case R.id.mediaTitleCount:
                // Follows the same steps as the bubbles case, but opens the albums fragment under
                // the tag "AlbumsID".
                friendFragment.getHeaderCallback().onMediaSelected();
                bundle.putString("user", new Gson().toJson(user));
                FriendAlbumsFragment friendAlbumsFragment = new FriendAlbumsFragment();
                friendAlbumsFragment.setArguments(bundle);
                fragmentManager.beginTransaction()
                        .addToBackStack(null)
                        .replace(R.id.content_frame, friendAlbumsFragment, "AlbumsID")
                        .commit();
                break;

            case R.id.removeFromFriend:
                // Only opens the fragment's dialog; any removal is left to it.
                friendFragment.showAlertDialog();
                break;

            case R.id.chatWithFriend:
                Channel channel = new Channel();
                // The private channel's name comes from getWheelChatId applied to both user ids.
                // The channel and the friend are passed as JSON, and the fragment starts the chat
                // under the tag "MessageID".
                channel.setChannelName(friendFragment.getWheelChatId(currentUser.getId(), user.getId()));
                channel.setChatType(context.getString(R.string.chat_type_private));
                bundle.putString("channel", new Gson().toJson(channel));
                bundle.putString("friend", new Gson().toJson(user));
                ChannelListFragment channelListFragment = new ChannelListFragment();
                channelListFragment.setArguments(bundle);
                friendFragment.startFragment(channelListFragment, "MessageID");
                break;

            case R.id.addToFriend:
                // This button does two jobs. If the inverse status equals the blocked string, a
                // tap unblocks; otherwise it sends a friend request. The two fragment methods take
                // the same three values in different orders.
                if (user.getFriendshipStatusInverse() != null && user.getFriendshipStatusInverse().equals(context.getString(R.string.friends_status_blocked))) {
                    friendFragment.unblockFriendship(user.getId(), currentUser.getAccessToken(), currentUser.getClientId());
                } else {
                    friendFragment.requestFriends(currentUser.getAccessToken(), currentUser.getClientId(), user.getId());
                }
                break;
        }
    }

    /**
     * The user is stored even when null, but only a non-null user repaints the header. A null
     * value leaves the previous content on screen.
     */
    public void bindViews(User user) {
        this.user = user;
        if (user != null) {
            updateUserUI(user);
        }
    }

    private void updateUserUI(User user) {
        // A deleted account takes the reduced path. userDeleted hides every action button and the
        // page's lock layout, and the counts are hidden too. The online indicator and the
        // friendship checks are not touched here.
        if (user.getDeletedAt() != null) {
            userDeleted();
            userWasDeletedTitle.setVisibility(View.VISIBLE);
            bubblesCount.setVisibility(View.GONE);
            mediaCount.setVisibility(View.GONE);
            //Bio
            if (user.getDescription() != null && !user.getDescription().isEmpty()) {
                userBio.setVisibility(View.VISIBLE);
                userBio.setText(user.getDescription());
            } else {
                userBio.setVisibility(View.GONE);
            }
            //ZipCode
            if (user.getZipCode() != null) {
                friendZipCode.setVisibility(View.VISIBLE);
                friendZipCode.setText(user.getZipCode());
            } else {
                friendZipCode.setVisibility(View.GONE);
            }
            //First name
            if (user.getFirstName() != null) {
                dashboardFirstName.setText(user.getFirstName());
            }
            //Username
            if (user.getUsername() != null) {
                dashboardUsername.setText(String.format(context.getString(R.string.dashboard_header_username), user.getUsername()));
            }
            //Avatar
            if (user.getAvatarUrl() != null) {
                // "" + makes the URL a String. If loading fails, the bundled default avatar is
                // shown, and a successful load needs no extra step.
                Picasso.with(context).load("" + user.getAvatarUrl()).into(avatar, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        avatar.setImageResource(R.drawable.default_avatar);
                    }
                });
            }
            //Cover
            if (user.getCoverImageUrl() != null) {
                // The cover follows the same rule as the avatar, falling back to the default cover
                // on error.
                Picasso.with(context).load("" + user.getCoverImageUrl()).into(userCover, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        userCover.setImageResource(R.drawable.default_cover);
                    }
                });
            }
        } else {
            // A live account: the full header is painted, then the friendship state decides the
            // buttons.
            userWasDeletedTitle.setVisibility(View.GONE);
            //Avatar
            if (user.getAvatarUrl() != null) {
                Picasso.with(context).load("" + user.getAvatarUrl()).into(avatar, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        avatar.setImageResource(R.drawable.default_avatar);
                    }
                });
            }
            //Cover
            if (user.getCoverImageUrl() != null) {
                Picasso.with(context).load("" + user.getCoverImageUrl()).into(userCover, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        userCover.setImageResource(R.drawable.default_cover);
                    }
                });
            }
            // Online user
            if (user.getIsOnline()) {
                isUserOnline.setImageResource(R.drawable.online);
            } else {
                isUserOnline.setImageResource(R.drawable.offline);
            }
            // First name
            if (user.getFirstName() != null) {
                dashboardFirstName.setText(user.getFirstName());
            }
            //username
            if (user.getUsername() != null) {
                dashboardUsername.setText(String.format(context.getString(R.string.dashboard_header_username), user.getUsername()));
            }
            bubblesCount.setVisibility(View.VISIBLE);
            mediaCount.setVisibility(View.VISIBLE);
            // The counts are formatted into string templates, so a bubbles count of 5 fills the
            // bubbles template with 5.
            bubblesCount.setText(String.format(context.getString(R.string.dashboard_friend_bubbles), user.getBubblesCount()));
            mediaCount.setText(String.format(context.getString(R.string.dashboard_friend_media), user.getMediaCount()));
            //Bio
            if (user.getDescription() != null && !user.getDescription().isEmpty()) {
                userBio.setVisibility(View.VISIBLE);
                userBio.setText(user.getDescription());
            } else {
                userBio.setVisibility(View.GONE);
            }
            //ZipCode
            if (user.getZipCode() != null) {
                friendZipCode.setVisibility(View.VISIBLE);
                friendZipCode.setText(user.getZipCode());
            } else {
                friendZipCode.setVisibility(View.GONE);
            }
            //Friendship status
            if (user.getDeletedAt() != null) {
                userDeleted();
            } else {
                // The status is matched against resource strings. Approved calls friendUI, blocked
                // calls blockedUI and pending calls requestSentUI; null, empty or any other value
                // falls through to noFriendUI.
                if (user.getFriendshipStatus() != null && !user.getFriendshipStatus().isEmpty()) {
                    if (user.getFriendshipStatus().equals(context.getString(R.string.friends_status_approved))) { //user is my friend
                        friendUI();
                    } else if (user.getFriendshipStatus().equals(context.getString(R.string.friends_status_blocked))) { //user was blocked
                        blockedUI();
                    } else if (user.getFriendshipStatus().equals(context.getString(R.string.friends_status_pending))) { // i send request,now is pending
                        requestSentUI();
                    } else {
                        noFriendUI();
                    }
                } else {
                    noFriendUI();
                }
                // Applied after the status helper, so it overrides that helper's result. For
                // example, with status approved and inverse blocked, friendUI first shows chat and
                // remove. inverseBlockedUI then hides them and shows an enabled unblock button.
                if (user.getFriendshipStatusInverse() != null && !user.getFriendshipStatusInverse().isEmpty()
                        && user.getFriendshipStatusInverse().equals(context.getString(R.string.friends_status_blocked))) { //wheel is blocked
                    inverseBlockedUI();
                }
            }
            //Check here if this user is current user
            if (user.getUsername().equals(currentUser.getUsername())) {
                friendUI();
                removeFromFriend.setVisibility(View.GONE);
                chatWithFriend.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A signed-in admin, whose admin value is exactly "1", sees the feed unlocked; everyone else
     * sees the lock layout. The button shows the "request sent" label and is disabled, so a second
     * request cannot be sent from it.
     */
    private void requestSentUI() {
        if (currentUser != null && currentUser.getAdmin() != null && currentUser.getAdmin().equals("1")) {
            friendFragment.getLockUserFeedLayout().setVisibility(View.GONE);
        } else {
            friendFragment.getLockUserFeedLayout().setVisibility(View.VISIBLE);
        }
        friendFragment.getNoFeedsTitle().setVisibility(View.GONE);
        friendFragment.getLoadFeedsProgressBar().setVisibility(View.GONE);
        inviteToFriend.setVisibility(View.VISIBLE);
        chatWithFriend.setVisibility(View.GONE);
        removeFromFriend.setVisibility(View.GONE);
        inviteToFriend.setText(context.getString(R.string.friends_send_request_fiend_title));
        inviteToFriend.setTextColor(context.getResources().getColor(R.color.colorClickLoginButton));
        inviteToFriend.setEnabled(false);
    }

    /**
     * Follows the same layout as requestSentUI, but with the blocked label. The button stays
     * disabled, so a tap does nothing.
     */
    private void blockedUI() {
        if (currentUser != null && currentUser.getAdmin() != null && currentUser.getAdmin().equals("1")) {
            friendFragment.getLockUserFeedLayout().setVisibility(View.GONE);
        } else {
            friendFragment.getLockUserFeedLayout().setVisibility(View.VISIBLE);
        }
        friendFragment.getNoFeedsTitle().setVisibility(View.GONE);
        friendFragment.getLoadFeedsProgressBar().setVisibility(View.GONE);
        inviteToFriend.setVisibility(View.VISIBLE);
        chatWithFriend.setVisibility(View.GONE);
        removeFromFriend.setVisibility(View.GONE);
        inviteToFriend.setText(context.getString(R.string.friends_blocked_title));
        inviteToFriend.setTextColor(context.getResources().getColor(R.color.colorClickLoginButton));
        inviteToFriend.setEnabled(false);
    }

    /**
     * Same layout as the blocked state, but the button is enabled and labelled for unblocking. In
     * onClick a tap then goes to unblockFriendship, because the inverse status is blocked.
     */
    private void inverseBlockedUI() {
        if (currentUser != null && currentUser.getAdmin() != null && currentUser.getAdmin().equals("1")) {
            friendFragment.getLockUserFeedLayout().setVisibility(View.GONE);
        } else {
            friendFragment.getLockUserFeedLayout().setVisibility(View.VISIBLE);
        }
        friendFragment.getNoFeedsTitle().setVisibility(View.GONE);
        friendFragment.getLoadFeedsProgressBar().setVisibility(View.GONE);
        inviteToFriend.setVisibility(View.VISIBLE);
        chatWithFriend.setVisibility(View.GONE);
        removeFromFriend.setVisibility(View.GONE);
        inviteToFriend.setText(context.getString(R.string.friends_unblocked_title));
        inviteToFriend.setTextColor(context.getResources().getColor(R.color.colorClickLoginButton));
        inviteToFriend.setEnabled(true);
    }

    /**
     * Non-friend state: the button is enabled with the add label, so a tap reaches requestFriends
     * in onClick. Admins again see the feed unlocked.
     */
    private void noFriendUI() {
        if (currentUser != null && currentUser.getAdmin() != null && currentUser.getAdmin().equals("1")) {
            friendFragment.getLockUserFeedLayout().setVisibility(View.GONE);
        } else {
            friendFragment.getLockUserFeedLayout().setVisibility(View.VISIBLE);
        }
        friendFragment.getNoFeedsTitle().setVisibility(View.GONE);
        friendFragment.getLoadFeedsProgressBar().setVisibility(View.GONE);
        inviteToFriend.setVisibility(View.VISIBLE);
        chatWithFriend.setVisibility(View.GONE);
        removeFromFriend.setVisibility(View.GONE);
        inviteToFriend.setText(context.getString(R.string.friends_add_fiend_title));
        inviteToFriend.setTextColor(ContextCompat.getColor(context, R.color.colorClickLoginButton));
        inviteToFriend.setEnabled(true);
    }

    /**
     * Unlike the other states it hides the lock layout for everyone, admin or not, and leaves no
     * action button visible.
     */
    private void userDeleted() {
        friendFragment.getLockUserFeedLayout().setVisibility(View.GONE);
        friendFragment.getNoFeedsTitle().setVisibility(View.GONE);
        friendFragment.getLoadFeedsProgressBar().setVisibility(View.GONE);
        inviteToFriend.setVisibility(View.GONE);
        chatWithFriend.setVisibility(View.GONE);
        removeFromFriend.setVisibility(View.GONE);
    }

    /**
     * Friend state: the feed is unlocked and chat and remove are shown. The progress bar is left
     * as it is.
     */
    private void friendUI() {
        friendFragment.getLockUserFeedLayout().setVisibility(View.GONE);
        inviteToFriend.setVisibility(View.GONE);
        friendFragment.getNoFeedsTitle().setVisibility(View.GONE);
        chatWithFriend.setVisibility(View.VISIBLE);
        removeFromFriend.setVisibility(View.VISIBLE);
        // The no-feeds title is shown only when the page's feed list is empty, for example 0 items
        // shows it and 4 hide it. This overrides the hide just above.
        if (friendFragment.getFeedsArray().size() > 0) {
            friendFragment.getNoFeedsTitle().setVisibility(View.GONE);
        } else {
            friendFragment.getNoFeedsTitle().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Left empty: the header is painted only through bindViews.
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
