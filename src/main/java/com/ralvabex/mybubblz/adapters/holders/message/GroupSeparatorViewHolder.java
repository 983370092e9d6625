/*
 * Wraps a row view without looking up child views or binding any data.
 */
package com.ralvabex.mybubblz.adapters.holders.message;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GroupSeparatorViewHolder extends RecyclerView.ViewHolder {
    public GroupSeparatorViewHolder(View itemView) {
        super(itemView);
    }
}
