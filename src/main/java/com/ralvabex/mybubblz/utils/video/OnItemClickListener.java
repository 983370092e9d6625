package com.ralvabex.mybubblz.utils.video;

import android.support.v7.widget.RecyclerView;
import android.view.View;

// Click on an item of a list that plays videos
public interface OnItemClickListener {

    /**
     * The adapter is passed too, so one listener can tell several lists apart.
     */
    void onItemClick(RecyclerView.Adapter adapter, RecyclerView.ViewHolder viewHolder, View target,
                     int itemPosition, long itemId);
}
