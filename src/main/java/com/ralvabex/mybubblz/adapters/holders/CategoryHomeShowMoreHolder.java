/*
 * Shows a "Show me more" row whose click handler opens a new FeedDetailFragment in place of the
 * content frame. The Context given at construction must be an Activity, because the handler casts
 * it to one to reach the fragment manager.
 */
package com.ralvabex.mybubblz.adapters.holders;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.dashboard.FeedDetailFragment;

import im.ene.toro.ToroAdapter;

public class CategoryHomeShowMoreHolder extends ToroAdapter.ViewHolder implements View.OnClickListener {

    public View itemView;
    public final TextView showMeMore;

    private Context context;

    public CategoryHomeShowMoreHolder(View itemView, Context context) {

        super(itemView);
        this.context = context;
        this.itemView = itemView;
        this.showMeMore = (TextView) itemView.findViewById(R.id.showMeMore);
    }

    @Override
    public void onClick(View view) {
        startFeedDetail();
    }

    private void startFeedDetail() {
        // Each click builds a fresh fragment, and putting the transaction on the back stack lets
        // Back restore the previous content of content_frame; the tag FeedDetailID lets the
        // fragment be found later.
        FeedDetailFragment fragmentFeedDetail = new FeedDetailFragment();
        ((Activity)context).getFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_frame, fragmentFeedDetail, "FeedDetailID")
                .commit();
    }

    public void bindViews() {
        showMeMore.setText("Show me more");
    }

    @Override
    public void bind(RecyclerView.Adapter adapter, Object o) {

    }

    @Override
    public void onAttachedToWindow() {

    }

    @Override
    public void onDetachedFromWindow() {

    }
}
