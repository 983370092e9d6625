/*
 * Drives one bubble's screen as a single RecyclerView list: rows 0 and 1 are fixed header and tabs
 * rows, and the rows below them are filled page by page by the network request of the checked tab.
 * On resume or refresh it first fetches the bubble itself, and it starts the checked tab only when
 * the current user holds a role in that bubble. Each tab request appends rows to the shared
 * feedsArray, notifies FriendsActivityAdapter of the changed positions and keeps a cursor for the
 * next page. Choosing another tab cancels the tab requests still running and trims the list back
 * to the header and tabs. Clicks open a detail or photo fragment in place of this one, and results
 * from the post editor insert or update rows just below the tabs.
 */
package com.ralvabex.mybubblz.fragment.bubbles;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.NewPostActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.dashboard.FeedsDashboardAdapter;
import com.ralvabex.mybubblz.adapters.recycler.friends.FriendsActivityAdapter;
import com.ralvabex.mybubblz.event.EventHidePost;
import com.ralvabex.mybubblz.fragment.dashboard.FeedDetailFragment;
import com.ralvabex.mybubblz.fragment.photo.PhotoListFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Album;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.Note;
import com.ralvabex.mybubblz.models.Post;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.bubble.GetBubbleFeedResponse;
import com.ralvabex.mybubblz.models.bubble.GetBubbleAlbumsResponse;
import com.ralvabex.mybubblz.models.dashboard.gallery.GetBubbleMediaResponse;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.asymetric.SavedPlayback;
import com.ralvabex.mybubblz.utils.video.VideoUtil;

import im.ene.toro.PlaybackState;
import im.ene.toro.Toro;
import im.ene.toro.ToroPlayer;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Shows a bubble's page: its header and tabs, then the bubble's feed, gallery albums, videos or members.
 * BubbleActivity shows it under the tag "BubbleDetailID"; the bubble comes as JSON in the argument "bubble".
 */
public class BubbleFragment extends Fragment implements View.OnClickListener, FriendsActivityAdapter.FriendsActivityDelegate {

    private static final String TAG = BubbleFragment.class.getSimpleName();

    /**
     * Bundle keys for playback state: onSaveInstanceState writes both, and onViewStateRestored
     * reads back only the list of states and feeds it into the adapter.
     */
    private static final String ARGS_PLAYBACK_LATEST = "toro:fb:timeline:playback:latest";
    private static final String ARGS_PLAYBACK_STATES = "toro:fb:timeline:playback:states";

    /**
     * Same request code as FriendsActivityAdapter uses, so the post editor is started with one
     * code whether the fragment's button or the adapter launches it.
     */
    public static final int createNewPostRequest = FriendsActivityAdapter.createNewPostRequest;

    private View rootView;
    private RestInterface client;
    // position 0 is the bubble's header, position 1 its tabs, then the items of the checked tab
    private ArrayList<Edge<Activity>> feedsArray = new ArrayList<>();
    /**
     * These three lists only count the items each tab has loaded, so the right empty text can be
     * shown; the visible rows themselves live in feedsArray.
     */
    private ArrayList<Edge<Album>> albumList = new ArrayList<>();
    private ArrayList<Edge<Medium>> videoList = new ArrayList<>();
    private ArrayList<Edge<User>> memberList = new ArrayList<>();

    private Context context;

    private SwipeRefreshLayout userPostSwipeToRefresh;
    private RecyclerView userPostRecyclerView;

    private FriendsActivityAdapter feedsUserAdapter;

    /**
     * Holds the bubble info, hidden-count, join and leave requests so onDestroy can cancel them
     * together; tab requests are kept in their own fields so a tab switch can cancel just those.
     */
    private CompositeSubscription compositeSubscription;
    private LinearLayout lockUserFeedLayout;

    private User currentUser;

    private TextView noFeedsTitle, bubbleDeleted;

    private ProgressBar loadFeedsProgressBar;

    private LinearLayout mainBubbleLayout;
    /**
     * Each cursor is the cursor of the last edge of the latest page loaded for that tab; an empty
     * cursor makes the next request fetch the first page.
     */
    private String loadAfterCursorFeed = "", loadAfterCursorAlbum = "", loadAfterCursorVideo = "", loadAfterCursorMembers = "";

    /**
     * Set in onDestroyView so that the onResume after the view is rebuilt from the back stack
     * skips reloading; onResume clears it again.
     */
    private boolean isRestore = false;
    /**
     * When true, the next successful bubble response wipes feedsArray and rebuilds the header and
     * tabs rows before loading the tab, so no rows from before the refresh survive.
     */
    private boolean needToUpdateBubbleInfo = false;
    /**
     * Marks that the next tab response is the first page after a reset: it clears that tab's count
     * list and renews the adapter's nested listener once, then drops back to false.
     */
    private boolean isSwipe = false;

    /**
     * Page size sent with every tab request, and also the minimum row count (header and tabs
     * included) before load-more asks for another page.
     */
    private static final int maxLoadFeedSize = 20;

    public FloatingActionButton addNewPost;
    /**
     * Holds the R.id of the checked tab's radio button; initCheckedTab treats any value other than
     * gallery, video or members as the feed tab.
     */
    public int currentCheckedTabs = R.id.radioButtonFeeds;

    /**
     * One subscription per tab. RxJava marks a subscription unsubscribed once it has finished, so
     * a field that is non-null and not unsubscribed means that tab's request is still running.
     */
    private Subscription bubbleFeedSubscription;
    private Subscription bubbleGallerySubscription;
    private Subscription bubbleVideoSubscription;
    private Subscription bubbleMembersSubscription;

    private OnHeadlineSelectedListener headerCallback;

    // Container Activity must implement this interface
    public interface OnHeadlineSelectedListener {
        public void onMediaSelected();

        public void onMemberSelected();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            headerCallback = (OnHeadlineSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    public OnHeadlineSelectedListener getHeaderCallback() {
        return headerCallback;
    }

    /**
     * Parsed from the "bubble" argument, then replaced by every successful bubble response and by
     * setBubbles; null makes onResume and refresh show the deleted-bubble text instead of the
     * list.
     */
    private Bubbles bubble;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity serves as context for resources, dialogs, preferences and fragment
        // transactions throughout the fragment.
        context = getActivity();
        client = new RestClient().getApiService();
        // Runs before any view exists, so positions 0 and 1 are already taken when the adapter is
        // built in onCreateView.
        addHeaderAndTabs();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored user supplies the access token and client id sent with every request in this
        // fragment.
        currentUser = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);

        if (getArguments() != null) {
            bubble = new Gson().fromJson(getArguments().getString("bubble", ""), Bubbles.class);
        }
        // Repeats the cast from onAttach for the case where onAttach(Context) did not run and left
        // headerCallback unset.
        if (headerCallback == null) {
            try {
                headerCallback = (OnHeadlineSelectedListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context
                        + " must implement OnHeadlineSelectedListener");
            }
        }

    }

    // the header (position 0) and the tabs (position 1) of the bubble's page
    private void addHeaderAndTabs() {
        Activity activityHeader = new Activity();
        // Masking with Long.MAX_VALUE clears the sign bit, so the random id is never negative; for
        // example, most-significant bits of -5 become 9223372036854775803.
        activityHeader.setId(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);

        Edge<Activity> edgeHeader = new Edge<>();
        edgeHeader.setResponse(activityHeader);
        // Explicit indices put the header at 0 and the tabs at 1; every other method counts items
        // from index 2 on.
        feedsArray.add(0, edgeHeader);
        Activity activityTabs = new Activity();

        activityTabs.setId(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
        Edge<Activity> edgeTabs = new Edge<>();
        edgeTabs.setResponse(activityTabs);
        feedsArray.add(1, edgeTabs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // When the fragment comes back from the back stack, the same view is reused; it is
        // detached from its old parent first because a view may have only one parent.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            // Toro is unregistered in onDestroyView, so a reused view has to be registered again
            // for video playback to resume.
            Toro.register(userPostRecyclerView);

            return rootView;

        }
        rootView = inflater.inflate(R.layout.fragment_bubble, container, false);
        lockUserFeedLayout = (LinearLayout) rootView.findViewById(R.id.lockUserFeedLayout);
        mainBubbleLayout = (LinearLayout) rootView.findViewById(R.id.mainBubbleLayout);
        noFeedsTitle = (TextView) rootView.findViewById(R.id.noFeedsTitle);
        bubbleDeleted = (TextView) rootView.findViewById(R.id.bubbleDeleted);
        loadFeedsProgressBar = (ProgressBar) rootView.findViewById(R.id.loadFeedProgressBar);
        userPostSwipeToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.userPostSwipeToRefresh);
        userPostRecyclerView = (RecyclerView) rootView.findViewById(R.id.userPostRecyclerView);
        // the header shows the button to whom may post in the bubble
        addNewPost = (FloatingActionButton) rootView.findViewById(R.id.addNewPost);
        // Stays hidden here; the header row decides when to show it, per the comment above.
        addNewPost.setVisibility(View.GONE);
        addNewPost.setOnClickListener(this);
        userPostSwipeToRefresh.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue, R.color.materialRed, R.color.materialOrange);
        userPostSwipeToRefresh.setOnRefreshListener(refreshListener);
        compositeSubscription = new CompositeSubscription();
        setRetainInstance(false);
        setFeedRecycler(userPostRecyclerView);
        return rootView;
    }


    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            resetCursors();
            isSwipe = true;
            needToUpdateBubbleInfo = true;
            // Without a permalink the bubble cannot be fetched, so the spinner stops at once and
            // the deleted text replaces the list.
            if (bubble != null && bubble.getPermalink() != null) {
                userPostRecyclerView.setVisibility(View.VISIBLE);
                bubbleDeleted.setVisibility(View.GONE);
                getBubbleInfo(currentUser.getAccessToken(), currentUser.getClientId(), bubble.getPermalink());
            } else {
                userPostSwipeToRefresh.setRefreshing(false);
                bubbleDeleted.setVisibility(View.VISIBLE);
                userPostRecyclerView.setVisibility(View.GONE);
            }

        }
    };

    private void setFeedRecycler(RecyclerView feedRecyclerView) {
        noFeedsTitle.setVisibility(View.GONE);


        // Two columns: the span lookup below gives album and video rows one column each, so they
        // sit in pairs, while every other row fills both.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The lookup calls the adapter, which is created further down in this method
                // before the RecyclerView lays anything out.
                int viewType = feedsUserAdapter.getItemViewType(position);
                // albums and videos take one column, every other type spans the whole row
                if (viewType != FriendsActivityAdapter.VIEW_TYPE_BUBBLE_GALLERY
                        && viewType != FriendsActivityAdapter.VIEW_TYPE_BUBBLES_VIDEO)
                    return 2;
                else
                    return 1;
            }
        });
        feedRecyclerView.setHasFixedSize(true);
        feedRecyclerView.setNestedScrollingEnabled(false);
        feedRecyclerView.setLayoutManager(gridLayoutManager);
        // Keeps up to 20 off-screen rows bound, so scrolling back does not bind them again, for
        // example re-preparing a video row.
        feedRecyclerView.setItemViewCacheSize(20);
        feedRecyclerView.setDrawingCacheEnabled(true);
        feedRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // the adapter hands addNewPost to its scroll listener, so addNewPost is set before
        feedsUserAdapter = new FriendsActivityAdapter(
                getActivity(),
                this,
                feedsArray,
                feedRecyclerView,
                mainBubbleLayout,
                null,
                bubble);
        // The adapter needs the checked tab to choose the tabs row's state and the row types below
        // it.
        feedsUserAdapter.setCurrentCheckedTabsBubbles(currentCheckedTabs);
        feedsUserAdapter.setOnLoadMoreListener(loadMoreListenerFeeds);
        feedsUserAdapter.setOnItemClickListener(itemClickListener);
        feedRecyclerView.setAdapter(feedsUserAdapter);

        // Registers the list with Toro so video rows can play while they are on screen;
        // onDestroyView undoes this.
        Toro.register(userPostRecyclerView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (feedsUserAdapter != null) {
            // Only a player that currently exists has a live position to record; otherwise just
            // the stored states are saved.
            final ToroPlayer player = feedsUserAdapter.getPlayer();
            if (player != null) {

                // Stores the live player's position in the adapter first, so the list saved on the
                // next lines already contains it.
                feedsUserAdapter.savePlaybackState(player.getMediaId(), player.getCurrentPosition(), player.getDuration());
                outState.putParcelable(ARGS_PLAYBACK_LATEST,
                        new SavedPlayback(new Gson().toJson(feedsUserAdapter.getItem(player.getPlayOrder())), new PlaybackState(player.getMediaId(), player.getDuration(), player.getCurrentPosition()), 1));
            }
            // Saves every playback state the adapter keeps, so onViewStateRestored can put them
            // back after the view is rebuilt.
            outState.putParcelableArrayList(ARGS_PLAYBACK_STATES, feedsUserAdapter.getPlaybackStates());
        }

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores each saved state into the adapter, which looks states up by media id when a
        // video row is bound or clicked.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARGS_PLAYBACK_STATES)) {
            final ArrayList<PlaybackState> states =
                    savedInstanceState.getParcelableArrayList(ARGS_PLAYBACK_STATES);
            if (states != null) {
                for (final PlaybackState state : states) {
                    // Uses feedsUserAdapter without a null check, relying on onCreateView having
                    // built the adapter before state is restored.
                    feedsUserAdapter.savePlaybackState(state.getMediaId(), state.getPosition(), state.getDuration());
                }
            }
        }

    }

    private FeedsDashboardAdapter.ItemClickListener itemClickListener = new FeedsDashboardAdapter.ItemClickListener() {
        @Override
        public void onItemClick(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, View view, int position, long _id) {
            super.onItemClick(adapter, holder, view, position, _id);

            try {
                // A plain click opens FeedDetailFragment with no video data: positions of -1 and
                // empty media and link strings.
                startDetail(false, feedsArray.get(holder.getAdapterPosition()).getResponse(), holder.getAdapterPosition(), -1, -1, "", "");

            } catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public void onVideoClick(RecyclerView.ViewHolder holder, View view, Activity item) {
            long mCurrentPosition;
            long mVideoDuration;
            String media = "";
            String playingLink = "";
            Note note = item.getNote();
            Post post = item.getPost();
            Medium medium = item.getMedium();
            ToroPlayer player = feedsUserAdapter.getPlayer();
            PlaybackState state;
            // Looks for a single video in this order: a note with exactly one medium, a post with
            // exactly one medium, then a bare medium; the first video link of that medium is the
            // one that plays.
            if (player != null) {
                if (note != null && note.getMedia() != null && note.getMedia().getEdges().size() == 1
                        && note.getMedia().getEdges().get(0).getResponse().getVideoLinks() != null && note.getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0) {
                    // State ids combine the link with the adapter position, so the same video at
                    // two positions keeps two separate states.
                    state = feedsUserAdapter.getPlaybackState(VideoUtil.genVideoId(note.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0), holder.getAdapterPosition()));
                    media = new Gson().toJson(note.getMedia().getEdges());
                    playingLink = note.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0);
                } else if (post != null && post.getMedia() != null && post.getMedia().getEdges().size() == 1
                        && post.getMedia().getEdges().get(0).getResponse().getVideoLinks() != null && post.getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0) {
                    state = feedsUserAdapter.getPlaybackState(VideoUtil.genVideoId(post.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0), holder.getAdapterPosition()));
                    media = new Gson().toJson(post.getMedia().getEdges());
                    playingLink = post.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0);
                } else if (medium != null) {
                    if (medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
                        state = feedsUserAdapter.getPlaybackState(VideoUtil.genVideoId(medium.getVideoLinks().get(0), holder.getAdapterPosition()));
                        // A bare medium is wrapped in a one-edge list so the detail screen gets
                        // media in the same JSON shape as notes and posts.
                        ArrayList<Edge<Medium>> edgesMedia = new ArrayList<>();
                        Edge<Medium> edge = new Edge<>();
                        edge.setResponse(medium);
                        edgesMedia.add(edge);

                        media = new Gson().toJson(edgesMedia);
                        playingLink = medium.getVideoLinks().get(0);
                    } else {
                        // With no video link, the lookup uses a fixed link, and media and
                        // playingLink stay empty.
                        state = feedsUserAdapter.getPlaybackState(VideoUtil.genVideoId("http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4", holder.getAdapterPosition()));
                    }
                } else {
                    state = feedsUserAdapter.getPlaybackState(VideoUtil.genVideoId("http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4", holder.getAdapterPosition()));
                }

                // A playing player gives its live position; a paused one falls back to the stored
                // state, or 0 when there is none. For example, a saved state at 12000 gives
                // mCurrentPosition 12000.
                mVideoDuration = player.getDuration();
                if (player.isPlaying()) {
                    mCurrentPosition = player.getCurrentPosition();

                } else {
                    mCurrentPosition = state != null ? state.getPosition() : 0;
                }

            } else {
                // With no player, -1 for both tells the detail screen there is no position to
                // continue from.
                mVideoDuration = -1;
                mCurrentPosition = -1;
            }
            Log.d(TAG, "media  " + media);
            try {
                // A video click opens PhotoListFragment (state true) with the position and
                // duration worked out above.
                startDetail(true, feedsArray.get(holder.getAdapterPosition()).getResponse(), holder.getAdapterPosition(), mCurrentPosition, mVideoDuration, media, playingLink);

            } catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            }
        }


    };

    private void startDetail(boolean state, Activity activity, int position, long mCurrentPosition, long mVideoDuration, String media, String playingLink) {
        Fragment fragment;
        Bundle b = new Bundle();
        if (state) {
            // The boolean chooses the screen: true opens the media list used for video clicks,
            // false opens the post detail.
            fragment = new PhotoListFragment();
        } else {
            fragment = new FeedDetailFragment();
        }
        // 1 dashboard, 2 user's feed, 3 bubble's feed, 4 friends' activity
        b.putInt("type_hidden", FeedDetailFragment.OPEN_POST_WITH_BUBBLE);
        // The activity is passed as JSON because a Bundle only carries basic types and
        // Parcelables.
        b.putString("activity", new Gson().toJson(activity));
        b.putString("media", media);
        b.putString("playingLink", playingLink);
        b.putInt("global", position);
        // The same adapter position is sent under both "global" and "position".
        b.putInt("position", position);
        b.putLong("playingPosition", mCurrentPosition);
        b.putLong("duration", mVideoDuration);

        // Replacing content_frame and adding to the back stack lets Back return here. Leaving runs
        // onDestroyView, which sets isRestore so the returning onResume does not reload.
        fragment.setArguments(b);

        ((android.app.Activity) context).getFragmentManager()
                .beginTransaction()

                .addToBackStack(null)
                .replace(
                        R.id.content_frame,
                        fragment, "FeedDetailID"
                ).commit();

    }

    private OnLoadMoreListener loadMoreListenerFeeds = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");
            // Asks for another page only when at least 20 rows are shown, header and tabs
            // included. For example, a first feed page of 20 edges gives 22 rows, so the next page
            // is fetched; a gallery of 5 albums gives 7 rows, so it never asks again.
            if (feedsArray.size() >= maxLoadFeedSize && bubble != null) {
                // Each tab pages with its own cursor; only the feed call takes its cursor as a
                // parameter, the others read their field directly.
                if (currentCheckedTabs == R.id.radioButtonFeeds) {
                    getBubbleFeeds(currentUser.getAccessToken(), currentUser.getClientId(), loadAfterCursorFeed, bubble.getPermalink());
                } else if (currentCheckedTabs == R.id.radioButtonGallery) {
                    getBubbleGalleryAlbums(currentUser.getAccessToken(), currentUser.getClientId());
                } else if (currentCheckedTabs == R.id.radioButtonVideo) {
                    getBubbleVideos(currentUser.getAccessToken(), currentUser.getClientId());
                } else {
                    getBubbleMembers(currentUser.getAccessToken(), currentUser.getClientId());
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Guarded because EventBus rejects a second register for the same subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Marks the next onResume as a return to an existing view, whose rows are still in
        // feedsArray.
        isRestore = true;
        Toro.unregister(userPostRecyclerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On a first resume the bubble is fetched, and the checked tab loads from its response.
        // After a back-stack return, isRestore skips this, so the existing rows and scroll
        // position stay.
        if (bubble != null && !isRestore) {

            loadFeedsProgressBar.setVisibility(View.VISIBLE);
            userPostRecyclerView.setVisibility(View.VISIBLE);
            bubbleDeleted.setVisibility(View.GONE);

            getBubbleInfo(currentUser.getAccessToken(), currentUser.getClientId(), bubble.getPermalink());
        } else if (bubble == null) {
            // With no bubble there is nothing to load, so the deleted text is shown instead of the
            // list.
            loadFeedsProgressBar.setVisibility(View.GONE);
            bubbleDeleted.setVisibility(View.VISIBLE);
            userPostRecyclerView.setVisibility(View.GONE);
        }
        // Cleared on every resume, so only the single resume that follows onDestroyView is
        // skipped.
        isRestore = false;
    }


    @Subscribe
    public void onEventHidePost(EventHidePost event) {
        // The event's position indexes feedsArray directly; the row's activity id is what the
        // adapter sends to hide the post.
        feedsUserAdapter.hideActivity(event.getPosition(), feedsArray.get(event.getPosition()).getResponse().getId(), currentUser.getAccessToken(), currentUser.getClientId());
    }

    @Override
    public void updateFeeds() {
        // Adapter callback: only the feed cursor is reset, unlike a pull, but the header is still
        // rebuilt through needToUpdateBubbleInfo.
        loadAfterCursorFeed = "";
        isSwipe = true;
        needToUpdateBubbleInfo = true;
        if (bubble != null) {
            userPostRecyclerView.setVisibility(View.VISIBLE);
            bubbleDeleted.setVisibility(View.GONE);
            getBubbleInfo(currentUser.getAccessToken(), currentUser.getClientId(), bubble.getPermalink());
        }
    }

    /**
     * Reloads the bubble and the checked tab, e.g. after the bubble's info was changed.
     */
    public void updateAllBubble() {
        // Same steps as a pull refresh; it also turns the spinner on itself, because no swipe
        // gesture started it.
        resetCursors();
        isSwipe = true;
        needToUpdateBubbleInfo = true;
        if (bubble != null) {
            // The views exist only after onCreateView, so before that only the request is sent.
            if (userPostSwipeToRefresh != null) {
                userPostSwipeToRefresh.setRefreshing(true);
                userPostRecyclerView.setVisibility(View.VISIBLE);
                bubbleDeleted.setVisibility(View.GONE);
            }
            getBubbleInfo(currentUser.getAccessToken(), currentUser.getClientId(), bubble.getPermalink());
        }
    }

    /**
     * Takes a changed bubble (e.g. a widget was disabled) and shows it in the header.
     */
    public void setBubbles(Bubbles bubble) {
        // Rebinds only row 0, since the header is the row that shows the bubble's fields; tab rows
        // are left as they are.
        this.bubble = bubble;
        if (feedsUserAdapter != null) {
            feedsUserAdapter.setBubble(bubble);
            feedsUserAdapter.notifyItemChanged(0);
        }
    }

    public Bubbles getBubble() {
        return bubble;
    }

    public RecyclerView getUserPostRecyclerView() {
        return userPostRecyclerView;
    }

    public TextView getNoFeedsTitle() {
        return noFeedsTitle;
    }

    public ProgressBar getLoadFeedsProgressBar() {
        return loadFeedsProgressBar;
    }

    public LinearLayout getLockUserFeedLayout() {
        return lockUserFeedLayout;
    }

    /**
     * Returns the live list, not a copy, so a caller's change must be followed by the matching
     * adapter notification.
     */
    public ArrayList<Edge<Activity>> getFeedsArray() {
        return feedsArray;
    }

    /**
     * Asks whether to leave the bubble.
     */
    public void showAlertDialog() {
        // The dialog uses a custom layout whose buttons dismiss it themselves; confirming calls
        // leaveBubble with the current bubble's id.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.custom_alert_dialog_bubble, null);
        dialogBuilder.setView(dialogView);

        TextView alertBubbleTitle = (TextView) dialogView.findViewById(R.id.alertBubbleTitle);
        TextView alertBubbleMessage = (TextView) dialogView.findViewById(R.id.alertBubbleMessage);
        Button cancelLeaveBubble = (Button) dialogView.findViewById(R.id.cancelDeleteLeaveBubble);
        Button leaveBubble = (Button) dialogView.findViewById(R.id.doDeleteLeaveBubble);

        alertBubbleTitle.setText(context.getString(R.string.bubble_leave_title));
        // The bubble's name fills the format argument of the leave message; bubble must be
        // non-null here.
        alertBubbleMessage.setText(String.format(context.getString(R.string.bubble_leave_message), bubble.getName()));
        leaveBubble.setText(context.getString(R.string.bubble_leave));
        final AlertDialog alertDialog = dialogBuilder.create();

        cancelLeaveBubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        leaveBubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveBubble(currentUser.getAccessToken(), currentUser.getClientId(), bubble.getId());
                alertDialog.dismiss();
            }
        });

        alertDialog.setCancelable(true);

        alertDialog.show();
    }

    /**
     * Shows a pushed new item (the "new posts were added" row) above the items of the checked tab.
     */
    public void addNewItem(final Edge<Activity> activityEdge) {
        try {
            // An edge already present is ignored, so delivering the same pushed item twice adds
            // only one row.
            if (!feedsArray.contains(activityEdge)) {
                // Index 2 is the first row below the tabs. If a show-button row already sits
                // there, it is overwritten, so there is never more than one such row at the top.
                final boolean replace = feedsArray != null && feedsArray.size() > 2 && feedsArray.get(2).getResponse().getShowButton();
                if (replace) {
                    feedsArray.set(2, activityEdge);
                } else {
                    feedsArray.add(2, activityEdge);
                }
                ((android.app.Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list changes on the caller's thread, but the adapter is notified on
                        // the UI thread, which RecyclerView requires; runOnUiThread runs the task
                        // at once when already on that thread.
                        if (replace) {
                            feedsUserAdapter.notifyItemChanged(2);
                        } else {
                            feedsUserAdapter.notifyItemInserted(2);
                        }
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets all four tabs, so after a refresh whichever tab is checked starts from its first
     * page.
     */
    private void resetCursors() {
        loadAfterCursorFeed = "";
        loadAfterCursorAlbum = "";
        loadAfterCursorVideo = "";
        loadAfterCursorMembers = "";
    }

    // a member of the bubble (any role) sees its content, anybody else sees the lock
    private boolean canSeeBubbleContent() {
        return bubble != null && bubble.getUserRole() != null && !bubble.getUserRole().isEmpty();
    }

    private void unsubscribeTabs() {
        // Cancelling keeps a late response from a tab that is no longer shown from appending its
        // rows under the new tab.
        if (bubbleFeedSubscription != null && !bubbleFeedSubscription.isUnsubscribed()) {
            bubbleFeedSubscription.unsubscribe();
        }
        if (bubbleGallerySubscription != null && !bubbleGallerySubscription.isUnsubscribed()) {
            bubbleGallerySubscription.unsubscribe();
        }
        if (bubbleVideoSubscription != null && !bubbleVideoSubscription.isUnsubscribed()) {
            bubbleVideoSubscription.unsubscribe();
        }
        if (bubbleMembersSubscription != null && !bubbleMembersSubscription.isUnsubscribed()) {
            bubbleMembersSubscription.unsubscribe();
        }
    }

    public void clearWithRange() {
        // Removes everything after the header and tabs. With 7 rows, position is 6; rows 2 to 6
        // are removed, and the count passed is 6 - 1 = 5, which matches.
        int position = feedsArray.size() - 1;
        feedsArray.subList(2, feedsArray.size()).clear();
        feedsUserAdapter.notifyItemRangeRemoved(2, position - 1);

    }

    private boolean isLoadingTab() {
        // True while any tab request is in flight; isTabsRebind uses it to treat an empty list
        // that is still loading as already started.
        return (bubbleFeedSubscription != null && !bubbleFeedSubscription.isUnsubscribed())
                || (bubbleGallerySubscription != null && !bubbleGallerySubscription.isUnsubscribed())
                || (bubbleVideoSubscription != null && !bubbleVideoSubscription.isUnsubscribed())
                || (bubbleMembersSubscription != null && !bubbleMembersSubscription.isUnsubscribed());
    }

    // BubbleTabsHolder starts its tab on every bind: a bind while the list lays out, with the tab
    // already shown or loading, is the tabs row coming back on screen, not the user's choice
    private boolean isTabsRebind() {
        return userPostRecyclerView != null && userPostRecyclerView.isComputingLayout()
                && (feedsArray.size() > 2 || isLoadingTab());
    }

    // starts the checked tab again from its first page
    private boolean prepareTab() {
        // Returns whether the caller should send its tab's request; false also covers a missing
        // adapter, before onCreateView has run.
        if (bubble == null || feedsUserAdapter == null) {
            return false;
        }
        // Stops any tab still loading before clearing, so nothing from it arrives after the list
        // is cleared.
        unsubscribeTabs();
        feedsUserAdapter.setCurrentCheckedTabsBubbles(currentCheckedTabs);
        // Forces the first response after a tab switch to reset that tab's count list, just as
        // after a pull.
        isSwipe = true;
        if (feedsArray.size() > 2)
            clearWithRange();
        noFeedsTitle.setVisibility(View.GONE);
        // Non-members get no request and no spinner; the lock row is left to the adapter.
        if (canSeeBubbleContent()) {
            loadFeedsProgressBar.setVisibility(View.VISIBLE);
            return true;
        }
        loadFeedsProgressBar.setVisibility(View.GONE);
        return false;
    }

    public void initFeeds() {
        if (isTabsRebind()) {
            return;
        }
        // Reset here as well, because a tab switch starts again from page one even when no refresh
        // happened.
        loadAfterCursorFeed = "";
        if (prepareTab()) {
            getBubbleFeeds(currentUser.getAccessToken(), currentUser.getClientId(), loadAfterCursorFeed, bubble.getPermalink());
        }
    }

    public void initGallery() {
        if (isTabsRebind()) {
            return;
        }
        // Only the album cursor is reset; the other tabs' cursors are reset the next time those
        // tabs are started.
        loadAfterCursorAlbum = "";
        if (prepareTab()) {
            getBubbleGalleryAlbums(currentUser.getAccessToken(), currentUser.getClientId());
        }
    }

    public void initVideo() {
        if (isTabsRebind()) {
            return;
        }
        loadAfterCursorVideo = "";
        if (prepareTab()) {
            getBubbleVideos(currentUser.getAccessToken(), currentUser.getClientId());
        }
    }

    public void initMembers() {
        if (isTabsRebind()) {
            return;
        }
        loadAfterCursorMembers = "";
        if (prepareTab()) {
            getBubbleMembers(currentUser.getAccessToken(), currentUser.getClientId());
        }
    }

    // loads the checked tab from its first page
    private void initCheckedTab() {
        // Called from the bubble response, so it runs after a fresh bubble, with its role, has
        // been stored.
        if (currentCheckedTabs == R.id.radioButtonGallery) {
            initGallery();
        } else if (currentCheckedTabs == R.id.radioButtonVideo) {
            initVideo();
        } else if (currentCheckedTabs == R.id.radioButtonMembers) {
            initMembers();
        } else {
            // Any unknown id is normalised to the feed tab before loading, so later checks against
            // radioButtonFeeds agree with what is shown.
            currentCheckedTabs = R.id.radioButtonFeeds;
            initFeeds();
        }
    }

    private void getBubbleInfo(String accessToken, String clientId, String permalink) {

        // The permalink is formatted into a JSON payload kept as a string resource and sent as the
        // request body.
        String payload = String.format(getString(R.string.getBubbles), permalink);
        System.out.println(payload);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

        Subscription subscription = client.bubble(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            // Stops the pull spinner on every response, success or error.
                            userPostSwipeToRefresh.setRefreshing(false);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            System.out.println(new Gson().toJson(response.body()));
                            // Success needs an HTTP success, a body, and no errors list in the
                            // body; anything else goes to the error branch below.
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                                if (response.body().getData().getBubble() != null) {
                                    userPostRecyclerView.setVisibility(View.VISIBLE);
                                    bubbleDeleted.setVisibility(View.GONE);
                                    // The fresh bubble replaces the old one and rebinds the
                                    // header, so a changed role or widget shows right away.
                                    bubble = response.body().getData().getBubble();
                                    feedsUserAdapter.setBubble(bubble);
                                    feedsUserAdapter.notifyItemChanged(0);

                                    if (getActivity() instanceof BubbleActivity) {
                                        ((BubbleActivity) getActivity()).setBubble(bubble);
                                        // the menu depends on the user's role in the bubble
                                        getActivity().invalidateOptionsMenu();
                                    }

                                    // Both notifications are needed: the first after emptying the
                                    // list, the second after the new header and tabs rows are
                                    // added with new ids.
                                    if (needToUpdateBubbleInfo) {
                                        feedsArray.clear();
                                        feedsUserAdapter.notifyDataSetChanged();
                                        addHeaderAndTabs();
                                        feedsUserAdapter.setCurrentCheckedTabsBubbles(currentCheckedTabs);
                                        feedsUserAdapter.notifyDataSetChanged();
                                        needToUpdateBubbleInfo = false;
                                    }
                                    // Only a user with a role in the bubble gets the tab loaded;
                                    // for anyone else the spinner just stops.
                                    if (canSeeBubbleContent()) {
                                        initCheckedTab();
                                    } else {
                                        loadFeedsProgressBar.setVisibility(View.GONE);
                                    }
                                } else {
                                    // A successful response without a bubble is taken to mean the
                                    // bubble is gone: bubble is cleared, and later resumes show
                                    // the deleted text.
                                    bubble = null;
                                    loadFeedsProgressBar.setVisibility(View.GONE);
                                    userPostRecyclerView.setVisibility(View.GONE);
                                    bubbleDeleted.setVisibility(View.VISIBLE);

                                }
                            } else {
                                // Shows the first server error, if any, as a Snackbar and leaves
                                // the empty text visible.
                                noFeedsTitle.setVisibility(View.VISIBLE);
                                loadFeedsProgressBar.setVisibility(View.GONE);
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    Snackbar.make(mainBubbleLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }

                        },
                        e -> {
                            // Only connection and timeout failures get the generic network
                            // message; any failure ends the spinners and shows the empty text.
                            userPostSwipeToRefresh.setRefreshing(false);
                            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                Snackbar.make(mainBubbleLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            e.printStackTrace();
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            noFeedsTitle.setVisibility(View.VISIBLE);
                            userPostSwipeToRefresh.setRefreshing(false);
                        });
        compositeSubscription.add(subscription);

    }

    private void getBubbleFeeds(String accessToken, final String clientId, String loadAfterCursor, String permalink) {
        // Computed from the argument before the request, so it still reflects page one after the
        // callback updates loadAfterCursorFeed.
        final boolean firstPage = loadAfterCursor == null || loadAfterCursor.isEmpty();
        // Payload order: permalink, page size, then cursor; an empty cursor asks for the first
        // page.
        String payload = String.format(getString(R.string.bubbleFeed), permalink, maxLoadFeedSize, loadAfterCursor);
        System.out.println(payload);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

        // Kept in bubbleFeedSubscription, not in compositeSubscription, so unsubscribeTabs can
        // cancel it on a tab switch; onDestroy cancels it through unsubscribeTabs.
        bubbleFeedSubscription = client.bubbleFeed(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            userPostSwipeToRefresh.setRefreshing(false);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            GetBubbleFeedResponse.BubbleFeed bubbleFeed;
                            System.out.println(new Gson().toJson(response.body()));
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                                bubbleFeed = response.body().getData().getBubbleFeed();

                                if (bubbleFeed != null && bubbleFeed.getEdges() != null && bubbleFeed.getEdges().size() > 0) {
                                    noFeedsTitle.setVisibility(View.GONE);
                                    // Only the first non-empty page after a reset renews the
                                    // nested listener; later pages skip it.
                                    if (isSwipe) {
                                        isSwipe = false;

                                        feedsUserAdapter.setNewNestedListener();
                                    }

                                    // Loading the feed marks the bubble as read, but only when the
                                    // activity still counts unread items.
                                    if (context instanceof BubbleActivity && ((BubbleActivity) context).unreadFeed > 0) {
                                        ((BubbleActivity) context).unreadBubble(accessToken, clientId, permalink);
                                    }

                                    // The last edge's cursor is where the next page begins.
                                    loadAfterCursorFeed = bubbleFeed.getEdges().get(bubbleFeed.getEdges().size() - 1).getCursor();

                                    // Appends after the current rows and notifies one range. For
                                    // example, with 22 rows and 20 new edges, startAt is 22 and
                                    // the count is 20.
                                    int startAt = feedsArray.size();
                                    feedsArray.addAll(bubbleFeed.getEdges());
                                    feedsUserAdapter.notifyItemRangeInserted(startAt, feedsArray.size() - startAt);
                                    // The hidden-posts count is requested once per first page, so
                                    // its row is not added again for later pages.
                                    if (firstPage) {
                                        countHiddenActivity(currentUser.getAccessToken(), currentUser.getClientId());
                                    }

                                } else if (feedsArray.size() == 2) {
                                    // An empty page shows the no-feeds text only when nothing but
                                    // the header and tabs is listed; an empty later page leaves
                                    // the list as it is.
                                    noFeedsTitle.setVisibility(View.VISIBLE);
                                    noFeedsTitle.setText(context.getString(R.string.dashboard_no_feeds_bubble));

                                }
                            } else {
                                // The empty text is shown only when the body carries errors; a
                                // failed response without them changes nothing here.
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    noFeedsTitle.setVisibility(View.VISIBLE);
                                    noFeedsTitle.setText(context.getString(R.string.dashboard_no_feeds_bubble));

                                    Snackbar.make(mainBubbleLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }

                        }
                        , e -> {
                            userPostSwipeToRefresh.setRefreshing(false);
                            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                Snackbar.make(mainBubbleLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            e.printStackTrace();
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            noFeedsTitle.setVisibility(View.VISIBLE);
                            noFeedsTitle.setText(context.getString(R.string.dashboard_no_feeds_bubble));

                        }
                );
    }

    private void countHiddenActivity(String accessToken, String clientId) {

        // The hide-activity type string from resources fills the count query's format argument.
        String payload = String.format(context.getString(R.string.countHiddenActivity), context.getString(R.string.hide_activity_bubble_feed));
        Log.d(TAG, payload);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

        Subscription subscription = client.countHiddenActivity(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");

                            Log.d(TAG, new Gson().toJson(response.body()));

                            // the hidden posts' row belongs to the feed tab only
                            if (response.isSuccessful() && response.body() != null && response.body().getData() != null
                                    && response.body().getData().getHideActivity().getCount() > 0
                                    && currentCheckedTabs == R.id.radioButtonFeeds && feedsArray.size() >= 2) {
                                // Inserted at index 2, just below the tabs, as a bare activity
                                // that only carries the count; the checks above skip it when the
                                // user has moved off the feed tab meanwhile.
                                feedsArray.add(2, new Edge<Activity>());
                                feedsArray.get(2).setResponse(new Activity());
                                feedsArray.get(2).getResponse().setUnreadCount(response.body().getData().getHideActivity().getCount());
                                feedsUserAdapter.notifyItemInserted(2);

                            }


                        }, e -> {
                            e.printStackTrace();
                            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                Snackbar.make(mainBubbleLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                        }
                );
        compositeSubscription.add(subscription);
    }

    private void getBubbleGalleryAlbums(String accessToken, String clientId) {
        // Without a gallery widget there is nothing to query, so the empty album text is shown and
        // no request is sent.
        if (bubble.getGalleryWidgetId() <= 0) {
            loadFeedsProgressBar.setVisibility(View.GONE);
            userPostSwipeToRefresh.setRefreshing(false);
            noFeedsTitle.setVisibility(View.VISIBLE);
            noFeedsTitle.setText("no Albums");
            return;
        }
        // Payload order: page size, cursor, then the gallery widget id.
        String payload = String.format(getString(R.string.getBubbleWidgetAlbum), maxLoadFeedSize, loadAfterCursorAlbum, bubble.getGalleryWidgetId());
        Log.d(TAG, payload);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);
        // Kept in bubbleGallerySubscription so a tab switch can cancel it.
        bubbleGallerySubscription = client.bubbleWidgetAlbum(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            noFeedsTitle.setVisibility(View.GONE);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                                Log.d(TAG, new Gson().toJson(response.body()));
                                GetBubbleAlbumsResponse.GalleryWidgetAlbums albums = response.body().getData().getGalleryWidgetAlbums();

                                if (albums != null && albums.getEdges() != null && albums.getEdges().size() > 0) {
                                    // On the first page after a reset, the old album count is
                                    // dropped before the new albums are counted.
                                    if (isSwipe) {
                                        isSwipe = false;
                                        albumList.clear();
                                        feedsUserAdapter.setNewNestedListener();
                                    }
                                    loadAfterCursorAlbum = albums.getEdges().get(albums.getEdges().size() - 1).getCursor();
                                    albumList.addAll(albums.getEdges());
                                    // Each album is wrapped in its own Activity edge, keyed by the
                                    // album id, so the adapter handles every row as an activity.
                                    for (int i = 0; i < albums.getEdges().size(); i++) {
                                        Activity activity = new Activity();
                                        activity.setId(albums.getEdges().get(i).getResponse().getId());
                                        activity.setBubbleAlbums(albums.getEdges().get(i));
                                        Edge<Activity> activityEdge = new Edge<>();
                                        activityEdge.setResponse(activity);
                                        feedsArray.add(activityEdge);
                                        feedsUserAdapter.notifyItemInserted(feedsArray.size() - 1);
                                    }
                                } else if (isSwipe) {
                                    // A reset that returns no albums still clears the old count,
                                    // so the no-albums text appears below.
                                    isSwipe = false;
                                    albumList.clear();
                                }

                                // The empty text depends on albums loaded so far, not on this
                                // page: an empty later page after 20 albums shows nothing.
                                if (albumList.size() == 0) {
                                    noFeedsTitle.setVisibility(View.VISIBLE);
                                    noFeedsTitle.setText("no Albums");
                                }

                            } else {
                                // Any failed response shows the empty album text; errors in the
                                // body are also shown in a Snackbar.
                                noFeedsTitle.setVisibility(View.VISIBLE);
                                noFeedsTitle.setText("no Albums");
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(mainBubbleLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }

                            }
                            userPostSwipeToRefresh.setRefreshing(false);
                        }, e -> {
                            userPostSwipeToRefresh.setRefreshing(false);
                            e.printStackTrace();
                            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                Snackbar.make(mainBubbleLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            noFeedsTitle.setVisibility(View.VISIBLE);
                            noFeedsTitle.setText("no Albums");
                        }
                );
    }

    private void getBubbleVideos(String accessToken, String clientId) {
        // Videos come from the same gallery widget as albums, so the same widget id check applies.
        if (bubble.getGalleryWidgetId() <= 0) {
            loadFeedsProgressBar.setVisibility(View.GONE);
            userPostSwipeToRefresh.setRefreshing(false);
            noFeedsTitle.setVisibility(View.VISIBLE);
            noFeedsTitle.setText("no Videos");
            return;
        }
        // Payload order differs from the album query: widget id, page size, then cursor.
        String payload = String.format(getString(R.string.bubbleVideo), bubble.getGalleryWidgetId(), maxLoadFeedSize, loadAfterCursorVideo);
        Log.d(TAG, payload);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);
        bubbleVideoSubscription = client.bubbleVideo(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            noFeedsTitle.setVisibility(View.GONE);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                                Log.d(TAG, new Gson().toJson(response.body()));
                                GetBubbleMediaResponse.MediaFromGallery videos = response.body().getData().getMediaFromGallery();

                                // Pages in the same way as albums, wrapping each medium in an
                                // Activity via setBubbleVideo and counting it in videoList.
                                if (videos != null && videos.getEdges() != null && videos.getEdges().size() > 0) {
                                    if (isSwipe) {
                                        isSwipe = false;
                                        videoList.clear();
                                        feedsUserAdapter.setNewNestedListener();
                                    }
                                    loadAfterCursorVideo = videos.getEdges().get(videos.getEdges().size() - 1).getCursor();
                                    videoList.addAll(videos.getEdges());
                                    for (int i = 0; i < videos.getEdges().size(); i++) {
                                        Activity activity = new Activity();
                                        activity.setId(videos.getEdges().get(i).getResponse().getId());
                                        activity.setBubbleVideo(videos.getEdges().get(i));
                                        Edge<Activity> activityEdge = new Edge<>();
                                        activityEdge.setResponse(activity);
                                        feedsArray.add(activityEdge);
                                        feedsUserAdapter.notifyItemInserted(feedsArray.size() - 1);
                                    }
                                } else if (isSwipe) {
                                    isSwipe = false;
                                    videoList.clear();
                                }

                                // As with albums, the no-videos text appears only when no video
                                // has been loaded since the last reset.
                                if (videoList.size() == 0) {
                                    noFeedsTitle.setVisibility(View.VISIBLE);
                                    noFeedsTitle.setText("no Videos");
                                }

                            } else {
                                noFeedsTitle.setVisibility(View.VISIBLE);
                                noFeedsTitle.setText("no Videos");
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(mainBubbleLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }

                            }
                            userPostSwipeToRefresh.setRefreshing(false);
                        }, e -> {
                            userPostSwipeToRefresh.setRefreshing(false);
                            e.printStackTrace();
                            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                Snackbar.make(mainBubbleLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            noFeedsTitle.setVisibility(View.VISIBLE);
                            noFeedsTitle.setText("no Videos");
                        }
                );
    }

    private void getBubbleMembers(String accessToken, String clientId) {
        // Unlike gallery and video, members need no widget, only the permalink, page size and
        // cursor.
        String payload = String.format(getString(R.string.getBubbleMembers), bubble.getPermalink(), maxLoadFeedSize, loadAfterCursorMembers);
        Log.d(TAG, payload);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);
        bubbleMembersSubscription = client.bubbleMembers(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            noFeedsTitle.setVisibility(View.GONE);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                                Log.d(TAG, new Gson().toJson(response.body()));
                                // Members arrive nested in a bubble object; a missing bubble is
                                // treated the same as an empty page.
                                Bubbles.BubbleMembers members = response.body().getData().getBubble() != null
                                        ? response.body().getData().getBubble().getMembers() : null;

                                if (members != null && members.getEdges() != null && members.getEdges().size() > 0) {
                                    if (isSwipe) {
                                        isSwipe = false;
                                        memberList.clear();
                                        feedsUserAdapter.setNewNestedListener();
                                    }
                                    loadAfterCursorMembers = members.getEdges().get(members.getEdges().size() - 1).getCursor();
                                    memberList.addAll(members.getEdges());
                                    for (int i = 0; i < members.getEdges().size(); i++) {
                                        Activity activity = new Activity();
                                        activity.setId(members.getEdges().get(i).getResponse().getId());
                                        activity.setBubbleMembers(members.getEdges().get(i));
                                        Edge<Activity> activityEdge = new Edge<>();
                                        activityEdge.setResponse(activity);
                                        feedsArray.add(activityEdge);
                                        feedsUserAdapter.notifyItemInserted(feedsArray.size() - 1);
                                    }
                                } else if (isSwipe) {
                                    isSwipe = false;
                                    memberList.clear();
                                }

                                // Shows the no-members text only when no member has been loaded
                                // since the last reset.
                                if (memberList.size() == 0) {
                                    noFeedsTitle.setVisibility(View.VISIBLE);
                                    noFeedsTitle.setText("Bubble has no Members");
                                }

                            } else {
                                noFeedsTitle.setVisibility(View.VISIBLE);
                                noFeedsTitle.setText("Bubble has no Members");
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(mainBubbleLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }

                            }
                            userPostSwipeToRefresh.setRefreshing(false);
                        }, e -> {
                            userPostSwipeToRefresh.setRefreshing(false);
                            e.printStackTrace();
                            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                Snackbar.make(mainBubbleLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            noFeedsTitle.setVisibility(View.VISIBLE);
                            noFeedsTitle.setText("Bubble has no Members");
                        }
                );
    }

    /**
     * Joins the current user to the bubble (the header's join button), then reloads the page.
     */
    public void joinMeToBubble(String accessToken, String clientId, int bubbleId) {

        // The numeric bubble id fills the join payload.
        String payload = String.format(getString(R.string.joinMeToBubble), bubbleId);
        System.out.println(payload);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

        Subscription subscription = client.joinMeToBubble(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            System.out.println(new Gson().toJson(response.body()));
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                // A successful response without a joined bubble changes nothing on
                                // screen.
                                Bubbles joined = response.body().getData().getJoinMeToBubble() != null
                                        ? response.body().getData().getJoinMeToBubble().getBubble() : null;
                                if (joined != null) {
                                    // Flags on BubbleActivity record the join and clear any
                                    // earlier leave.
                                    if (getActivity() instanceof BubbleActivity) {
                                        ((BubbleActivity) getActivity()).joinToBubble = true;
                                        ((BubbleActivity) getActivity()).deleteOrLeave = false;
                                    }
                                    // setBubbles updates the header with the returned bubble;
                                    // updateAllBubble then fetches it again and rebuilds the page
                                    // for the new role.
                                    setBubbles(joined);
                                    updateAllBubble();
                                }
                            } else {
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    Snackbar.make(mainBubbleLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }

                        },
                        e -> {
                            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                Snackbar.make(mainBubbleLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            e.printStackTrace();
                        });
        compositeSubscription.add(subscription);
    }

    private void leaveBubble(String accessToken, String clientId, int bubbleId) {

        // Same flow as joinMeToBubble, with the leave payload.
        String payload = String.format(getString(R.string.leaveBubble), bubbleId);
        System.out.println(payload);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

        Subscription subscription = client.leaveBubble(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            System.out.println(new Gson().toJson(response.body()));
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                // The left bubble comes back under disjoinMeFromBubble; without it
                                // nothing changes.
                                Bubbles left = response.body().getData().getDisjoinMeFromBubble() != null
                                        ? response.body().getData().getDisjoinMeFromBubble().getBubble() : null;
                                if (left != null) {
                                    // Uses the bubble's name from the response in the success
                                    // message.
                                    Snackbar.make(mainBubbleLayout, context.getString(R.string.bubble_error_leave_bubble_success, left.getName()), Snackbar.LENGTH_LONG).show();
                                    if (getActivity() instanceof BubbleActivity) {
                                        ((BubbleActivity) getActivity()).deleteOrLeave = true;
                                        ((BubbleActivity) getActivity()).joinToBubble = false;
                                    }
                                    // After leaving, the user has no role, so the reload shows the
                                    // header without loading a tab.
                                    setBubbles(left);
                                    updateAllBubble();
                                }
                            } else {
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    Snackbar.make(mainBubbleLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }

                        },
                        e -> {
                            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                Snackbar.make(mainBubbleLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            e.printStackTrace();
                        });
        compositeSubscription.add(subscription);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the remaining requests so no callback touches views after the fragment is
        // destroyed.
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
            compositeSubscription = null;
        }
        // Tab requests are not in compositeSubscription, so they are cancelled separately.
        unsubscribeTabs();
        if (feedsUserAdapter != null) {
            // Lets the adapter end its own work as well.
            feedsUserAdapter.clearTask();
        }

    }

    @Override
    public void onClick(View v) {
        // Only the add-post button is handled; clicks from other views fall through.
        switch (v.getId()) {
            case R.id.addNewPost:
                Intent intent = new Intent(getActivity(), NewPostActivity.class);
                // The editor receives the current bubble as JSON in the same "bubble" extra this
                // fragment reads its argument from.
                intent.putExtra("bubble", new Gson().toJson(bubble));
                startActivityForResult(intent, createNewPostRequest);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch below reads extras, so a result without data is ignored.
        if (data == null) {
            return;
        }
        // Request code 100 carries a row's link-preview playback state back under the "POSITION"
        // key.
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == 100) {
            int position = data.getIntExtra("POSITION", -1);
            // The position indexes feedsArray directly and is checked against its size; -1 means
            // no position was sent.
            if (position != -1 && position < feedsArray.size()) {
                // Post and note are checked separately, so a row holding both gets the same play
                // flag and second on each.
                if (feedsArray.get(position).getResponse().getPost() != null) {
                    feedsArray.get(position).getResponse().getPost().getLinkPreview().setPlay(data.getBooleanExtra("IS_PLAY", false));
                    feedsArray.get(position).getResponse().getPost().getLinkPreview().setSecond(data.getFloatExtra("SECOND", 0));
                    feedsUserAdapter.notifyItemChanged(position);
                }
                if (feedsArray.get(position).getResponse().getNote() != null) {
                    feedsArray.get(position).getResponse().getNote().getLinkPreview().setPlay(data.getBooleanExtra("IS_PLAY", false));
                    feedsArray.get(position).getResponse().getNote().getLinkPreview().setSecond(data.getFloatExtra("SECOND", 0));
                    feedsUserAdapter.notifyItemChanged(position);

                }
            }
        } else if (resultCode == android.app.Activity.RESULT_OK) {
            // Any other successful result comes from the post editor and either creates or updates
            // a post.
            Log.d(TAG, "return from create activity");
            if (data.getBooleanExtra("createPost", false)) {
                // A new post is only inserted while the feed tab is shown; on another tab it would
                // land among albums, videos or members.
                if (data.getStringExtra("createdPost") != null && currentCheckedTabs == R.id.radioButtonFeeds) {
                    Activity post = new Gson().fromJson(data.getStringExtra("createdPost"), Activity.class);
                    Edge<Activity> activityPostEdge = new Edge<>();
                    activityPostEdge.setResponse(post);
                    // Index 2 places the new post directly below the tabs, and the empty text is
                    // hidden because the list is no longer empty.
                    feedsArray.add(2, activityPostEdge);
                    feedsUserAdapter.notifyItemInserted(2);
                    noFeedsTitle.setVisibility(View.GONE);
                }
            } else if (data.getBooleanExtra("updatePost", false)) {

                if (data.getStringExtra("updatedPost") != null) {
                    Post post = new Gson().fromJson(data.getStringExtra("updatedPost"), Post.class);
                    // Defaults to 2, the first row below the tabs; positions under 2 or past the
                    // end are skipped, so the header and tabs are never replaced.
                    int position = data.getIntExtra("position", 2);
                    if (position >= 2 && position < feedsArray.size()) {
                        feedsArray.get(position).getResponse().setPost(post);
                        feedsUserAdapter.notifyItemChanged(position);
                    }
                }
            }

        }
    }
}
