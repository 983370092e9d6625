/*
 * Shows a horizontally scrolling list of bubble edges inside one dashboard row. The Toro callbacks
 * are empty, so all the work happens in bindView. Each call copies the given edges into the
 * holder's list, then builds a new layout manager and a new BubblesAdapter for the inner
 * RecyclerView.
 */
package com.ralvabex.mybubblz.adapters.holders.dashboard;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.bubbles.BubblesAdapter;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;

import im.ene.toro.ToroAdapter;

import java.util.ArrayList;

public class UserRecommendedHolder extends ToroAdapter.ViewHolder implements View.OnClickListener {
    public final RecyclerView recommendedRecyclerView;
    private final Context context;
    private BubblesAdapter bubblesAdapter;
    /**
     * The holder's own copy; it starts empty and is refilled by each bindView call.
     */
    private ArrayList<Edge<Bubbles>> bubbles = new ArrayList<>();

    public UserRecommendedHolder(View v, Context context) {
        super(v);
        
        this.context = context;
        recommendedRecyclerView = (RecyclerView) v.findViewById(R.id.recommendedRecyclerView);
    }

    @Override
    public void onClick(View v) {}

    @Override
    public void bind(RecyclerView.Adapter adapter, Object item) {

    }

    @Override
    public void onAttachedToWindow() {
        
    }

    @Override
    public void onDetachedFromWindow() {
        
    }

    /**
     * This can run many times on a recycled holder, and each run replaces the inner layout manager
     * and adapter instead of reusing them.
     */
    public void bindView(ArrayList<Edge<Bubbles>> bubbles) {

        this.bubbles.clear();
        this.bubbles.addAll(bubbles);

        // This is null only before the first bindView; after that it is the adapter from the
        // previous call, notified just before it is replaced.
        if (bubblesAdapter != null) {
            bubblesAdapter.notifyDataSetChanged();
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recommendedRecyclerView.setHasFixedSize(true);
        recommendedRecyclerView.setNestedScrollingEnabled(true);
        recommendedRecyclerView.setLayoutManager(linearLayoutManager);
        bubblesAdapter = new BubblesAdapter(context, bubbles, recommendedRecyclerView,null, true);
        recommendedRecyclerView.setAdapter(bubblesAdapter);
    }
}
