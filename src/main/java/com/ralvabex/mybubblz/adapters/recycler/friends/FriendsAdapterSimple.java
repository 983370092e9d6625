/*
 * Shows a list of friend edges in a RecyclerView, drawing a null entry as a loading-spinner row
 * and any other entry as the friend's first name, @username, online marker and avatar. The
 * constructor hooks an endless-scroll listener to the RecyclerView that forwards load-more
 * requests to whatever OnLoadMoreListener is set at that moment. Tapping a friend row hands that
 * friend's User to the hosting NewNoteActivity or NewPostActivity, or else to whichever of the
 * reply-comments or feed-detail fragments is visible.
 */
package com.ralvabex.mybubblz.adapters.recycler.friends;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvabex.mybubblz.NewNoteActivity;
import com.ralvabex.mybubblz.NewPostActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.dashboard.FeedDetailFragment;
import com.ralvabex.mybubblz.fragment.dashboard.ReplyCommentsFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.utils.EndlessRecyclerViewScrollListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import rx.Observable;

public class FriendsAdapterSimple extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = FriendsAdapterSimple.class.getSimpleName();
    /**
     * These two codes are the only values getItemViewType returns, and onCreateViewHolder matches
     * against them.
     */
    private final int VIEW_TYPE_ITEM = 6;
    private final int VIEW_TYPE_LOADING = 7;
    private OnLoadMoreListener onLoadMoreListener = null;

    private EndlessRecyclerViewScrollListener recyclerViewScrollListener;
    private Context context;
    private LinearLayoutManager linearLayoutManager;
    /**
     * The constructor replaces this empty list with the caller's list by reference, so changes the
     * caller makes to that list are what the adapter shows.
     */
    private ArrayList<Edge<User>> friends = new ArrayList<>();
    private Observable<User> friendObservable;

    public FriendsAdapterSimple(Context context, ArrayList<Edge<User>> friendsArrayList, RecyclerView recyclerView) {
        this.friends = friendsArrayList;
        this.context = context;
        // The RecyclerView must already have a LinearLayoutManager set before this adapter is
        // built, or this cast fails.
        this.linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The page and count arguments are ignored, and the field is read at call time, so a
        // listener set after construction still receives requests.
        this.recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager,
                null) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore();
                }
            }
        };

        recyclerView.addOnScrollListener(recyclerViewScrollListener);
    }

    /**
     * Delegates to the scroll listener's resetState so its load-more tracking starts over, and
     * does nothing if there is no listener.
     */
    public void setNewNestedListener() {
        if (recyclerViewScrollListener != null) {
            recyclerViewScrollListener.resetState();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View categoryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friends, parent, false);
            return new CategoryViewHolder(categoryView);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View loadingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item_layout, parent, false);
            return new LoadingViewHolder(loadingView);
        }
        // Reached only for a view type other than the two this adapter defines.
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CategoryViewHolder) {
            final CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;

            categoryViewHolder.friendsName.setText(friends.get(position).getResponse().getFirstName());
            categoryViewHolder.friendUsername.setText("@" + friends.get(position).getResponse().getUsername());

            // Both branches set visibility because recycled holders keep the previous row's state,
            // and INVISIBLE keeps the marker's layout space so rows stay aligned.
            if (friends.get(position).getResponse().getIsOnline()) {
                categoryViewHolder.online.setVisibility(View.VISIBLE);
            } else {
                categoryViewHolder.online.setVisibility(View.INVISIBLE);
            }

            // Picasso is used only for a non-null, non-empty URL, and a failed load falls back to
            // the same default image as a missing URL.
            if (friends.get(position).getResponse().getAvatarUrl() != null && !friends.get(position).getResponse().getAvatarUrl().isEmpty()) {
                Picasso.with(context)
                        .load("" + friends.get(position).getResponse().getAvatarUrl())
                        .into(categoryViewHolder.friendsAvatar, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                                categoryViewHolder.friendsAvatar.setImageResource(R.drawable.default_avatar);
                            }
                        });
            } else {
                // Setting the default explicitly clears any avatar a recycled holder still shows
                // from another friend.
                categoryViewHolder.friendsAvatar.setImageResource(R.drawable.default_avatar);
            }
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // Loading rows carry no data and only show an indeterminate progress bar.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return friends == null ? 0 : friends.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null slot marks a loading row, for example a null appended at index 10 of 11 shows a
        // spinner as the last row while the next page loads.
        return friends.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView friendsName;
        final TextView friendUsername;
        final CircleImageView friendsAvatar;
        final ImageView online;

        CategoryViewHolder(View itemView) {
            super(itemView);
            // The holder is its own click listener, and it resolves the friend from
            // getAdapterPosition at tap time so the lookup follows the row's current position.
            itemView.setOnClickListener(this);
            friendsName = (TextView) itemView.findViewById(R.id.friendsFirstName);
            friendUsername = (TextView) itemView.findViewById(R.id.friendUsername);
            friendsAvatar = (CircleImageView) itemView.findViewById(R.id.friendsAvatar);
            online = (ImageView) itemView.findViewById(R.id.isUserOnline);
        }

        @Override
        public void onClick(View v) {
            // Checks run in order, so a NewNoteActivity context takes the tag before
            // NewPostActivity, and the fragments are consulted only when neither activity is the
            // host.
            if (context instanceof NewNoteActivity) {
                ((NewNoteActivity) context).setTagUser(friends.get(getAdapterPosition()).getResponse());
            } else if (context instanceof NewPostActivity) {
                ((NewPostActivity) context).setTagUser(friends.get(getAdapterPosition()).getResponse());
            } else {
                // This branch needs the context to be an Activity, and it finds the fragments by
                // the tags "FeedDetailID" and "FeedReplyID".
                FeedDetailFragment feedDetailFragment = (FeedDetailFragment) ((Activity) context).getFragmentManager().findFragmentByTag("FeedDetailID");
                ReplyCommentsFragment replyCommentsFragment = (ReplyCommentsFragment) ((Activity) context).getFragmentManager().findFragmentByTag("FeedReplyID");

                // When both fragments are visible the reply fragment receives the tag, and when
                // neither is visible the tap does nothing.
                if (replyCommentsFragment != null && replyCommentsFragment.isVisible()) {
                    replyCommentsFragment.setTagUser(friends.get(getAdapterPosition()).getResponse());
                } else if (feedDetailFragment != null && feedDetailFragment.isVisible()) {
                    feedDetailFragment.setTagUser(friends.get(getAdapterPosition()).getResponse());
                }
            }
        }
    }

    /**
     * Holder for the spinner row created for VIEW_TYPE_LOADING.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.onLoadMoreProgressBar);
        }
    }
}
