/*
 * Caches the row's title TextView in a public field, so the code that creates the holder can set
 * text without repeated view lookups.
 */
package com.ralvabex.mybubblz.adapters.holders.message;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralvabex.mybubblz.R;

public class MessageInfoItemHolder extends RecyclerView.ViewHolder {

    public final TextView itemTitle;

    public MessageInfoItemHolder(View itemView) {
        super(itemView);
        itemTitle = (TextView) itemView.findViewById(R.id.itemTitle);
    }
}
