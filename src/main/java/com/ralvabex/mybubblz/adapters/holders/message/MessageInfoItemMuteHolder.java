/*
 * Caches a title TextView and an enable Switch in public fields, so the code that creates the
 * holder can set the text and switch state; the holder binds nothing itself.
 */
package com.ralvabex.mybubblz.adapters.holders.message;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.ralvabex.mybubblz.R;

public class MessageInfoItemMuteHolder extends RecyclerView.ViewHolder {

    public final TextView itemTitle;
    public final Switch itemEnable;

    public MessageInfoItemMuteHolder(View itemView) {
        super(itemView);
        itemTitle = (TextView) itemView.findViewById(R.id.itemTitle);
        itemEnable = (Switch) itemView.findViewById(R.id.itemEnable);
    }
}
