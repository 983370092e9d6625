/*
 * Shows a card that reports how many posts are hidden, with its text taken from string resources
 * through the Context given at construction.
 */
package com.ralvabex.mybubblz.adapters.holders;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralvabex.mybubblz.R;

import im.ene.toro.ToroAdapter;

public class CategoryCountHiddenPostHolder extends ToroAdapter.ViewHolder {

    public View itemView;
    public final TextView countHiddenPosts;
    public final CardView cardCountView;

    private Context context;

    public CategoryCountHiddenPostHolder(View itemView, Context context) {
        super(itemView);

        this.context = context;
        this.itemView = itemView;

        this.countHiddenPosts = (TextView) itemView.findViewById(R.id.countPostsHidden);
        this.cardCountView = (CardView) itemView.findViewById(R.id.cardCountHidden);

    }

    public void bindViews(int countHiddenPost) {
        // A count of zero collapses the card with GONE, so it takes no layout space.
        if(countHiddenPost == 0) {
            cardCountView.setVisibility(View.GONE);
        } else {
            cardCountView.setVisibility(View.VISIBLE);
            // The singular text is set first and replaced for counts above one, so any other
            // nonzero count, even a negative one, keeps it; a count of 3 shows count_hidden
            // formatted with 3.
            countHiddenPosts.setText(context.getString(R.string.one_count_hidden));
            if(countHiddenPost > 1) {
                countHiddenPosts.setText(String.format(context.getString(R.string.count_hidden), countHiddenPost));
            }
        }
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
