/*
 * Drives a RecyclerView showing a mixed home list of HomeModel rows: group titles, show-more rows,
 * bubble cards and activity items (events, notes, posts, media, bubbles, albums, announcements).
 * getItemViewType picks a holder type from whichever HomeModel field is set, and onBindViewHolder
 * wires that holder's clicks to private helpers. Each helper fills a string resource with ids and
 * flags, sends it as a JSON body through RestInterface as an RxJava Single on the io scheduler,
 * and updates the feed list or the shown model on the main thread. The User read from default
 * SharedPreferences supplies the token and client id for these calls and decides, by username,
 * whether a row is the viewer's own. Most requests join one CompositeSubscription that clearTask
 * cancels, together with the timers of holders recorded during binding.
 */
package com.ralvabex.mybubblz.adapters.recycler.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.FriendActivity;
import com.ralvabex.mybubblz.MainActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.SpinnerAdapter;
import com.ralvabex.mybubblz.adapters.holders.CategoryHomeShowMoreHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryHomeTitleHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryShareEventHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedActivityItemHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedAlbumHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedAnnouncementHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedBubbleHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedMediumHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedNoteHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedPostHolder;
import com.ralvabex.mybubblz.adapters.holders.bubble.BubbleHolder;
import com.ralvabex.mybubblz.adapters.recycler.dashboard.FeedsDashboardAdapter;
import com.ralvabex.mybubblz.fragment.dashboard.HomeFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Album;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.Note;
import com.ralvabex.mybubblz.models.Post;
import com.ralvabex.mybubblz.models.Rating;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.dashboard.bubbles.LikeResponse;
import com.ralvabex.mybubblz.models.feed.HideBubbleResponse;
import com.ralvabex.mybubblz.models.home.HomeModel;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.EndlessRecyclerViewScrollListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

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
 * Extends Toro's BaseAdapter typed to ToroAdapter.ViewHolder, so every holder returned by
 * onCreateViewHolder, including the private LoadingViewHolder, must be a ToroAdapter.ViewHolder.
 * All state lives in instance fields, and the click lambdas built in onBindViewHolder read those
 * fields when clicked, not when bound.
 */
public class HomeAdapter extends im.ene.toro.BaseAdapter<ToroAdapter.ViewHolder> {
    /**
     * View-type ids returned by getItemViewType and switched on in onCreateViewHolder; they must
     * stay distinct. VIEW_TYPE_USER_FEEDS_ACTIVTY_ITEM has no case of its own and reaches the
     * default branch, which builds the activity-item holder.
     */
    private final int VIEW_TYPE_LOADING = 1;
    private final int VIEW_TYPE_SHARE_EVENT = 2;
    private final int VIEW_TYPE_USER_FEEDS_NOTE = 3;
    private final int VIEW_TYPE_USER_FEEDS_POST = 4;
    private final int VIEW_TYPE_USER_FEEDS_MEDIUM = 5;
    private final int VIEW_TYPE_USER_FEEDS_BUBBLE = 6;
    private final int VIEW_TYPE_USER_FEEDS_ALBUM = 7;
    private final int VIEW_TYPE_HOME_SHOW_MORE_FRIENDS_FEED = 8;
    private final int VIEW_TYPE_HOME_SHOW_MORE_BUBBLE = 9;
    private final int VIEW_TYPE_HOME_TITLE_FRIENDS_FEED = 10;
    private final int VIEW_TYPE_HOME_TITLE_BUBBLE = 11;
    private final int VIEW_TYPE_USER_FEEDS_ACTIVTY_ITEM = 12;
    private final int VIEW_TYPE_USER_FEEDS_ANNOUNCEMENT = 13;
    private final int VIEW_TYPE_HOME_BUBBLE = 14;

    private static final String TAG = HomeAdapter.class.getSimpleName();

    public static final int createNewPostRequest = 2;

    /**
     * Retrofit service built once in the constructor; every request method below goes through it.
     */
    private RestInterface client;
    /**
     * Collects the subscriptions of the network calls so clearTask can cancel them in one step.
     * clearTask sets it to null, so no request method may run after clearTask; their add calls
     * would then hit a null reference.
     */
    private CompositeSubscription compositeSubscription;
    private Context context;
    private OnLoadMoreListener onLoadMoreListener = null;
    /**
     * The list given by the caller, not a copy: rows removed here after hide, delete, complaint or
     * join also vanish from the caller's list, and positions captured in click lambdas refer to
     * this list.
     */
    private ArrayList<HomeModel> feeds = new ArrayList<>();
    /**
     * Receives item and video clicks from note, post and medium rows; it is dereferenced in those
     * click lambdas, so it must be set before such a row is clicked.
     */
    private FeedsDashboardAdapter.ItemClickListener onItemClickListener;
    private EndlessRecyclerViewScrollListener recyclerViewScrollListener;
    private AlertDialog dialog;
    /**
     * Holds only the post holder most recently created in onCreateViewHolder; stopVideos and
     * destroyVideos act on it alone.
     */
    private CategoryUserFeedPostHolder holderFeed;
    /**
     * The signed-in user, deserialized once from the "user" preference; its username is compared
     * with each row's author, and its token and client id go into every request.
     */
    private User user;
    private View mainDashboardLayout;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Holders that have a timerForProgress, appended on every bind, so a holder bound several
     * times appears several times; clearTask walks this list to stop timers and requests. Entries
     * are never removed.
     */
    private ArrayList<ToroAdapter.ViewHolder> holders = new ArrayList<>();
    /**
     * Single value shared by all rows: the last seek bar position moved anywhere in the list. A
     * confirmRating click sends this value, whichever row's seek bar set it.
     */
    private int currentRatingPosition = 0;
    /**
     * Set by setBubble; when non-null it selects the bubble-feed variant of the hide request and
     * is passed to post holders while binding.
     */
    private Bubbles bubble;
    /**
     * Filled by the complaint dialog's spinner and cleared only after a complaint succeeds.
     */
    private String reasonForComplaint;
    /**
     * When null, joining a bubble keeps the row; when set, the row is removed as soon as the join
     * request is sent. hideBubble calls refreshScreen on it after success.
     */
    private HomeFragment homeFragment;

    /**
     * The last subscription of each kind; each call overwrites its field, and the same
     * subscription is also added to compositeSubscription.
     */
    private Subscription ratingSubscription;
    private Subscription likeDislikeSubscription;
    private Subscription hideActivitySubscription;
    private Subscription deleteNoteSubscription;

    /**
     * Constructor method
     *
     * @param context                   context
     * @param feeds                     arraylist of all feeds
     * @param recyclerViewObject        recycler view instance
     * @param mainDashboardLayout       main view layout for snackbar messages
     * @param homeFragment
     * @param floatingActionButtonToTop
     */
    public HomeAdapter(Context context, ArrayList<HomeModel> feeds, RecyclerView recyclerViewObject, View mainDashboardLayout,
                       HomeFragment homeFragment,
                       FloatingActionButton floatingActionButtonToTop) {
        this.feeds = feeds;
        this.context = context;
        this.mainDashboardLayout = mainDashboardLayout;
        // The RecyclerView must already use a LinearLayoutManager; any other manager makes this
        // cast throw, and the scroll listener below needs it.
        linearLayoutManager = (LinearLayoutManager) recyclerViewObject.getLayoutManager();
        this.client = new RestClient().getApiService();
        this.compositeSubscription = new CompositeSubscription();
        this.homeFragment = homeFragment;
        // Reads the stored user JSON; with no "user" preference Gson returns null, and any later
        // click that reads the token would then fail, so a user must be stored before the adapter
        // is built.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        user = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);

        // Anonymous subclass that turns the listener's onLoadMore into a call on the adapter's
        // OnLoadMoreListener; page and item count are ignored, and nothing happens until
        // setOnLoadMoreListener has been called.
        this.recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, floatingActionButtonToTop) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (HomeAdapter.this.onLoadMoreListener != null) {
                    HomeAdapter.this.onLoadMoreListener.onLoadMore();
                }
            }
        };
        // Registers the listener on the RecyclerView here, so the caller must not add the same
        // listener again.
        recyclerViewObject.addOnScrollListener(this.recyclerViewScrollListener);
    }

    /**
     * Resets the state of the endless scroll listener
     */

    public void setNewNestedListener() {
        // Delegates to the scroll listener's resetState; callers use this when the list restarts
        // so paging is counted afresh.
        if (recyclerViewScrollListener != null) {
            recyclerViewScrollListener.resetState();
        }
    }


    /**
     * Sets the item click listener
     *
     * @param onItemClickListener item click listener
     */
    public void setOnItemClickListener(FeedsDashboardAdapter.ItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * On Create View Holder method
     *
     * @param parent   container
     * @param viewType type of view
     * @return view holder
     */
    @Override
    public ToroAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch inflates its layout with the parent but attachToRoot false, leaving
        // attachment to RecyclerView; holders that take context receive the adapter's context, not
        // the parent's.
        switch (viewType) {
            case VIEW_TYPE_LOADING:
                return new LoadingViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.loading_item_layout, parent, false));
            case VIEW_TYPE_SHARE_EVENT:
                return new CategoryShareEventHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_feed_shared_event, parent, false), context);

            case VIEW_TYPE_USER_FEEDS_NOTE:
                return new CategoryUserFeedNoteHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_user_feed_note, parent, false), context, homeFragment);

            // Post rows reuse the note layout item_user_feed_note. The new holder is also kept in
            // holderFeed, so each creation replaces the one stopVideos and destroyVideos reach.
            case VIEW_TYPE_USER_FEEDS_POST:
                holderFeed = new CategoryUserFeedPostHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_user_feed_note, parent, false), context, homeFragment);
                return holderFeed;

            case VIEW_TYPE_USER_FEEDS_MEDIUM:
                return new CategoryUserFeedMediumHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_user_feed_medium, parent, false), context, homeFragment);

            case VIEW_TYPE_USER_FEEDS_BUBBLE:
                return new CategoryUserFeedBubbleHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_user_feed_bubble, parent, false), context);


            case VIEW_TYPE_USER_FEEDS_ALBUM:
                return new CategoryUserFeedAlbumHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_user_feed_album, parent, false), context, homeFragment);

            case VIEW_TYPE_USER_FEEDS_ANNOUNCEMENT:
                return new CategoryUserFeedAnnouncementHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_user_feed_announcement, parent, false), context);

            // The bubble and friends title types share one holder class; the type split only keeps
            // their recycling pools apart.
            case VIEW_TYPE_HOME_TITLE_FRIENDS_FEED:
            case VIEW_TYPE_HOME_TITLE_BUBBLE:
                return new CategoryHomeTitleHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_title, parent, false));

            // Both show-more types share one holder; which screen opens is chosen later from
            // getShowMore in onBindViewHolder.
            case VIEW_TYPE_HOME_SHOW_MORE_FRIENDS_FEED:
            case VIEW_TYPE_HOME_SHOW_MORE_BUBBLE:
                return new CategoryHomeShowMoreHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_show_me_more, parent, false), context);
            case VIEW_TYPE_HOME_BUBBLE:
                return new BubbleHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_bubble, parent, false));
            // Covers VIEW_TYPE_USER_FEEDS_ACTIVTY_ITEM and any id not listed above, such as
            // VIEW_TYPE_LOADING values not caught earlier.
            default:
                return new CategoryUserFeedActivityItemHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_user_feed_activity_item, parent, false), context);
        }
    }

    /**
     * Returns the activity response if present, else the bubble response, else the HomeModel
     * itself, so title and show-more rows hand out the whole row object.
     */
    @Override
    public Object getItem(int position) {
        if (feeds.get(position).getActivity() != null && feeds.get(position).getActivity().getResponse() != null) {
            return feeds.get(position).getActivity().getResponse();
        } else if (feeds.get(position).getBubble() != null && feeds.get(position).getBubble().getResponse() != null) {
            return feeds.get(position).getBubble().getResponse();
        } else {
            return feeds.get(position);
        }
    }

    /**
     * On Bind view holder method
     *
     * @param holder   view holder
     * @param position current item position
     */
    @Override
    public void onBindViewHolder(ToroAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Branches are tested in this order with instanceof; each holder class matches only its
        // own branch, so the order matters only if one holder class extends another.
        if (holder instanceof CategoryHomeShowMoreHolder) {
            CategoryHomeShowMoreHolder holderShowMore = (CategoryHomeShowMoreHolder) holder;
            holderShowMore.bindViews();
            // The position is read with getAdapterPosition when clicked, so the lookup follows
            // rows that moved after binding. Only "SHOW_ME_MORE_BUBBLES" and
            // "SHOW_ME_MORE_FRIENDS" start a screen, and only when the context is MainActivity;
            // any other text does nothing.
            holderShowMore.itemView.setOnClickListener(v -> {
                if (feeds.get(holderShowMore.getAdapterPosition()).getShowMore().equals("SHOW_ME_MORE_BUBBLES")) {
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).startBubblesNearYou();
                    }
                } else if (feeds.get(holderShowMore.getAdapterPosition()).getShowMore().equals("SHOW_ME_MORE_FRIENDS")) {
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).startFriendsActivity();
                    }
                }
            });
        } else if (holder instanceof CategoryHomeTitleHolder) {
            CategoryHomeTitleHolder categoryFeedTitleHolder = (CategoryHomeTitleHolder) holder;
            categoryFeedTitleHolder.bindViews(feeds.get(categoryFeedTitleHolder.getAdapterPosition()).getGroupTitle());
        } else if (holder instanceof BubbleHolder) {
            BubbleHolder bubbleHolder = (BubbleHolder) holder;
            // Captures the bubble object at bind time; the like, delete, leave and join handlers
            // below use this captured object, while the mute handler looks the row up again when
            // clicked.
            Bubbles bubbles = feeds.get(bubbleHolder.getAdapterPosition()).getBubble().getResponse();
            bubbleHolder.bindView(feeds.get(bubbleHolder.getAdapterPosition()).getBubble().getResponse(), context);

            // The notification icon is optional in the layout, so its listener and icon are set
            // only when the view exists.
            if (bubbleHolder.bubbleNotification != null) {
                // Sends the opposite of the current flag: a muted bubble is sent mute=false, an
                // unmuted one mute=true. The local flag changes only in muteBubble's success
                // callback.
                bubbleHolder.bubbleNotification.setOnClickListener(v -> {
                    if (feeds.get(bubbleHolder.getAdapterPosition()).getBubble().getResponse().isMute()) {
                        muteBubble(bubbleHolder.getAdapterPosition(), feeds.get(bubbleHolder.getAdapterPosition()).getBubble().getResponse().getId(),
                                user.getAccessToken(), user.getClientId(), false);
                    } else {
                        muteBubble(bubbleHolder.getAdapterPosition(), feeds.get(bubbleHolder.getAdapterPosition()).getBubble().getResponse().getId(),
                                user.getAccessToken(), user.getClientId(), true);
                    }
                });
                // Shows the icon for the state stored in the model at bind time; muteBubble
                // rebinds the row after a change so this runs again.
                if (feeds.get(position).getBubble().getResponse().isMute()) {
                    bubbleHolder.bubbleNotification.setImageResource(R.drawable.bubble_no_notification);
                } else {
                    bubbleHolder.bubbleNotification.setImageResource(R.drawable.bubble_notification);
                }
            }

            // Sends a destroyLikeObject body when the bubble is already liked and a likeObject
            // body otherwise, both with object type "Bubble", and goes through the setLikeDislike
            // overload that takes a Bubbles.
            bubbleHolder.likeLinearLayout.setOnClickListener(v -> {
                if (bubbles.getLiked()) {
                    String json = String.format(context.getString(R.string.destroyLikeObject), bubbles.getId(), "Bubble");
                    setLikeDislike(bubbleHolder.bubblesLikesCount, bubbleHolder.bubbleLikeButton, json, user.getAccessToken(), user.getClientId(), bubbles);
                } else {
                    String json = String.format(context.getString(R.string.likeObject), bubbles.getId(), "Bubble");
                    setLikeDislike(bubbleHolder.bubblesLikesCount, bubbleHolder.bubbleLikeButton, json, user.getAccessToken(), user.getClientId(), bubbles);
                }
            });

            // The user role picks one of three layouts: owner gets a delete button, guest gets a
            // leave button, and any other role, including null, gets a join button with the
            // notification icon hidden.
            if (bubbles.getUserRole() != null && bubbles.getUserRole().equals(context.getString(R.string.user_role_bubble_owner))) {
                //delete bubble
                bubbleHolder.actionBubble.setVisibility(View.INVISIBLE);
                bubbleHolder.actionBubbleLeave.setVisibility(View.VISIBLE);
                bubbleHolder.bubbleNotification.setVisibility(View.VISIBLE);
                bubbleHolder.actionBubbleLeave.setText(context.getString(R.string.bubble_delete));

                // The position captured here is bind-time; deleteBubble later removes the row at
                // that index.
                bubbleHolder.actionBubbleLeave.setOnClickListener(v -> showAlertDialog(position, bubbles.getId(), user.getAccessToken(),
                        user.getClientId(), context.getString(R.string.bubble_delete_title), String.format(context.getString(R.string.bubble_delete_message), bubbles.getName()),
                        context.getString(R.string.bubble_delete), true));

            } else if (bubbles.getUserRole() != null && bubbles.getUserRole().equals(context.getString(R.string.user_role_bubble_guest))) {
                //leave bubble
                bubbleHolder.actionBubble.setVisibility(View.INVISIBLE);
                bubbleHolder.actionBubbleLeave.setVisibility(View.VISIBLE);
                bubbleHolder.bubbleNotification.setVisibility(View.VISIBLE);
                bubbleHolder.actionBubbleLeave.setText(context.getString(R.string.bubble_leave));
                bubbleHolder.actionBubbleLeave.setOnClickListener(v -> showAlertDialog(position, bubbles.getId(), user.getAccessToken(),
                        user.getClientId(), context.getString(R.string.bubble_leave_title), String.format(context.getString(R.string.bubble_leave_message), bubbles.getName()),
                        context.getString(R.string.bubble_leave), false));
            } else {
                //join to bubble
                bubbleHolder.actionBubble.setVisibility(View.VISIBLE);
                bubbleHolder.actionBubbleLeave.setVisibility(View.INVISIBLE);
                bubbleHolder.bubbleNotification.setVisibility(View.GONE);
                bubbleHolder.actionBubble.setText(context.getString(R.string.bubble_join));
                // Join click: with no HomeFragment the row stays and joinMeToBubble rebinds it
                // after success. With a HomeFragment the row is removed right after the request is
                // sent, before any reply, and the whole list is redrawn; joinMeToBubble still
                // holds the removed HomeModel. The size check guards a stale adapter position and
                // shows a toast instead.
                bubbleHolder.actionBubble.setOnClickListener(v ->
                {
                    if (homeFragment == null) {
                        joinMeToBubble(user.getAccessToken(), user.getClientId(), bubbles.getId(), feeds.get(bubbleHolder.getAdapterPosition()), bubbleHolder.getAdapterPosition());
                    } else {
                        if (bubbleHolder.getAdapterPosition() < feeds.size()) {
                            joinMeToBubble(user.getAccessToken(), user.getClientId(), bubbles.getId(), feeds.get(bubbleHolder.getAdapterPosition()), bubbleHolder.getAdapterPosition());
                            feeds.remove(bubbleHolder.getAdapterPosition());
                            notifyDataSetChanged();
                        } else {
                            Toast.makeText(context, "Sorry, this bubble is temporary unavailable", Toast.LENGTH_LONG).show();
                        }

                    }
                });
            }

        } else if (holder instanceof CategoryShareEventHolder) {
            CategoryShareEventHolder categoryShareEventHolder = (CategoryShareEventHolder) holder;
            // Share-event rows bind the activity response and its event; the lookups use the bind
            // position.
            categoryShareEventHolder.bindViews(feeds.get(position).getActivity().getResponse(), feeds.get(position).getActivity().getResponse().getEvent());
            User user = null;

            // The original author is preferred over the author, so a shared item links to the
            // person who created it. If both are null, no profile link is set.
            if (feeds.get(categoryShareEventHolder.getAdapterPosition()).getActivity().getResponse().getOriginalAuthor() != null) {
                user = feeds.get(categoryShareEventHolder.getAdapterPosition()).getActivity().getResponse().getOriginalAuthor();
            } else if (feeds.get(categoryShareEventHolder.getAdapterPosition()).getActivity().getResponse().getAuthor() != null) {
                user = feeds.get(categoryShareEventHolder.getAdapterPosition()).getActivity().getResponse().getAuthor();
            }

            if (user != null) {
                // Usernames are compared with equals on the author's name, so an author with a
                // null username would fail here; a match opens the own-profile path, anything else
                // opens FriendActivity.
                if (user.getUsername().equals(this.user.getUsername())) {
                    categoryShareEventHolder.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(this.user));
                } else {
                    User finalAuthor = user;
                    categoryShareEventHolder.relativeForUserData.setOnClickListener(v -> startFriendActivity(finalAuthor));
                }
            }

            // The menu receives the activity id, object type "Activity" and the activity's
            // SBubble, looked up at click time through getAdapterPosition.
            categoryShareEventHolder.relativeContextMenu.setOnClickListener(v -> showPopupMenu(categoryShareEventHolder.relativeContextMenu,
                    categoryShareEventHolder.getAdapterPosition(), feeds.get(categoryShareEventHolder.getAdapterPosition()).getActivity().getResponse().getId(),
                    "Activity", feeds.get(categoryShareEventHolder.getAdapterPosition()).getActivity().getResponse().getSBubble()));

        } else if (holder instanceof CategoryUserFeedNoteHolder) {
            CategoryUserFeedNoteHolder categoryUserFeedNoteHolder = (CategoryUserFeedNoteHolder) holder;
            // Note holders receive only the position and read the rest of the row themselves.
            categoryUserFeedNoteHolder.bindViews(position);
            User user = null;

            if (feeds.get(categoryUserFeedNoteHolder.getAdapterPosition()).getActivity().getResponse().getOriginalAuthor() != null) {
                user = feeds.get(categoryUserFeedNoteHolder.getAdapterPosition()).getActivity().getResponse().getOriginalAuthor();
            } else if (feeds.get(categoryUserFeedNoteHolder.getAdapterPosition()).getActivity().getResponse().getAuthor() != null) {
                user = feeds.get(categoryUserFeedNoteHolder.getAdapterPosition()).getActivity().getResponse().getAuthor();
            }

            // Copied into an effectively final variable so the lambdas below can capture it.
            User finalAuthor = user;
            if (finalAuthor != null) {
                if (finalAuthor.getUsername().equals(this.user.getUsername())) {
                    categoryUserFeedNoteHolder.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(this.user));
                } else {
                    categoryUserFeedNoteHolder.relativeForUserData.setOnClickListener(v -> startFriendActivity(finalAuthor));
                }
            }
            // The note is captured at bind time; later like and rating callbacks write their
            // results into this object.
            Note note = feeds.get(position).getActivity().getResponse().getNote();

            // A note counts as a video only when it has exactly one media edge and that edge
            // carries at least one video link; then only the video view is clickable. Two edges,
            // or one without links, make the whole item open through onItemClick.
            if (note.getMedia() != null && note.getMedia().getEdges().size() == 1 &&
                    note.getMedia().getEdges().get(0).getResponse().getVideoLinks() != null &&
                    note.getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0) {
                categoryUserFeedNoteHolder.video.setOnClickListener(view ->
                        onItemClickListener.onVideoClick(categoryUserFeedNoteHolder,
                                categoryUserFeedNoteHolder.itemView,
                                feeds.get(position).getActivity().getResponse()));
            } else {
                categoryUserFeedNoteHolder.setOnItemClickListener(view ->
                        onItemClickListener.onItemClick(this, categoryUserFeedNoteHolder, categoryUserFeedNoteHolder.itemView, position,
                                feeds.get(position).getActivity().getResponse().getId()));
            }

            // Rating and like controls get listeners only for notes written by someone else. The
            // check uses the same author chosen above, so a note with no author gets none.
            if (finalAuthor != null && !finalAuthor.getUsername().equals(this.user.getUsername())) {
                // Confirming restores the normal row, hides the seek bar and sends the shared
                // currentRatingPosition. Example: moving any seek bar to 4 and confirming here
                // sends 4 with this note's id and object type.
                categoryUserFeedNoteHolder.confirmRating.setOnClickListener(v -> {
                    categoryUserFeedNoteHolder.linearHideWhenShowSeekbar.setVisibility(View.VISIBLE);
                    categoryUserFeedNoteHolder.seekBarRelative.setVisibility(View.GONE);
                    String json = String.format(context.getString(R.string.ratingObject), note.getId(), feeds.get(position).getActivity().getResponse().getObjectType(), currentRatingPosition);
                    setItemRating(json, categoryUserFeedNoteHolder.ratingItem, categoryUserFeedNoteHolder.ratingItemCount, this.user.getAccessToken(), this.user.getClientId(), note,
                            null, null, null);
                });

                // Tapping the rating icon swaps the row for the seek bar and attaches a fresh seek
                // bar listener that updates the shared rating value.
                categoryUserFeedNoteHolder.ratingItem.setOnClickListener(v -> {
                    categoryUserFeedNoteHolder.linearHideWhenShowSeekbar.setVisibility(View.GONE);
                    categoryUserFeedNoteHolder.seekBarRelative.setVisibility(View.VISIBLE);
                    setOnSeekBarListner(categoryUserFeedNoteHolder.ratingSeekBar, categoryUserFeedNoteHolder.ratingItem);
                });

                // Chooses destroyLikeObject when the captured note is already liked and likeObject
                // otherwise; setLikeDislike later copies the server's liked flag and count back
                // into the note so the next click picks the right body.
                categoryUserFeedNoteHolder.likeItem.setOnClickListener(v -> {
                    if (note != null) {
                        if (note.getLiked()) {
                            String json = String.format(context.getString(R.string.destroyLikeObject), note.getId(), feeds.get(position).getActivity().getResponse().getObjectType());
                            setLikeDislike(categoryUserFeedNoteHolder.likeItemCount, categoryUserFeedNoteHolder.likeItem, json, this.user.getAccessToken(),
                                    this.user.getClientId(), note, null, null, null);
                        } else {
                            String json = String.format(context.getString(R.string.likeObject), note.getId(), feeds.get(position).getActivity().getResponse().getObjectType());
                            setLikeDislike(categoryUserFeedNoteHolder.likeItemCount, categoryUserFeedNoteHolder.likeItem, json, this.user.getAccessToken(),
                                    this.user.getClientId(), note, null, null, null);
                        }
                    }
                });
            }

            // Own notes get the menu with hide and remove; others' notes get the general menu. The
            // own menu receives the bind-time position, the general menu the click-time adapter
            // position.
            categoryUserFeedNoteHolder.relativeContextMenu.setOnClickListener(v -> {
                if (finalAuthor != null && finalAuthor.getUsername().equals(this.user.getUsername())) {
                    showPopupMenuForOwn(categoryUserFeedNoteHolder.relativeContextMenu, position, note.getId(), feeds.get(categoryUserFeedNoteHolder.getAdapterPosition()).getActivity().getResponse().getId(),
                            note, null);
                } else {
                    showPopupMenu(categoryUserFeedNoteHolder.relativeContextMenu,
                            categoryUserFeedNoteHolder.getAdapterPosition(), feeds.get(categoryUserFeedNoteHolder.getAdapterPosition()).getActivity().getResponse().getId(),
                            "Activity", feeds.get(categoryUserFeedNoteHolder.getAdapterPosition()).getActivity().getResponse().getSBubble());
                }
            });

            // Only holders that created a progress timer are recorded, so clearTask can cancel
            // them.
            if (categoryUserFeedNoteHolder.timerForProgress != null) {
                holders.add(categoryUserFeedNoteHolder);
            }

        } else if (holder instanceof CategoryUserFeedPostHolder) {
            CategoryUserFeedPostHolder categoryUserFeedPostHolder = (CategoryUserFeedPostHolder) holder;
            // Post holders also receive the adapter's bubble, which setBubble may set.
            categoryUserFeedPostHolder.bindViews(feeds.get(position).getActivity().getResponse().getPost(), feeds.get(position).getActivity().getResponse(),
                    position, bubble);

            Post post = feeds.get(position).getActivity().getResponse().getPost();

            User user = null;
            if (feeds.get(categoryUserFeedPostHolder.getAdapterPosition()).getActivity().getResponse().getOriginalAuthor() != null) {
                user = feeds.get(categoryUserFeedPostHolder.getAdapterPosition()).getActivity().getResponse().getOriginalAuthor();
            } else if (feeds.get(categoryUserFeedPostHolder.getAdapterPosition()).getActivity().getResponse().getAuthor() != null) {
                user = feeds.get(categoryUserFeedPostHolder.getAdapterPosition()).getActivity().getResponse().getAuthor();
            }

            User finalAuthor = user;
            if (finalAuthor != null) {
                if (finalAuthor.getUsername().equals(this.user.getUsername())) {
                    categoryUserFeedPostHolder.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(this.user));
                } else {
                    categoryUserFeedPostHolder.relativeForUserData.setOnClickListener(v -> startFriendActivity(finalAuthor));
                }
            }

            // Same video rule as for notes: exactly one media edge with at least one video link
            // routes clicks to onVideoClick, otherwise the whole item goes to onItemClick.
            if (post.getMedia() != null && post.getMedia().getEdges().size() == 1 &&
                    post.getMedia().getEdges().get(0).getResponse().getVideoLinks() != null &&
                    post.getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0) {
                categoryUserFeedPostHolder.video.setOnClickListener(view -> onItemClickListener.onVideoClick(categoryUserFeedPostHolder, categoryUserFeedPostHolder.itemView, feeds.get(position).getActivity().getResponse()));
            } else {
                categoryUserFeedPostHolder.setOnItemClickListener(view ->
                        onItemClickListener.onItemClick(this, categoryUserFeedPostHolder, categoryUserFeedPostHolder.itemView, position,
                                feeds.get(position).getActivity().getResponse().getId()));
            }

            if (finalAuthor != null && !finalAuthor.getUsername().equals(this.user.getUsername())) {
                categoryUserFeedPostHolder.confirmRating.setOnClickListener(v -> {
                    categoryUserFeedPostHolder.linearHideWhenShowSeekbar.setVisibility(View.VISIBLE);
                    categoryUserFeedPostHolder.seekBarRelative.setVisibility(View.GONE);

                    // Both branches build the same ratingObject body from the post id, object type
                    // and shared rating value.
                    String json = bubble == null ? String.format(context.getString(R.string.ratingObject), post.getId(), feeds.get(position).getActivity().getResponse().getObjectType(), currentRatingPosition) :
                            String.format(context.getString(R.string.ratingObject), post.getId(), feeds.get(position).getActivity().getResponse().getObjectType(), currentRatingPosition);
                    setItemRating(json, categoryUserFeedPostHolder.ratingItem, categoryUserFeedPostHolder.ratingItemCount, this.user.getAccessToken(), this.user.getClientId(), null, post, null
                            , null);
                });

                categoryUserFeedPostHolder.ratingItem.setOnClickListener(v -> {
                    categoryUserFeedPostHolder.linearHideWhenShowSeekbar.setVisibility(View.GONE);
                    categoryUserFeedPostHolder.seekBarRelative.setVisibility(View.VISIBLE);
                    setOnSeekBarListner(categoryUserFeedPostHolder.ratingSeekBar, categoryUserFeedPostHolder.ratingItem);
                });

                // Like toggle for posts: the captured post's liked flag chooses the body, and the
                // post is passed in the third model slot so setLikeDislike updates it.
                categoryUserFeedPostHolder.likeItem.setOnClickListener(v -> {
                    if (post.getLiked()) {
                        String json = bubble == null ? String.format(context.getString(R.string.destroyLikeObject), post.getId(), feeds.get(position).getActivity().getResponse().getObjectType()) :
                                String.format(context.getString(R.string.destroyLikeObject), post.getId(), feeds.get(position).getActivity().getResponse().getObjectType());
                        setLikeDislike(categoryUserFeedPostHolder.likeItemCount, categoryUserFeedPostHolder.likeItem, json, this.user.getAccessToken(),
                                this.user.getClientId(), null, null, post, null);
                    } else {
                        String json = bubble == null ? String.format(context.getString(R.string.likeObject), post.getId(), feeds.get(position).getActivity().getResponse().getObjectType()) :
                                String.format(context.getString(R.string.likeObject), post.getId(), feeds.get(position).getActivity().getResponse().getObjectType());
                        setLikeDislike(categoryUserFeedPostHolder.likeItemCount, categoryUserFeedPostHolder.likeItem, json, this.user.getAccessToken(),
                                this.user.getClientId(), null, null, post, null);
                    }
                });
            }

            // Own posts open the own menu with the post passed, so remove calls deletePost;
            // others' posts get the general menu.
            categoryUserFeedPostHolder.relativeContextMenu.setOnClickListener(v -> {
                if (finalAuthor != null && finalAuthor.getUsername().equals(this.user.getUsername())) {
                    showPopupMenuForOwn(categoryUserFeedPostHolder.relativeContextMenu, position, post.getId(), feeds.get(categoryUserFeedPostHolder.getAdapterPosition()).getActivity().getResponse().getId(),
                            null, post);
                } else {
                    showPopupMenu(categoryUserFeedPostHolder.relativeContextMenu,
                            categoryUserFeedPostHolder.getAdapterPosition(), feeds.get(categoryUserFeedPostHolder.getAdapterPosition()).getActivity().getResponse().getId(),
                            "Activity", feeds.get(categoryUserFeedPostHolder.getAdapterPosition()).getActivity().getResponse().getSBubble());
                }
            });

            // Recorded for clearTask, which stops both timers and the pending request of post
            // holders.
            if (categoryUserFeedPostHolder.timerForProgress != null) {
                holders.add(categoryUserFeedPostHolder);
            }
        } else if (holder instanceof CategoryUserFeedMediumHolder) {
            CategoryUserFeedMediumHolder categoryUserFeedMediumHolder = (CategoryUserFeedMediumHolder) holder;
            categoryUserFeedMediumHolder.bindViews(feeds.get(position).getActivity().getResponse().getMedium(),
                    feeds.get(position).getActivity().getResponse(), position);
            User user = null;
            // The test uses the click-stable adapter position while the assignment uses the bind
            // position; both refer to the same row during binding.
            if (feeds.get(categoryUserFeedMediumHolder.getAdapterPosition()).getActivity().getResponse().getOriginalAuthor() != null) {
                user = feeds.get(position).getActivity().getResponse().getOriginalAuthor();
            } else if (feeds.get(categoryUserFeedMediumHolder.getAdapterPosition()).getActivity().getResponse().getAuthor() != null) {
                user = feeds.get(categoryUserFeedMediumHolder.getAdapterPosition()).getActivity().getResponse().getAuthor();
            }

            if (user != null) {
                if (user.getUsername().equals(this.user.getUsername())) {
                    categoryUserFeedMediumHolder.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(this.user));
                } else {
                    User finalAuthor = user;
                    categoryUserFeedMediumHolder.relativeForUserData.setOnClickListener(v -> startFriendActivity(finalAuthor));
                }
            }

            Medium medium = feeds.get(position).getActivity().getResponse().getMedium();

            // A medium is a video whenever it has at least one video link; unlike notes and posts
            // there is no edge count.
            if (medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
                categoryUserFeedMediumHolder.video.setOnClickListener(view -> onItemClickListener.onVideoClick(categoryUserFeedMediumHolder, categoryUserFeedMediumHolder.itemView, feeds.get(position).getActivity().getResponse()));
            } else {
                categoryUserFeedMediumHolder.setOnItemClickListener(view -> onItemClickListener.onItemClick(this, categoryUserFeedMediumHolder,
                        categoryUserFeedMediumHolder.itemView, position, feeds.get(position).getActivity().getResponse().getId()));
            }

            if (user != null && !user.getUsername().equals(this.user.getUsername())) {
                // Rating for media follows the note flow, with the medium passed in the third
                // model slot so its rating and user rating are updated.
                categoryUserFeedMediumHolder.confirmRating.setOnClickListener(v -> {
                    categoryUserFeedMediumHolder.linearHideWhenShowSeekbar.setVisibility(View.VISIBLE);
                    categoryUserFeedMediumHolder.seekBarRelative.setVisibility(View.GONE);
                    String json = String.format(context.getString(R.string.ratingObject), medium.getId(), feeds.get(position).getActivity().getResponse().getObjectType(), currentRatingPosition);
                    setItemRating(json, categoryUserFeedMediumHolder.ratingItem, categoryUserFeedMediumHolder.ratingItemCount, this.user.getAccessToken(), this.user.getClientId(), null,
                            null, medium, null);
                });

                categoryUserFeedMediumHolder.ratingItem.setOnClickListener(v -> {
                    categoryUserFeedMediumHolder.linearHideWhenShowSeekbar.setVisibility(View.GONE);
                    categoryUserFeedMediumHolder.seekBarRelative.setVisibility(View.VISIBLE);
                    setOnSeekBarListner(categoryUserFeedMediumHolder.ratingSeekBar, categoryUserFeedMediumHolder.ratingItem);
                });

                // Like toggle for media; the medium goes in the second model slot of
                // setLikeDislike.
                categoryUserFeedMediumHolder.likeItem.setOnClickListener(v -> {
                    if (medium.getLiked()) {
                        String json = String.format(context.getString(R.string.destroyLikeObject), medium.getId(), feeds.get(position).getActivity().getResponse().getObjectType());
                        setLikeDislike(categoryUserFeedMediumHolder.likeItemCount, categoryUserFeedMediumHolder.likeItem, json, this.user.getAccessToken(),
                                this.user.getClientId(), null, medium, null, null);
                    } else {
                        String json = String.format(context.getString(R.string.likeObject), medium.getId(), feeds.get(position).getActivity().getResponse().getObjectType());
                        setLikeDislike(categoryUserFeedMediumHolder.likeItemCount, categoryUserFeedMediumHolder.likeItem, json, this.user.getAccessToken(),
                                this.user.getClientId(), null, medium, null, null);
                    }
                });
            }

            // Media rows always use the general menu, whoever the author is.
            categoryUserFeedMediumHolder.relativeContextMenu.setOnClickListener(v -> {
                showPopupMenu(categoryUserFeedMediumHolder.relativeContextMenu,
                        categoryUserFeedMediumHolder.getAdapterPosition(), feeds.get(categoryUserFeedMediumHolder.getAdapterPosition()).getActivity().getResponse().getId(),
                        "Activity", feeds.get(categoryUserFeedMediumHolder.getAdapterPosition()).getActivity().getResponse().getSBubble());
            });

            // Medium holders are recorded too, but clearTask only stops their timers.
            if (categoryUserFeedMediumHolder.timerForProgress != null) {
                holders.add(categoryUserFeedMediumHolder);
            }
        } else if (holder instanceof CategoryUserFeedBubbleHolder) {
            CategoryUserFeedBubbleHolder categoryUserFeedBubbleHolder = (CategoryUserFeedBubbleHolder) holder;
            // Bubble-activity rows bind the activity's bubble and the activity; they get only the
            // author link and the general menu.
            categoryUserFeedBubbleHolder.bindViews(feeds.get(position).getActivity().getResponse().getBubble(),
                    feeds.get(position).getActivity().getResponse());

            User user = null;

            if (feeds.get(categoryUserFeedBubbleHolder.getAdapterPosition()).getActivity().getResponse().getOriginalAuthor() != null) {
                user = feeds.get(categoryUserFeedBubbleHolder.getAdapterPosition()).getActivity().getResponse().getOriginalAuthor();
            } else if (feeds.get(categoryUserFeedBubbleHolder.getAdapterPosition()).getActivity().getResponse().getAuthor() != null) {
                user = feeds.get(categoryUserFeedBubbleHolder.getAdapterPosition()).getActivity().getResponse().getAuthor();
            }

            if (user != null) {
                if (user.getUsername().equals(this.user.getUsername())) {
                    categoryUserFeedBubbleHolder.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(this.user));
                } else {
                    User finalAuthor = user;
                    categoryUserFeedBubbleHolder.relativeForUserData.setOnClickListener(v -> startFriendActivity(finalAuthor));
                }
            }

            categoryUserFeedBubbleHolder.relativeContextMenu.setOnClickListener(v -> {
                showPopupMenu(categoryUserFeedBubbleHolder.relativeContextMenu,
                        categoryUserFeedBubbleHolder.getAdapterPosition(), feeds.get(categoryUserFeedBubbleHolder.getAdapterPosition()).getActivity().getResponse().getId(),
                        "Activity", feeds.get(categoryUserFeedBubbleHolder.getAdapterPosition()).getActivity().getResponse().getSBubble());
            });

        } else if (holder instanceof CategoryUserFeedAlbumHolder) {
            User user = null;
            CategoryUserFeedAlbumHolder categoryUserFeedAlbumHolder = (CategoryUserFeedAlbumHolder) holder;
            // Album rows bind the album and activity, then load the cover below.
            categoryUserFeedAlbumHolder.bindViews(feeds.get(position).getActivity().getResponse().getAlbum(),
                    feeds.get(position).getActivity().getResponse(), position);

            if (feeds.get(categoryUserFeedAlbumHolder.getAdapterPosition()).getActivity().getResponse().getOriginalAuthor() != null) {
                user = feeds.get(categoryUserFeedAlbumHolder.getAdapterPosition()).getActivity().getResponse().getOriginalAuthor();
            } else if (feeds.get(categoryUserFeedAlbumHolder.getAdapterPosition()).getActivity().getResponse().getAuthor() != null) {
                user = feeds.get(categoryUserFeedAlbumHolder.getAdapterPosition()).getActivity().getResponse().getAuthor();
            }

            if (user != null) {
                if (user.getUsername().equals(this.user.getUsername())) {
                    categoryUserFeedAlbumHolder.relativeForUserData.setOnClickListener(v -> startOwnProfileActivity(this.user));
                } else {
                    User finalAuthor = user;
                    categoryUserFeedAlbumHolder.relativeForUserData.setOnClickListener(v -> startFriendActivity(finalAuthor));
                }
            }

            Album album = feeds.get(position).getActivity().getResponse().getAlbum();
            // Picasso loads the album avatar URL into feedsImage; on failure the default avatar is
            // set, and success needs no extra work.
            Picasso.with(context)
                    .load(album.getAvatarUrl())
                    .into(categoryUserFeedAlbumHolder.feedsImage, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            categoryUserFeedAlbumHolder.feedsImage.setImageResource(R.drawable.default_avatar);
                        }
                    });

            // Rating and likes for others' albums; the album goes in the last model slot of both
            // helpers.
            if (user != null && !user.getUsername().equals(this.user.getUsername())) {
                categoryUserFeedAlbumHolder.confirmRating.setOnClickListener(v -> {
                    categoryUserFeedAlbumHolder.linearHideWhenShowSeekbar.setVisibility(View.VISIBLE);
                    categoryUserFeedAlbumHolder.seekBarRelative.setVisibility(View.GONE);
                    String json = String.format(context.getString(R.string.ratingObject), album.getId(), feeds.get(position).getActivity().getResponse().getObjectType(), currentRatingPosition);
                    setItemRating(json, categoryUserFeedAlbumHolder.ratingItem, categoryUserFeedAlbumHolder.ratingItemCount, this.user.getAccessToken(), this.user.getClientId(), null,
                            null, null, album);
                });

                categoryUserFeedAlbumHolder.ratingItem.setOnClickListener(v -> {
                    categoryUserFeedAlbumHolder.linearHideWhenShowSeekbar.setVisibility(View.GONE);
                    categoryUserFeedAlbumHolder.seekBarRelative.setVisibility(View.VISIBLE);
                    setOnSeekBarListner(categoryUserFeedAlbumHolder.ratingSeekBar, categoryUserFeedAlbumHolder.ratingItem);
                });

                categoryUserFeedAlbumHolder.likeItem.setOnClickListener(v -> {
                    if (album.getLiked()) {
                        String json = String.format(context.getString(R.string.destroyLikeObject), album.getId(), feeds.get(position).getActivity().getResponse().getObjectType());
                        setLikeDislike(categoryUserFeedAlbumHolder.likeItemCount, categoryUserFeedAlbumHolder.likeItem, json, this.user.getAccessToken(),
                                this.user.getClientId(), null, null, null, album);
                    } else {
                        String json = String.format(context.getString(R.string.likeObject), album.getId(), feeds.get(position).getActivity().getResponse().getObjectType());
                        setLikeDislike(categoryUserFeedAlbumHolder.likeItemCount, categoryUserFeedAlbumHolder.likeItem, json, this.user.getAccessToken(),
                                this.user.getClientId(), null, null, null, album);
                    }
                });
            }

            // Albums always use the general menu.
            categoryUserFeedAlbumHolder.relativeContextMenu.setOnClickListener(v -> {
                showPopupMenu(categoryUserFeedAlbumHolder.relativeContextMenu,
                        categoryUserFeedAlbumHolder.getAdapterPosition(), feeds.get(categoryUserFeedAlbumHolder.getAdapterPosition()).getActivity().getResponse().getId(),
                        "Activity", feeds.get(categoryUserFeedAlbumHolder.getAdapterPosition()).getActivity().getResponse().getSBubble());
            });

        } else if (holder instanceof LoadingViewHolder) {

            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The loading row only switches its progress bar to indeterminate.
            loadingViewHolder.progressBar.setIndeterminate(true);

        } else if (holder instanceof CategoryUserFeedActivityItemHolder) {
            CategoryUserFeedActivityItemHolder categoryUserFeedActivityItemHolder = (CategoryUserFeedActivityItemHolder) holder;
            // Fallback rows bind just the activity response.
            categoryUserFeedActivityItemHolder.bindViews(feeds.get(position).getActivity().getResponse());
        }
    }

    /**
     * Get items count
     *
     * @return item count
     */
    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return feeds == null ? 0 : feeds.size();
    }


    /**
     * Retrieves view type by position
     *
     * @param position current item position
     * @return view type
     */
    @Override
    public int getItemViewType(int position) {
        // Decision order: group title, then show-more, then activity content, then bubble card,
        // then fallback. Titles equal to "Bubblz" become bubble titles and any other title a
        // friends title; show-more text "Show me more" becomes the bubble type and anything else
        // the friends type.
        if (feeds.get(position).getGroupTitle() != null) {
            if (feeds.get(position).getGroupTitle().equals("Bubblz")) {
                return VIEW_TYPE_HOME_TITLE_BUBBLE;
            }
            return VIEW_TYPE_HOME_TITLE_FRIENDS_FEED;
        } else if (feeds.get(position).getShowMore() != null) {
            if (feeds.get(position).getShowMore().equals("Show me more")) {
                return VIEW_TYPE_HOME_SHOW_MORE_BUBBLE;
            }
            return VIEW_TYPE_HOME_SHOW_MORE_FRIENDS_FEED;
        } else if (feeds.get(position).getActivity() != null && feeds.get(position).getActivity().getResponse() != null) {
            if (feeds.get(position) == null) {
                return VIEW_TYPE_LOADING;
            }
            // Within an activity the first non-null content wins in this order: event, note, post,
            // medium, bubble, album, announcement. Example: a response with both a note and a post
            // is shown as a note. With none of them it falls to the activity-item type.
            if (feeds.get(position).getActivity().getResponse().getEvent() != null) {
                return VIEW_TYPE_SHARE_EVENT;
            } else if (feeds.get(position).getActivity().getResponse().getNote() != null) {
                return VIEW_TYPE_USER_FEEDS_NOTE;
            } else if (feeds.get(position).getActivity().getResponse().getPost() != null) {
                return VIEW_TYPE_USER_FEEDS_POST;
            } else if (feeds.get(position).getActivity().getResponse().getMedium() != null) {
                return VIEW_TYPE_USER_FEEDS_MEDIUM;
            } else if (feeds.get(position).getActivity().getResponse().getBubble() != null) {
                return VIEW_TYPE_USER_FEEDS_BUBBLE;
            } else if (feeds.get(position).getActivity().getResponse().getAlbum() != null) {
                return VIEW_TYPE_USER_FEEDS_ALBUM;
            }
            else if (feeds.get(position).getActivity().getResponse().getAnnouncement() != null) {
                return VIEW_TYPE_USER_FEEDS_ANNOUNCEMENT;
            }

            if (feeds.get(position).getActivity().getResponse().getActivityItem() != null) {

            }

            return VIEW_TYPE_USER_FEEDS_ACTIVTY_ITEM;
        } else if (feeds.get(position).getBubble() != null && feeds.get(position).getBubble().getResponse() != null) {
            return VIEW_TYPE_HOME_BUBBLE;
        }
        return VIEW_TYPE_USER_FEEDS_ACTIVTY_ITEM;
    }


    /**
     * Acts only on the post holder created last; other post holders keep their players running.
     */
    public void stopVideos() {
        if (holderFeed != null) {
            holderFeed.stopYoutubePlayers();
        }

    }

    /**
     * Same scope as stopVideos: only the most recently created post holder.
     */
    public void destroyVideos() {
        if (holderFeed != null) {
            holderFeed.destroyYoutubePlayers();
        }

    }

    /**
     * Sets on load more listener that trigged then
     * list is scrolled to the end
     *
     * @param onLoadMoreListener on load more listener
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        // Stored and read later by the scroll listener built in the constructor.
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setBubble(Bubbles bubble) {
        // Affects rows bound after this call and the hide request body chosen in hideActivity.
        this.bubble = bubble;
    }

    /**
     * Meant as teardown: cancels all collected requests and drops the composite, so no request
     * helper should be called afterwards. Holders are walked in the order they were recorded; the
     * holders list itself is kept.
     */
    public void clearTask() {
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
            compositeSubscription = null;
        }

        if (holders.size() > 0) {
            for (ToroAdapter.ViewHolder holder : holders) {
                if (holder instanceof CategoryUserFeedNoteHolder) {
                    CategoryUserFeedNoteHolder categoryUserFeedNoteHolder = (CategoryUserFeedNoteHolder) holder;
                    // Note holders cancel their request before their timers, post holders do the
                    // reverse; both end with nothing pending.
                    categoryUserFeedNoteHolder.cancelRequest();
                    categoryUserFeedNoteHolder.cancelAllTimer();
                } else if (holder instanceof CategoryUserFeedPostHolder) {
                    CategoryUserFeedPostHolder categoryUserFeedPostHolder = (CategoryUserFeedPostHolder) holder;
                    categoryUserFeedPostHolder.cancelAllTimer();
                    categoryUserFeedPostHolder.cancelRequest();
                } else if (holder instanceof CategoryUserFeedMediumHolder) {
                    CategoryUserFeedMediumHolder categoryUserFeedMediumHolder = (CategoryUserFeedMediumHolder) holder;
                    categoryUserFeedMediumHolder.cancelAllTimer();
                }
            }
        }
    }

    /**
     * Example: -10 through -1 show the red icon; 0 and every positive value show the standard
     * rated icon. This is the post-submit icon from the server's user rating, coarser than the
     * seek bar's three colours.
     */
    private void setCorrectRatingIcon(int userRating, ImageView ratingItem) {
        if (userRating >= -10 && userRating <= -1) {
            ratingItem.setImageResource(R.drawable.seek_bar_rating_red);
        } else {
            ratingItem.setImageResource(R.drawable.have_rating);
        }
    }

    /**
     * Start new activity for friend
     *
     * @param finalUser user that will be used as data parameter
     */

    private void startFriendActivity(User finalUser) {
        Intent intent = new Intent(context, FriendActivity.class);
        // The friend travels as Gson JSON under the "user" extra with request code 10; the cast
        // requires the adapter's context to be an Activity.
        intent.putExtra("user", new Gson().toJson(finalUser));
        ((android.app.Activity) context).startActivityForResult(intent, 10);
    }

    private void startOwnProfileActivity(User finalUser) {
    }


    /**
     * Show popup menu for feeds
     *
     * @param imageViewPopupMenu image view which used as anchor for diplaying popup
     * @param position           current item position
     * @param activityId         activity id
     * @param objectType         object type - can be Note, Post or album
     * @param bubble             current bubble
     */

    private void showPopupMenu(RelativeLayout imageViewPopupMenu, int position, long activityId, String objectType, Bubbles bubble) {
        // A bubble with a known kind other than private gets menu_user_feed_hide; a null bubble, a
        // null kind or a private bubble gets menu_user_feed_hide_private.
        PopupMenu popup = new PopupMenu(context, imageViewPopupMenu);
        if (bubble != null && bubble.getKind() != null && !bubble.getKind().equals(context.getString(R.string.bubble_kind_private))) {
            popup.getMenuInflater().inflate(R.menu.menu_user_feed_hide, popup.getMenu());
        } else {
            popup.getMenuInflater().inflate(R.menu.menu_user_feed_hide_private, popup.getMenu());
        }
        // Both menu resources must define hide_bubble, since findItem would return null otherwise
        // and setVisible would throw.
        popup.getMenu().findItem(R.id.hide_bubble).setVisible(true);

        // Every item, including ids not listed, is reported as handled by returning true.
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.hide_post:
                    hideActivity(position, activityId, user.getAccessToken(), user.getClientId());
                    break;
                case R.id.share_post:
                    // Share Post
                    shareActivity(activityId, user.getAccessToken(), user.getClientId());
                    break;
                case R.id.complaint_post:
                    // Complaint Post
                    showAlertDialog(position, objectType, activityId, user.getAccessToken(), user.getClientId());
                    break;
                case R.id.hide_bubble:
                    // Hiding a bubble needs the row's bubble; with none the click does nothing.
                    if (bubble != null) {
                        hideBubble(bubble);
                    }
                    break;
            }
            return true;
        });

        popup.show();
    }

    private void showPopupMenuForOwn(RelativeLayout imageViewPopupMenu, int position, int id, long activityId, Note note, Post post) {
        PopupMenu popup = new PopupMenu(context, imageViewPopupMenu);
        // Own-content menu: hide behaves as in the general menu, edit only closes the menu, and
        // remove deletes the note or post.
        popup.getMenuInflater().inflate(R.menu.menu_user_own_feed, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.hide_post:
                    hideActivity(position, activityId, user.getAccessToken(), user.getClientId());
                    break;
                case R.id.edit_post:
                    break;
                case R.id.remove_post:
                    // Exactly one of note or post is passed by the callers; the note is checked
                    // first, and with neither set remove does nothing.
                    if (note != null) {
                        deleteNote(position, id, user.getAccessToken(), user.getClientId());
                    } else if (post != null) {
                        deletePost(position, id, user.getAccessToken(), user.getClientId());
                    }
                    break;
                default:
                    // Unknown items return false so the menu treats them as not handled.
                    return false;
            }
            return true;
        });
        popup.show();
    }

    private void setOnSeekBarListner(DiscreteSeekBar seekBar, ImageView ratingItem) {
        // Each call replaces the seek bar's listener, so reopening the same row does not stack
        // listeners.
        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Stores the value in the adapter-wide field read by every confirmRating handler.
                currentRatingPosition = value;
                // Live colour bands: -10 to -3 red, -2 to 2 orange, anything else the standard
                // icon. Example: -3 is red, -2 orange, 3 standard.
                if (value >= -10 && value < -2) {
                    ratingItem.setImageResource(R.drawable.seek_bar_rating_red);
                } else if (value >= -2 && value <= 2) {
                    ratingItem.setImageResource(R.drawable.seek_bar_rating_orange);
                } else {
                    ratingItem.setImageResource(R.drawable.have_rating);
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
     * Set hide bubble for user
     * @param bubble bubble with id for hiding
     */

    private void hideBubble(Bubbles bubble) {
        // The toast is shown before the request is sent, so it appears even if hiding later fails.
        Toast.makeText(context, "Bubble will be hided from the user feed!" + bubble.getId(), Toast.LENGTH_LONG).show();
        // The body is the hideBubbleFromFeed format filled with the bubble id and true.
        String json = String.format(context.getString(R.string.hideBubbleFromFeed), bubble.getId(), true);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
        Single<Response<HideBubbleResponse>> hideBubbleCall = client.hideBubble(user.getAccessToken(), user.getClientId(), requestBody);
        Log.d("HIDE_BUBBLE", json);

        Subscription subscription = hideBubbleCall
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(hideBubbleCallResponseResponse -> {
                    System.out.println(hideBubbleCallResponseResponse.message() + "\n" +
                            hideBubbleCallResponseResponse.raw() + "\n" +
                            hideBubbleCallResponseResponse.headers() + "\n");

                    // Shared reply pattern: a successful reply without errors is checked for its
                    // status flag; a body carrying errors shows the first error's message; a
                    // failed HTTP reply with no body shows nothing.
                    if (hideBubbleCallResponseResponse.isSuccessful() && hideBubbleCallResponseResponse.body() != null &&
                            hideBubbleCallResponseResponse.body().getErrors() == null) {

                        if (hideBubbleCallResponseResponse.body().getData().getHideBubbleFromFeed().getStatus()) {
                            Log.d(TAG, "Bubble " + bubble.getId() + "hided successfully!");
                            // A successful hide reloads the whole screen through the fragment
                            // instead of removing rows, since several rows may come from that
                            // bubble; homeFragment must be set on this path.
                            homeFragment.refreshScreen();
                        } else {
                            Snackbar.make(mainDashboardLayout,
                                    context.getString(R.string.hide_bubble_error),
                                    Snackbar.LENGTH_LONG).show();
                        }

                    } else if (hideBubbleCallResponseResponse.body() != null
                            && hideBubbleCallResponseResponse.body().getErrors() != null &&
                            hideBubbleCallResponseResponse.body().getErrors().size() > 0) {

                        System.out.println(hideBubbleCallResponseResponse.body().getErrors().get(0).getMessage());

                        Snackbar.make(mainDashboardLayout, hideBubbleCallResponseResponse.body().getErrors().get(0).getMessage(),
                                Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    // Only connection and timeout failures reach the user as a snackbar; other
                    // exceptions are just printed.
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Set hide activity
     *
     * @param position   item position that will be hided
     * @param activityId activity id
     */
    public void hideActivity(int position, long activityId, String accessToken, String client) {
        String json;
        // The body names the feed the activity is hidden from: the friends feed when no bubble is
        // set, the bubble feed otherwise.
        if (bubble == null) {
            json = String.format(context.getString(R.string.hideActivity), activityId, context.getString(R.string.hide_activity_friends_feed));
        } else {
            json = String.format(context.getString(R.string.hideActivity), activityId, context.getString(R.string.hide_activity_bubble_feed));
        }
        Log.d(TAG, json);


        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);

        hideActivitySubscription = this.client.hideActivity(accessToken, client, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(hideActivityCallResponseResponse -> {
                    System.out.println(hideActivityCallResponseResponse.message() + "\n" +
                            hideActivityCallResponseResponse.raw() + "\n" + hideActivityCallResponseResponse.headers() + "\n");

                    Log.d(TAG, new Gson().toJson(hideActivityCallResponseResponse.body()));
                    if (hideActivityCallResponseResponse.isSuccessful() && hideActivityCallResponseResponse.body() != null &&
                            hideActivityCallResponseResponse.body().getErrors() == null) {

                        if (hideActivityCallResponseResponse.body().getData().getHideActivity().getStatus()) {
                            // Removes the row at the position captured when the menu opened; if
                            // rows above it were removed while the request was pending, a
                            // different row would go.
                            feeds.remove(position);
                            this.notifyItemRemoved(position);
                            // Rebinds from the removed index onward so the rows that moved up get
                            // handlers with their new positions. Example: in a 10-row list
                            // removing row 3 leaves 9 rows and calls notifyItemRangeChanged(3, 9).
                            this.notifyItemRangeChanged(position, this.feeds.size());
                        } else {
                            Snackbar.make(mainDashboardLayout,
                                    context.getString(R.string.hide_activity_error),
                                    Snackbar.LENGTH_LONG).show();
                        }

                    } else if (hideActivityCallResponseResponse.body() != null
                            && hideActivityCallResponseResponse.body().getErrors() != null &&
                            hideActivityCallResponseResponse.body().getErrors().size() > 0) {

                        System.out.println(hideActivityCallResponseResponse.body().getErrors().get(0).getMessage());

                        Snackbar.make(mainDashboardLayout, hideActivityCallResponseResponse.body().getErrors().get(0).getMessage(),
                                Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(hideActivitySubscription);
    }

    /**
     * Share activity
     *
     * @param activityId activity id
     */
    private void shareActivity(long activityId, String accessToken, String client) {
        // Sharing takes only the activity id; the list is not changed.
        String json = String.format(context.getString(R.string.shareActivity), activityId);
        Log.d(TAG, json);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);

        Subscription subscription = this.client.shareActivity(accessToken, client, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(shareActivityCallResponseResponse -> {
                    System.out.println(shareActivityCallResponseResponse.message() + "\n" +
                            shareActivityCallResponseResponse.raw() + "\n" + shareActivityCallResponseResponse.headers() + "\n");

                    Log.d(TAG, new Gson().toJson(shareActivityCallResponseResponse.body()));
                    if (shareActivityCallResponseResponse.isSuccessful() && shareActivityCallResponseResponse.body() != null &&
                            shareActivityCallResponseResponse.body().getErrors() == null) {

                        if (shareActivityCallResponseResponse.body().getData().getShareActivity().getStatus()) {
                            Snackbar.make(mainDashboardLayout,
                                    context.getString(R.string.shared_successfully),
                                    Snackbar.LENGTH_LONG).show();
                        } else {
                            // A false status reuses the hide-activity error text.
                            Snackbar.make(mainDashboardLayout,
                                    context.getString(R.string.hide_activity_error),
                                    Snackbar.LENGTH_LONG).show();
                        }

                    } else if (shareActivityCallResponseResponse.body() != null
                            && shareActivityCallResponseResponse.body().getErrors() != null &&
                            shareActivityCallResponseResponse.body().getErrors().size() > 0) {

                        System.out.println(shareActivityCallResponseResponse.body().getErrors().get(0).getMessage());

                        Snackbar.make(mainDashboardLayout, shareActivityCallResponseResponse.body().getErrors().get(0).getMessage(),
                                Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Delete note from feed
     *
     * @param position current item position
     * @param objectId
     */
    private void deleteNote(int position, int objectId, String accessToken, String client) {
        String json = String.format(context.getString(R.string.deleteNote), objectId);
        Log.d(TAG, json);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);

        Subscription subscription = this.client.destroyNote(accessToken, client, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(destroyNoteResponseResponse -> {
                    System.out.println(destroyNoteResponseResponse.message() + "\n" +
                            destroyNoteResponseResponse.raw() + "\n" + destroyNoteResponseResponse.headers() + "\n");

                    Log.d(TAG, new Gson().toJson(destroyNoteResponseResponse.body()));
                    if (destroyNoteResponseResponse.isSuccessful() && destroyNoteResponseResponse.body() != null &&
                            destroyNoteResponseResponse.body().getErrors() == null) {

                        if (destroyNoteResponseResponse.body().getData().getDestroyNote().getStatus()) {
                            // Same removal as hideActivity: the note's row at its bind position
                            // goes after the server confirms.
                            feeds.remove(position);
                            this.notifyItemRemoved(position);
                            this.notifyItemRangeChanged(position, this.feeds.size());
                        } else {
                            Snackbar.make(mainDashboardLayout,
                                    context.getString(R.string.delete_note_error),
                                    Snackbar.LENGTH_LONG).show();
                        }

                    } else if (destroyNoteResponseResponse.body() != null
                            && destroyNoteResponseResponse.body().getErrors() != null &&
                            destroyNoteResponseResponse.body().getErrors().size() > 0) {

                        System.out.println(destroyNoteResponseResponse.body().getErrors().get(0).getMessage());

                        Snackbar.make(mainDashboardLayout, destroyNoteResponseResponse.body().getErrors().get(0).getMessage(),
                                Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Delete post from feed
     *
     * @param position current item position
     * @param client
     */
    private void deletePost(int position, int objectId, String accessToken, String client) {

        String json = String.format(context.getString(R.string.deleteBlogPost), objectId);
        Log.d(TAG, json);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);

        // The post deletion is kept in deleteNoteSubscription and in the composite; the row
        // removal mirrors deleteNote.
        deleteNoteSubscription = this.client.destroyBlogPost(accessToken, client, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(destroyPostResponseResponse -> {
                    System.out.println(destroyPostResponseResponse.message() + "\n" +
                            destroyPostResponseResponse.raw() + "\n" + destroyPostResponseResponse.headers() + "\n");

                    Log.d(TAG, new Gson().toJson(destroyPostResponseResponse.body()));
                    if (destroyPostResponseResponse.isSuccessful() && destroyPostResponseResponse.body() != null &&
                            destroyPostResponseResponse.body().getErrors() == null) {

                        if (destroyPostResponseResponse.body().getData().getDestroyBlogPost().getStatus()) {
                            feeds.remove(position);
                            this.notifyItemRemoved(position);
                            this.notifyItemRangeChanged(position, this.feeds.size());
                        } else {
                            Snackbar.make(mainDashboardLayout,
                                    context.getString(R.string.delete_post_error),
                                    Snackbar.LENGTH_LONG).show();
                        }

                    } else if (destroyPostResponseResponse.body() != null
                            && destroyPostResponseResponse.body().getErrors() != null &&
                            destroyPostResponseResponse.body().getErrors().size() > 0) {

                        System.out.println(destroyPostResponseResponse.body().getErrors().get(0).getMessage());

                        Snackbar.make(mainDashboardLayout, destroyPostResponseResponse.body().getErrors().get(0).getMessage(),
                                Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(deleteNoteSubscription);

    }


    /**
     * Set like for object
     *
     * @param likesCountView text view for like count
     * @param likeItem       item that clicked
     * @param json           json string
     * @param note           note object
     * @param medium         medium object
     * @param post           post object
     * @param album          album object
     */
    private void setLikeDislike(TextView likesCountView, ImageView likeItem, String json, String accessToken, String client,
                                final Note note, Medium medium, Post post, Album album) {

        // The body comes from the caller, so this method serves both like and unlike. Only one of
        // note, medium, post or album is expected non-null.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
        System.out.println(json);

        likeDislikeSubscription = this.client.likeDislike(accessToken, client, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(likeResponseResponse -> {
                    System.out.println(likeResponseResponse.message() + "\n" +
                            likeResponseResponse.raw() + "\n" + likeResponseResponse.headers() + "\n");

                    Log.d(TAG, new Gson().toJson(likeResponseResponse.body()));
                    if (likeResponseResponse.isSuccessful() && likeResponseResponse.body() != null &&
                            likeResponseResponse.body().getErrors() == null) {

                        // The server answers with either createLike or destroyLike; the first
                        // non-null one supplies the count and liked flag, and the icon follows
                        // that liked flag, not which request was sent.
                        LikeResponse.CreateLike createLikeObject = likeResponseResponse.body().getData().getCreateLike();
                        LikeResponse.DestroyLike destroyLikeObject = likeResponseResponse.body().getData().getDestroyLike();
                        if (createLikeObject != null) {
                            // Count is written with the default locale; the same count and flag
                            // are copied into the passed model so the next click chooses the right
                            // request body.
                            likesCountView.setText(String.format(Locale.getDefault(), "%d", createLikeObject.getLike().getLikesCount()));
                            if (createLikeObject.getLike().getLiked()) {
                                likeItem.setImageResource(R.drawable.like_icon_click);
                                if (note != null) {
                                    note.setLiked(createLikeObject.getLike().getLiked());
                                    note.setLikesCount(createLikeObject.getLike().getLikesCount());
                                }
                                if (medium != null) {
                                    medium.setLiked(createLikeObject.getLike().getLiked());
                                    medium.setLikesCount(createLikeObject.getLike().getLikesCount());
                                }
                                if (post != null) {
                                    post.setLiked(createLikeObject.getLike().getLiked());
                                    post.setLikesCount(createLikeObject.getLike().getLikesCount());
                                }
                                if (album != null) {
                                    album.setLiked(createLikeObject.getLike().getLiked());
                                    album.setLikesCount(createLikeObject.getLike().getLikesCount());
                                }
                            } else {
                                likeItem.setImageResource(R.drawable.like_icon);
                                if (note != null) {
                                    note.setLiked(createLikeObject.getLike().getLiked());
                                    note.setLikesCount(createLikeObject.getLike().getLikesCount());
                                }
                                if (medium != null) {
                                    medium.setLiked(createLikeObject.getLike().getLiked());
                                    medium.setLikesCount(createLikeObject.getLike().getLikesCount());
                                }
                                if (post != null) {
                                    post.setLiked(createLikeObject.getLike().getLiked());
                                    post.setLikesCount(createLikeObject.getLike().getLikesCount());
                                }
                                if (album != null) {
                                    album.setLiked(createLikeObject.getLike().getLiked());
                                    album.setLikesCount(createLikeObject.getLike().getLikesCount());
                                }
                            }
                        } else if (destroyLikeObject != null) {
                            likesCountView.setText(String.format(Locale.getDefault(), "%d", destroyLikeObject.getLike().getLikesCount()));
                            if (destroyLikeObject.getLike().getLiked()) {
                                likeItem.setImageResource(R.drawable.like_icon_click);
                                if (note != null) {
                                    note.setLiked(destroyLikeObject.getLike().getLiked());
                                    note.setLikesCount(destroyLikeObject.getLike().getLikesCount());
                                }
                                if (medium != null) {
                                    medium.setLiked(destroyLikeObject.getLike().getLiked());
                                    medium.setLikesCount(destroyLikeObject.getLike().getLikesCount());
                                }
                                if (post != null) {
                                    post.setLiked(destroyLikeObject.getLike().getLiked());
                                    post.setLikesCount(destroyLikeObject.getLike().getLikesCount());
                                }
                                if (album != null) {
                                    album.setLiked(destroyLikeObject.getLike().getLiked());
                                    album.setLikesCount(destroyLikeObject.getLike().getLikesCount());
                                }
                            } else {
                                likeItem.setImageResource(R.drawable.like_icon);
                                if (note != null) {
                                    note.setLiked(destroyLikeObject.getLike().getLiked());
                                    note.setLikesCount(destroyLikeObject.getLike().getLikesCount());
                                }
                                if (medium != null) {
                                    medium.setLiked(destroyLikeObject.getLike().getLiked());
                                    medium.setLikesCount(destroyLikeObject.getLike().getLikesCount());
                                }
                                if (post != null) {
                                    post.setLiked(destroyLikeObject.getLike().getLiked());
                                    post.setLikesCount(destroyLikeObject.getLike().getLikesCount());
                                }
                                if (album != null) {
                                    album.setLiked(destroyLikeObject.getLike().getLiked());
                                    album.setLikesCount(destroyLikeObject.getLike().getLikesCount());
                                }
                            }
                        }
                    } else if (likeResponseResponse.body() != null
                            && likeResponseResponse.body().getErrors() != null &&
                            likeResponseResponse.body().getErrors().size() > 0) {

                        System.out.println(likeResponseResponse.body().getErrors().get(0).getMessage());
                    }
                    // The like view is re-enabled on every outcome, including error bodies and
                    // thrown failures.
                    likeItem.setEnabled(true);
                }, throwable -> {
                    likeItem.setEnabled(true);
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(likeDislikeSubscription);

    }

    /**
     * Shows alert dialog for delete or leave bubble.
     *
     * @param bubbleId   bubble id
     * @param title      title
     * @param message    message
     * @param okMessage  message
     * @param isDelete   bolean - true if delete, and false if leave
     */
    private void showAlertDialog(int position, int bubbleId, String authToken, String client, String title,
                                 String message, String okMessage, boolean isDelete) {

        // Confirmation dialog for deleting or leaving a bubble; isDelete chooses both the OK label
        // and the action run on OK.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root because the dialog builder supplies the parent.
        View alertView = inflater.inflate(R.layout.custom_alert_dialog_bubble, null);
        alertDialogBuilder.setView(alertView);

        TextView alertBubbleName = alertView.findViewById(R.id.alertBubbleTitle);
        TextView alertBubbleMessage = alertView.findViewById(R.id.alertBubbleMessage);
        Button cancelButton = alertView.findViewById(R.id.cancelDeleteLeaveBubble);
        Button okButton = alertView.findViewById(R.id.doDeleteLeaveBubble);

        alertBubbleName.setText(title);
        alertBubbleMessage.setText(message);

        if (isDelete) {
            okButton.setText(context.getString(R.string.bubble_delete));
        } else {
            okButton.setText(context.getString(R.string.bubble_leave));
        }
        // This local dialog hides the dialog field, so the complaint dialog stored there is
        // unaffected.
        AlertDialog dialog = alertDialogBuilder.create();

        cancelButton.setOnClickListener(v -> dialog.dismiss());
        // OK starts the request and closes the dialog at once; the outcome appears later as a list
        // change or a snackbar.
        okButton.setOnClickListener(v -> {
            if (isDelete) {
                deleteBubble(position, bubbleId, authToken, client);
            } else {
                leaveBubble(position, bubbleId, authToken, client);
            }
            dialog.dismiss();
        });
        dialog.setCancelable(true);
        dialog.show();
    }


    /**
     * Delete bubble.
     *
     * @param position  current item position
     * @param bubbleId  bubble id
     * @param authToken auth token
     * @param client    client id
     */
    private void deleteBubble(int position, int bubbleId, String authToken, String client) {
        String json = String.format(context.getString(R.string.deleteBubble), bubbleId);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
        Subscription subscription = this.client.deleteBubble(authToken, client, requestBody).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleteBubbleResponse -> {
                    System.out.println(deleteBubbleResponse.message() + "\n" + deleteBubbleResponse.raw() + "\n" +
                            deleteBubbleResponse.headers() + "\n");

                    Log.d("TAG", new Gson().toJson(deleteBubbleResponse.body()));

                    if (deleteBubbleResponse.isSuccessful() && deleteBubbleResponse.body() != null &&
                            deleteBubbleResponse.body().getErrors() == null) {
                        // On a true status the bubble row at the bind position is removed and
                        // later rows rebound.
                        if (deleteBubbleResponse.body().getData().getDestroyBubble().getStatus()) {
                            feeds.remove(position);
                            this.notifyItemRemoved(position);
                            this.notifyItemRangeChanged(position, this.feeds.size());
                        } else {
                            Snackbar.make(mainDashboardLayout,
                                    context.getString(R.string.bubble_error_delete_bubble),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    } else if (deleteBubbleResponse.body() != null && deleteBubbleResponse.body().getErrors() != null &&
                            deleteBubbleResponse.body().getErrors().size() > 0) {
                        System.out.println(deleteBubbleResponse.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainDashboardLayout, deleteBubbleResponse.body().getErrors().get(0).getMessage(),
                                Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Leave bubble.
     *
     * @param position  current item position
     * @param bubbleId  bubble id
     * @param authToken auth token
     * @param client    client id
     */
    private void leaveBubble(int position, int bubbleId, String authToken, String client) {
        String json = String.format(context.getString(R.string.leaveBubble), bubbleId);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
        Subscription subscription = this.client.leaveBubble(authToken, client, requestBody).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(disjoinMeResponse -> {
                    System.out.println(disjoinMeResponse.message() + "\n" + disjoinMeResponse.raw() + "\n" +
                            disjoinMeResponse.headers() + "\n");

                    Log.d("TAG", new Gson().toJson(disjoinMeResponse.body()));

                    if (disjoinMeResponse.isSuccessful() && disjoinMeResponse.body() != null &&
                            disjoinMeResponse.body().getErrors() == null) {
                        // Success is judged by a returned bubble rather than a status flag; the
                        // returned bubble replaces the row's response and the row rebinds, so its
                        // role and buttons follow the server's reply. The row at that position
                        // must still be a bubble row.
                        if (disjoinMeResponse.body().getData().getDisjoinMeFromBubble().getBubble() != null) {
                            Snackbar.make(mainDashboardLayout,
                                    context.getString(R.string.bubble_error_leave_bubble_success,
                                            disjoinMeResponse.body().getData().getDisjoinMeFromBubble().getBubble().getName()),
                                    Snackbar.LENGTH_LONG).show();
                            feeds.get(position).getBubble().setResponse(disjoinMeResponse.body().getData().getDisjoinMeFromBubble().getBubble());
                            this.notifyItemChanged(position);
                        }
                    } else if (disjoinMeResponse.body() != null && disjoinMeResponse.body().getErrors() != null &&
                            disjoinMeResponse.body().getErrors().size() > 0) {
                        System.out.println(disjoinMeResponse.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainDashboardLayout, disjoinMeResponse.body().getErrors().get(0).getMessage(),
                                Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);
    }


    /**
     * Set like for object
     *
     * @param likesCountView text view for like count
     * @param likeItem       item that clicked
     * @param json           json string
     */
    private void setLikeDislike(TextView likesCountView, ImageView likeItem, String json, String accessToken, String client,
                                Bubbles bubble) {
        // Bubble variant of the like call: the reply is read the same way, but only the liked flag
        // is copied back into the bubble; the count appears only in the view.
        Log.d("TAG", json);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);

        Subscription subscription = this.client.likeDislike(accessToken, client, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(likeResponseResponse -> {
                    System.out.println(likeResponseResponse.message() + "\n" +
                            likeResponseResponse.raw() + "\n" + likeResponseResponse.headers() + "\n");
                    Log.d("TAG", new Gson().toJson(likeResponseResponse.body()));
                    if (likeResponseResponse.isSuccessful() && likeResponseResponse.body() != null &&
                            likeResponseResponse.body().getErrors() == null) {
                        LikeResponse.CreateLike createLikeObject = likeResponseResponse.body().getData().getCreateLike();
                        LikeResponse.DestroyLike destroyLikeObject = likeResponseResponse.body().getData().getDestroyLike();
                        if (createLikeObject != null) {
                            if (createLikeObject.getLike().getLiked()) {
                                likeItem.setImageResource(R.drawable.like_icon_click);
                                bubble.setLiked(createLikeObject.getLike().getLiked());
                                // Integer.toString is used here, so the count is written without
                                // locale formatting.
                                likesCountView.setText(Integer.toString(createLikeObject.getLike().getLikesCount()));
                            } else {
                                bubble.setLiked(createLikeObject.getLike().getLiked());
                                likeItem.setImageResource(R.drawable.like_icon);
                                likesCountView.setText(Integer.toString(createLikeObject.getLike().getLikesCount()));
                            }
                        } else if (destroyLikeObject != null) {
                            if (destroyLikeObject.getLike().getLiked()) {
                                bubble.setLiked(destroyLikeObject.getLike().getLiked());
                                likeItem.setImageResource(R.drawable.like_icon_click);
                                likesCountView.setText(Integer.toString(destroyLikeObject.getLike().getLikesCount()));
                            } else {
                                bubble.setLiked(destroyLikeObject.getLike().getLiked());
                                likeItem.setImageResource(R.drawable.like_icon);
                                likesCountView.setText(Integer.toString(destroyLikeObject.getLike().getLikesCount()));
                            }
                        }
                    } else if (likeResponseResponse.body() != null
                            && likeResponseResponse.body().getErrors() != null &&
                            likeResponseResponse.body().getErrors().size() > 0) {

                        System.out.println(likeResponseResponse.body().getErrors().get(0).getMessage());
                    }
                    likeItem.setEnabled(true);
                }, throwable -> {
                    likeItem.setEnabled(true);
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Public so other code can join a bubble. The reply's bubble is written into the HomeModel
     * passed in, not looked up by position, and only the index given is rebound.
     */
    public void joinMeToBubble(String authToken, String clientId, int bubbleId, HomeModel feed, int position) {
        String json = String.format(context.getString(R.string.joinMeToBubble), bubbleId);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
        Subscription subscription = client.joinMeToBubble(authToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(joinMeResponseResponse -> {
                    System.out.println(joinMeResponseResponse.message() + "\n" +
                            joinMeResponseResponse.raw() + "\n" + joinMeResponseResponse.headers() + "\n");

                    Log.d("TAG", new Gson().toJson(joinMeResponseResponse.body()));

                    if (joinMeResponseResponse.isSuccessful() && joinMeResponseResponse.body() != null &&
                            joinMeResponseResponse.body().getErrors() == null) {
                        // A missing bubble in a successful reply leaves the row unchanged and
                        // shows nothing.
                        Bubbles bubbleResponse = joinMeResponseResponse.body().getData().getJoinMeToBubble().getBubble();
                        if (bubbleResponse != null) {
                            feed.getBubble().setResponse(bubbleResponse);
                            this.notifyItemChanged(position);
                        }
                    } else if (joinMeResponseResponse.body() != null
                            && joinMeResponseResponse.body().getErrors() != null &&
                            joinMeResponseResponse.body().getErrors().size() > 0) {

                        System.out.println(joinMeResponseResponse.body().getErrors().get(0).getMessage());

                        Snackbar.make(mainDashboardLayout, joinMeResponseResponse.body().getErrors().get(0).getMessage(),
                                Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Mute bubble.
     *
     * @param position  current item position
     * @param bubbleId  bubble id
     * @param authToken auth token
     * @param client    client id
     */
    private void muteBubble(int position, int bubbleId, String authToken, String client, boolean mute) {
        // The body carries the bubble id and the requested mute flag.
        String json = String.format(context.getString(R.string.muteBubble), bubbleId, mute);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
        // The returned subscription is neither stored nor added to the composite, so clearTask
        // does not cancel this request.
        this.client.muteBubble(authToken, client, requestBody).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" +
                            response.headers() + "\n");

                    Log.d("TAG", new Gson().toJson(response.body()));

                    if (response.isSuccessful() && response.body() != null &&
                            response.body().getErrors() == null) {
                        if (response.body().getData().getMuteBubble().getStatus()) {
                            // On a true status the local flag is flipped rather than set from the
                            // mute argument, then the row is rebound so its icon matches. Example:
                            // a muted row sends mute=false and, on success, isMute becomes false.
                            if (feeds.get(position).getBubble().getResponse().isMute()) {
                                feeds.get(position).getBubble().getResponse().setMute(false);
                            } else {
                                feeds.get(position).getBubble().getResponse().setMute(true);
                            }
                            this.notifyItemChanged(position);
                        } else {
                            // A false status shows the delete-bubble error text.
                            Snackbar.make(mainDashboardLayout,
                                    context.getString(R.string.bubble_error_delete_bubble),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null &&
                            response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainDashboardLayout, response.body().getErrors().get(0).getMessage(),
                                Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Set item rating
     *
     * @param json         send json object
     * @param ratingItem   rating item view
     * @param ratingCount  rating count
     * @param note         note object
     * @param post         post object
     * @param medium       medium object
     * @param album        album object
     */
    private void setItemRating(String json, ImageView ratingItem, TextView ratingCount, String authToken,
                               String client, final Note note, final Post post,
                               final Medium medium, final Album album) {

        // The body comes from the caller's ratingObject format; the passed model receives both the
        // overall rating and the user's own rating.
        System.out.println(json);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);

        ratingSubscription = this.client.rateObject(authToken, client, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(userRatingResponse -> {
                    System.out.println(userRatingResponse.message() + "\n" +
                            userRatingResponse.raw() + "\n" + userRatingResponse.headers() + "\n");

                    Log.d(TAG, new Gson().toJson(userRatingResponse.body()));

                    if (userRatingResponse.isSuccessful() && userRatingResponse.body() != null &&
                            userRatingResponse.body().getErrors() == null) {

                        Rating rating = userRatingResponse.body().getData().getRateObject().getRating();

                        if (rating != null) {
                            // The icon follows the user's own rating from the reply, while the
                            // text shows the overall rating to one decimal in the default locale.
                            // Example: 3.46 shows as 3.5 in English and 3,5 in German.
                            setCorrectRatingIcon(rating.getUserRating(), ratingItem);
                            ratingCount.setText(String.format(Locale.getDefault(), "%.1f", rating.getRating()));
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
                    } else if (userRatingResponse.body() != null
                            && userRatingResponse.body().getErrors() != null &&
                            userRatingResponse.body().getErrors().size() > 0) {

                        System.out.println(userRatingResponse.body().getErrors().get(0).getMessage());

                        Snackbar.make(mainDashboardLayout, userRatingResponse.body().getErrors().get(0).getMessage(),
                                Snackbar.LENGTH_LONG).show();
                    }

                    // The rating view is re-enabled on every reply and on failure.
                    ratingItem.setEnabled(true);
                }, throwable -> {
                    ratingItem.setEnabled(true);
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });

        compositeSubscription.add(ratingSubscription);
    }

    /**
     * Send complaint for activity
     *
     * @param objectType activity objectType
     * @param objectId   activity id
     */

    private void complaintPost(int position, String objectType, long objectId, String reasonForComplaint, String accessToken, String client) {
        // The body is the createComplaint format filled with object type, object id and the chosen
        // reason.
        String json = String.format(context.getString(R.string.createComplaint), objectType, objectId,
                reasonForComplaint);
        Log.d(TAG, json);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);

        Subscription subscription = this.client.createComplaint(accessToken, client, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(complaintResponseResponse -> {
                    System.out.println(complaintResponseResponse.message() + "\n" +
                            complaintResponseResponse.raw() + "\n" + complaintResponseResponse.headers() + "\n");

                    Log.d(TAG, new Gson().toJson(complaintResponseResponse.body()));
                    if (complaintResponseResponse.isSuccessful() && complaintResponseResponse.body() != null &&
                            complaintResponseResponse.body().getErrors() == null) {

                        if (complaintResponseResponse.body().getData().getCreateComplaint().getStatus()) {
                            // After a successful complaint the reason is cleared and the reported
                            // row removed, so the next dialog starts without one.
                            this.reasonForComplaint = null;
                            feeds.remove(position);
                            this.notifyItemRemoved(position);
                            this.notifyItemRangeChanged(position, this.feeds.size());
                        } else {
                            Snackbar.make(mainDashboardLayout,
                                    context.getString(R.string.hide_activity_error),
                                    Snackbar.LENGTH_LONG).show();
                        }

                    } else if (complaintResponseResponse.body() != null
                            && complaintResponseResponse.body().getErrors() != null &&
                            complaintResponseResponse.body().getErrors().size() > 0) {

                        System.out.println(complaintResponseResponse.body().getErrors().get(0).getMessage());

                        Snackbar.make(mainDashboardLayout, complaintResponseResponse.body().getErrors().get(0).getMessage(),
                                Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);

    }

    private void showAlertDialog(int position, String objectName, long objectId, String accessToken, String client) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Complaint dialog: a spinner of reasons from R.array.reason_complain plus cancel and send
        // buttons.
        View alertView = inflater.inflate(R.layout.custom_alert_dialog_complain_post, null);
        alertDialogBuilder.setView(alertView);

        Button cancelButton = alertView.findViewById(R.id.cancelComplaintPost);
        Button okButton = alertView.findViewById(R.id.complaintPost);
        Spinner spinner = alertView.findViewById(R.id.spinnerReason);

        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(context,
                new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.reason_complain))));
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Only entries after the first are taken; selecting the first entry, which the
                // spinner reports when shown, leaves the stored reason unchanged. A reason picked
                // in an earlier dialog that was cancelled is still stored.
                String string = (String) parent.getItemAtPosition(pos);

                if (pos > 0) {
                    reasonForComplaint = string;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Kept in the dialog field so the button handlers can dismiss it.
        dialog = alertDialogBuilder.create();

        cancelButton.setOnClickListener(v -> dialog.dismiss());
        okButton.setOnClickListener(v -> {
            // Sending requires a non-empty reason; otherwise a snackbar asks for one and the
            // dialog stays open.
            if (reasonForComplaint != null && !reasonForComplaint.isEmpty()) {
                complaintPost(position, objectName, objectId, reasonForComplaint, accessToken, client);
                dialog.dismiss();
            } else {
                Snackbar.make(mainDashboardLayout, context.getString(R.string.complaint_choose_the_reason),
                        Snackbar.LENGTH_LONG).show();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Loading view holder class
     */
    private static class LoadingViewHolder extends ToroAdapter.ViewHolder {
        /**
         * Spinner shown on the loading row, found by the onLoadMoreProgressBar id in
         * loading_item_layout.
         */
        final ProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.onLoadMoreProgressBar);
        }

        /**
         * Empty overrides of the Toro holder callbacks: the loading row has no media and takes no
         * data from bind.
         */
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
}
