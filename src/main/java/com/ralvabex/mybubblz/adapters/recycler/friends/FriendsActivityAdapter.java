/*
 * Drives a RecyclerView that shows a mixed list of activity edges: feed notes, posts, media,
 * albums, shared events, bubble galleries, bubble videos, members and bubble cards, plus optional
 * header, tabs, loading and hidden-count rows. getItemViewType picks a type from which part of
 * each Activity is non-null and from which host fragment the constructor received.
 * onCreateViewHolder turns that type into a holder, and onBindViewHolder fills the holder and
 * attaches click handlers. Those handlers open menus, dialogs and screens, or call private helpers
 * that send a JSON request through RestInterface on an io thread and handle the reply on the main
 * thread. A reply either patches the shared feeds list or its model objects and notifies the
 * adapter, or asks the host, through FriendsActivityDelegate, to reload. Most request
 * subscriptions go into one CompositeSubscription, which clearTask unsubscribes while also
 * cancelling the timers of recorded holders.
 */
package com.ralvabex.mybubblz.adapters.recycler.friends;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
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
import android.widget.Toast;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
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
import com.ralvabex.mybubblz.adapters.holders.bubble.BubbleAlbumHolder;
import com.ralvabex.mybubblz.adapters.holders.bubble.BubbleHeaderHolder;
import com.ralvabex.mybubblz.adapters.holders.bubble.BubbleHolder;
import com.ralvabex.mybubblz.adapters.holders.bubble.BubbleTabsHolder;
import com.ralvabex.mybubblz.adapters.holders.photo.AlbumPhotoViewHolder;
import com.ralvabex.mybubblz.adapters.holders.user.CategoryAddedNewPost;
import com.ralvabex.mybubblz.adapters.holders.user.FriendListHolder;
import com.ralvabex.mybubblz.adapters.holders.user.UserHeaderHolder;
import com.ralvabex.mybubblz.adapters.holders.user.UserTabsHolder;
import com.ralvabex.mybubblz.adapters.recycler.dashboard.FeedsDashboardAdapter;
import com.ralvabex.mybubblz.fragment.albums.AlbumsPhotoFragment;
import com.ralvabex.mybubblz.fragment.bubbles.BubbleBlogFragment;
import com.ralvabex.mybubblz.fragment.bubbles.BubbleFragment;
import com.ralvabex.mybubblz.fragment.friends.FriendFragment;
import com.ralvabex.mybubblz.fragment.friends.FriendsActivityFragment;
import com.ralvabex.mybubblz.fragment.photo.PhotoListFragment;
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
import com.ralvabex.mybubblz.models.feed.HideBubbleResponse;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.EndlessRecyclerViewScrollListener;
import com.ralvabex.mybubblz.utils.TimeUtil;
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

import retrofit2.Response;

import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Holders are typed as ToroAdapter.ViewHolder so that unrelated holder classes can share one
 * adapter, and binding dispatches on the holder's class rather than on the view type. The host
 * screen is not stored as a mode flag. It is read from which of fragment, bubbleFragment,
 * friendFragment and friendActivityFragment is non-null, and that check is repeated at bind time
 * and when requests are built.
 */
public class FriendsActivityAdapter extends BaseAdapter<ToroAdapter.ViewHolder> {
    private static final String TAG = FriendsActivityAdapter.class.getSimpleName();
    private Context context;
    /**
     * Signed-in user decoded from the default SharedPreferences key "user". Its access token and
     * client id go with the requests, and its username is compared with a row's author to decide
     * whether the row is the user's own.
     */
    private User user;
    /**
     * Set to null by clearTask after unsubscribing, so the request helpers, which add to it, are
     * meant to run only before teardown.
     */
    private CompositeSubscription compositeSubscription;
    private RestInterface client;
    /**
     * Anchor view for every Snackbar the adapter shows, both in hideBubble and through
     * showSnackBarMessage.
     */
    private LinearLayout mainDashboardLayout;
    private EndlessRecyclerViewScrollListener recyclerViewScrollListener;
    /**
     * Rows of the list, one edge per row; a null edge stands for a loading row. The constructors
     * keep the caller's list object itself, not a copy, so removals and inserts made here are
     * visible to the host that owns the list, and the reverse also holds.
     */
    private ArrayList<Edge<Activity>> feeds = new ArrayList<>();
    /**
     * Note, post and medium holders that had a progress timer when bound, kept so clearTask can
     * cancel their timers and, for notes and posts, their requests.
     */
    private ArrayList<ToroAdapter.ViewHolder> holders = new ArrayList<>();
    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder; the values
     * only need to be distinct from each other.
     */
    public static final int VIEW_TYPE_LOADING = 1;
    public static final int VIEW_TYPE_SHARE_EVENT = 2;
    public static final int VIEW_TYPE_USER_FEEDS_NOTE = 3;
    public static final int VIEW_TYPE_USER_FEEDS_POST = 4;
    public static final int VIEW_TYPE_USER_FEEDS_MEDIUM = 5;
    public static final int VIEW_TYPE_USER_FEEDS_BUBBLE = 6;
    public static final int VIEW_TYPE_USER_FEEDS_ALBUM = 7;
    public static final int VIEW_TYPE_USER_HEADER = 8;
    public static final int VIEW_TYPE_BUBBLE_HEADER = 9;
    public static final int VIEW_TYPE_BUBBLE_TABS = 10;
    public static final int VIEW_TYPE_USER_FEEDS_ACTIVTY_ITEM = 11;
    public static final int VIEW_TYPE_USER_FEEDS_ANNOUNCEMENT = 12;
    public static final int VIEW_TYPE_USER_ADDED_NEW_POST = 13;
    public static final int VIEW_TYPE_BUBBLE_GALLERY = 14;
    public static final int VIEW_TYPE_BUBBLE_MEMBERS = 15;
    public static final int VIEW_TYPE_USER_TABS = 17;
    public static final int VIEW_TYPE_USER_BUBBLES = 18;
    public static final int VIEW_TYPE_BUBBLES_VIDEO = 19;
    public static final int VIEW_TYPE_COUNT_HIDDEN_POSTS = 20;
    /**
     * Receives item and video taps from note, post and medium rows. Those handlers call it without
     * a null check, so setOnItemClickListener must run before such rows can be tapped.
     */
    private FeedsDashboardAdapter.ItemClickListener onItemClickListener;
    private BubbleBlogFragment fragment;
    private BubbleFragment bubbleFragment;
    private AlertDialog dialog;
    private OnLoadMoreListener onLoadMoreListener = null;
    private Bubbles bubble;
    /**
     * Last post holder built by onCreateViewHolder; stopVideos and destroyVideos reach this one
     * holder only.
     */
    private CategoryUserFeedPostHolder holderFeed;
    /**
     * Request code used to open the note or post editor for an update, so the result is delivered
     * to the starting fragment's onActivityResult.
     */
    public static final int createNewPostRequest = 2;
    /**
     * Reason chosen in the complaint dialog's spinner. It is adapter-wide, outlives the dialog and
     * is cleared only after a complaint succeeds.
     */
    private String reasonForComplaint;
    /**
     * Host that reloads the whole feed after a bubble is hidden or hidden activities are restored.
     * The second and third constructors set it, and updateBlogPost and updateNote also cast it to
     * a Fragment to start the editors.
     */
    private FriendsActivityDelegate friendsActivityDelegate;
    private Subscription deleteNoteSubscription;
    private Subscription hideActivitySubscription;
    private FriendFragment friendFragment;
    /**
     * Index of the hidden-posts counter row. It is 2 on bubble and friend pages, below the header
     * and tabs rows at 0 and 1. It is 0 on the friends feed, and it stays at the int default of 0
     * with the blog constructor.
     */
    private int countHiddenPostsPosition;
    private Subscription likeDislikeSubscription;
    private Subscription ratingSubscription;
    private FriendsActivityFragment friendActivityFragment;

    /**
     * Last value reported by any rating seek bar, starting at 0. It is shared by all rows, and
     * whichever confirm button is pressed next sends it.
     */
    private int currentRatingPosition = 0;
    /**
     * Checked tab ids handed to the tabs holders on every bind, so the selection survives
     * rebinding; the host changes them through the setters.
     */
    private int currentCheckedTabsUser = R.id.radioButtonFeedsFriend;
    private int currentCheckedTabsBubble = R.id.radioButtonFeeds;
    private GridLayoutManager linearLayoutManager;
    /**
     * Flags that decide whether delete or share shows on bubble video tiles; they are read only
     * when a tile is bound.
     */
    public boolean isEditMode = false;
    public boolean isCopyMode = false;

    /**
     * Implemented by the host fragments. updateFeeds is called when the list has to be fetched
     * again instead of being patched row by row.
     */
    public interface FriendsActivityDelegate {
        void updateFeeds();
    }

    /**
     * Constructor for a BubbleBlogFragment host: there are no header or tabs rows and no delegate,
     * and the counter index keeps its default 0. The RecyclerView must already use a
     * GridLayoutManager, because the cast throws ClassCastException for any other manager.
     * addButton is handed to the scroll listener.
     */
    public FriendsActivityAdapter(Context context, BubbleBlogFragment fragment, ArrayList<Edge<Activity>> feeds, RecyclerView recyclerView, final LinearLayout mainDashboardLayout, FloatingActionButton addButton, Bubbles bubble) {
        this.feeds = feeds;
        this.context = context;
        this.fragment = fragment;
        this.mainDashboardLayout = mainDashboardLayout;
        this.linearLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        client = new RestClient().getApiService();
        compositeSubscription = new CompositeSubscription();
        this.bubble = bubble;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Gson returns null when the "user" preference is missing, so that preference has to be
        // written before the adapter is built, as later bindings read the user's username and
        // token.
        user = new Gson().fromJson(pref.getString("user", null), User.class);
        // The anonymous listener ignores page and total count and only forwards to
        // onLoadMoreListener. That field is read on each call, so a listener set after
        // construction still takes effect, and a null one makes load-more do nothing.
        recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, addButton) {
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
     * Constructor for a bubble page or a friend page; one of bubbleFragment and friendFragment is
     * expected to be non-null. On these pages rows 0 and 1 are the header and the tabs, so the
     * hidden-counter row starts at index 2.
     */
    public FriendsActivityAdapter(Context context, BubbleFragment bubbleFragment, ArrayList<Edge<Activity>> feeds, RecyclerView recyclerView, final LinearLayout mainDashboardLayout, FriendFragment friendFragment, Bubbles bubble) {
        this.feeds = feeds;
        this.bubble = bubble;
        this.bubbleFragment = bubbleFragment;
        this.context = context;
        this.mainDashboardLayout = mainDashboardLayout;
        this.linearLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        client = new RestClient().getApiService();
        compositeSubscription = new CompositeSubscription();
        this.friendFragment = friendFragment;
        // bubbleFragment wins when both are passed. Whichever is chosen must implement
        // FriendsActivityDelegate, as the assignment requires.
        if (bubbleFragment != null) {
            friendsActivityDelegate = bubbleFragment;
        } else {
            friendsActivityDelegate = friendFragment;
        }
        countHiddenPostsPosition = 2;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        user = new Gson().fromJson(pref.getString("user", null), User.class);
        // friendFragment is tested first. The friend page gives the listener no button, while the
        // bubble page passes its addNewPost button.
        if (friendFragment != null) {
            recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, null) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                }
            };
        } else if (bubbleFragment != null) {
            recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, bubbleFragment.addNewPost) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                }
            };
        }
        recyclerView.addOnScrollListener(recyclerViewScrollListener);
    }

    /**
     * Constructor for the friends-activity feed: there are no header rows, so the counter row is
     * the first row. The one fragment serves as delegate, as the host of note and post holders,
     * and as the hide and undo feed selector.
     */
    public FriendsActivityAdapter(Context context, ArrayList<Edge<Activity>> feeds, RecyclerView recyclerView, final LinearLayout mainDashboardLayout, FriendsActivityFragment friendActivityFragment) {
        this.feeds = feeds;
        this.context = context;
        this.friendActivityFragment = friendActivityFragment;
        this.friendsActivityDelegate = friendActivityFragment;
        countHiddenPostsPosition = 0;
        this.mainDashboardLayout = mainDashboardLayout;
        this.linearLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        client = new RestClient().getApiService();
        compositeSubscription = new CompositeSubscription();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        user = new Gson().fromJson(pref.getString("user", null), User.class);
        recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, null) {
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
     * Resets the scroll listener's state through resetState, and does nothing when no listener was
     * built.
     */
    public void setNewNestedListener() {
        if (recyclerViewScrollListener != null) {
            recyclerViewScrollListener.resetState();
        }
    }

    /**
     * The listener is stored, not invoked; the note, post and medium rows call it when tapped.
     */
    public void setOnItemClickListener(final FeedsDashboardAdapter.ItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    /**
     * Forwards true to the scroll listener's setHide; what hiding affects is decided inside that
     * listener.
     */
    public void setHideEnableButton() {
        if (recyclerViewScrollListener != null) {
            recyclerViewScrollListener.setHide(true);
        }
    }

    /**
     * Forwards false to the scroll listener's setHide, the counterpart of setHideEnableButton.
     */
    public void setHideDisableButton() {
        if (recyclerViewScrollListener != null) {
            recyclerViewScrollListener.setHide(false);
        }
    }

    /**
     * Returns the activity id when it is positive, otherwise 0. Example: an edge whose activity id
     * is 42 returns 42, while any row whose activity has id 0, such as a counter placeholder,
     * returns 0, so several rows can report the same id. The edge at position must be non-null,
     * because the method dereferences it.
     */
    @Override
    public long getItemId(int position) {
        if (feeds.get(position).getResponse() != null && feeds.get(position).getResponse().getId() > 0) {
            return feeds.get(position).getResponse().getId();
        }
        return 0;
    }

    /**
     * Each type inflates its own layout without attaching it to the parent, as RecyclerView
     * requires. Notes and posts share item_user_feed_note but get different holder classes. A type
     * not listed falls through to the activity item holder after the switch.
     */
    @Override
    public ToroAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        switch (viewType) {
            case VIEW_TYPE_LOADING:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loading_item_layout, viewGroup, false);
                return new LoadingViewHolder(view);
            case VIEW_TYPE_SHARE_EVENT:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_feed_shared_event, viewGroup, false);
                return new CategoryShareEventHolder(view, context);
            case VIEW_TYPE_USER_FEEDS_NOTE:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user_feed_note, viewGroup, false);
                // Note holders are hosted by the friend page when one exists, otherwise by the
                // friends-activity fragment. On bubble and blog pages that fragment is null.
                if (friendFragment != null) {
                    return new CategoryUserFeedNoteHolder(view, context, friendFragment);
                } else {
                    return new CategoryUserFeedNoteHolder(view, context, friendActivityFragment);
                }
            case VIEW_TYPE_USER_FEEDS_POST:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user_feed_note, viewGroup, false);
                // Each post holder created here replaces holderFeed. The host is chosen in the
                // order friend page, bubble page, friends feed.
                if (friendFragment != null) {
                    holderFeed = new CategoryUserFeedPostHolder(view, context, friendFragment);
                } else if (bubbleFragment != null) {
                    holderFeed = new CategoryUserFeedPostHolder(view, context, bubbleFragment);
                } else {
                    holderFeed = new CategoryUserFeedPostHolder(view, context, friendActivityFragment);
                }
                return holderFeed;
            case VIEW_TYPE_USER_FEEDS_MEDIUM:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user_feed_medium, viewGroup, false);
                // Medium and album holders receive the blog fragment, which only the first
                // constructor sets.
                return new CategoryUserFeedMediumHolder(view, context, fragment);
            case VIEW_TYPE_USER_FEEDS_BUBBLE:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user_feed_bubble, viewGroup, false);
                return new CategoryUserFeedBubbleHolder(view, context);
            case VIEW_TYPE_USER_FEEDS_ALBUM:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user_feed_album, viewGroup, false);
                return new CategoryUserFeedAlbumHolder(view, context, fragment);
            case VIEW_TYPE_USER_HEADER:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.include_page_header_user, viewGroup, false);
                return new UserHeaderHolder(view, context, friendFragment);
            case VIEW_TYPE_BUBBLE_HEADER:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.include_page_header_bubble, viewGroup, false);
                return new BubbleHeaderHolder(view, context, bubbleFragment);
            case VIEW_TYPE_BUBBLE_TABS:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_bubble_tabs, viewGroup, false);
                return new BubbleTabsHolder(view, context);
            case VIEW_TYPE_USER_FEEDS_ACTIVTY_ITEM:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user_feed_activity_item, viewGroup, false);
                return new CategoryUserFeedActivityItemHolder(view, context);
            case VIEW_TYPE_USER_TABS:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_friend_tabs, viewGroup, false);
                return new UserTabsHolder(view, context);
            case VIEW_TYPE_USER_FEEDS_ANNOUNCEMENT:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user_feed_announcement, viewGroup, false);
                return new CategoryUserFeedAnnouncementHolder(view, context);
            case VIEW_TYPE_USER_ADDED_NEW_POST:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user_feed_new_added, viewGroup, false);
                return new CategoryAddedNewPost(view, context);
            case VIEW_TYPE_BUBBLE_GALLERY:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_album, viewGroup, false);
                return new BubbleAlbumHolder(view);
            case VIEW_TYPE_BUBBLES_VIDEO:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_album_photo, viewGroup, false);
                // The video tile gets this adapter and the current bubble. Its delete and share
                // visibility is set later, in onBindViewHolder, from the edit and copy flags.
                return new AlbumPhotoViewHolder(view, this, context, bubble);
            case VIEW_TYPE_BUBBLE_MEMBERS:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_friends, viewGroup, false);
                return new FriendListHolder(view);
            case VIEW_TYPE_USER_BUBBLES:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_bubble, viewGroup, false);
                return new BubbleHolder(view);
            case VIEW_TYPE_COUNT_HIDDEN_POSTS:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_hide_feed, viewGroup, false);
                return new CategoryCountHiddenPostHolder(view, context);
        }
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user_feed_activity_item, viewGroup, false);
        return new CategoryUserFeedActivityItemHolder(view, context);
    }

    public ArrayList<Edge<Activity>> getFeeds() {
        return feeds;
    }

    /**
     * Returns the activity of the edge; a loading row's null edge would throw here.
     */
    @Override
    public Activity getItem(int position) {
        return feeds.get(position).getResponse();
    }


    /**
     * super runs first, then dispatch is by holder class in two if-chains. The first covers
     * headers, tabs, galleries, bubble cards, members, shared events, notes and posts. The second
     * is a separate if and covers video tiles, media, feed bubbles, feed albums, loading,
     * added-post, hidden-count and activity-item rows. Lambdas that read feeds.get(position) use
     * the index from this bind, while lambdas that call getAdapterPosition read the index at click
     * time.
     */
    @Override
    public void onBindViewHolder(final ToroAdapter.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        if (holder instanceof UserHeaderHolder) {
            ((UserHeaderHolder) holder).bindViews(friendFragment.getUser());
        } else if (holder instanceof BubbleHeaderHolder) {
            ((BubbleHeaderHolder) holder).bindViews(bubble);
        } else if (holder instanceof BubbleTabsHolder) {
            ((BubbleTabsHolder) holder).bindView(bubble, context, bubbleFragment, currentCheckedTabsBubble);
        } else if (holder instanceof UserTabsHolder) {
            ((UserTabsHolder) holder).bindView(bubble, context, friendFragment, currentCheckedTabsUser);
        } else if (holder instanceof BubbleAlbumHolder) {
            // Gallery rows take their album from getBubbleAlbums. Prefixing "" turns a null URL
            // into a string before it reaches Picasso, and any load error sets default_avatar.
            final BubbleAlbumHolder bubbleAlbumHolder = (BubbleAlbumHolder) holder;
            Album album = feeds.get(bubbleAlbumHolder.getAdapterPosition()).getResponse().getBubbleAlbums().getResponse();
            Picasso.with(context).load("" + album.getAvatarUrl()).into(bubbleAlbumHolder.albumAvatar, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    bubbleAlbumHolder.albumAvatar.setImageResource(R.drawable.default_avatar);
                }
            });
            bubbleAlbumHolder.albumTitle.setText(album.getName());
            bubbleAlbumHolder.albumPhotoCount.setText(Integer.toString(album.getMediaCount()));
            // A tap opens the album's photo list with the click-time position. On a bubble page no
            // friend is passed; on a friend page the profile user is passed.
            bubbleAlbumHolder.setOnItemClickListener(v -> {
                if (bubbleFragment != null) {
                    startPhotoList(bubbleAlbumHolder.getAdapterPosition(), null);
                } else if (friendFragment != null) {
                    startPhotoList(bubbleAlbumHolder.getAdapterPosition(), friendFragment.getUser());
                }
            });
            // Only the bubble page offers the album delete menu on a long press. Other hosts clear
            // the listener, so a recycled holder keeps none from an earlier bind.
            if (bubbleFragment != null) {
                bubbleAlbumHolder.setOnItemLongClickListener(v -> {
                    showPopupMenuAlbum(v, bubbleAlbumHolder.getAdapterPosition(),
                            feeds.get(bubbleAlbumHolder.getAdapterPosition()).getResponse().getBubbleAlbums().getResponse().getName(),
                            feeds.get(bubbleAlbumHolder.getAdapterPosition()).getResponse().getBubbleAlbums().getResponse().getId());
                    return false;
                });
            } else {
                bubbleAlbumHolder.setOnItemLongClickListener(null);
            }
        } else if (holder instanceof BubbleHolder) {

            final BubbleHolder bubbleHolder = (BubbleHolder) holder;
            // bubbles is captured once per bind. The like handler reads its liked flag at click
            // time, and setLikeDislikeBubble writes the reply into this same object, so repeated
            // taps alternate between the like and destroy-like templates, with the literal type
            // "Bubble".
            Bubbles bubbles = feeds.get(bubbleHolder.getAdapterPosition()).getResponse().getUserBubbles().getResponse();
            bubbleHolder.bindView(bubbles, context);
            bubbleHolder.likeLinearLayout.setOnClickListener(v -> {
                String likeObject;
                if (bubbles.getLiked()) {
                    likeObject = String.format(context.getString(R.string.destroyLikeObject), bubbles.getId(), "Bubble");
                    setLikeDislikeBubble(bubbleHolder.bubblesLikesCount, bubbleHolder.bubbleLikeButton, likeObject, user.getAccessToken(), user.getClientId(), bubbles);
                } else {
                    likeObject = String.format(context.getString(R.string.likeObject), bubbles.getId(), "Bubble");
                    setLikeDislikeBubble(bubbleHolder.bubblesLikesCount, bubbleHolder.bubbleLikeButton, likeObject, user.getAccessToken(), user.getClientId(), bubbles);
                }
            });

            // Buttons follow the user's role in the bubble. The owner role string shows delete,
            // any other non-null role shows leave, and a null role shows join with the
            // notification icon hidden. Example: a role equal to user_role_bubble_owner leads to
            // showAlertDialogBubble with isOwner true, which ends in deleteBubble.
            if (bubbles.getUserRole() != null && bubbles.getUserRole().equals(context.getString(R.string.user_role_bubble_owner))) {
                bubbleHolder.actionBubble.setVisibility(View.INVISIBLE);
                bubbleHolder.actionBubbleLeave.setVisibility(View.VISIBLE);
                bubbleHolder.bubbleNotification.setVisibility(View.VISIBLE);
                bubbleHolder.actionBubbleLeave.setText(context.getString(R.string.bubble_delete));
                bubbleHolder.actionBubbleLeave.setOnClickListener(v -> {
                    showAlertDialogBubble(position, bubbles.getId(), user.getAccessToken(), user.getClientId(),
                            context.getString(R.string.bubble_delete_title),
                            String.format(context.getString(R.string.bubble_delete_message), bubbles.getName()),
                            context.getString(R.string.bubble_delete), true);
                });
            } else if (bubbles.getUserRole() != null) {
                bubbleHolder.actionBubble.setVisibility(View.INVISIBLE);
                bubbleHolder.actionBubbleLeave.setVisibility(View.VISIBLE);
                bubbleHolder.bubbleNotification.setVisibility(View.VISIBLE);
                bubbleHolder.actionBubbleLeave.setText(context.getString(R.string.bubble_leave));
                bubbleHolder.actionBubbleLeave.setOnClickListener(v -> {
                    showAlertDialogBubble(position, bubbles.getId(), user.getAccessToken(), user.getClientId(),
                            context.getString(R.string.bubble_leave_title),
                            String.format(context.getString(R.string.bubble_leave_message), bubbles.getName()),
                            context.getString(R.string.bubble_leave), false);
                });
            } else {
                bubbleHolder.actionBubble.setVisibility(View.VISIBLE);
                bubbleHolder.actionBubbleLeave.setVisibility(View.INVISIBLE);
                bubbleHolder.bubbleNotification.setVisibility(View.GONE);
                bubbleHolder.actionBubble.setText(context.getString(R.string.bubble_join));

                bubbleHolder.actionBubble.setOnClickListener(v -> {
                    // Join passes the click-time adapter position, so the reply updates the row
                    // that is on screen at that moment.
                    joinMeToBubble(user.getAccessToken(), user.getClientId(), bubbles.getId(), bubbleHolder.getAdapterPosition());
                });
            }
        } else if (holder instanceof FriendListHolder) {
            // Member rows show the first name, "@" plus the username, and either the online marker
            // or a "Last online" relative time at minute resolution from DateUtils, computed
            // against the current time.
            FriendListHolder friendsListHolder = (FriendListHolder) holder;
            friendsListHolder.friendsName.setText(feeds.get(friendsListHolder.getAdapterPosition()).getResponse().getBubbleMembers().getResponse().getFirstName());
            friendsListHolder.friendUsername.setText("@" + feeds.get(friendsListHolder.getAdapterPosition()).getResponse().getBubbleMembers().getResponse().getUsername());
            if (feeds.get(friendsListHolder.getAdapterPosition()).getResponse().getBubbleMembers().getResponse().getIsOnline()) {
                friendsListHolder.online.setVisibility(View.VISIBLE);
                friendsListHolder.lastDateOnline.setText("");
            } else {
                friendsListHolder.online.setVisibility(View.INVISIBLE);
                friendsListHolder.lastDateOnline.setText("Last online " + DateUtils.getRelativeTimeSpanString(
                        TimeUtil.convertTimeToUnix(feeds.get(friendsListHolder.getAdapterPosition()).getResponse().getBubbleMembers().getResponse().getLastActive()),
                        System.currentTimeMillis(),
                        DateUtils.MINUTE_IN_MILLIS));
            }
            // The avatar is loaded only when its URL is non-null and non-empty; otherwise, or when
            // loading fails, the default avatar is set.
            if (feeds.get(friendsListHolder.getAdapterPosition()).getResponse().getBubbleMembers().getResponse().getAvatarUrl() != null &&
                    !feeds.get(friendsListHolder.getAdapterPosition()).getResponse().getBubbleMembers().getResponse().getAvatarUrl().isEmpty()) {
                Picasso.with(context).load("" + feeds.get(friendsListHolder.getAdapterPosition()).getResponse().getBubbleMembers().getResponse().getAvatarUrl()).into(friendsListHolder.friendsAvatar, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        friendsListHolder.friendsAvatar.setImageResource(R.drawable.default_avatar);
                    }
                });
            } else {
                friendsListHolder.friendsAvatar.setImageResource(R.drawable.default_avatar);
            }
            friendsListHolder.setOnItemClickListener(v ->
                    startFriendActivity(feeds.get(friendsListHolder.getAdapterPosition())
                            .getResponse().getBubbleMembers().getResponse()));
        } else if (holder instanceof CategoryShareEventHolder) {
            // Shared-event rows bind the activity and its event. The user area links to the
            // activity's getOriginalAuthor when present, else to getAuthor. Tapping it opens
            // FriendActivity when that user's username differs from the signed-in user's.
            CategoryShareEventHolder activityHolder = (CategoryShareEventHolder) holder;
            activityHolder.bindViews(feeds.get(position).getResponse(), feeds.get(position).getResponse().getEvent());
            User authorUser = null;

            if (feeds.get(activityHolder.getAdapterPosition()).getResponse().getOriginalAuthor() != null) {
                authorUser = feeds.get(activityHolder.getAdapterPosition()).getResponse().getOriginalAuthor();
            } else if (feeds.get(activityHolder.getAdapterPosition()).getResponse().getAuthor() != null) {
                authorUser = feeds.get(activityHolder.getAdapterPosition()).getResponse().getAuthor();
            }

            if (authorUser != null) {
                if (authorUser.getUsername().equals(user.getUsername())) {
                    activityHolder.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(user));
                } else {
                    User friend = authorUser;
                    activityHolder.relativeForUserData.setOnClickListener(v -> startFriendActivity(friend));
                }
            }

            // Events use the general menu with type "Activity" and the activity's bubble, and the
            // bubble's kind and role decide the menu variant in showPopupMenu.
            activityHolder.relativeContextMenu.setOnClickListener(v ->
                    showPopupMenu(activityHolder.relativeContextMenu, activityHolder.getAdapterPosition(),
                            feeds.get(activityHolder.getAdapterPosition()).getResponse().getId(),
                            "Activity", feeds.get(activityHolder.getAdapterPosition()).getResponse().getSBubble()));
        } else if (holder instanceof CategoryUserFeedNoteHolder) {
            // Same author rule as the event row: getOriginalAuthor is preferred and getAuthor is
            // the fallback. The note holder itself binds from the position alone.
            CategoryUserFeedNoteHolder feedNoteHolder = (CategoryUserFeedNoteHolder) holder;
            feedNoteHolder.bindViews(position);

            User authorUser = null;

            if (feeds.get(feedNoteHolder.getAdapterPosition()).getResponse().getOriginalAuthor() != null) {
                authorUser = feeds.get(feedNoteHolder.getAdapterPosition()).getResponse().getOriginalAuthor();
            } else if (feeds.get(feedNoteHolder.getAdapterPosition()).getResponse().getAuthor() != null) {
                authorUser = feeds.get(feedNoteHolder.getAdapterPosition()).getResponse().getAuthor();
            }

            if (authorUser != null) {
                if (authorUser.getUsername().equals(user.getUsername())) {
                    feedNoteHolder.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(user));
                } else {
                    User friend = authorUser;
                    feedNoteHolder.relativeForUserData.setOnClickListener(v -> startFriendActivity(friend));
                }
            }

            // note is captured once per bind. Like and rating replies write back into this object,
            // so later taps see the new liked and rating state before any rebind.
            final Note note = feeds.get(position).getResponse().getNote();

            // A note with exactly one media edge that has at least one video link gets a handler
            // on its video view. Any other note gets a tap handler for the whole row through
            // onItemClick. Example: one medium with two video links takes the video path, and two
            // media edges take the row path.
            if (feeds.get(position).getResponse().getNote().getMedia() != null &&
                    feeds.get(position).getResponse().getNote().getMedia().getEdges().size() == 1 &&
                    feeds.get(position).getResponse().getNote().getMedia().getEdges().get(0).getResponse().getVideoLinks() != null &&
                    feeds.get(position).getResponse().getNote().getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0) {
                feedNoteHolder.video.setOnClickListener(v ->
                        onItemClickListener.onVideoClick(feedNoteHolder, feedNoteHolder.itemView, feeds.get(position).getResponse()));
            } else {
                feedNoteHolder.setOnItemClickListener(v ->
                        onItemClickListener.onItemClick(FriendsActivityAdapter.this, feedNoteHolder,
                                feedNoteHolder.itemView, position, feeds.get(position).getResponse().getId()));
            }

            // Rating and like controls are wired only for another user's note. The signed-in
            // user's own notes and rows without a known author get no rating or like handlers
            // here.
            if (authorUser != null && !authorUser.getUsername().equals(user.getUsername())) {
                feedNoteHolder.confirmRating.setOnClickListener(v -> {
                    feedNoteHolder.linearHideWhenShowSeekbar.setVisibility(View.VISIBLE);
                    feedNoteHolder.seekBarRelative.setVisibility(View.GONE);
                    // ratingObject is filled with the note id, the activity's object type and the
                    // shared seek bar value, so the value sent is whatever seek bar moved last, or
                    // 0 if none has.
                    String setRating = String.format(context.getString(R.string.ratingObject),
                            note.getId(),
                            feeds.get(position).getResponse().getObjectType(),
                            currentRatingPosition);
                    setItemRating(setRating, feedNoteHolder.ratingItem,
                            feedNoteHolder.ratingItemCount, user.getAccessToken(), user.getClientId(), note, null, null, null);
                });

                // Opening the rating hides the action row, shows the seek bar and attaches a fresh
                // change listener; the confirm button swaps the two back before sending.
                feedNoteHolder.ratingItem.setOnClickListener(v -> {
                    feedNoteHolder.linearHideWhenShowSeekbar.setVisibility(View.GONE);
                    feedNoteHolder.seekBarRelative.setVisibility(View.VISIBLE);
                    setOnSeekBarListner(feedNoteHolder.ratingSeekBar, feedNoteHolder.ratingItem);
                });

                // The click-time liked flag picks destroyLikeObject or likeObject, both formatted
                // with the note id and object type.
                feedNoteHolder.likeItem.setOnClickListener(v -> {
                    String likeObject;
                    if (note != null) {
                        if (note.getLiked()) {
                            likeObject = String.format(context.getString(R.string.destroyLikeObject),
                                    note.getId(), feeds.get(position).getResponse().getObjectType());
                            setLikeDislike(feedNoteHolder.likeItemCount, feedNoteHolder.likeItem,
                                    likeObject, user.getAccessToken(), user.getClientId(), note, null, null, null);
                        } else {
                            likeObject = String.format(context.getString(R.string.likeObject),
                                    note.getId(), feeds.get(position).getResponse().getObjectType());
                            setLikeDislike(feedNoteHolder.likeItemCount, feedNoteHolder.likeItem,
                                    likeObject, user.getAccessToken(), user.getClientId(), note, null, null, null);
                        }
                    }
                });
            }

            final User finalAuthorUser = authorUser;
            // The menu is chosen when the user taps, through this listener and
            // onNoteContextMenuClick, not at bind time.
            feedNoteHolder.relativeContextMenu.setOnClickListener(
                    new FriendsActivityAdapterClickListener(this, finalAuthorUser, feedNoteHolder, position, note));

            // A holder with a progress timer is recorded for clearTask, and a holder that is bound
            // again is added again.
            if (feedNoteHolder.timerForProgress != null) {
                holders.add(feedNoteHolder);
            }
        } else if (holder instanceof CategoryUserFeedPostHolder) {
            CategoryUserFeedPostHolder postHolder = (CategoryUserFeedPostHolder) holder;
            // Post rows bind the post, the activity, the position and the current bubble, then
            // apply the same author rule as notes.
            postHolder.bindViews(feeds.get(position).getResponse().getPost(), feeds.get(position).getResponse(), position, bubble);
            final Post post = feeds.get(position).getResponse().getPost();

            User authorUser = null;

            if (feeds.get(postHolder.getAdapterPosition()).getResponse().getOriginalAuthor() != null) {
                authorUser = feeds.get(postHolder.getAdapterPosition()).getResponse().getOriginalAuthor();
            } else if (feeds.get(postHolder.getAdapterPosition()).getResponse().getAuthor() != null) {
                authorUser = feeds.get(postHolder.getAdapterPosition()).getResponse().getAuthor();
            }

            if (authorUser != null) {
                if (authorUser.getUsername().equals(user.getUsername())) {
                    postHolder.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(user));
                } else {
                    User friend = authorUser;
                    postHolder.relativeForUserData.setOnClickListener(v -> startFriendActivity(friend));
                }
            }

            // Same video rule as notes: exactly one media edge with at least one video link uses
            // the video handler, anything else uses the row handler.
            if (feeds.get(position).getResponse().getPost().getMedia() != null &&
                    feeds.get(position).getResponse().getPost().getMedia().getEdges().size() == 1 &&
                    feeds.get(position).getResponse().getPost().getMedia().getEdges().get(0).getResponse().getVideoLinks() != null &&
                    feeds.get(position).getResponse().getPost().getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0) {
                postHolder.video.setOnClickListener(v ->
                        onItemClickListener.onVideoClick(postHolder, postHolder.itemView, feeds.get(position).getResponse()));
            } else {
                postHolder.setOnItemClickListener(v ->
                        onItemClickListener.onItemClick(FriendsActivityAdapter.this, postHolder,
                                postHolder.itemView, position, feeds.get(position).getResponse().getId()));
            }

            if (authorUser != null && !authorUser.getUsername().equals(user.getUsername())) {
                // As with notes, rating and like are offered only for another user's post. They go
                // through the same helpers with the post in its parameter slot: second for
                // setItemRating, third for setLikeDislike.
                postHolder.confirmRating.setOnClickListener(v -> {
                    postHolder.linearHideWhenShowSeekbar.setVisibility(View.VISIBLE);
                    postHolder.seekBarRelative.setVisibility(View.GONE);

                    String setRating;

                    if (bubble == null) {
                        setRating = String.format(context.getString(R.string.ratingObject),
                                post.getId(),
                                feeds.get(position).getResponse().getObjectType(),
                                currentRatingPosition);
                    } else {
                        setRating = String.format(context.getString(R.string.ratingObject),
                                post.getId(),
                                feeds.get(position).getResponse().getObjectType(),
                                currentRatingPosition);
                    }

                    setItemRating(setRating, postHolder.ratingItem,
                            postHolder.ratingItemCount, user.getAccessToken(), user.getClientId(), null, post, null, null);
                });

                postHolder.ratingItem.setOnClickListener(v -> {
                    postHolder.linearHideWhenShowSeekbar.setVisibility(View.GONE);
                    postHolder.seekBarRelative.setVisibility(View.VISIBLE);
                    setOnSeekBarListner(postHolder.ratingSeekBar, postHolder.ratingItem);
                });

                postHolder.likeItem.setOnClickListener(v -> {
                    String likeObject;

                    if (post.getLiked()) {
                        if (bubble == null) {
                            likeObject = String.format(context.getString(R.string.destroyLikeObject),
                                    post.getId(), feeds.get(position).getResponse().getObjectType());
                        } else {
                            likeObject = String.format(context.getString(R.string.destroyLikeObject),
                                    post.getId(), feeds.get(position).getResponse().getObjectType());
                        }

                        setLikeDislike(postHolder.likeItemCount, postHolder.likeItem, likeObject,
                                user.getAccessToken(), user.getClientId(), null, null, post, null);
                    } else {
                        if (bubble == null) {
                            likeObject = String.format(context.getString(R.string.likeObject),
                                    post.getId(), feeds.get(position).getResponse().getObjectType());
                        } else {
                            likeObject = String.format(context.getString(R.string.likeObject),
                                    post.getId(), feeds.get(position).getResponse().getObjectType());
                        }
                        setLikeDislike(postHolder.likeItemCount, postHolder.likeItem, likeObject,
                                user.getAccessToken(), user.getClientId(), null, null, post, null);
                    }
                });
            }

            final User finalAuthorUser = authorUser;
            // Menu choice, in order: in a bubble of kind "common", an admin or moderator (flag
            // text "1") gets the bubble-owner menu; otherwise the author gets the own menu with
            // edit; otherwise a user with the bubble's owner role gets the bubble-owner menu;
            // anyone else gets the general menu. Example: a moderator opening their own post in a
            // common bubble gets the bubble-owner menu, which has no edit item.
            postHolder.relativeContextMenu.setOnClickListener(v -> {
                if (bubble != null && bubble.getKind().equals("common") &&
                        ((user.getAdmin() != null && user.getAdmin().equals("1")) ||
                                (user.getModerator() != null && user.getModerator().equals("1")))) {
                    showPopupMenuForBubbleOwn(postHolder.relativeContextMenu, position,
                            post.getId(),
                            feeds.get(postHolder.getAdapterPosition()).getResponse().getId(), null, post, "Activity");
                } else {
                    if (finalAuthorUser != null && finalAuthorUser.getUsername().equals(user.getUsername())) {
                        showPopupMenuForOwn(postHolder.relativeContextMenu, position,
                                post.getId(),
                                feeds.get(postHolder.getAdapterPosition()).getResponse().getId(), null, post);
                    } else {
                        if (bubble != null && bubble.getUserRole() != null && bubble.getUserRole().equals(context.getString(R.string.user_role_bubble_owner))) {
                            showPopupMenuForBubbleOwn(postHolder.relativeContextMenu, position,
                                    post.getId(),
                                    feeds.get(postHolder.getAdapterPosition()).getResponse().getId(), null, post, "Activity");
                        } else {
                            showPopupMenu(postHolder.relativeContextMenu, postHolder.getAdapterPosition(),
                                    feeds.get(postHolder.getAdapterPosition()).getResponse().getId(),
                                    "Activity", feeds.get(postHolder.getAdapterPosition()).getResponse().getSBubble());
                        }
                    }
                }
            });

            if (postHolder.timerForProgress != null) {
                holders.add(postHolder);
            }
        }
        // This is a separate if, so it is also tested for holders from the first chain; only the
        // classes listed below act.
        if (holder instanceof AlbumPhotoViewHolder) {
            AlbumPhotoViewHolder albumViewHolder = (AlbumPhotoViewHolder) holder;
            // Delete shows whenever edit mode is on, share shows only in copy mode without edit,
            // and both are hidden when both modes are off. Example: copy on and edit on shows
            // delete only.
            if (isCopyMode && isEditMode) {
                albumViewHolder.deletePhoto.setVisibility(View.VISIBLE);
                albumViewHolder.sharePhoto.setVisibility(View.GONE);
            } else if (isCopyMode && !isEditMode) {
                albumViewHolder.deletePhoto.setVisibility(View.GONE);
                albumViewHolder.sharePhoto.setVisibility(View.VISIBLE);
            } else if (!isCopyMode && isEditMode) {
                albumViewHolder.deletePhoto.setVisibility(View.VISIBLE);
                albumViewHolder.sharePhoto.setVisibility(View.GONE);
            } else {
                albumViewHolder.sharePhoto.setVisibility(View.GONE);
                albumViewHolder.deletePhoto.setVisibility(View.GONE);
            }
            // A video with at least one link gets the video badge. One with no links but a
            // non-empty recoding job id gets the in-progress badge. Any other gets neither.
            if (feeds.get(albumViewHolder.getAdapterPosition()).getResponse().getBubbleVideo().getResponse().getVideoLinks() != null &&
                    feeds.get(albumViewHolder.getAdapterPosition()).getResponse().getBubbleVideo().getResponse().getVideoLinks().size() > 0) {
                albumViewHolder.isVideo.setVisibility(View.VISIBLE);
                albumViewHolder.videoInProgress.setVisibility(View.GONE);
            } else if (feeds.get(albumViewHolder.getAdapterPosition()).getResponse().getBubbleVideo().getResponse().getRecodingJobId() != null &&
                    !feeds.get(albumViewHolder.getAdapterPosition()).getResponse().getBubbleVideo().getResponse().getRecodingJobId().isEmpty()) {
                albumViewHolder.videoInProgress.setVisibility(View.VISIBLE);
                albumViewHolder.isVideo.setVisibility(View.GONE);
            } else {
                albumViewHolder.videoInProgress.setVisibility(View.GONE);
                albumViewHolder.isVideo.setVisibility(View.GONE);
            }
            // Ion loads the picture URL into the tile's image view; the "" prefix again turns a
            // null URL into a string.
            Ion.with(albumViewHolder.photo)
                    .load("" + feeds.get(albumViewHolder.getAdapterPosition()).getResponse().getBubbleVideo().getResponse().getPictureUrl());
        } else if (holder instanceof CategoryUserFeedMediumHolder) {
            CategoryUserFeedMediumHolder feedMediumHolder = (CategoryUserFeedMediumHolder) holder;
            // Medium rows follow the same author rule, using the bind position for the
            // getOriginalAuthor lookup.
            feedMediumHolder.bindViews(feeds.get(position).getResponse().getMedium(), feeds.get(position).getResponse(), position);

            User authorUser = null;

            if (feeds.get(feedMediumHolder.getAdapterPosition()).getResponse().getOriginalAuthor() != null) {
                authorUser = feeds.get(position).getResponse().getOriginalAuthor();
            } else if (feeds.get(feedMediumHolder.getAdapterPosition()).getResponse().getAuthor() != null) {
                authorUser = feeds.get(feedMediumHolder.getAdapterPosition()).getResponse().getAuthor();
            }

            if (authorUser != null) {
                if (authorUser.getUsername().equals(user.getUsername())) {
                    feedMediumHolder.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(user));
                } else {
                    User friend = authorUser;
                    feedMediumHolder.relativeForUserData.setOnClickListener(v -> startFriendActivity(friend));
                }
            }

            // A medium with any video link uses the video handler; otherwise the row opens through
            // onItemClick with the activity id.
            final Medium finalMedium = feeds.get(position).getResponse().getMedium();
            if (finalMedium.getVideoLinks() != null && finalMedium.getVideoLinks().size() > 0) {
                feedMediumHolder.video.setOnClickListener(v ->
                        onItemClickListener.onVideoClick(feedMediumHolder, feedMediumHolder.itemView, feeds.get(position).getResponse()));
            } else {
                feedMediumHolder.setOnItemClickListener(v ->
                        onItemClickListener.onItemClick(FriendsActivityAdapter.this,
                                feedMediumHolder, feedMediumHolder.itemView, position, feeds.get(position).getResponse().getId()));
            }

            if (authorUser != null && !authorUser.getUsername().equals(user.getUsername())) {
                feedMediumHolder.confirmRating.setOnClickListener(v -> {
                    feedMediumHolder.linearHideWhenShowSeekbar.setVisibility(View.VISIBLE);
                    feedMediumHolder.seekBarRelative.setVisibility(View.GONE);
                    String setRating = String.format(context.getString(R.string.ratingObject),
                            finalMedium.getId(), feeds.get(position).getResponse().getObjectType(), currentRatingPosition);
                    // The helpers order their model slots differently: setItemRating takes note,
                    // post, medium, album, and setLikeDislike takes note, medium, post, album. So
                    // the medium goes third here and second in the like call below.
                    setItemRating(setRating, feedMediumHolder.ratingItem,
                            feedMediumHolder.ratingItemCount, user.getAccessToken(), user.getClientId(), null, null, finalMedium, null);
                });

                feedMediumHolder.ratingItem.setOnClickListener(v -> {
                    feedMediumHolder.linearHideWhenShowSeekbar.setVisibility(View.GONE);
                    feedMediumHolder.seekBarRelative.setVisibility(View.VISIBLE);
                    setOnSeekBarListner(feedMediumHolder.ratingSeekBar, feedMediumHolder.ratingItem);
                });

                feedMediumHolder.likeItem.setOnClickListener(v -> {
                    String likeObject;
                    if (finalMedium.getLiked()) {
                        likeObject = String.format(context.getString(R.string.destroyLikeObject), finalMedium.getId(), feeds.get(position).getResponse().getObjectType());
                        setLikeDislike(feedMediumHolder.likeItemCount, feedMediumHolder.likeItem, likeObject, user.getAccessToken(), user.getClientId(), null, finalMedium, null, null);
                    } else {
                        likeObject = String.format(context.getString(R.string.likeObject), finalMedium.getId(), feeds.get(position).getResponse().getObjectType());
                        setLikeDislike(feedMediumHolder.likeItemCount, feedMediumHolder.likeItem, likeObject, user.getAccessToken(), user.getClientId(), null, finalMedium, null, null);
                    }
                });
            }

            feedMediumHolder.relativeContextMenu.setOnClickListener(v ->
                    showPopupMenu(feedMediumHolder.relativeContextMenu, feedMediumHolder.getAdapterPosition(),
                            feeds.get(feedMediumHolder.getAdapterPosition()).getResponse().getId(),
                            "Activity", feeds.get(feedMediumHolder.getAdapterPosition()).getResponse().getSBubble()));

            if (feedMediumHolder.timerForProgress != null) {
                holders.add(feedMediumHolder);
            }
        } else if (holder instanceof CategoryUserFeedBubbleHolder) {
            // Feed bubble rows get only the author link and the general menu; no like or rating
            // controls are wired for them here.
            CategoryUserFeedBubbleHolder feedBubbleHolder = (CategoryUserFeedBubbleHolder) holder;
            feedBubbleHolder.bindViews(feeds.get(position).getResponse().getBubble(), feeds.get(position).getResponse());

            User authorUser = null;

            if (feeds.get(feedBubbleHolder.getAdapterPosition()).getResponse().getOriginalAuthor() != null) {
                authorUser = feeds.get(feedBubbleHolder.getAdapterPosition()).getResponse().getOriginalAuthor();
            } else if (feeds.get(feedBubbleHolder.getAdapterPosition()).getResponse().getAuthor() != null) {
                authorUser = feeds.get(feedBubbleHolder.getAdapterPosition()).getResponse().getAuthor();
            }

            if (authorUser != null) {
                if (authorUser.getUsername().equals(user.getUsername())) {
                    feedBubbleHolder.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(user));
                } else {
                    User friend = authorUser;
                    feedBubbleHolder.relativeForUserData.setOnClickListener(v -> startFriendActivity(friend));
                }
            }

            feedBubbleHolder.relativeContextMenu.setOnClickListener(v ->
                    showPopupMenu(feedBubbleHolder.relativeContextMenu, feedBubbleHolder.getAdapterPosition(),
                            feeds.get(feedBubbleHolder.getAdapterPosition()).getResponse().getId(),
                            "Activity", feeds.get(feedBubbleHolder.getAdapterPosition()).getResponse().getSBubble()));

        } else if (holder instanceof CategoryUserFeedAlbumHolder) {
            final CategoryUserFeedAlbumHolder userFeedHolder = (CategoryUserFeedAlbumHolder) holder;
            userFeedHolder.bindViews(feeds.get(position).getResponse().getAlbum(), feeds.get(position).getResponse(), position);

            User authorUser = null;

            if (feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getOriginalAuthor() != null) {
                authorUser = feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getOriginalAuthor();
            } else if (feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getAuthor() != null) {
                authorUser = feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getAuthor();
            }

            if (authorUser != null) {
                if (authorUser.getUsername().equals(user.getUsername())) {
                    userFeedHolder.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(user));
                } else {
                    User friend = authorUser;
                    userFeedHolder.relativeForUserData.setOnClickListener(v -> startFriendActivity(friend));
                }
            }

            // The album avatar URL is loaded as is, and a load error falls back to default_avatar.
            final Album medium = feeds.get(position).getResponse().getAlbum();
            Picasso.with(context)
                    .load(medium.getAvatarUrl())
                    .into(userFeedHolder.feedsImage, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            userFeedHolder.feedsImage.setImageResource(R.drawable.default_avatar);
                        }
                    });

            // Album rating and like use the fourth model slot in both helpers and format the album
            // id with the activity's object type.
            if (authorUser != null && !authorUser.getUsername().equals(user.getUsername())) {
                userFeedHolder.confirmRating.setOnClickListener(v -> {
                    userFeedHolder.linearHideWhenShowSeekbar.setVisibility(View.VISIBLE);
                    userFeedHolder.seekBarRelative.setVisibility(View.GONE);
                    String setRating = String.format(context.getString(R.string.ratingObject),
                            medium.getId(), feeds.get(position).getResponse().getObjectType(), currentRatingPosition);
                    setItemRating(setRating, userFeedHolder.ratingItem,
                            userFeedHolder.ratingItemCount, user.getAccessToken(), user.getClientId(), null, null, null, medium);
                });

                userFeedHolder.ratingItem.setOnClickListener(v -> {
                    userFeedHolder.linearHideWhenShowSeekbar.setVisibility(View.GONE);
                    userFeedHolder.seekBarRelative.setVisibility(View.VISIBLE);
                    setOnSeekBarListner(userFeedHolder.ratingSeekBar, userFeedHolder.ratingItem);
                });

                userFeedHolder.likeItem.setOnClickListener(v -> {
                    String likeObject;
                    if (medium.getLiked()) {
                        likeObject = String.format(context.getString(R.string.destroyLikeObject), medium.getId(), feeds.get(position).getResponse().getObjectType());
                        setLikeDislike(userFeedHolder.likeItemCount, userFeedHolder.likeItem, likeObject, user.getAccessToken(), user.getClientId(), null, null, null, medium);
                    } else {
                        likeObject = String.format(context.getString(R.string.likeObject), medium.getId(), feeds.get(position).getResponse().getObjectType());
                        setLikeDislike(userFeedHolder.likeItemCount, userFeedHolder.likeItem, likeObject, user.getAccessToken(), user.getClientId(), null, null, null, medium);
                    }
                });
            }

            userFeedHolder.relativeContextMenu.setOnClickListener(v ->
                    showPopupMenu(userFeedHolder.relativeContextMenu, userFeedHolder.getAdapterPosition(),
                            feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getId(),
                            "Activity", feeds.get(userFeedHolder.getAdapterPosition()).getResponse().getSBubble()));
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The loading row only turns on the indeterminate spinner.
            loadingViewHolder.progressBar.setIndeterminate(true);
        } else if (holder instanceof CategoryAddedNewPost) {
            CategoryAddedNewPost categoryAddedNewPost = (CategoryAddedNewPost) holder;
            // Added-post rows bind the activity at the click-time adapter position.
            categoryAddedNewPost.bindViews(feeds.get(((CategoryAddedNewPost) holder).getAdapterPosition()).getResponse());
        } else if (holder instanceof CategoryCountHiddenPostHolder) {
            CategoryCountHiddenPostHolder hiddenPostHolder = (CategoryCountHiddenPostHolder) holder;
            // The counter row shows the activity's unread count. Tapping it asks the server to
            // restore the hidden activities of this feed.
            hiddenPostHolder.bindViews(feeds.get(position).getResponse().getUnreadCount());
            hiddenPostHolder.itemView.setOnClickListener(v -> {
                undoHiddenActivity(user.getAccessToken(), user.getClientId());
            });
        } else if (holder instanceof CategoryUserFeedActivityItemHolder) {
            CategoryUserFeedActivityItemHolder categoryUserFeedActivityItemHolder = (CategoryUserFeedActivityItemHolder) holder;
            // Fallback holder for activity items and for edges that match no other type.
            categoryUserFeedActivityItemHolder.bindViews(feeds.get(position).getResponse());
        }
    }

    /**
     * A null list gives an empty adapter. Loading rows count as items because they are entries of
     * feeds.
     */
    @Override
    public int getItemCount() {
        if (feeds == null) {
            return 0;
        }
        return feeds.size();
    }

    /**
     * On friend and bubble pages, positions 0 and 1 are header and tabs whatever edge is stored
     * there. The list still needs entries at those indices, since the count is the list's size.
     */
    @Override
    public int getItemViewType(final int position) {
        if (friendFragment != null && position == 0) {
            return VIEW_TYPE_USER_HEADER;
        }
        if (bubbleFragment != null && position == 0) {
            return VIEW_TYPE_BUBBLE_HEADER;
        }
        if (bubbleFragment != null && position == 1) {
            return VIEW_TYPE_BUBBLE_TABS;
        }
        if (friendFragment != null && position == 1) {
            return VIEW_TYPE_USER_TABS;
        }
        // The counter row is recognised at countHiddenPostsPosition or at the next index, when
        // that activity has a non-zero unread count and showButton false. Example: on a friend
        // page, an entry at index 2 with unread count 3 becomes the counter row, while the same
        // entry with count 0 falls through to the content checks.
        if (position == countHiddenPostsPosition && feeds.get(position) != null && feeds.get(position).getResponse().getUnreadCount() != 0 && !feeds.get(position).getResponse().getShowButton()
                || (position == countHiddenPostsPosition + 1 && feeds.get(position) != null && feeds.get(position).getResponse().getUnreadCount() != 0 && !feeds.get(position).getResponse().getShowButton())) {
            return VIEW_TYPE_COUNT_HIDDEN_POSTS;
        }

        // The first non-null part decides the type, in this order. So an activity with showButton
        // true shows as the added-post row even if it carries a note. A null edge is a loading
        // row, and a position past the end also maps to loading.
        if (position <= feeds.size() - 1) {
            if (feeds.get(position) == null) {
                return VIEW_TYPE_LOADING;
            } else if (feeds.get(position).getResponse().getBubbleAlbums() != null) {
                return VIEW_TYPE_BUBBLE_GALLERY;
            } else if (feeds.get(position).getResponse().getBubbleVideo() != null) {
                return VIEW_TYPE_BUBBLES_VIDEO;
            } else if (feeds.get(position).getResponse().getBubbleMembers() != null) {
                return VIEW_TYPE_BUBBLE_MEMBERS;
            } else if (feeds.get(position).getResponse().getUserBubbles() != null) {
                return VIEW_TYPE_USER_BUBBLES;
            } else if (feeds.get(position).getResponse().getShowButton()) {
                return VIEW_TYPE_USER_ADDED_NEW_POST;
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
            } else if (feeds.get(position).getResponse().getAlbum() != null) {
                return VIEW_TYPE_USER_FEEDS_ALBUM;
            } else if (feeds.get(position).getResponse().getAnnouncement() != null) {
                return VIEW_TYPE_USER_FEEDS_ANNOUNCEMENT;
            } else if (feeds.get(position).getResponse().getActivityItem() != null) {
                return VIEW_TYPE_USER_FEEDS_ACTIVTY_ITEM;
            }
        } else {
            return VIEW_TYPE_LOADING;
        }

        // An activity matching none of the checks is shown as an activity item, the same holder
        // that onCreateViewHolder builds for unknown types.
        return VIEW_TYPE_USER_FEEDS_ACTIVTY_ITEM;
    }


    /**
     * Minimal holder for the loading row, holding only the progress bar; the
     * ToroAdapter.ViewHolder callbacks have nothing to do for it.
     */
    private static class LoadingViewHolder extends ToroAdapter.ViewHolder {
        final ProgressBar progressBar;

        LoadingViewHolder(final View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.onLoadMoreProgressBar);
        }

        @Override
        public void onAttachedToWindow() {

        }

        @Override
        public void onDetachedFromWindow() {

        }

        @Override
        public void bind(RecyclerView.Adapter adapter, Object item) {

        }
    }

    /**
     * Stops the players of holderFeed only, the post holder created most recently; post holders
     * built earlier are not reached.
     */
    public void stopVideos() {
        if (holderFeed != null) {
            holderFeed.stopYoutubePlayers();
        }
    }

    /**
     * Destroys the players of the same single holder that stopVideos uses.
     */
    public void destroyVideos() {
        if (holderFeed != null) {
            holderFeed.destroyYoutubePlayers();
        }
    }

    /**
     * Listener that the scroll listener calls on load more; null turns load-more into a no-op.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * This setter and the ones below only store state. Rows already on screen pick up the change
     * only after the caller notifies the adapter.
     */
    public void setCurrentCheckedTabsBubbles(int currentCheckedTabs) {
        currentCheckedTabsBubble = currentCheckedTabs;
    }

    public void setCurrentCheckedTabsUser(int currentCheckedTabs) {
        currentCheckedTabsUser = currentCheckedTabs;
    }

    /**
     * Replaces the bubble used by the header and tabs rows, the post holders and the post menu
     * rules; no notify is issued here.
     */
    public void setBubble(Bubbles bubble) {
        this.bubble = bubble;
    }

    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }

    public boolean getEditMode() {
        return isEditMode;
    }

    public void setCopyMode(boolean isCopyMode) {
        this.isCopyMode = isCopyMode;
    }

    public boolean getCopyMode() {
        return isCopyMode;
    }

    /**
     * Call this when the host is torn down. Unsubscribing the composite ends the pending requests
     * it holds and drops the composite, so request helpers invoked afterwards have no composite to
     * add to.
     */
    public void clearTask() {
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
            compositeSubscription = null;
        }
        // Recorded note and post holders get their timers and requests cancelled, and medium
        // holders get only their timers cancelled.
        if (holders.size() > 0) {
            for (ToroAdapter.ViewHolder holder : holders) {
                if (holder instanceof CategoryUserFeedNoteHolder) {
                    final CategoryUserFeedNoteHolder feedNoteHolder = (CategoryUserFeedNoteHolder) holder;
                    feedNoteHolder.cancelAllTimer();
                    feedNoteHolder.cancelRequest();
                } else if (holder instanceof CategoryUserFeedPostHolder) {
                    final CategoryUserFeedPostHolder postHolder = (CategoryUserFeedPostHolder) holder;
                    postHolder.cancelAllTimer();
                    postHolder.cancelRequest();
                } else if (holder instanceof CategoryUserFeedMediumHolder) {
                    final CategoryUserFeedMediumHolder mediumHolder = (CategoryUserFeedMediumHolder) holder;
                    mediumHolder.cancelAllTimer();
                }
            }
        }
    }


    /**
     * Chooses the icon from the user's confirmed rating: -10 to -1 gives red, anything else the
     * normal rated icon. Example: -2 shows red here even though the seek bar tinted it orange, and
     * 0 shows the normal icon.
     */
    private void setCorrectRatingIcon(int userRating, ImageView ratingItem) {
        if (userRating >= -10 && userRating <= -1) {
            ratingItem.setImageResource(R.drawable.seek_bar_rating_red);
        } else {
            ratingItem.setImageResource(R.drawable.have_rating);
        }
    }

    private void startOwnProfileActivity(User user) {

    }

    /**
     * Passes the user as Gson JSON under "user" and starts FriendActivity for a result with
     * request code 10. The context must be an Activity for the cast to succeed.
     */
    private void startFriendActivity(User user) {
        Intent intent = new Intent(context, FriendActivity.class);
        intent.putExtra("user", new Gson().toJson(user));
        ((android.app.Activity) context).startActivityForResult(intent, 10);
    }

    /*
    Opens the bubble video at the given position in the photo viewer
     */

    public void startPhotoView(int position) {
        // The single medium is wrapped in a one-edge list so PhotoListFragment gets its usual
        // arguments: start position 0, global 0 and a media count of 1. The fragment replaces
        // content_frame and goes on the back stack, so Back returns to the feed.
        Fragment fragment = new PhotoListFragment();
        Edge<Medium> mediumEdge = new Edge<>();
        mediumEdge.setResponse(feeds.get(position).getResponse().getBubbleVideo().getResponse());
        ArrayList<Edge<Medium>> media = new ArrayList<>();
        media.add(mediumEdge);
        Bundle bundle = new Bundle();
        bundle.putInt("position", 0);
        bundle.putInt("global", 0);
        bundle.putString("media", new Gson().toJson(media));
        bundle.putInt("mediaCount", 1);
        fragment.setArguments(bundle);
        ((android.app.Activity) context).getFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_frame, fragment, "ViewPhotoID")
                .commit();
    }


    /**
     * Position 0 is the header row on bubble and friend pages, so only a positive index can hold
     * an album; for any other index a toast is shown instead. On a bubble page the user is null,
     * and Gson writes it as the JSON text null under "friend".
     */
    private void startPhotoList(int position, User user) {
        if (position > 0) {
            Fragment fragment = new AlbumsPhotoFragment();
            Bundle bundle = new Bundle();
            bundle.putString("album", new Gson().toJson(feeds.get(position).getResponse().getBubbleAlbums().getResponse()));
            bundle.putString("bubble", new Gson().toJson(bubble));
            bundle.putString("friend", new Gson().toJson(user));
            fragment.setArguments(bundle);
            ((android.app.Activity) context).getFragmentManager()
                    .beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.content_frame, fragment, "ViewPhotoListID")
                    .commit();
        } else {
            Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A bubble of any kind other than the private-kind string gets menu_user_feed_hide. A private
     * bubble, one with no kind, or no bubble at all gets the private variant.
     */
    private void showPopupMenu(RelativeLayout layout, final int position, final long activityId, final String type, final Bubbles bubbles) {
        final PopupMenu popupMenu = new PopupMenu(context, layout);
        if (bubbles != null && bubbles.getKind() != null && !bubbles.getKind().equals(context.getString(R.string.bubble_kind_private))) {
            popupMenu.getMenuInflater().inflate(R.menu.menu_user_feed_hide, popupMenu.getMenu());
        } else {
            popupMenu.getMenuInflater().inflate(R.menu.menu_user_feed_hide_private, popupMenu.getMenu());
        }

        // hide_bubble is made visible only when a bubble is present and the user holds no role in
        // it.
        if (bubbles != null && bubbles.getUserRole() == null) {
            popupMenu.getMenu().findItem(R.id.hide_bubble).setVisible(true);
        }
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.share_post:
                    shareActivity(activityId, user.getAccessToken(), user.getClientId());
                    return true;
                case R.id.hide_bubble:
                    if (bubbles != null) {
                        // On the friends feed a progress bar is shown first; the hide reply later
                        // reloads the feed through the delegate.
                        if (friendActivityFragment != null) {
                            friendActivityFragment.showProgressBar();
                        }
                        hideBubble(bubbles);
                    }
                    return true;
                case R.id.hide_post:
                    hideActivity(position, activityId, user.getAccessToken(), user.getClientId());
                    return true;
                case R.id.complaint_post:
                    showAlertDialog(position, type, activityId, user.getAccessToken(), user.getClientId());
                    return true;
                default:
                    break;
            }
            // Every item, handled or not, is reported as consumed.
            return true;
        });
        popupMenu.show();
    }

    /**
     * id is the note's or post's own id, used for edit and delete, while activityId is the feed
     * activity's id, used for hiding. Delete acts on the content itself, and hide acts on the feed
     * entry.
     */
    private void showPopupMenuForOwn(RelativeLayout layout, final int position, final int id, final long activityId, final Note note, final Post post) {
        final PopupMenu popupMenu = new PopupMenu(context, layout);
        popupMenu.getMenuInflater().inflate(R.menu.menu_user_own_feed, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.edit_post:
                    // Edit opens the note editor when a note is given and the post editor
                    // otherwise.
                    if (note != null) {
                        updateNote(note, position);
                    } else {
                        updateBlogPost(post, position);
                    }
                    return true;
                case R.id.hide_post:
                    hideActivity(position, activityId, user.getAccessToken(), user.getClientId());
                    return true;
                case R.id.remove_post:
                    if (note != null) {
                        deleteNote(position, id, user.getAccessToken(), user.getClientId());
                    } else if (post != null) {
                        deletePost(position, id, user.getAccessToken(), user.getClientId());
                    }
                    return true;
                default:
                    break;
            }
            // Items not handled return false, so the menu treats them as not consumed.
            return false;
        });
        popupMenu.show();
    }

    /**
     * Offers the same hide and remove actions as the own menu, without edit and with complaint and
     * share added. type is the object type sent with a complaint.
     */
    private void showPopupMenuForBubbleOwn(RelativeLayout layout, final int position, final int id, final long activityId, final Note note, final Post post, final String type) {
        final PopupMenu popupMenu = new PopupMenu(context, layout);
        popupMenu.getMenuInflater().inflate(R.menu.menu_user_bubble_own_feed, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.hide_post:
                    hideActivity(position, activityId, user.getAccessToken(), user.getClientId());
                    return true;
                case R.id.remove_post:
                    if (note != null) {
                        deleteNote(position, id, user.getAccessToken(), user.getClientId());
                    } else if (post != null) {
                        deletePost(position, id, user.getAccessToken(), user.getClientId());
                    }
                    return true;
                case R.id.complaint_post:
                    showAlertDialog(position, type, activityId, user.getAccessToken(), user.getClientId());
                    return true;
                case R.id.share_post:
                    shareActivity(activityId, user.getAccessToken(), user.getClientId());
                    return true;
                default:
                    return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Each change stores the value in the shared currentRatingPosition and tints the icon: -10 to
     * -3 red, -2 to 2 orange, and anything else the rated icon. Example: sliding to -3 shows red,
     * to 2 orange and to 3 the normal icon.
     */
    private void setOnSeekBarListner(final DiscreteSeekBar seekBar, final ImageView imageView) {
        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                currentRatingPosition = value;
                if (value >= -10 && value < -2) {
                    imageView.setImageResource(R.drawable.seek_bar_rating_red);
                } else if (value >= -2 && value <= 2) {
                    imageView.setImageResource(R.drawable.seek_bar_rating_orange);
                } else {
                    imageView.setImageResource(R.drawable.have_rating);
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


    // The note's menu: the author's own, or another's (FriendsActivityAdapterClickListener)
    void onNoteContextMenuClick(User finalAuthorUser, CategoryUserFeedNoteHolder feedNoteHolder,
                                                             int position, Note note, View v) {
        // Ownership is decided by username equality. The own menu receives the note, so its edit
        // and remove take the note branches. Both menus take the activity id from the holder's
        // current adapter position.
        if (finalAuthorUser != null && finalAuthorUser.getUsername().equals(user.getUsername())) {
            showPopupMenuForOwn(feedNoteHolder.relativeContextMenu, position,
                    note.getId(),
                    feeds.get(feedNoteHolder.getAdapterPosition()).getResponse().getId(), note, null);
        } else {
            showPopupMenu(feedNoteHolder.relativeContextMenu, feedNoteHolder.getAdapterPosition(),
                    feeds.get(feedNoteHolder.getAdapterPosition()).getResponse().getId(),
                    "Activity", feeds.get(feedNoteHolder.getAdapterPosition()).getResponse().getSBubble());
        }
    }

    /**
     * The post goes to NewPostActivity as JSON, together with its row position and isUpdate true.
     * It is started from the blog fragment when present, otherwise from the delegate cast to
     * android.app.Fragment, so the result with request code 2 returns to that fragment.
     */
    private void updateBlogPost(Post post, int position) {
        Intent intent = new Intent(context, NewPostActivity.class);
        intent.putExtra("post", new Gson().toJson(post));
        intent.putExtra("position", position);
        intent.putExtra("isUpdate", true);
        if (fragment != null) {
            fragment.startActivityForResult(intent, createNewPostRequest);
        } else {
            ((Fragment) friendsActivityDelegate).startActivityForResult(intent, createNewPostRequest);
        }

    }

    /**
     * Same pattern for notes with NewNoteActivity. Both editors share createNewPostRequest, so the
     * request code alone does not tell a note result from a post result.
     */
    private void updateNote(Note note, int position) {
        Intent intent = new Intent(context, NewNoteActivity.class);
        intent.putExtra("note", new Gson().toJson(note));
        intent.putExtra("position", position);
        intent.putExtra("isUpdate", true);
        if (fragment != null) {
            fragment.startActivityForResult(intent, createNewPostRequest);
        } else {
            ((Fragment) friendsActivityDelegate).startActivityForResult(intent, createNewPostRequest);
        }
    }


    /**
     * The menu has a single purpose: any item tap opens the delete confirmation for this album.
     */
    private void showPopupMenuAlbum(View view, final int position, String albumName, int albumId) {
        final PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_remove_album, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            showAlertDialogAlbum(position, albumName, albumId, user.getAccessToken(), user.getClientId());
            return true;
        });
        popupMenu.show();
    }


    /**
     * The message is the album name formatted into message_remove_album_message. The dialog is
     * kept in the dialog field, which the complaint dialog also uses.
     */
    private void showAlertDialogAlbum(final int position, String albumName, final int albumId, final String accessToken, final String clienId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.custom_alert_dialog_delete_album, null);
        builder.setView(dialogView);
        TextView alertMessage = (TextView) dialogView.findViewById(R.id.alertAlbumMessage);
        Button cancelButton = (Button) dialogView.findViewById(R.id.cancelDeleteAlbum);
        Button deleteButton = (Button) dialogView.findViewById(R.id.deleteAlbum);
        String title = String.format(context.getString(R.string.message_remove_album_message), albumName);
        alertMessage.setText(title);
        dialog = builder.create();
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        // Delete sends removeAlbum and closes the dialog at once, without waiting for the reply;
        // the row goes away only if the server reports success.
        deleteButton.setOnClickListener(v -> {
            removeAlbum(position, albumId, accessToken, clienId);
            dialog.dismiss();
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * isOwner selects both the button label and the action: true deletes the bubble and false
     * leaves it. Either way the dialog closes before the reply arrives.
     */
    private void showAlertDialogBubble(final int position, final int bubbleId, final String accessToken, final String clienId,
                                       String title, String message, String positiveButton, boolean isOwner) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.custom_alert_dialog_bubble, null);
        builder.setView(dialogView);
        TextView alertTitleMessage = (TextView) dialogView.findViewById(R.id.alertBubbleTitle);
        TextView alertMessage = (TextView) dialogView.findViewById(R.id.alertBubbleMessage);
        Button cancelButton = (Button) dialogView.findViewById(R.id.cancelDeleteLeaveBubble);
        Button deleteOrLeaveButton = (Button) dialogView.findViewById(R.id.doDeleteLeaveBubble);
        alertTitleMessage.setText(title);
        alertMessage.setText(message);
        if (isOwner) {
            deleteOrLeaveButton.setText(context.getString(R.string.bubble_delete));
        } else {
            deleteOrLeaveButton.setText(context.getString(R.string.bubble_leave));
        }
        AlertDialog alertDialog = builder.create();
        cancelButton.setOnClickListener(v -> alertDialog.dismiss());
        deleteOrLeaveButton.setOnClickListener(v -> {
            if (isOwner) {
                deleteBubble(position, bubbleId, accessToken, clienId);
            } else {
                leaveBubble(position, bubbleId, accessToken, clienId);
            }
            alertDialog.dismiss();
        });
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Sends hideBubbleFromFeed with the bubble id and true. A success with status true makes the
     * delegate reload the whole feed, a false status shows hide_bubble_error, and a body with
     * errors shows its first message.
     */
    private void hideBubble(Bubbles bubbles) {
        Toast.makeText(context, "Bubble will be hided from the user feed, please wait!", Toast.LENGTH_LONG).show();
        String requestJson = String.format(context.getString(R.string.hideBubbleFromFeed), bubbles.getId(), true);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson);
        Single<Response<HideBubbleResponse>> hideBubble = client.hideBubble(user.getAccessToken(), user.getClientId(), requestBody);
        Log.d("HIDE_BUBBLE", requestJson);
        // subscribeOn io keeps the network call off the main thread, and observeOn mainThread
        // delivers the reply there, so the callbacks may touch views and the adapter.
        Subscription subscription = hideBubble.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    // Reply handling shared by the request helpers: a successful response with a
                    // body and no errors acts on its data; a body with a non-empty error list
                    // shows the first message; any other reply, such as an HTTP error without a
                    // body, shows nothing.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getHideBubbleFromFeed().getStatus()) {
                            Log.d(TAG, "Bubble " + bubbles.getId() + "hided successfully!");
                            friendsActivityDelegate.updateFeeds();
                        } else {
                            Snackbar.make(mainDashboardLayout, context.getString(R.string.hide_bubble_error), Snackbar.LENGTH_LONG).show();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainDashboardLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, e -> {
                    e.printStackTrace();
                    // Only connection and timeout failures reach the user; other errors are only
                    // printed.
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Formats joinMeToBubble with the bubble id. On success the returned bubble replaces the row's
     * bubble.
     */
    private void joinMeToBubble(String accessToken, String clientId, int bubbleId, int position) {
        String requestJson = String.format(context.getString(R.string.joinMeToBubble), bubbleId);
        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson);
        Subscription subscription = client.joinMeToBubble(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d("TAG", new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Bubbles bubbles = response.body().getData().getJoinMeToBubble().getBubble();
                        if (bubbles != null) {
                            // Rebinding runs the role checks in onBindViewHolder again on the
                            // returned bubble, which can swap the join button for leave or delete.
                            feeds.get(position).getResponse().getUserBubbles().setResponse(bubbles);
                            notifyItemChanged(position);
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        showSnackBarMessage(response.body().getErrors().get(0).getMessage());
                    }
                }, this::handleOnFailedResult);
        compositeSubscription.add(subscription);
    }

    /**
     * Formats deleteBubble with the bubble id; a false status shows bubble_error_delete_bubble.
     */
    private void deleteBubble(int position, int bubbleId, String accessToken, String clientId) {
        String requestJson = String.format(context.getString(R.string.deleteBubble), bubbleId);
        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson);
        Subscription subscription = client.deleteBubble(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d("TAG", new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getDestroyBubble().getStatus()) {
                            feeds.remove(position);
                            notifyItemRemoved(position);
                            // The rows below the removed one are rebound, so handlers that
                            // captured their index at bind time pick up the shifted positions.
                            notifyItemRangeChanged(position, feeds.size());
                        } else {
                            showSnackBarMessage(context.getString(R.string.bubble_error_delete_bubble));
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        showSnackBarMessage(response.body().getErrors().get(0).getMessage());
                    }
                }, this::handleOnFailedResult);
        compositeSubscription.add(subscription);
    }

    /**
     * Unlike delete, leaving keeps the row: the returned bubble replaces the row's bubble, its
     * name goes into the success snackbar, and the row is rebound.
     */
    private void leaveBubble(int position, int bubbleId, String accessToken, String clientId) {
        String requestJson = String.format(context.getString(R.string.leaveBubble), bubbleId);
        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson);
        Subscription subscription = client.leaveBubble(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d("TAG", new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getDisjoinMeFromBubble().getBubble() != null) {
                            showSnackBarMessage(context.getString(R.string.bubble_error_leave_bubble_success, response.body().getData().getDisjoinMeFromBubble().getBubble().getName()));
                            feeds.get(position).getResponse().getUserBubbles().setResponse(response.body().getData().getDisjoinMeFromBubble().getBubble());
                            notifyItemChanged(position);
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        showSnackBarMessage(response.body().getErrors().get(0).getMessage());
                    }
                }, this::handleOnFailedResult);
        compositeSubscription.add(subscription);
    }

    /**
     * Formats deleteAlbum with the album id. Status true removes the row and rebinds the rows
     * below, and a false status shows hide_activity_error.
     */
    private void removeAlbum(final int position, int albumId, String accessToken, String clientId) {
        final String requestJson = String.format(context.getString(R.string.deleteAlbum), albumId);
        Log.d(TAG, requestJson);
        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson);
        Subscription destroyAlbum = client.destroyAlbum(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getDestroyAlbum().getStatus()) {
                            feeds.remove(position);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, feeds.size());
                        } else {
                            showSnackBarMessage(context.getString(R.string.hide_activity_error));
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        showSnackBarMessage(response.body().getErrors().get(0).getMessage());
                    }
                }, this::handleOnFailedResult);
        compositeSubscription.add(destroyAlbum);
    }

    /**
     * The request names the feed by host: the friend page uses hide_activity_user_feed, the
     * friends feed uses hide_activity_friends_feed, and any other host, the blog and bubble pages,
     * uses hide_activity_bubble_feed.
     */
    public void hideActivity(final int position, final long id, String accessToken, String clientId) {
        String hideActivityRequestJson = null;
        if (friendFragment != null) {
            hideActivityRequestJson = String.format(context.getString(R.string.hideActivity), id, context.getString(R.string.hide_activity_user_feed));
        } else if (friendActivityFragment != null) {
            hideActivityRequestJson = String.format(context.getString(R.string.hideActivity), id, context.getString(R.string.hide_activity_friends_feed));
        } else {
            hideActivityRequestJson = String.format(context.getString(R.string.hideActivity), id, context.getString(R.string.hide_activity_bubble_feed));
        }
        Log.d(TAG, hideActivityRequestJson);
        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), hideActivityRequestJson);
        hideActivitySubscription = client.hideActivity(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        // On status true the hidden row is removed and the counter row is created
                        // or updated at countHiddenPostsPosition.
                        if (response.body().getData().getHideActivity().getStatus()) {
                            feeds.remove(position);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, feeds.size());
                            // A counter row is inserted only when the list has shrunk to its
                            // index, or when the row there has a non-zero id and so is real
                            // content rather than a counter placeholder. Example on the friends
                            // feed, index 0: rows [id 5, id 6]; hiding id 5 gives [id 6], and
                            // index 0 holds id 6, so a placeholder is inserted, giving
                            // [placeholder, id 6]. Hiding id 6 next leaves [placeholder], and
                            // nothing new is inserted.
                            if (feeds.size() == countHiddenPostsPosition || feeds.get(countHiddenPostsPosition).getResponse().getId() != 0) {
                                feeds.add(countHiddenPostsPosition, new Edge<>());
                                feeds.get(countHiddenPostsPosition).setResponse(new Activity());
                                notifyItemInserted(countHiddenPostsPosition);
                            }
                            // The unread count rises by one per hidden row, and the rebind lets
                            // getItemViewType show the row as the counter once the count is
                            // non-zero.
                            feeds.get(countHiddenPostsPosition).getResponse().setUnreadCount(feeds.get(countHiddenPostsPosition).getResponse().getUnreadCount() + 1);
                            notifyItemChanged(countHiddenPostsPosition);
                        } else {
                            showSnackBarMessage(context.getString(R.string.hide_activity_error));
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        showSnackBarMessage(response.body().getErrors().get(0).getMessage());
                    }
                }, this::handleOnFailedResult);
        compositeSubscription.add(hideActivitySubscription);
    }

    /**
     * Uses the same hideActivity endpoint with the undoHiddenActivity template and the same
     * per-host feed name as hideActivity.
     */
    private void undoHiddenActivity(String accessToken, String clientId) {
        String undoHiddenActivityRequestJson;
        if (friendFragment != null) {
            undoHiddenActivityRequestJson = String.format(context.getString(R.string.undoHiddenActivity), context.getString(R.string.hide_activity_user_feed));
        } else if (friendActivityFragment != null) {
            undoHiddenActivityRequestJson = String.format(context.getString(R.string.undoHiddenActivity), context.getString(R.string.hide_activity_friends_feed));
        } else {
            undoHiddenActivityRequestJson = String.format(context.getString(R.string.undoHiddenActivity), context.getString(R.string.hide_activity_bubble_feed));
        }
        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), undoHiddenActivityRequestJson);

        client.hideActivity(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    // On success the counter row's count is zeroed and the row is taken out, then
                    // the delegate reloads the feed so the restored activities appear.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        feeds.get(countHiddenPostsPosition).getResponse().setUnreadCount(0);
                        notifyItemRemoved(countHiddenPostsPosition);
                        feeds.remove(countHiddenPostsPosition);
                        friendsActivityDelegate.updateFeeds();
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        showSnackBarMessage(response.body().getErrors().get(0).getMessage());
                    }
                }, this::handleOnFailedResult);
    }

    /**
     * Shares the activity by its id. Only a snackbar reports the outcome; the list is not changed.
     */
    private void shareActivity(final long id, String accessToken, String clientId) {
        String shareActivityRequestJson = String.format(context.getString(R.string.shareActivity), id);
        Log.d(TAG, shareActivityRequestJson);
        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), shareActivityRequestJson);
        Subscription shareActivitySubscription = client.shareActivity(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getShareActivity().getStatus()) {
                            showSnackBarMessage(context.getString(R.string.shared_successfully));
                        } else {
                            showSnackBarMessage(context.getString(R.string.hide_activity_error));
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        showSnackBarMessage(response.body().getErrors().get(0).getMessage());
                    }
                }, this::handleOnFailedResult);
        compositeSubscription.add(shareActivitySubscription);
    }


    /**
     * id is the note's own id, not the activity id. Status true removes the row at the position
     * captured when the menu was built, and a false status shows delete_note_error.
     */
    private void deleteNote(final int position, int id, String accessToken, String clientId) {

        final String deleteNoteJson = String.format(context.getString(R.string.deleteNote), id);
        Log.d(TAG, deleteNoteJson);
        final RequestBody rb = RequestBody.create(MediaType.parse("application/json"), deleteNoteJson);

        Subscription destroyNote = client.destroyNote(accessToken, clientId, rb)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getDestroyNote().getStatus()) {
                            feeds.remove(position);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, feeds.size());
                        } else {
                            showSnackBarMessage(context.getString(R.string.delete_note_error));
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        showSnackBarMessage(response.body().getErrors().get(0).getMessage());
                    }
                }, this::handleOnFailedResult);
        compositeSubscription.add(destroyNote);
    }


    /**
     * Same flow as deleteNote for blog posts, using deleteBlogPost and delete_post_error.
     */
    private void deletePost(final int position, int id, String accessToken, String clientId) {

        final String deletePostJson = String.format(context.getString(R.string.deleteBlogPost), id);
        Log.d(TAG, deletePostJson);
        final RequestBody rb = RequestBody.create(MediaType.parse("application/json"), deletePostJson);

        deleteNoteSubscription = client.destroyBlogPost(accessToken, clientId, rb)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getDestroyBlogPost().getStatus()) {
                            feeds.remove(position);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, feeds.size());
                        } else {
                            showSnackBarMessage(context.getString(R.string.delete_post_error));
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        showSnackBarMessage(response.body().getErrors().get(0).getMessage());
                    }
                }, this::handleOnFailedResult);
        compositeSubscription.add(deleteNoteSubscription);
    }


    /**
     * The reply carries either createLike or destroyLike. Whichever is present sets the count text
     * and the icon from the server's liked flag and copies liked and count into each non-null
     * model, so the next tap picks the right template. Example: a note with liked false and 4
     * likes is tapped, and createLike returns liked true with 5: the text shows 5, the icon
     * becomes like_icon_click, and the note holds true and 5.
     */
    private void setLikeDislike(final TextView likesCount, final ImageView likeButton, String likeObjectJson, String accessToken, String clientId,
                                final Note note, final Medium medium, final Post post, final Album album) {
        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), likeObjectJson);
        System.out.println(likeObjectJson);
        likeDislikeSubscription = client.likeDislike(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        LikeResponse.CreateLike createLike = response.body().getData().getCreateLike();
                        LikeResponse.DestroyLike destroyLike = response.body().getData().getDestroyLike();
                        if (createLike != null) {
                            likesCount.setText(String.format(Locale.getDefault(), "%d", createLike.getLike().getLikesCount()));
                            if (createLike.getLike().getLiked()) {
                                likeButton.setImageResource(R.drawable.like_icon_click);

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
                                likeButton.setImageResource(R.drawable.like_icon);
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
                        } else if (destroyLike != null) {
                            likesCount.setText(String.format(Locale.getDefault(), "%d", destroyLike.getLike().getLikesCount()));
                            if (destroyLike.getLike().getLiked()) {
                                likeButton.setImageResource(R.drawable.like_icon_click);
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
                                likeButton.setImageResource(R.drawable.like_icon);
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
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                    }
                    // The like button is set enabled in both the success and the error callbacks.
                    likeButton.setEnabled(true);
                }, error -> {
                    likeButton.setEnabled(true);
                    handleOnFailedResult(error);
                });
        compositeSubscription.add(likeDislikeSubscription);
    }

    /**
     * Bubble-card variant of setLikeDislike. It sets the icon and the count text and writes back
     * only the bubble's liked flag, which the card's click handler reads to choose the next
     * template.
     */
    private void setLikeDislikeBubble(final TextView likesCount, final ImageView likeButton, String likeObjectJson,
                                      String accessToken, String clientId, final Bubbles bubbles) {
        Log.d("TAG", likeObjectJson);
        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), likeObjectJson);
        Subscription subscription = client.likeDislike(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d("TAG", new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        LikeResponse.CreateLike createLike = response.body().getData().getCreateLike();
                        LikeResponse.DestroyLike destroyLike = response.body().getData().getDestroyLike();
                        if (createLike != null) {
                            if (createLike.getLike().getLiked()) {
                                likeButton.setImageResource(R.drawable.like_icon_click);
                                bubbles.setLiked(createLike.getLike().getLiked());
                                likesCount.setText(Integer.toString(createLike.getLike().getLikesCount()));
                            } else {
                                bubbles.setLiked(createLike.getLike().getLiked());
                                likeButton.setImageResource(R.drawable.like_icon);
                                likesCount.setText(Integer.toString(createLike.getLike().getLikesCount()));
                            }
                        } else if (destroyLike != null) {
                            if (destroyLike.getLike().getLiked()) {
                                bubbles.setLiked(destroyLike.getLike().getLiked());
                                likeButton.setImageResource(R.drawable.like_icon_click);
                                likesCount.setText(Integer.toString(destroyLike.getLike().getLikesCount()));
                            } else {
                                bubbles.setLiked(destroyLike.getLike().getLiked());
                                likeButton.setImageResource(R.drawable.like_icon);
                                likesCount.setText(Integer.toString(destroyLike.getLike().getLikesCount()));
                            }
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                    }
                    likeButton.setEnabled(true);
                }, error -> {
                    likeButton.setEnabled(true);
                    handleOnFailedResult(error);
                });
        compositeSubscription.add(subscription);
    }

    private void muteBubble(final int position, int bubbleId, String accessToken, String clientId, boolean mute) {
        String requestJson = String.format(context.getString(R.string.muteBubble), bubbleId, mute);
        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson);
        Subscription subscription = client.muteBubble(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d("TAG", new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getMuteBubble().getStatus()) {
                            if (feeds.get(position).getResponse().getUserBubbles().getResponse().isMute()) {
                                feeds.get(position).getResponse().getUserBubbles().getResponse().setMute(false);
                            } else {
                                feeds.get(position).getResponse().getUserBubbles().getResponse().setMute(true);
                            }
                            notifyItemChanged(position);
                        } else {
                            showSnackBarMessage(context.getString(R.string.bubble_error_delete_bubble));
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        showSnackBarMessage(response.body().getErrors().get(0).getMessage());
                    }
                }, this::handleOnFailedResult);
        compositeSubscription.add(subscription);
    }

    /**
     * A non-null rating sets the icon from the user's own rating and the count text to the overall
     * rating with one decimal in the default locale, then copies both values into the non-null
     * model. Example: overall 3.46 with a user rating of -4 shows "3.5" and the red icon.
     */
    private void setItemRating(String ratingJson, final ImageView ratingItem, final TextView ratingItemCount, String accessToken, String clientId,
                               final Note note, final Post post, final Medium medium, final Album album) {
        System.out.println(ratingJson);
        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), ratingJson);
        ratingSubscription = client.rateObject(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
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
                            if (post != null) {
                                post.setRating(rating.getRating());
                                post.setUserRating(rating.getUserRating());
                            }
                            if (album != null) {
                                album.setRating(rating.getRating());
                                album.setUserRating(rating.getUserRating());
                            }
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        showSnackBarMessage(response.body().getErrors().get(0).getMessage());
                    }
                    // The rating icon is set enabled in both the success and the error callbacks.
                    ratingItem.setEnabled(true);
                }, error -> {
                    ratingItem.setEnabled(true);
                    handleOnFailedResult(error);
                });
        compositeSubscription.add(ratingSubscription);
    }


    /**
     * Sends the object type, id and reason. On status true the reason is cleared and the row
     * removed, so the reported item leaves this list.
     */
    private void complaintPost(final int position, final String objectType, final long id, String reason, String accessToken, String clientId) {
        String rqJson = String.format(context.getString(R.string.createComplaint), objectType, id, reason);
        Log.d(TAG, rqJson);
        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), rqJson);
        Subscription complaintSubscription = client.createComplaint(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getCreateComplaint().getStatus()) {
                            reasonForComplaint = null;
                            feeds.remove(position);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, feeds.size());
                        } else {
                            showSnackBarMessage(context.getString(R.string.hide_activity_error));
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        showSnackBarMessage(response.body().getErrors().get(0).getMessage());
                    }
                }, this::handleOnFailedResult);

        compositeSubscription.add(complaintSubscription);
    }


    /**
     * Reasons come from the reason_complain array. Because the reason is an adapter-wide field, a
     * reason picked earlier stays set until a complaint succeeds.
     */
    private void showAlertDialog(final int position, final String objectType, final long id, final String accessToken, final String clientId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_alert_dialog_complain_post, null);
        builder.setView(view);
        Button cancelComplaint = (Button) view.findViewById(R.id.cancelComplaintPost);
        Button complaint = (Button) view.findViewById(R.id.complaintPost);
        Spinner reasonSpinner = (Spinner) view.findViewById(R.id.spinnerReason);
        SpinnerAdapter adapter = new SpinnerAdapter(context, new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.reason_complain))));
        reasonSpinner.setAdapter(adapter);
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String item = (String) adapterView.getItemAtPosition(position);
                // Index 0 is never stored, so it acts as a prompt and a real reason starts at
                // index 1.
                if (position > 0) {
                    reasonForComplaint = item;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        dialog = builder.create();
        cancelComplaint.setOnClickListener(v -> dialog.dismiss());
        complaint.setOnClickListener(v -> {
            // Without a reason the dialog stays open and a snackbar asks for one; with one, the
            // complaint is sent and the dialog closes before the reply.
            if (reasonForComplaint != null && !reasonForComplaint.isEmpty()) {
                complaintPost(position, objectType, id, reasonForComplaint, accessToken, clientId);
                dialog.dismiss();
            } else {
                showSnackBarMessage(context.getString(R.string.complaint_choose_the_reason));
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }


    private void showSnackBarMessage(String errorMessage) {
        Snackbar.make(mainDashboardLayout, errorMessage, Snackbar.LENGTH_LONG).show();
    }


    /**
     * Shared error callback. The stack trace is always printed, but only connection and timeout
     * failures reach the user, as error_send_message.
     */
    private void handleOnFailedResult(Throwable error) {
        error.printStackTrace();
        if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
            showSnackBarMessage(context.getResources().getString(R.string.error_send_message));
        }
    }
}
