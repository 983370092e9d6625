/*
 * Drives the dashboard feed list: it turns a shared list of Edge<Activity> rows into one of twelve
 * row kinds and binds each one. Positions 0 and 1 are always the page header and the
 * recommended-bubbles strip. Position 2 becomes a hidden-posts counter whenever its unread count
 * is non-zero. Binding attaches click handlers that open screens, show popup menus or send JSON
 * requests through the REST client on an RxJava io thread, with results handled on the main
 * thread. On success those handlers change the feeds list and call the matching notify method.
 * Subscriptions collect in one CompositeSubscription, which clearTask unsubscribes while also
 * cancelling timers held by recorded note, post and medium holders.
 */
package com.ralvabex.mybubblz.adapters.recycler.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.FriendActivity;
import com.ralvabex.mybubblz.NewNoteActivity;
import com.ralvabex.mybubblz.NewPostActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.SpinnerAdapter;
import com.ralvabex.mybubblz.adapters.holders.CategoryCountHiddenPostHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryShareEventHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedActivityItemHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedAlbumHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedAnnouncementHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedBubbleHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedMediumHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedNoteHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedPostHolder;
import com.ralvabex.mybubblz.adapters.holders.dashboard.DashboardHeaderHolder;
import com.ralvabex.mybubblz.adapters.holders.dashboard.UserRecommendedHolder;
import com.ralvabex.mybubblz.fragment.dashboard.DashboardFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Album;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.Note;
import com.ralvabex.mybubblz.models.Post;
import com.ralvabex.mybubblz.models.Rating;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.dashboard.bubbles.LikeResponse;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.EndlessRecyclerViewScrollListener;
import com.ralvabex.mybubblz.utils.video.OnItemClickListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import im.ene.toro.BaseAdapter;
import im.ene.toro.ToroAdapter;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * RecyclerView adapter built on the toro BaseAdapter. Every row is backed by one entry of feeds.
 * getItemViewType chooses the layout from whichever payload the entry's Activity carries, and
 * onBindViewHolder casts the holder back with instanceof to wire that row's listeners. Rows
 * removed or added after a network call keep the list and the RecyclerView in step through
 * notifyItemRemoved, notifyItemInserted and notifyItemRangeChanged.
 */
@SuppressWarnings("FieldCanBeLocal")
public class FeedsDashboardAdapter extends BaseAdapter<ToroAdapter.ViewHolder> {
    private final static String TAG = FeedsDashboardAdapter.class.getSimpleName();
    /**
     * View type ids are chained from 1, so LOADING is 1, SHARE_EVENT is 2 and so on up to
     * COUNT_HIDDEN_POSTS at 12, and no two are equal. These fields are final and start from
     * constant expressions, so Java treats them as compile-time constants. That is what lets them
     * serve as case labels in the switch of onCreateViewHolder, even though they are instance
     * fields.
     */
    private final int VIEW_TYPE_LOADING = 1;
    private final int VIEW_TYPE_SHARE_EVENT = VIEW_TYPE_LOADING + 1;
    private final int VIEW_TYPE_USER_FEEDS_NOTE = VIEW_TYPE_SHARE_EVENT + 1;
    private final int VIEW_TYPE_USER_FEEDS_POST = VIEW_TYPE_USER_FEEDS_NOTE + 1;
    private final int VIEW_TYPE_USER_FEEDS_MEDIUM = VIEW_TYPE_USER_FEEDS_POST + 1;
    private final int VIEW_TYPE_USER_FEEDS_BUBBLE = VIEW_TYPE_USER_FEEDS_MEDIUM + 1;
    private final int VIEW_TYPE_USER_HEADER = VIEW_TYPE_USER_FEEDS_BUBBLE + 1;
    private final int VIEW_TYPE_USER_FEEDS_ANNOUNCEMENT = VIEW_TYPE_USER_HEADER + 1;
    private final int VIEW_TYPE_USER_FEEDS_ALBUM = VIEW_TYPE_USER_FEEDS_ANNOUNCEMENT + 1;
    private final int VIEW_TYPE_USER_FEEDS_ACTIVITY_ITEM = VIEW_TYPE_USER_FEEDS_ALBUM + 1;
    private final int VIEW_TYPE_USER_RECOMMENDED = VIEW_TYPE_USER_FEEDS_ACTIVITY_ITEM + 1;
    private final int VIEW_TYPE_COUNT_HIDDEN_POSTS = VIEW_TYPE_USER_RECOMMENDED + 1;

    /**
     * Invoked from the scroll listener's onLoadMore when the list nears its end. While it is null,
     * reaching the end only writes the page and item count to the log.
     */
    @Nullable
    private OnLoadMoreListener onLoadMoreListener = null;

    @Nullable
    private OnLoadMoreListener onLoadMoreListenerRecommended = null;

    /**
     * Holds the same list object the constructor receives, so the caller and this adapter see the
     * same rows. Index 0 stands for the header and index 1 for the recommended strip, whatever
     * those entries contain. Index 2 may be the hidden-posts counter, which hideActivity
     * recognises by an activity id of 0.
     */
    private ArrayList<Edge<Activity>> feeds = new ArrayList<>();
    /**
     * Recommended bubbles shown in the row at position 1. setRecommendedBubbles refills this same
     * list object rather than replacing it, so UserRecommendedHolder always gets the same
     * reference on each bind.
     */
    private ArrayList<Edge<Bubbles>> bubbles = new ArrayList<>();
    /**
     * Note, post and medium holders that had a progress timer when they were bound. clearTask
     * walks this list to cancel their requests and timers.
     */
    private ArrayList<ToroAdapter.ViewHolder> holders = new ArrayList<>();

    /**
     * Created in the constructor and added to the RecyclerView. It turns scrolling near the end of
     * the list into calls to onLoadMoreListener.
     */
    private EndlessRecyclerViewScrollListener recyclerViewScrollListener;
    /**
     * The same object as fragment, seen through the DashboardDelegate interface.
     * undoHiddenActivity calls it so the dashboard reloads its feed.
     */
    private DashboardDelegate dashboardDelegate;
    private LinearLayoutManager linearLayoutManager;
    private DashboardFragment fragment;
    private Context context;
    /**
     * Collects the subscriptions of most network calls so clearTask can cancel them together.
     * clearTask sets it to null after unsubscribing.
     */
    private CompositeSubscription compositeSubscription;
    private ItemClickListener onItemClickListener;
    private RestInterface client;
    /**
     * Each field keeps the last subscription of its kind. The same subscription is also added to
     * compositeSubscription.
     */
    private Subscription ratingSubscription, likeDislikeSubscription, deleteNoteSubscription, hideActivitySubscription;
    private AlertDialog dialog;
    /**
     * Reason picked in the complaint dialog's spinner. It is sent by complaintPost and reset to
     * null once the server accepts the complaint.
     */
    private String reasonForComplaint;
    /**
     * The signed-in user, read from the "user" preference in the constructor. Its access token and
     * client id go with every request. Its username, compared with an item's author, decides
     * whether the item counts as the user's own.
     */
    private User user;
    /**
     * Last value reported by whichever rating seek bar the user moved. It is shared across all
     * rows, and a confirm-rating click sends whatever value it holds at that moment.
     */
    private int currentRatingPosition = 0;
    private LinearLayout mainDashboardLayout;
    /**
     * The post holder created most recently by onCreateViewHolder. stopVideos and destroyVideos
     * act on this one holder only.
     */
    private CategoryUserFeedPostHolder holderFeed;

    /**
     * The RecyclerView's layout manager must be a LinearLayoutManager, because it is cast
     * directly. The fragment also has to implement DashboardDelegate, since it is stored as
     * dashboardDelegate. The scroll listener is attached here, so pagination works as soon as the
     * adapter exists.
     */
    public FeedsDashboardAdapter(Context context, DashboardFragment fragment, ArrayList<Edge<Activity>> feeds, RecyclerView recyclerView, LinearLayout mainDashboardLayout) {
        this.feeds = feeds;
        this.context = context;
        this.fragment = fragment;
        this.dashboardDelegate = fragment;
        this.mainDashboardLayout = mainDashboardLayout;
        linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        client = new RestClient().getApiService();
        compositeSubscription = new CompositeSubscription();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Gson turns the stored JSON back into a User. When the preference is absent, the null
        // default is passed straight to fromJson.
        user = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);

        // Anonymous subclass of the project's endless scroll listener, built from the layout
        // manager and fragment.addNewPost. Its only job is to log the page number and forward the
        // event to onLoadMoreListener.
        recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, fragment.addNewPost) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView recyclerView) {
                Log.d(TAG, "page " + page + " totalItemsCount " + totalItemsCount);
                if (FeedsDashboardAdapter.this.onLoadMoreListener != null) {
                    FeedsDashboardAdapter.this.onLoadMoreListener.onLoadMore();
                }
            }
        };

        recyclerView.addOnScrollListener(recyclerViewScrollListener);
    }

    /**
     * Calls resetState on the scroll listener made in the constructor. The null check only matters
     * if that field is ever cleared, because the constructor always sets it.
     */
    public void setNewNestedListener() {
        if (recyclerViewScrollListener != null) {
            recyclerViewScrollListener.resetState();
        }
    }

    /**
     * Clears and refills the existing bubbles list without notifying the RecyclerView. The
     * recommended row shows the new data the next time position 1 is bound.
     */
    public void setRecommendedBubbles(ArrayList<Edge<Bubbles>> recommendedBubbles) {
        this.bubbles.clear();
        bubbles.addAll(recommendedBubbles);
    }


    /**
     * Stores the listener for the recommended strip. Nothing else in this adapter reads the field.
     */
    public void setOnLoadMoreListenerRecommended(@NonNull OnLoadMoreListener onLoadMoreListenerRecommended) {
        this.onLoadMoreListenerRecommended = onLoadMoreListenerRecommended;
    }

    /**
     * Inflates the layout that matches the id returned by getItemViewType and wraps it in the
     * matching holder. Note and post rows share the item_user_feed_note layout but get different
     * holder classes. An unknown id falls back to the activity-item layout and holder, the same
     * pair used for VIEW_TYPE_USER_FEEDS_ACTIVITY_ITEM.
     */
    @Override
    public ToroAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_LOADING:
                View loadingView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.loading_item_layout, parent, false);
                return new LoadingViewHolder(loadingView);
            case VIEW_TYPE_SHARE_EVENT:
                View shareEventView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_feed_shared_event, parent, false);
                return new CategoryShareEventHolder(shareEventView, context);
            case VIEW_TYPE_USER_FEEDS_NOTE:
                View noteView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_user_feed_note, parent, false);
                return new CategoryUserFeedNoteHolder(noteView, context, fragment);
            case VIEW_TYPE_USER_FEEDS_POST:
                View postView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_user_feed_note, parent, false);
                // Each new post holder replaces the previous one in holderFeed. The video methods
                // therefore reach only the post holder created last.
                holderFeed = new CategoryUserFeedPostHolder(postView, context, fragment);
                return holderFeed;
            case VIEW_TYPE_USER_FEEDS_MEDIUM:
                View mediumView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_user_feed_medium, parent, false);
                return new CategoryUserFeedMediumHolder(mediumView, context, fragment);
            case VIEW_TYPE_USER_FEEDS_BUBBLE:
                View bubbleView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_user_feed_bubble, parent, false);
                return new CategoryUserFeedBubbleHolder(bubbleView, context);
            case VIEW_TYPE_USER_HEADER:
                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.include_page_header, parent, false);
                return new DashboardHeaderHolder(headerView, context, fragment);
            case VIEW_TYPE_USER_FEEDS_ANNOUNCEMENT:
                View announcementView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_user_feed_announcement, parent, false);
                return new CategoryUserFeedAnnouncementHolder(announcementView, context);
            case VIEW_TYPE_USER_FEEDS_ALBUM:
                View albumView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_user_feed_album, parent, false);
                return new CategoryUserFeedAlbumHolder(albumView, context, fragment);
            case VIEW_TYPE_USER_FEEDS_ACTIVITY_ITEM:
                View activityItemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_user_feed_activity_item, parent, false);
                return new CategoryUserFeedActivityItemHolder(activityItemView, context);
            case VIEW_TYPE_USER_RECOMMENDED:
                View recommendedView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_recommended_bubbles, parent, false);
                return new UserRecommendedHolder(recommendedView, context);
            case VIEW_TYPE_COUNT_HIDDEN_POSTS:
                View hiddenPostsView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_hide_feed, parent, false);
                return new CategoryCountHiddenPostHolder(hiddenPostsView, context);
            default:
                View defaultView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_user_feed_activity_item, parent, false);
                return new CategoryUserFeedActivityItemHolder(defaultView, context);
        }
    }

    /**
     * The header and recommended rows always report ids 0 and 1. Position 2 reports 2 when its
     * activity id is 0, which is how the locally inserted hidden-posts counter is recognised, so
     * it does not share id 0 with the header. Every other row uses the server id of its Activity.
     * For example, an entry at position 5 whose activity id is 431 reports 431.
     */
    @Override
    public long getItemId(int position) {
        if (position == 0) {
            return 0;
        } else if (position == 1) {
            return 1;
        } else if (position == 2 && feeds.get(position).getResponse().getId() == 0) {
            return 2;
        } else {
            return feeds.get(position).getResponse().getId();
        }
    }

    /**
     * Returns the Activity inside the edge at that position, with no special case for the header
     * or recommended rows.
     */
    @Override
    public Activity getItem(int position) {
        return feeds.get(position).getResponse();
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.onItemClickListener = itemClickListener;
    }

    /**
     * The parent's binding runs first. The header and recommended checks are separate ifs, and
     * every other row goes through one else-if chain keyed on the holder's class. Most branches
     * read the row through holder.getAdapterPosition() rather than the position argument.
     * Listeners that call it again at click time therefore look up the row's current place, even
     * after rows above it were removed.
     */
    @Override
    public void onBindViewHolder(final ToroAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        if (holder instanceof DashboardHeaderHolder) {
            DashboardHeaderHolder dashboardHeaderHolder = (DashboardHeaderHolder) holder;
            // The header binds only when a user could be restored from preferences.
            if (user != null) {
                dashboardHeaderHolder.bindViews();
            }
        }

        if (holder instanceof UserRecommendedHolder) {
            UserRecommendedHolder recommendedHolder = (UserRecommendedHolder) holder;
            if (bubbles != null) {
                recommendedHolder.bindView(bubbles);
            }
        }

        // Shared-event row. The author is the original author when one is present, otherwise the
        // activity's author. Tapping the author area goes to the own-profile handler for the
        // signed-in user, or opens FriendActivity for anyone else.
        if (holder instanceof CategoryShareEventHolder) {
            final CategoryShareEventHolder holderEvent = (CategoryShareEventHolder) holder;
            User postCreated = null;
            if (feeds.get(holderEvent.getAdapterPosition()).getResponse().getOriginalAuthor() != null) {
                postCreated = feeds.get(holderEvent.getAdapterPosition()).getResponse().getOriginalAuthor();
            } else if (feeds.get(holderEvent.getAdapterPosition()).getResponse().getAuthor() != null) {
                postCreated = feeds.get(holderEvent.getAdapterPosition()).getResponse().getAuthor();
            }

            if (postCreated != null) {
                if (postCreated.getUsername().equals(user.getUsername())) {
                    holderEvent.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(user));
                } else {
                    User finalAuthor = postCreated;
                    holderEvent.relativeForUserData.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startFriendActivity(finalAuthor);
                        }
                    });
                }
            }

            // bindViews gets both the whole Activity and its Event. The context menu always offers
            // the shared-item menu, with "Activity" as the object type used if a complaint is
            // filed.
            holderEvent.bindViews(feeds.get(holderEvent.getAdapterPosition()).getResponse(), feeds.get(holderEvent.getAdapterPosition()).getResponse().getEvent());
            holderEvent.relativeContextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(holderEvent.relativeContextMenu, holderEvent.getAdapterPosition(), feeds.get(holderEvent.getAdapterPosition()).getResponse().getId(), "Activity");
                }
            });
            holderEvent.relativeShareEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } else if (holder instanceof CategoryUserFeedNoteHolder) {
            // Note row. The holder binds itself from the adapter position rather than from an
            // Activity passed in here.
            final CategoryUserFeedNoteHolder userFeedHolder = (CategoryUserFeedNoteHolder) holder;
            userFeedHolder.bindViews(userFeedHolder.getAdapterPosition());

            User postCreated = null;
            if (feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getOriginalAuthor() != null) {
                postCreated = feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getOriginalAuthor();
                postCreated.getUsername();
            } else if (feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getAuthor() != null) {
                postCreated = feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getAuthor();
                postCreated.getUsername();
            }

            if (postCreated != null) {
                if (postCreated.getUsername().equals(user.getUsername())) {
                    userFeedHolder.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(user));
                } else {
                    User finalAuthor = postCreated;
                    userFeedHolder.relativeForUserData.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startFriendActivity(finalAuthor);
                        }
                    });
                }
            }

            // The Note is captured once at bind time. setLikeDislike and setItemRating write the
            // server's answer back into this same object, so a later tap on the like button reads
            // the liked state from the latest response.
            final Note note = feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getNote();

            // A note counts as a video only when it has exactly one media edge whose response has
            // at least one video link. In that case the video view gets the video callback.
            // Otherwise the whole item opens through onItemClick. For example, two attached media,
            // or one medium without links, take the item-click path.
            if (note.getMedia() != null && note.getMedia().getEdges().size() == 1 &&
                    note.getMedia().getEdges().get(0).getResponse().getVideoLinks() != null &&
                    note.getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0) {
                userFeedHolder.video.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClickListener.onVideoClick(userFeedHolder, userFeedHolder.itemView, feeds.get(userFeedHolder.getAdapterPosition()).getResponse());
                    }
                });
            } else {
                userFeedHolder.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClickListener.onItemClick(FeedsDashboardAdapter.this, userFeedHolder, userFeedHolder.itemView,
                                userFeedHolder.getAdapterPosition(), feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getId());
                    }
                });
            }

            // Confirming a rating is allowed only on other users' notes. For the user's own note
            // the listener is removed, so a recycled holder cannot keep one left over from an
            // earlier binding.
            if (postCreated != null) {
                if (!postCreated.getUsername().equals(user.getUsername())) {
                    userFeedHolder.confirmRating.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Restores the normal row, hides the seek bar, then sends the shared
                            // currentRatingPosition together with the note id and the activity's
                            // object type.
                            userFeedHolder.linearHideWhenShowSeekbar.setVisibility(View.VISIBLE);
                            userFeedHolder.seekBarRelative.setVisibility(View.GONE);
                            String ratingQuery = String.format(context.getString(R.string.ratingObject), note.getId(),
                                    feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getObjectType(), currentRatingPosition);
                            setItemRating(ratingQuery, userFeedHolder.ratingItem, userFeedHolder.ratingItemCount, user.getAccessToken(),
                                    user.getClientId(), note, null, null, null);
                        }
                    });
                } else {
                    userFeedHolder.confirmRating.setOnClickListener(null);
                }
            }

            // For notes, the rating toggle and the like button are wired whatever the author,
            // while post, medium and album rows wire them only for other users' content. Opening
            // the seek bar also reattaches its listener, so currentRatingPosition tracks this
            // row's bar from then on.
            userFeedHolder.ratingItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userFeedHolder.linearHideWhenShowSeekbar.setVisibility(View.GONE);
                    userFeedHolder.seekBarRelative.setVisibility(View.VISIBLE);
                    setOnSeekBarListner(userFeedHolder.ratingSeekBar, userFeedHolder.ratingItem);
                }
            });

            // Chooses the destroy-like template when the note is already liked and the like
            // template otherwise. Both go through setLikeDislike, which passes the note so its
            // liked flag and count follow the response.
            userFeedHolder.likeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (note != null) {
                        if (note.getLiked()) {
                            String likeQuery = String.format(context.getString(R.string.destroyLikeObject), note.getId(),
                                    feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getObjectType());
                            setLikeDislike(userFeedHolder.likeItemCount, userFeedHolder.likeItem, likeQuery, user.getAccessToken(),
                                    user.getClientId(), note, null, null, null);
                        } else {
                            String likeQuery = String.format(context.getString(R.string.likeObject), note.getId(),
                                    feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getObjectType());
                            setLikeDislike(userFeedHolder.likeItemCount, userFeedHolder.likeItem, likeQuery, user.getAccessToken(),
                                    user.getClientId(), note, null, null, null);
                        }
                    }
                }
            });

            User finalAuthor = postCreated;
            // Other users' notes get the shared-item menu, keyed by the activity id. The user's
            // own note gets the own-record menu, keyed by the note id and carrying the Note for
            // editing or deleting. When no author could be found, nothing is shown.
            userFeedHolder.relativeContextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalAuthor != null && !finalAuthor.getUsername().equals(user.getUsername())) {
                        showPopupMenu(userFeedHolder.relativeContextMenu, userFeedHolder.getAdapterPosition(), feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getId(), "Activity");
                    } else {
                        if (finalAuthor != null)
                            showPopupMenuForOwnRecird(userFeedHolder.relativeContextMenu, userFeedHolder.getAdapterPosition(), note.getId(), note, null);
                    }
                }
            });

            // Only holders that own a progress timer are recorded, because clearTask exists to
            // cancel those timers and their requests.
            if (userFeedHolder.timerForProgress != null) {
                holders.add(userFeedHolder);
            }
        } else if (holder instanceof CategoryUserFeedPostHolder) {
            // Post row. The holder binds from the Post, its Activity and its position. The fourth
            // argument is null here.
            final CategoryUserFeedPostHolder userFeedHolder = (CategoryUserFeedPostHolder) holder;
            userFeedHolder.bindViews(feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getPost(),
                    feeds.get(userFeedHolder.getAdapterPosition()).getResponse(), userFeedHolder.getAdapterPosition(), null);
            final Post post = feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getPost();

            User postCreated = null;
            if (feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getOriginalAuthor() != null) {
                postCreated = feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getOriginalAuthor();
            } else if (feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getAuthor() != null) {
                postCreated = feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getAuthor();
            }

            if (postCreated != null) {
                if (postCreated.getUsername().equals(user.getUsername())) {
                    userFeedHolder.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(user));
                } else {
                    User finalAuthor = postCreated;
                    userFeedHolder.relativeForUserData.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startFriendActivity(finalAuthor);
                        }
                    });
                }
            }

            // Same video test as for notes: exactly one media edge carrying at least one video
            // link sends taps to onVideoClick, and anything else goes to onItemClick.
            if (post.getMedia() != null && post.getMedia().getEdges().size() == 1 &&
                    post.getMedia().getEdges().get(0).getResponse().getVideoLinks() != null &&
                    post.getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0) {
                userFeedHolder.video.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClickListener.onVideoClick(userFeedHolder, userFeedHolder.itemView,
                                feeds.get(userFeedHolder.getAdapterPosition()).getResponse());
                    }
                });
            } else {
                userFeedHolder.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClickListener.onItemClick(FeedsDashboardAdapter.this, userFeedHolder, userFeedHolder.itemView,
                                userFeedHolder.getAdapterPosition(), feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getId());
                    }
                });
            }

            // For other users' posts, confirm, rating and like listeners are attached. For the
            // user's own post all three are cleared. This matters because RecyclerView reuses
            // holders, and a holder last bound to someone else's post would otherwise keep its old
            // handlers.
            if (postCreated != null) {
                if (!postCreated.getUsername().equals(user.getUsername())) {
                    userFeedHolder.confirmRating.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userFeedHolder.linearHideWhenShowSeekbar.setVisibility(View.VISIBLE);
                            userFeedHolder.seekBarRelative.setVisibility(View.GONE);
                            // The query is built from the post id, the activity's object type and
                            // the shared seek bar value. Only the post is passed to setItemRating,
                            // so only its rating fields are updated.
                            String ratingQuery = String.format(context.getString(R.string.ratingObject), post.getId(),
                                    feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getObjectType(), currentRatingPosition);
                            setItemRating(ratingQuery, userFeedHolder.ratingItem, userFeedHolder.ratingItemCount,
                                    user.getAccessToken(), user.getClientId(), null, post, null, null);
                        }
                    });

                    userFeedHolder.ratingItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userFeedHolder.linearHideWhenShowSeekbar.setVisibility(View.GONE);
                            userFeedHolder.seekBarRelative.setVisibility(View.VISIBLE);
                            setOnSeekBarListner(userFeedHolder.ratingSeekBar, userFeedHolder.ratingItem);
                        }
                    });

                    userFeedHolder.likeItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (post.getLiked()) {
                                String likeQuery = String.format(context.getString(R.string.destroyLikeObject), post.getId(),
                                        feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getObjectType());
                                setLikeDislike(userFeedHolder.likeItemCount, userFeedHolder.likeItem, likeQuery, user.getAccessToken(),
                                        user.getClientId(), null, null, post, null);
                            } else {
                                String likeQuery = String.format(context.getString(R.string.likeObject), post.getId(),
                                        feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getObjectType());
                                setLikeDislike(userFeedHolder.likeItemCount, userFeedHolder.likeItem, likeQuery, user.getAccessToken(),
                                        user.getClientId(), null, null, post, null);
                            }
                        }
                    });
                } else {
                    userFeedHolder.confirmRating.setOnClickListener(null);
                    userFeedHolder.ratingItem.setOnClickListener(null);
                    userFeedHolder.likeItem.setOnClickListener(null);
                }
            }

            // Unlike the note branch, an author that is missing also takes the else path here and
            // opens the own-record menu with the post id and the Post.
            User finalAuthor = postCreated;
            userFeedHolder.relativeContextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalAuthor != null && !finalAuthor.getUsername().equals(user.getUsername())) {
                        showPopupMenu(userFeedHolder.relativeContextMenu, userFeedHolder.getAdapterPosition(), feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getId(), "Activity");
                    } else {
                        showPopupMenuForOwnRecird(userFeedHolder.relativeContextMenu, userFeedHolder.getAdapterPosition(), post.getId(), null, post);
                    }
                }
            });

            if (userFeedHolder.timerForProgress != null) {
                holders.add(userFeedHolder);
            }
        } else if (holder instanceof CategoryUserFeedMediumHolder) {
            // Medium row. Its layout and listener wiring follow the post row, but the medium
            // itself holds the video links.
            final CategoryUserFeedMediumHolder userFeedHolder = (CategoryUserFeedMediumHolder) holder;
            userFeedHolder.bindViews(feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getMedium(),
                    feeds.get(userFeedHolder.getAdapterPosition()).getResponse(), userFeedHolder.getAdapterPosition());
            final Medium medium = feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getMedium();

            User postCreated = null;
            if (feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getOriginalAuthor() != null) {
                postCreated = feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getOriginalAuthor();
            } else if (feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getAuthor() != null) {
                postCreated = feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getAuthor();
            }

            if (postCreated != null) {
                if (postCreated.getUsername().equals(user.getUsername())) {
                    userFeedHolder.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(user));
                } else {
                    User finalAuthor = postCreated;
                    userFeedHolder.relativeForUserData.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startFriendActivity(finalAuthor);
                        }
                    });
                }
            }

            // A medium is treated as a video when it carries at least one video link of its own,
            // with no count of attachments involved.
            if (medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
                userFeedHolder.video.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClickListener.onVideoClick(userFeedHolder, userFeedHolder.itemView, feeds.get(userFeedHolder.getAdapterPosition()).getResponse());
                    }
                });
            } else {
                userFeedHolder.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClickListener.onItemClick(FeedsDashboardAdapter.this, userFeedHolder, userFeedHolder.itemView,
                                userFeedHolder.getAdapterPosition(), feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getId());
                    }
                });
            }

            if (postCreated != null) {
                if (!postCreated.getUsername().equals(user.getUsername())) {
                    userFeedHolder.confirmRating.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userFeedHolder.linearHideWhenShowSeekbar.setVisibility(View.VISIBLE);
                            userFeedHolder.seekBarRelative.setVisibility(View.GONE);
                            String ratingQuery = String.format(context.getString(R.string.ratingObject), medium.getId(),
                                    feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getObjectType(), currentRatingPosition);
                            // The argument order of setItemRating is note, post, medium, album, so
                            // medium goes third here. setLikeDislike orders them note, medium,
                            // post, album, which is why medium is second in the like calls below.
                            setItemRating(ratingQuery, userFeedHolder.ratingItem, userFeedHolder.ratingItemCount,
                                    user.getAccessToken(), user.getClientId(), null, null, medium, null);
                        }
                    });

                    userFeedHolder.ratingItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userFeedHolder.linearHideWhenShowSeekbar.setVisibility(View.GONE);
                            userFeedHolder.seekBarRelative.setVisibility(View.VISIBLE);
                            setOnSeekBarListner(userFeedHolder.ratingSeekBar, userFeedHolder.ratingItem);
                        }
                    });

                    userFeedHolder.likeItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (medium.getLiked()) {
                                String likeQuery = String.format(context.getString(R.string.destroyLikeObject), medium.getId(),
                                        feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getObjectType());
                                setLikeDislike(userFeedHolder.likeItemCount, userFeedHolder.likeItem, likeQuery, user.getAccessToken(),
                                        user.getClientId(), null, medium, null, null);
                            } else {
                                String likeQuery = String.format(context.getString(R.string.likeObject), medium.getId(),
                                        feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getObjectType());
                                setLikeDislike(userFeedHolder.likeItemCount, userFeedHolder.likeItem, likeQuery, user.getAccessToken(),
                                        user.getClientId(), null, medium, null, null);
                            }
                        }
                    });
                } else {
                    userFeedHolder.confirmRating.setOnClickListener(null);
                    userFeedHolder.ratingItem.setOnClickListener(null);
                    userFeedHolder.likeItem.setOnClickListener(null);
                }
            }

            // The medium context menu is always the shared-item menu, even for the user's own
            // medium.
            userFeedHolder.relativeContextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(userFeedHolder.relativeContextMenu, userFeedHolder.getAdapterPosition(), feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getId(), "Activity");
                }
            });

            // Medium holders with a timer are recorded too. clearTask only cancels their timers,
            // not any request.
            if (userFeedHolder.timerForProgress != null) {
                holders.add(userFeedHolder);
            }
        } else if (holder instanceof CategoryUserFeedBubbleHolder) {
            // Bubble row: only the author link and the shared-item context menu. No rating or like
            // handlers are attached.
            final CategoryUserFeedBubbleHolder userFeedHolder = (CategoryUserFeedBubbleHolder) holder;
            User postCreated = null;

            if (feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getOriginalAuthor() != null) {
                postCreated = feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getOriginalAuthor();
            } else if (feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getAuthor() != null) {
                postCreated = feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getAuthor();
            }

            if (postCreated != null) {
                if (postCreated.getUsername().equals(user.getUsername())) {
                    userFeedHolder.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(user));
                } else {
                    User finalAuthor = postCreated;
                    userFeedHolder.relativeForUserData.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startFriendActivity(finalAuthor);
                        }
                    });
                }
            }

            userFeedHolder.bindViews(feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getBubble(),
                    feeds.get(userFeedHolder.getAdapterPosition()).getResponse());

            userFeedHolder.relativeContextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(userFeedHolder.relativeContextMenu, userFeedHolder.getAdapterPosition(), feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getId(), "Activity");
                }
            });
        } else if (holder instanceof CategoryUserFeedAlbumHolder) {
            // Album row. Binding comes first, then the author link, then the cover image, then
            // rating and like handlers for other users' albums.
            final CategoryUserFeedAlbumHolder userFeedHolder = (CategoryUserFeedAlbumHolder) holder;
            userFeedHolder.bindViews(feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getAlbum(),
                    feeds.get(userFeedHolder.getAdapterPosition()).getResponse(), userFeedHolder.getAdapterPosition());

            User postCreated = null;
            if (feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getOriginalAuthor() != null) {
                postCreated = feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getOriginalAuthor();
            } else if (feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getAuthor() != null) {
                postCreated = feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getAuthor();
            }

            if (postCreated != null) {
                if (postCreated.getUsername().equals(user.getUsername())) {
                    userFeedHolder.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(user));
                } else {
                    User finalAuthor = postCreated;
                    userFeedHolder.relativeForUserData.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startFriendActivity(finalAuthor);
                        }
                    });
                }
            }

            final Album album = feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getAlbum();
            // Picasso loads the album avatar URL into feedsImage asynchronously. If loading fails,
            // the default avatar drawable is set, so a broken URL never leaves the image area
            // empty. A successful load needs no extra work.
            Picasso.with(context)
                    .load(album.getAvatarUrl())
                    .into(userFeedHolder.feedsImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            userFeedHolder.feedsImage.setImageResource(R.drawable.default_avatar);
                        }

                    });

            if (postCreated != null) {
                if (!postCreated.getUsername().equals(user.getUsername())) {
                    userFeedHolder.confirmRating.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userFeedHolder.linearHideWhenShowSeekbar.setVisibility(View.VISIBLE);
                            userFeedHolder.seekBarRelative.setVisibility(View.GONE);
                            String ratingQuery = String.format(context.getString(R.string.ratingObject), album.getId(),
                                    feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getObjectType(), currentRatingPosition);
                            setItemRating(ratingQuery, userFeedHolder.ratingItem, userFeedHolder.ratingItemCount, user.getAccessToken(),
                                    user.getClientId(), null, null, null, album);
                        }
                    });

                    userFeedHolder.ratingItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userFeedHolder.linearHideWhenShowSeekbar.setVisibility(View.GONE);
                            userFeedHolder.seekBarRelative.setVisibility(View.VISIBLE);
                            setOnSeekBarListner(userFeedHolder.ratingSeekBar, userFeedHolder.ratingItem);
                        }
                    });

                    userFeedHolder.likeItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (album.getLiked()) {
                                String likeQuery = String.format(context.getString(R.string.destroyLikeObject), album.getId(),
                                        feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getObjectType());
                                setLikeDislike(userFeedHolder.likeItemCount, userFeedHolder.likeItem, likeQuery, user.getAccessToken(),
                                        user.getClientId(), null, null, null, album);
                            } else {
                                String likeQuery = String.format(context.getString(R.string.likeObject), album.getId(),
                                        feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getObjectType());
                                setLikeDislike(userFeedHolder.likeItemCount, userFeedHolder.likeItem, likeQuery, user.getAccessToken(),
                                        user.getClientId(), null, null, null, album);
                            }
                        }
                    });
                } else {
                    userFeedHolder.confirmRating.setOnClickListener(null);
                    userFeedHolder.ratingItem.setOnClickListener(null);
                    userFeedHolder.likeItem.setOnClickListener(null);
                }
            }

            userFeedHolder.relativeContextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(userFeedHolder.relativeContextMenu, userFeedHolder.getAdapterPosition(),
                            feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getId(), "Activity");
                }
            });
        } else if (holder instanceof CategoryUserFeedAnnouncementHolder) {
            // Announcement row. Its only action is the hide button, which asks the server to hide
            // the announcement and removes the row once it agrees.
            final CategoryUserFeedAnnouncementHolder userFeedHolder = (CategoryUserFeedAnnouncementHolder) holder;
            userFeedHolder.bindViews(userFeedHolder.getAdapterPosition());

            userFeedHolder.hideAnnouncement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips the request when the holder's position is past the end of the list,
                    // for example after rows were removed between binding and the tap.
                    if (userFeedHolder.getAdapterPosition() <= feeds.size() - 1) {
                        hideAnnouncement(userFeedHolder.getAdapterPosition(), feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getId(),
                                user.getAccessToken(), user.getClientId());
                    }
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        } else if (holder instanceof CategoryCountHiddenPostHolder) {
            // Counter row at position 2. It shows the unread count stored on its placeholder
            // Activity, and tapping anywhere on it asks the server to undo the hidden activities.
            CategoryCountHiddenPostHolder countHiddenPostHolder = (CategoryCountHiddenPostHolder) holder;
            countHiddenPostHolder.bindViews(feeds.get(position).getResponse().getUnreadCount());
            countHiddenPostHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    undoHiddenActivity(FeedsDashboardAdapter.this.user.getAccessToken(), FeedsDashboardAdapter.this.user.getClientId());
                }
            });
        } else if (holder instanceof CategoryUserFeedActivityItemHolder) {
            // Plain activity row. It only binds the Activity and attaches no listeners.
            CategoryUserFeedActivityItemHolder activityItemHolder = (CategoryUserFeedActivityItemHolder) holder;
            activityItemHolder.bindViews(feeds.get(position).getResponse());
        }
    }

    /**
     * A null list is treated as empty rather than failing.
     */
    @Override
    public int getItemCount() {
        return feeds == null ? 0 : feeds.size();
    }

    /**
     * Order matters. Positions 0 and 1 are fixed. Position 2 becomes the counter only while its
     * unread count is non-zero, and a null edge becomes the loading row. After that, the first
     * non-null payload wins in the order event, note, post, medium, bubble, announcement, album.
     * An Activity carrying both a note and a post is therefore shown as a note. Anything else,
     * including activity items, gets the activity-item type.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_USER_HEADER;
        } else if (position == 1) {
            return VIEW_TYPE_USER_RECOMMENDED;
        } else if (position == 2 && feeds.get(position).getResponse().getUnreadCount() != 0) {
            return VIEW_TYPE_COUNT_HIDDEN_POSTS;
        } else if (feeds.get(position) == null) {
            return VIEW_TYPE_LOADING;
        } else if (feeds.get(position).getResponse().getEvent() != null) {
            return VIEW_TYPE_SHARE_EVENT;
        } else if (feeds.get(position).getResponse().getNote() != null) {
            return VIEW_TYPE_USER_FEEDS_NOTE;
        } else if (feeds.get(position).getResponse().getPost() != null) {
            return VIEW_TYPE_USER_FEEDS_POST;
        } else if (feeds.get(position).getResponse().getMedium() != null) {
            return VIEW_TYPE_USER_FEEDS_MEDIUM;
        } else if (feeds.get(position).getResponse().getBubble() != null) {
            return VIEW_TYPE_USER_FEEDS_BUBBLE;
        } else if (feeds.get(position).getResponse().getAnnouncement() != null) {
            return VIEW_TYPE_USER_FEEDS_ANNOUNCEMENT;
        } else if (feeds.get(position).getResponse().getAlbum() != null) {
            return VIEW_TYPE_USER_FEEDS_ALBUM;
        } else if (feeds.get(position).getResponse().getActivityItem() != null) {

        }

        // Reached by activity items and by any entry with none of the checked payloads.
        return VIEW_TYPE_USER_FEEDS_ACTIVITY_ITEM;
    }

    /**
     * Stops the YouTube players of holderFeed only. Post holders created earlier are not reached.
     */
    public void stopVideos() {
        if (holderFeed != null) {
            holderFeed.stopYoutubePlayers();
        }
    }

    public void destroyVideos() {
        if (holderFeed != null) {
            holderFeed.destroyYoutubePlayers();
        }
    }

    public void setOnLoadMoreListener(@NonNull OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Unsubscribes every request added to compositeSubscription and drops the composite. It then
     * cancels per-holder work: note holders cancel their request and then their timers, post
     * holders do the reverse, and medium holders cancel only timers.
     */
    public void clearTask() {
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
            compositeSubscription = null;
        }
        if (holders.size() > 0) {
            for (ToroAdapter.ViewHolder holder : holders) {
                if (holder instanceof CategoryUserFeedNoteHolder) {
                    CategoryUserFeedNoteHolder userFeedHolder = (CategoryUserFeedNoteHolder) holder;
                    userFeedHolder.cancelRequest();
                    userFeedHolder.cancelAllTimer();
                } else if (holder instanceof CategoryUserFeedPostHolder) {
                    CategoryUserFeedPostHolder userFeedHolder = (CategoryUserFeedPostHolder) holder;
                    userFeedHolder.cancelAllTimer();
                    userFeedHolder.cancelRequest();
                } else if (holder instanceof CategoryUserFeedMediumHolder) {
                    CategoryUserFeedMediumHolder userFeedHolder = (CategoryUserFeedMediumHolder) holder;
                    userFeedHolder.cancelAllTimer();
                }
            }
        }
    }

    /**
     * Maps the user's own rating to an icon with just two states. Values from -10 to -1 get the
     * red icon, and every other value, including 0 and all positive ones, gets the normal rating
     * icon. For example, -4 is red and 0 is not.
     */
    private void setCorrectRatingIcon(int rating, ImageView ratingItem) {
        if (rating >= -10 && rating <= -1) {
            ratingItem.setImageResource(R.drawable.seek_bar_rating_red);
        } else {
            ratingItem.setImageResource(R.drawable.have_rating);
        }
    }

    /**
     * Menu for items by other users. Complaint opens the reason dialog, the destroy-share item
     * removes a shared activity, edit applies only when the row holds a Post, and hide sends a
     * hide request. adapterPosition is fixed when the menu opens. Every click returns true, so
     * every item counts as handled.
     */
    private void showPopupMenu(RelativeLayout item, int adapterPosition, long id, String objectType) {
        PopupMenu popupMenu = new PopupMenu(context, item);
        popupMenu.getMenuInflater().inflate(R.menu.menu_user_my_feed_shared, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.complaint_post:
                        showAlertDialog(adapterPosition, objectType, id, user.getAccessToken(), user.getClientId());
                        break;
                    case R.id.destroy_share_post:
                        destroyShared(adapterPosition, id, user.getAccessToken(), user.getClientId());
                        break;
                    case R.id.edit_post:
                        if (feeds.get(adapterPosition).getResponse().getPost() != null) {
                            updateBlogPost(feeds.get(adapterPosition).getResponse().getPost(), adapterPosition);
                        }
                        break;
                    case R.id.hide_post:
                        hideActivity(adapterPosition, id, user.getAccessToken(),
                                user.getClientId());
                        break;
                }

                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Sends the post as JSON with its list position and an update flag to NewPostActivity. It is
     * started through the fragment with createNewPostRequest, so the result comes back to the
     * fragment rather than to the host activity.
     */
    private void updateBlogPost(Post post, int adapterPosition) {
        Intent intentNewPost = new Intent(context, NewPostActivity.class);
        intentNewPost.putExtra("post", new Gson().toJson(post));
        intentNewPost.putExtra("position", adapterPosition);
        intentNewPost.putExtra("isUpdate", true);

        if (fragment != null) {
            fragment.startActivityForResult(intentNewPost, DashboardFragment.createNewPostRequest);
        }
    }

    /**
     * Menu for the user's own note or post. Here id is the note or post id, not the activity id.
     * Edit opens NewNoteActivity when a Note is given and the post editor otherwise. Remove
     * deletes whichever object is present and does nothing when both are null. Unknown items
     * return false.
     */
    private void showPopupMenuForOwnRecird(RelativeLayout item, int adapterPosition, int id, Note note, Post post) {
        PopupMenu popupMenu = new PopupMenu(context, item);
        popupMenu.getMenuInflater().inflate(R.menu.menu_user_own_feed, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.edit_post:
                        if (note != null) {
                            updateNote(note, adapterPosition);
                        } else {
                            updateBlogPost(post, adapterPosition);
                        }
                        return true;
                    case R.id.hide_post:
                        hideActivity(adapterPosition, id, user.getAccessToken(),
                                user.getClientId());
                        return true;
                    case R.id.remove_post:
                        if (note != null) {
                            deleteNote(adapterPosition, id, user.getAccessToken(),
                                    user.getClientId());
                        } else {
                            if (post != null) {
                                deletePost(adapterPosition, id, user.getAccessToken(),
                                        user.getClientId());
                            }
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });

        popupMenu.show();
    }

    /**
     * Every value reported by the bar is stored in the shared currentRatingPosition and recolours
     * the thumb. Values from -10 to -3 are red, -2 to 2 orange, and anything else takes the normal
     * icon. For example, -3 is red, -2 orange and 3 normal.
     */
    private void setOnSeekBarListner(DiscreteSeekBar ratingSeekBar, ImageView currentSeekBarThumb) {
        ratingSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                currentRatingPosition = value;
                if (value >= -10 && value < -2) {
                    currentSeekBarThumb.setImageResource(R.drawable.seek_bar_rating_red);
                } else if (value >= -2 && value <= 2) {
                    currentSeekBarThumb.setImageResource(R.drawable.seek_bar_rating_orange);
                } else {
                    currentSeekBarThumb.setImageResource(R.drawable.have_rating);
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
    }

    /**
     * Passes the author as JSON under "user" and starts FriendActivity with request code 10. The
     * cast requires context to be an android Activity.
     */
    private void startFriendActivity(User postCreated) {
        Intent intentFriendActivity = new Intent(context, FriendActivity.class);
        intentFriendActivity.putExtra("user", new Gson().toJson(postCreated));
        ((android.app.Activity) context).startActivityForResult(intentFriendActivity, 10);
    }

    private void startOwnProfileActivity(User user) {
    }

    /**
     * Sends the note as JSON with its position and an update flag to NewNoteActivity. It uses the
     * same request code as post edits, so the fragment receives both kinds of result under one
     * code.
     */
    private void updateNote(Note note, int adapterPosition) {
        Intent intentAddNote = new Intent(context, NewNoteActivity.class);
        intentAddNote.putExtra("note", new Gson().toJson(note));
        intentAddNote.putExtra("position", adapterPosition);
        intentAddNote.putExtra("isUpdate", true);

        fragment.startActivityForResult(intentAddNote, DashboardFragment.createNewPostRequest);
    }

    /**
     * Public entry for hiding one activity; id goes into the hideActivity template along with the
     * my-feed resource string. Only a successful response with no errors and a true status removes
     * the row. A false status shows a snackbar, server errors show their first message, and
     * connection or timeout failures show a send error. notifyItemRangeChanged rebinds the rows
     * after the removed one, so their holders pick up the shifted positions.
     */
    public void hideActivity(int position, long id, String token, String clientId) {
        String hideQuery = String.format(context.getString(R.string.hideActivity), id, context.getString(R.string.hide_activity_my_feed));
        Log.d(TAG, hideQuery);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), hideQuery);

        hideActivitySubscription = client.hideActivity(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" +
                            response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getHideActivity().getStatus()) {
                            feeds.remove(position);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, feeds.size());

                            // Position 2 holds the hidden-posts counter; insert it when it is not there yet
                            if (feeds.size() == 2 || feeds.get(2).getResponse().getId() != 0) {
                                // Worked example: with [header, recommended, A] and A hidden, two
                                // entries remain, so the size check inserts a fresh counter at 2
                                // without ever reading get(2). If instead position 2 already holds
                                // a real activity with id 57, the counter is inserted in front of
                                // it. If the counter already exists, because its id is 0, nothing
                                // is inserted and its count simply rises, for example from 2 to 3.
                                feeds.add(2, new Edge<>());
                                feeds.get(2).setResponse(new Activity());
                                notifyItemInserted(2);
                            }

                            feeds.get(2).getResponse().setUnreadCount(feeds.get(2).getResponse().getUnreadCount() + 1);
                            notifyItemChanged(2);
                        } else {
                            Snackbar.make(mainDashboardLayout, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_SHORT).show();
                        }

                    } else {
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainDashboardLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout,
                                context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                    }
                });

        // Registering the subscription lets clearTask cancel a hide still in flight.
        compositeSubscription.add(hideActivitySubscription);
    }

    /**
     * Sends the undo template through the same hideActivity endpoint. On success it zeroes the
     * counter, signals its removal, drops entry 2 from the list, and asks the delegate to reload
     * the feed, which brings the hidden activities back. Failures only produce snackbars. The list
     * is left unchanged.
     */
    private void undoHiddenActivity(String token, String clientId) {
        String hideQuery = String.format(context.getString(R.string.undoHiddenActivity), context.getString(R.string.hide_activity_my_feed));
        Log.d(TAG, hideQuery);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), hideQuery);

        client.hideActivity(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" +
                            response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        feeds.get(2).getResponse().setUnreadCount(0);
                        notifyItemRemoved(2);
                        feeds.remove(2);
                        dashboardDelegate.updateFeeds();
                    } else {
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainDashboardLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout,
                                context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Hides one announcement by its activity id. The row is removed only when the server reports a
     * true status. Errors follow the same snackbar rules as hideActivity.
     */
    private void hideAnnouncement(int position, long announcementId, String token, String clientId) {
        String hideQuery = String.format(context.getString(R.string.hideAnnouncement), announcementId);
        Log.d(TAG, hideQuery);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), hideQuery);

        Subscription subscription = client.hideAnnouncement(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" +
                            response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getHideAnnouncement().getStatus()) {
                            feeds.remove(position);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, feeds.size());
                        } else {
                            Snackbar.make(mainDashboardLayout, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_SHORT).show();
                        }

                    } else {
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainDashboardLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout,
                                context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                    }
                });

        compositeSubscription.add(subscription);
    }

    /**
     * Removes a shared activity from the server. On a true status the row at the position captured
     * when the menu was opened is removed, and the rows after it are rebound.
     */
    private void destroyShared(int position, long id, String token, String clientId) {
        String destroyQuery = String.format(context.getString(R.string.destroySharedActivity), id);
        Log.d(TAG, destroyQuery);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), destroyQuery);

        Subscription subscription = client.destroySharedActivity(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" +
                            response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getDestroySharedActivity().getStatus()) {
                            feeds.remove(position);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, feeds.size());
                        } else {
                            Snackbar.make(mainDashboardLayout, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_SHORT).show();
                        }

                    } else {
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainDashboardLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout,
                                context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                    }
                });

        compositeSubscription.add(subscription);
    }

    /**
     * Files a complaint from the object type, the activity id and the chosen reason. When the
     * server accepts it, the reason is cleared and the row disappears from the list, just as for a
     * hide. Any other outcome leaves the row in place.
     */
    private void complaintPost(int position, String objectType, long id, String reasonForComplaint,
                               String token, String clientId) {
        String complaintPostQuery = String.format(context.getString(R.string.createComplaint), objectType, id, reasonForComplaint);
        Log.d(TAG, complaintPostQuery);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), complaintPostQuery);

        Subscription subscription = client.createComplaint(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" +
                            response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getCreateComplaint().getStatus()) {
                            FeedsDashboardAdapter.this.reasonForComplaint = null;
                            feeds.remove(position);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, feeds.size());
                        } else {
                            Snackbar.make(mainDashboardLayout, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_SHORT).show();
                        }

                    } else {
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainDashboardLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout,
                                context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                    }
                });

        compositeSubscription.add(subscription);
    }

    /**
     * Deletes the note with the given note id. On a true status its row is removed, and a false
     * status shows the note-specific error.
     */
    private void deleteNote(int position, int id, String token, String clientId) {
        String deleteQuery = String.format(context.getString(R.string.deleteNote), id);
        Log.d(TAG, deleteQuery);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), deleteQuery);

        deleteNoteSubscription = client.destroyNote(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" +
                            response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getDestroyNote().getStatus()) {
                            feeds.remove(position);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, feeds.size());
                        } else {
                            Snackbar.make(mainDashboardLayout, context.getString(R.string.delete_note_error), Snackbar.LENGTH_SHORT).show();
                        }

                    } else {
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainDashboardLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout,
                                context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                    }
                });

        compositeSubscription.add(deleteNoteSubscription);
    }

    /**
     * Deletes the blog post with the given post id. On a true status its row is removed, and a
     * false status shows the post-specific error.
     */
    private void deletePost(int position, int id, String token, String clientId) {
        String deleteQuery = String.format(context.getString(R.string.deleteBlogPost), id);
        Log.d(TAG, deleteQuery);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), deleteQuery);

        Subscription subscription = client.destroyBlogPost(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" +
                            response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getDestroyBlogPost().getStatus()) {
                            feeds.remove(position);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, feeds.size());
                        } else {
                            Snackbar.make(mainDashboardLayout, context.getString(R.string.delete_post_error), Snackbar.LENGTH_SHORT).show();
                        }

                    } else {
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainDashboardLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout,
                                context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                    }
                });

        compositeSubscription.add(subscription);
    }

    /**
     * Sends a like or unlike query. The response carries either createLike or destroyLike, and
     * createLike is checked first. Whichever is present sets the counter text and icon from the
     * returned liked flag and count, then copies both into the one non-null model passed in.
     * Server errors are only printed, with no snackbar, and likeItem is enabled again whether the
     * call succeeds or fails.
     */
    private void setLikeDislike(TextView likeItemCount, ImageView likeItem, String likeQuery, String token, String clientId,
                                Note note, Medium medium, Post post, Album album) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), likeQuery);

        likeDislikeSubscription = client.likeDislike(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(likeResponseResponse -> {
                    System.out.println(likeResponseResponse.message() + "\n" +
                            likeResponseResponse.raw() + "\n" + likeResponseResponse.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(likeResponseResponse.body()));
                    if (likeResponseResponse.isSuccessful() && likeResponseResponse.body() != null && likeResponseResponse.body().getErrors() == null) {
                        LikeResponse.CreateLike createLike = likeResponseResponse.body().getData().getCreateLike();
                        LikeResponse.DestroyLike destroyLike = likeResponseResponse.body().getData().getDestroyLike();

                        if (createLike != null) {
                            // The count is written with the default locale's digits, for example
                            // 12 likes shows as "12".
                            likeItemCount.setText(String.format(Locale.getDefault(), "%d", createLike.getLike().getLikesCount()));
                            if (createLike.getLike().getLiked()) {
                                likeItem.setImageResource(R.drawable.like_icon_click);
                                if (note != null) {
                                    note.setLiked(createLike.getLike().getLiked());
                                    note.setLikesCount(createLike.getLike().getLikesCount());
                                }
                                if (medium != null) {
                                    medium.setLiked(createLike.getLike().getLiked());
                                    medium.setLikesCount(createLike.getLike().getLikesCount());
                                }
                                if (post != null) {
                                    post.setLiked(createLike.getLike().getLiked());
                                    post.setLikesCount(createLike.getLike().getLikesCount());
                                }
                                if (album != null) {
                                    album.setLiked(createLike.getLike().getLiked());
                                    album.setLikesCount(createLike.getLike().getLikesCount());
                                }
                            } else {
                                likeItem.setImageResource(R.drawable.like_icon);
                                if (note != null) {
                                    note.setLiked(createLike.getLike().getLiked());
                                    note.setLikesCount(createLike.getLike().getLikesCount());
                                }
                                if (medium != null) {
                                    medium.setLiked(createLike.getLike().getLiked());
                                    medium.setLikesCount(createLike.getLike().getLikesCount());
                                }
                                if (post != null) {
                                    post.setLiked(createLike.getLike().getLiked());
                                    post.setLikesCount(createLike.getLike().getLikesCount());
                                }
                                if (album != null) {
                                    album.setLiked(createLike.getLike().getLiked());
                                    album.setLikesCount(createLike.getLike().getLikesCount());
                                }
                            }
                        } else {
                            if (destroyLike != null) {
                                likeItemCount.setText(String.format(Locale.getDefault(), "%d", destroyLike.getLike().getLikesCount()));
                                if (destroyLike.getLike().getLiked()) {
                                    likeItem.setImageResource(R.drawable.like_icon_click);
                                    if (note != null) {
                                        note.setLiked(destroyLike.getLike().getLiked());
                                        note.setLikesCount(destroyLike.getLike().getLikesCount());
                                    }
                                    if (medium != null) {
                                        medium.setLiked(destroyLike.getLike().getLiked());
                                        medium.setLikesCount(destroyLike.getLike().getLikesCount());
                                    }
                                    if (post != null) {
                                        post.setLiked(destroyLike.getLike().getLiked());
                                        post.setLikesCount(destroyLike.getLike().getLikesCount());
                                    }
                                    if (album != null) {
                                        album.setLiked(destroyLike.getLike().getLiked());
                                        album.setLikesCount(destroyLike.getLike().getLikesCount());
                                    }
                                } else {
                                    likeItem.setImageResource(R.drawable.like_icon);
                                    if (note != null) {
                                        note.setLiked(destroyLike.getLike().getLiked());
                                        note.setLikesCount(destroyLike.getLike().getLikesCount());
                                    }
                                    if (medium != null) {
                                        medium.setLiked(destroyLike.getLike().getLiked());
                                        medium.setLikesCount(destroyLike.getLike().getLikesCount());
                                    }
                                    if (post != null) {
                                        post.setLiked(destroyLike.getLike().getLiked());
                                        post.setLikesCount(destroyLike.getLike().getLikesCount());
                                    }
                                    if (album != null) {
                                        album.setLiked(destroyLike.getLike().getLiked());
                                        album.setLikesCount(destroyLike.getLike().getLikesCount());
                                    }
                                }
                            }
                        }
                    } else {
                        if (likeResponseResponse.body() != null && likeResponseResponse.body().getErrors() != null && likeResponseResponse.body().getErrors().size() > 0) {
                            System.out.println(likeResponseResponse.body().getErrors().get(0).getMessage());
                        }
                    }

                    likeItem.setEnabled(true);
                }, throwable -> {
                    likeItem.setEnabled(true);
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout,
                                context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                    }
                });

        compositeSubscription.add(likeDislikeSubscription);
    }

    /**
     * Sends the rating query and, when a Rating comes back, updates the icon from the user's own
     * rating and the text from the average. The average is formatted to one decimal in the default
     * locale, so 3.46 shows as "3.5", or "3,5" under a locale that uses a decimal comma. The same
     * two values are then written into the one non-null model.
     */
    private void setItemRating(String ratingQuery, ImageView ratingItem, TextView ratingItemCount, String token,
                               final String clientId, Note note, Post post, Medium medium, Album album) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), ratingQuery);

        ratingSubscription = client.rateObject(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" +
                            response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Rating rating = response.body().getData().getRateObject().getRating();
                        if (rating != null) {
                            setCorrectRatingIcon(rating.getUserRating(), ratingItem);
                            ratingItemCount.setText(String.format(Locale.getDefault(), "%.1f", rating.getRating()));
                            if (note != null) {
                                note.setRating(rating.getRating());
                                note.setUserRating(rating.getUserRating());
                            }
                            if (medium != null) {
                                medium.setRating(rating.getRating());
                                medium.setUserRating(rating.getUserRating());
                            }
                            if (post != null) {
                                post.setRating(rating.getRating());
                                post.setUserRating(rating.getUserRating());
                            }
                            if (album != null) {
                                album.setRating(rating.getRating());
                                album.setUserRating(rating.getUserRating());
                            }
                        }
                    } else {
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainDashboardLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                        }
                    }

                    ratingItem.setEnabled(true);
                }, throwable -> {
                    ratingItem.setEnabled(true);
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout,
                                context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                    }
                });

        compositeSubscription.add(ratingSubscription);
    }

    /**
     * Builds the complaint dialog from a custom layout and fills the spinner from the
     * reason_complain array. The first spinner entry never sets a reason. The send button refuses
     * an empty or missing reason with a snackbar, and otherwise files the complaint and closes the
     * dialog. The dialog is kept in a field so both buttons can dismiss it.
     */
    private void showAlertDialog(final int adapterPosition, final String objectType, final long id, final String token, final String clientId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewDialog = inflater.inflate(R.layout.custom_alert_dialog_complain_post, null);
        builder.setView(viewDialog);

        Button cancelComplaintPost = (Button) viewDialog.findViewById(R.id.cancelComplaintPost);
        Button complaintPost = (Button) viewDialog.findViewById(R.id.complaintPost);
        Spinner reasonSpinner = (Spinner) viewDialog.findViewById(R.id.spinnerReason);

        ArrayList<String> reasonList = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.reason_complain)));
        SpinnerAdapter adapter = new SpinnerAdapter(context, reasonList);
        reasonSpinner.setAdapter(adapter);
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getItemAtPosition(position);
                // Selecting position 0 leaves reasonForComplaint unchanged, so only a later entry
                // counts as a chosen reason.
                if (position > 0) {
                    reasonForComplaint = item;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The dialog is created before the button listeners run, since both listeners dismiss it
        // through the field.
        dialog = builder.create();
        cancelComplaintPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        complaintPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reasonForComplaint != null && !reasonForComplaint.isEmpty()) {
                    complaintPost(adapterPosition, objectType, id, reasonForComplaint, token, clientId);
                    dialog.dismiss();
                } else {
                    Snackbar.make(mainDashboardLayout, context.getString(R.string.complaint_choose_the_reason), Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        dialog.setCancelable(true);
        dialog.show();
    }


    /**
     * Base for click callbacks from feed rows. onItemClick does nothing unless overridden.
     * onVideoClick must be implemented and gets the row's Activity through the parameter named
     * itemPosition.
     */
    public abstract static class ItemClickListener implements OnItemClickListener {
        @Override
        public void onItemClick(RecyclerView.Adapter adapter, RecyclerView.ViewHolder viewHolder, View target,
                                int itemPosition, long itemId) {

        }

        public abstract void onVideoClick(RecyclerView.ViewHolder viewHolder, View target,
                                          Activity itemPosition);
    }

    /**
     * Holder for the loading row. It only exposes the progress bar, which binding sets to
     * indeterminate. The toro bind and attach callbacks do nothing.
     */
    private static class LoadingViewHolder extends ToroAdapter.ViewHolder {
        final ProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.onLoadMoreProgressBar);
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

    /**
     * Implemented by the fragment passed to the constructor. updateFeeds is called after the
     * hidden-posts counter is cleared so the feed can be reloaded.
     */
    public interface DashboardDelegate {
        void updateFeeds();
    }
}
