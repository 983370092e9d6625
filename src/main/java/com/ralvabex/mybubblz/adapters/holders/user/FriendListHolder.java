/*
 * Holds the views of one friend list row: name, username, last online date, round avatar and
 * online indicator. It exposes them as public final fields and fills none of them itself.
 */
package com.ralvabex.mybubblz.adapters.holders.user;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvabex.mybubblz.R;

import de.hdodenhof.circleimageview.CircleImageView;

import im.ene.toro.ToroAdapter;

public class FriendListHolder extends ToroAdapter.ViewHolder {
    public final TextView friendsName;
    public final TextView friendUsername;
    public final TextView lastDateOnline;
    public final CircleImageView friendsAvatar;
    public final ImageView online;

    public FriendListHolder(View view) {
        super(view);
        this.friendsName = (TextView) view.findViewById(R.id.friendsFirstName);
        this.friendUsername = (TextView) view.findViewById(R.id.friendUsername);
        this.lastDateOnline = (TextView) view.findViewById(R.id.lastDateOnline);
        this.friendsAvatar = (CircleImageView) view.findViewById(R.id.friendsAvatar);
        this.online = (ImageView) view.findViewById(R.id.isUserOnline);
    }

    /**
     * The ToroAdapter callbacks are empty. The row keeps its inflated content until outside code
     * writes to it through the public fields.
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
