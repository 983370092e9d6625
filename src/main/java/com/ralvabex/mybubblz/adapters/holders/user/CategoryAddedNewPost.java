/*
 * Shows a feed row announcing new posts and, once bound, refreshes whichever bubble tab is on
 * screen. bindViews picks one of three titles from the activity's author and unread count, then
 * schedules a delayed refresh of the fragment tagged "BubbleDetailID". A click on the row
 * refreshes every visible fragment among three tags. The signed-in user is read from shared
 * preferences once, in the constructor. The context must be an Activity, because both the delayed
 * refresh and the click handler cast it to one to reach the fragment manager.
 */
package com.ralvabex.mybubblz.adapters.holders.user;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.bubbles.BubbleFragment;
import com.ralvabex.mybubblz.fragment.friends.FriendFragment;
import com.ralvabex.mybubblz.fragment.friends.FriendsActivityFragment;
import com.ralvabex.mybubblz.models.User;

import im.ene.toro.ToroAdapter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class CategoryAddedNewPost extends ToroAdapter.ViewHolder
        implements View.OnClickListener {
    public final TextView titleNewPost;
    public final CardView cardNewPost;
    private final Context context;
    private User user = null;

    public CategoryAddedNewPost(View view, Context context) {
        super(view);
        this.context = context;
        this.titleNewPost = (TextView) view.findViewById(R.id.titleNewPost);
        this.cardNewPost = (CardView) view.findViewById(R.id.cardNewPost);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // The signed-in user is decoded from the JSON stored under "user" in the default shared
        // preferences. It is read only here, so a later change to the stored user is not seen by a
        // holder that already exists.
        this.user = gson.fromJson(preferences.getString("user", null), User.class);
        view.setOnClickListener(this);
    }

    public void bindViews(com.ralvabex.mybubblz.models.Activity activity) {
        System.out.println("activity id " + activity.getId());
        // The "you added" title needs the author to match the signed-in user by username and an
        // unread count of 0. Otherwise the count alone picks the wording: exactly 1 gives the
        // singular template, and any other value gives the plural one. For example, a count of 3
        // formats the plural template with 3, even when the signed-in user is the author.
        if (activity.getAuthor() != null && activity.getAuthor().getUsername().equals(user.getUsername()) && activity.getUnreadCount() == 0) {
            titleNewPost.setText(context.getString(R.string.title_you_added_new_post));
        } else if (activity.getUnreadCount() == 1) {
            titleNewPost.setText(String.format(context.getString(R.string.title_new_post_was_added), activity.getUnreadCount()));
        } else {
            titleNewPost.setText(String.format(context.getString(R.string.title_new_post_were_added), activity.getUnreadCount()));
        }
        // Refresh the visible bubble tab after a short delay
        Observable.just("").delay(5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    // Runs on the main thread, because of observeOn, after the 5 second delay. The
                    // fragment is looked up again at that moment, so nothing happens if it is gone
                    // or hidden by then.
                    BubbleFragment bubbleFragment = (BubbleFragment) ((Activity) context).getFragmentManager().findFragmentByTag("BubbleDetailID");
                    if (bubbleFragment != null && bubbleFragment.isVisible()) {
                        // currentCheckedTabs is compared with the three radio button ids. If it
                        // matches none of them, no reload is started.
                        if (bubbleFragment.currentCheckedTabs == R.id.radioButtonFeeds) {
                            bubbleFragment.initFeeds();
                        } else if (bubbleFragment.currentCheckedTabs == R.id.radioButtonVideo) {
                            bubbleFragment.initVideo();
                        } else if (bubbleFragment.currentCheckedTabs == R.id.radioButtonGallery) {
                            bubbleFragment.initGallery();
                        }
                    }
                });
    }

    /**
     * Left empty: this holder's title is set only through bindViews.
     */
    @Override
    public void bind(RecyclerView.Adapter adapter, Object item) {

    }

    @Override
    public void onAttachedToWindow() {

    }

    @Override
    public void onDetachedFromWindow() {

    }

    @Override
    public void onClick(View view) {
        // Each of the three fragments is checked on its own, so a click can refresh more than one
        // of them. Fragments that are absent or not visible are skipped.
        FriendsActivityFragment fragment1 = (FriendsActivityFragment) ((Activity) context).getFragmentManager().findFragmentByTag("FriendsActivityID");
        if (fragment1 != null && fragment1.isVisible()) {
            fragment1.updateAllItem();
        }
        FriendFragment fragment2 = (FriendFragment) ((Activity) context).getFragmentManager().findFragmentByTag("FriendsDetailID");
        if (fragment2 != null && fragment2.isVisible()) {
            fragment2.initFeeds();
        }
        BubbleFragment fragment = (BubbleFragment) ((Activity) context).getFragmentManager().findFragmentByTag("BubbleDetailID");
        if (fragment != null && fragment.isVisible()) {
            if (fragment.currentCheckedTabs == R.id.radioButtonFeeds) {
                fragment.initFeeds();
            } else if (fragment.currentCheckedTabs == R.id.radioButtonVideo) {
                fragment.initVideo();
            } else if (fragment.currentCheckedTabs == R.id.radioButtonGallery) {
                fragment.initGallery();
            }
        }
    }
}
