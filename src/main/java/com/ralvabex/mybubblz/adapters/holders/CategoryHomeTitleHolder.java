/*
 * Holds a row's title view for a list, and bindViews sets it to the text the caller passes.
 */
package com.ralvabex.mybubblz.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralvabex.mybubblz.R;

import im.ene.toro.ToroAdapter;

public class CategoryHomeTitleHolder extends ToroAdapter.ViewHolder {

    public View itemView;
    public final TextView title;

    public CategoryHomeTitleHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;

        // The view is looked up once per holder here, so later binds of a recycled row only change
        // its text.
        this.title = (TextView) itemView.findViewById(R.id.title);
    }

    public void bindViews(String titleForView) {
        title.setText(titleForView);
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
