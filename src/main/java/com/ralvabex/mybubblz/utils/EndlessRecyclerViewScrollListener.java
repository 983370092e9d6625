package com.ralvabex.mybubblz.utils;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ralvabex.mybubblz.fragment.photo.PhotoListFragment;

// Asks for the next page when a list is scrolled near its end. It also hides the screen's floating
// button while the list scrolls down and shows it again when it scrolls up.
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    // How many items before the end the next page is asked for (a row of a grid counts its span)
    private static final int VISIBLE_THRESHOLD = 5;
    private static final int STARTING_PAGE_INDEX = 0;

    private final LinearLayoutManager layoutManager;
    private final FloatingActionButton button;
    private final PhotoListFragment fragment;
    private final int visibleThreshold;

    private int currentPage = STARTING_PAGE_INDEX;
    private int previousTotalItemCount = 0;
    // Waiting for the page asked for (or the first one) to arrive
    private boolean loading = true;
    // The button stays hidden whatever the scrolling
    private boolean hide = false;
    private int lastReportedPosition = RecyclerView.NO_POSITION;

    /**
     * @param layoutManager the list's layout manager (a GridLayoutManager too).
     * @param button        the screen's floating button, or null.
     */
    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, FloatingActionButton button) {
        this(layoutManager, button, null);
    }

    /**
     * @param layoutManager the list's layout manager (a GridLayoutManager too).
     * @param button        the screen's floating button, or null.
     * @param fragment      the photo viewer that pages through the list, or null: its setCurrentPosition(int)
     *                      is told the item the list comes to rest on.
     */
    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, FloatingActionButton button, PhotoListFragment fragment) {
        this.layoutManager = layoutManager;
        this.button = button;
        this.fragment = fragment;
        if (layoutManager instanceof GridLayoutManager) {
            visibleThreshold = VISIBLE_THRESHOLD * ((GridLayoutManager) layoutManager).getSpanCount();
        } else {
            visibleThreshold = VISIBLE_THRESHOLD;
        }
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        updateButton(dy);

        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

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
        if (!loading && lastVisibleItemPosition != RecyclerView.NO_POSITION
                && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount, view);
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE && fragment != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = layoutManager.findFirstVisibleItemPosition();
            }
            if (position != RecyclerView.NO_POSITION && position != lastReportedPosition) {
                lastReportedPosition = position;
                showCurrentPosition(position);
            }
        }
    }

    /**
     * Forgets the pages loaded so far, for a list that is loaded again from its start.
     */
    public void resetState() {
        currentPage = STARTING_PAGE_INDEX;
        previousTotalItemCount = 0;
        loading = true;
        lastReportedPosition = RecyclerView.NO_POSITION;
    }

    /**
     * @param hide true to hide the floating button and keep it hidden while the list scrolls, false to
     *             show it again and let scrolling hide and show it.
     */
    public void setHide(boolean hide) {
        this.hide = hide;
        if (button == null) {
            return;
        }
        if (hide) {
            button.hide();
        } else {
            button.show();
        }
    }

    /**
     * Called when the list comes near its end: ask for the next page.
     *
     * @param page            the number of the page asked for, from 1.
     * @param totalItemsCount the items the list has now.
     * @param view            the list.
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

    private void updateButton(int dy) {
        if (button == null) {
            return;
        }
        // The button ignores a hide() or show() it is already doing
        if (hide || dy > 0) {
            button.hide();
        } else if (dy < 0) {
            button.show();
        }
    }

    private void showCurrentPosition(int position) {
        if (!fragment.isAdded()) {
            return;
        }
        fragment.setCurrentPosition(position);
    }
}
