/*
 * Fills a header row with an avatar, a first-name line and an @-prefixed name line, taken from
 * either a User or a Channel. Both bindViews overloads load the avatar with Picasso and fall back
 * to the default avatar when the load fails. They write empty text for missing fields so that
 * recycled rows drop their old values. The channel overload also decides, from the user's role,
 * whether tapping the avatar opens a context menu.
 */
package com.ralvabex.mybubblz.adapters.holders.message;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.messages.MessageGroupInfoFragment;
import com.ralvabex.mybubblz.models.Channel;
import com.ralvabex.mybubblz.models.User;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class MessageInfoHeaderHolder extends RecyclerView.ViewHolder {

    final TextView friendName;
    final TextView friendFirstname;
    final CircleImageView channelIcon;

    public MessageInfoHeaderHolder(View itemView) {
        super(itemView);

        friendName = (TextView) itemView.findViewById(R.id.friendName);
        friendFirstname = (TextView) itemView.findViewById(R.id.friendFirstname);
        channelIcon = (CircleImageView) itemView.findViewById(R.id.channelIcon);
    }

    /**
     * A null user leaves every view as it was, and a null avatar URL leaves the icon untouched.
     */
    public void bindViews(final Context context, User user) {
        if (user != null) {
            if (user.getAvatarUrl() != null) {
                Picasso.with(context).load("" + user.getAvatarUrl()).into(channelIcon, new Callback() {
                    @Override
                    public void onSuccess() { }

                    @Override
                    public void onError() {
                        channelIcon.setImageResource(R.drawable.default_avatar);
                    }
                });
            }
            if (user.getFirstName() != null) {
                friendFirstname.setText(user.getFirstName());
            } else {
                friendFirstname.setText("");
            }
            if (user.getUsername() != null) {
                // For the username ann, the line reads @ann.
                friendName.setText("@" + user.getUsername());
            } else {
                friendName.setText("");
            }
        }
    }

    public void bindViews(final Context context, Channel channel, final MessageGroupInfoFragment messageGroupInfoFragment) {
        // The role is dereferenced directly, so it must not be null; only a role equal to the
        // owner string resource gets the menu.
        if (channel.getUserRole().equals(context.getString(R.string.user_role_chat_owner))) {
            channelIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Registering on the fragment before showing the menu routes this context menu
                    // to the fragment's context-menu callbacks.
                    messageGroupInfoFragment.registerForContextMenu(channelIcon);
                    channelIcon.showContextMenu();
                }
            });
        } else {
            // Clearing the listener matters because a recycled holder could otherwise keep an
            // earlier owner's click handler.
            channelIcon.setOnClickListener(null);
        }
        if (channel.getAvatarUrl() != null) {
            Picasso.with(context).load("" + channel.getAvatarUrl()).into(channelIcon, new Callback() {
                @Override
                public void onSuccess() { }

                @Override
                public void onError() {
                    channelIcon.setImageResource(R.drawable.default_avatar);
                }
            });
        }
        if (channel.getDefaultName() != null) {
            friendFirstname.setText(channel.getDefaultName());
        } else {
            friendFirstname.setText("");
        }
        if (channel.getChannelName() != null) {
            friendName.setText("@" + channel.getChannelName());
        } else {
            friendName.setText("");
        }
    }
}
