/*
 * Binds one note row's context-menu click to its adapter: the constructor captures the adapter,
 * user, holder, position and note, and onClick forwards them with the clicked view to
 * onNoteContextMenuClick.
 */
package com.ralvabex.mybubblz.adapters.recycler.friends;

import android.view.View;

import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedNoteHolder;
import com.ralvabex.mybubblz.models.Note;
import com.ralvabex.mybubblz.models.User;

public final class FriendsActivityAdapterClickListener implements View.OnClickListener {
    private final FriendsActivityAdapter adapter;
    private final User user;
    private final CategoryUserFeedNoteHolder holder;
    /**
     * Fixed when the listener is built, not read from the holder at click time.
     */
    private final int position;
    private final Note note;

    public FriendsActivityAdapterClickListener(FriendsActivityAdapter adapter, User user,
            CategoryUserFeedNoteHolder holder, int position, Note note) {
        this.adapter = adapter;
        this.user = user;
        this.holder = holder;
        this.position = position;
        this.note = note;
    }

    @Override
    public final void onClick(View view) {
        adapter.onNoteContextMenuClick(user, holder, position, note, view);
    }
}
