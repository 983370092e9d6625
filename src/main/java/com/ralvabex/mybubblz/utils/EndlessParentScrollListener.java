package com.ralvabex.mybubblz.utils;

import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

// Asks for the next page of a list that doesn't scroll itself but lies in a NestedScrollView (like the
// comments under a post): the next page is asked for when the scroll view comes near its bottom.
public abstract class EndlessParentScrollListener implements NestedScrollView.OnScrollChangeListener {

    // How many items before the end the next page is asked for
    private static final int VISIBLE_THRESHOLD = 5;
    private static final int STARTING_PAGE_INDEX = 0;

    private final LinearLayoutManager layoutManager;

    private int currentPage = STARTING_PAGE_INDEX;
    private int previousTotalItemCount = 0;
    // Waiting for the page asked for (or the first one) to arrive
    private boolean loading = true;

    /**
     * @param layoutManager the layout manager of the list inside the scroll view.
     */
    public EndlessParentScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        View content = v.getChildAt(v.getChildCount() - 1);
        if (content == null) {
            return;
        }
        int totalItemCount = layoutManager.getItemCount();

        // The list was emptied or shortened (a refresh): start again
        if (totalItemCount < previousTotalItemCount) {
            currentPage = STARTING_PAGE_INDEX;
            previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }
        // The page asked for has arrived
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        if (!loading && totalItemCount > 0 && scrollY > oldScrollY
                && scrollY + v.getHeight() >= content.getBottom() - bottomThreshold(totalItemCount)) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    /**
     * Forgets the pages loaded so far, for a list that is loaded again from its start.
     */
    public void resetState() {
        currentPage = STARTING_PAGE_INDEX;
        previousTotalItemCount = 0;
        loading = true;
    }

    /**
     * Called when the scroll view comes near its bottom: ask for the next page.
     *
     * @param page            the number of the page asked for, from 1.
     * @param totalItemsCount the items the list has now.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    // The height of the last few items: the list's rows are laid out in full inside the scroll view
    private int bottomThreshold(int totalItemCount) {
        View first = layoutManager.findViewByPosition(0);
        int itemHeight = first != null ? first.getHeight() : 0;
        return itemHeight * Math.min(VISIBLE_THRESHOLD, totalItemCount);
    }
}
