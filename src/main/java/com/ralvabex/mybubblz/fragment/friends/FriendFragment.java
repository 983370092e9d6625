/*
 * Shows one user's profile as a single RecyclerView. Row 0 is a profile header placeholder, row 1
 * is a post-create placeholder, and the rows after them come from the selected tab: feed
 * activities, bubbles or gallery albums. getUserInfo fetches the user by username, then, depending
 * on friendship status, own profile or admin flag, calls getUserFeeds, getUserBubbles or
 * getUserGalleryAlbums, which append pages to feedsArray using one cursor per tab. The flags
 * isSwipe and needToUpdateUserInfo carry the intent of a swipe, a tab switch or a friendship
 * action into the asynchronous response handlers. Requests run on the io scheduler and their
 * results are handled on the main thread, and onDestroy cancels the tracked subscriptions.
 */
package com.ralvabex.mybubblz.fragment.friends;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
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
import com.ralvabex.mybubblz.FriendActivity;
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
import com.ralvabex.mybubblz.models.friend.FriendsFeedResponse;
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
 * Shows a friend's profile with their feeds, bubbles and gallery albums.
 */
public class FriendFragment extends Fragment implements View.OnClickListener, FriendsActivityAdapter.FriendsActivityDelegate {

    /**
     * Tag for the Log calls in this class; the response handlers mostly print through System.out
     * instead.
     */
    private static final String TAG = FriendFragment.class.getSimpleName();

    /**
     * Bundle keys used by onSaveInstanceState: one for the video playing at save time, one for the
     * full list of playback states. onViewStateRestored reads back only the list of states.
     */
    private static final String ARGS_PLAYBACK_LATEST = "toro:fb:timeline:playback:latest";
    private static final String ARGS_PLAYBACK_STATES = "toro:fb:timeline:playback:states";
    private static final String ARGS_SCROLL_POS = "ARGS_SCROLL_POS";
    private static final String ARGS_SCROLL_OFFSET = "ARGS_SCROLL_OFFSET";

    private View rootView;
    private RestInterface client;
    /**
     * List shared by reference with the adapter, so the fragment mutates it and then sends the
     * matching notify call itself. Index 0 holds the profile header placeholder, index 1 the
     * post-create placeholder, and content rows start at index 2, which clearWithRange,
     * countHiddenActivity and the startAt check in getUserFeeds rely on.
     */
    private ArrayList<Edge<Activity>> feedsArray = new ArrayList<>();
    /**
     * Album edges gathered across gallery pages. Only whether it is empty is read, to choose the
     * "no Albums" message. It is cleared when a fresh gallery page arrives while isSwipe is set.
     */
    private ArrayList<Edge<Album>> albumList = new ArrayList<>();

    private Context context;


    private SwipeRefreshLayout userPostSwipeToRefresh;
    private RecyclerView userPostRecyclerView;

    private FriendsActivityAdapter feedsUserAdapter;

    /**
     * Collects the subscriptions of getUserInfo and the friendship actions so onDestroy can cancel
     * them. It is created in onCreateView, so those methods need the view to have been created
     * first.
     */
    private CompositeSubscription compositeSubscription;
    private LinearLayout lockUserFeedLayout;

    /**
     * Signed-in user, parsed from the "user" JSON in the default shared preferences. Its access
     * token and client id go with every request. Gson yields null when the preference is missing,
     * and later methods dereference it without a check, so the preference must be present.
     */
    private User currentUser;

    /**
     * noFeedsTitle carries the per-tab empty or error message; friendDeleted replaces the list
     * when there is no user to show.
     */
    private TextView noFeedsTitle,friendDeleted;

    private ProgressBar loadFeedsProgressBar;

    private LinearLayout myProfileMainLayout;
    /**
     * Paging cursors, one per tab. An empty string asks for the first page. Each non-empty page
     * response sets the cursor to the last edge's cursor, and refresh, tab switch and unfriend
     * reset it to empty.
     */
    private String  loadAfterCursorFeed = "",loadAfterCursorAlbum = "",loadAfterCursorBubbles = "";

    /**
     * Set in onDestroyView so that the onResume following a reused view (return from the back
     * stack) skips reloading. onResume then clears it, so any other resume reloads.
     */
    private boolean isRestore = false;
    /**
     * When true, the next successful getUserInfo response rebuilds feedsArray down to the two
     * placeholders before loading the active tab again, and then resets the flag.
     */
    private boolean needToUpdateUserInfo = false;
    /**
     * Marks that the next non-empty page starts over. For bubbles and albums it clears bubbleList
     * or albumList; for every tab it resets the adapter's nested listener. The first handler to
     * see it clears it.
     */
    private boolean isSwipe = false;


    /**
     * Page size sent in every content request, and also the list size at which onLoadMore starts
     * asking for more.
     */
    private static final int maxLoadFeedSize = 20;

    /**
     * Becomes true once removeFromFriends succeeds; nothing in this class sets it back to false.
     */
    public boolean isDeleteUser = false;
    /**
     * Id of the selected tab radio button. Refresh, load-more and getUserInfo branch on it to pick
     * a loader, and it defaults to the feeds tab.
     */
    public int currentCheckedTabs = R.id.radioButtonFeedsFriend;

    /**
     * One subscription per tab, so each init method can cancel the other two tabs' requests in
     * flight before switching. Otherwise a late response could append its rows to the new tab's
     * list.
     */
    private Subscription userFeedSubscription;
    private Subscription userBubbleSubscription;
    private Subscription userGallerySubscription;

    /**
     * saveListState and listState are never assigned or read in this class.
     */
    private Bundle saveListState;
    private Parcelable listState;


    /**
     * Host activity as OnHeadlineSelectedListener, set in onAttach or, if that has not run, in
     * onCreate.
     */
    private OnHeadlineSelectedListener headerCallback;

    // Container Activity must implement this interface
    public interface OnHeadlineSelectedListener {
        public void onMediaSelected();

        public void onBubblesSelected();
    }

    /**
     * Fails fast with a ClassCastException naming the host when the activity does not implement
     * OnHeadlineSelectedListener.
     */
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

    /**
     * Returns the host listener; it is null only before the fragment is attached.
     */
    public OnHeadlineSelectedListener getHeaderCallback() {
        return headerCallback;
    }

    /**
     * Profile being shown. It is parsed from the "user" argument in onCreate, replaced by the
     * server copy in getUserInfo, and set to null when the server returns no user. A null user
     * switches the screen to the friend-deleted view.
     */
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Caches the host activity; later code casts it to android.app.Activity for fragment
        // transactions and runOnUiThread, and uses it for resources and dialogs.
        context = getActivity();
        client = new RestClient().getApiService();
        Activity activityProfile = new Activity();
        // Random positive id for the placeholder row. Masking with Long.MAX_VALUE clears the sign
        // bit, so 0x8000000000000001 becomes 1 and no id comes out negative.
        activityProfile.setId(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);

        Edge<Activity> edgeProfile = new Edge<>();
        edgeProfile.setResponse(activityProfile);
        // Order matters: the header must sit at 0 and the post-create row at 1, because content is
        // assumed to begin at index 2.
        feedsArray.add(0, edgeProfile);
        Activity postCreate = new Activity();

        postCreate.setId(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
        Edge<Activity> postCreateEdge = new Edge<>();
        postCreateEdge.setResponse(postCreate);
        feedsArray.add(1, postCreateEdge);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the signed-in user once; its token and client id are used by every request below.
        currentUser = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);


        // Without arguments user stays null, and onResume then shows the friend-deleted view
        // instead of loading.
        if(getArguments() != null){
            user = new Gson().fromJson(getArguments().getString("user",""),User.class);
        }
        // Fallback for platform versions that call only onAttach(Activity), where the
        // onAttach(Context) override above never runs. It applies the same cast and error.
        if (headerCallback == null) {
            try {
                headerCallback = (OnHeadlineSelectedListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context
                        + " must implement OnHeadlineSelectedListener");
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment keeps its inflated view across onDestroyView and onCreateView, for example
        // when it comes back from the back stack. The view is detached from its old parent first,
        // because a view that still has a parent cannot be added to the new container.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            // Registers the list with Toro again, since onDestroyView unregistered it. The views
            // and adapter built below are reused as they are.
            Toro.register(userPostRecyclerView);

            return rootView;

        }
        // First creation: binds views, sets up swipe refresh and builds the adapter over
        // feedsArray.
        rootView = inflater.inflate(R.layout.fragment_friend, container, false);
        lockUserFeedLayout = (LinearLayout) rootView.findViewById(R.id.lockUserFeedLayout);
        myProfileMainLayout = (LinearLayout) rootView.findViewById(R.id.myProfileMainLayout);
        noFeedsTitle = (TextView) rootView.findViewById(R.id.noFeedsTitle);
        friendDeleted = (TextView) rootView.findViewById(R.id.friendDeleted);
        loadFeedsProgressBar = (ProgressBar) rootView.findViewById(R.id.loadFeedProgressBar);
        userPostSwipeToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.userPostSwipeToRefresh);
        userPostRecyclerView = (RecyclerView) rootView.findViewById(R.id.userPostRecyclerView);
        userPostSwipeToRefresh.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue, R.color.materialRed, R.color.materialOrange);
        userPostSwipeToRefresh.setOnRefreshListener(refreshListener);
        // A new CompositeSubscription is created only on first inflation; a reused view keeps the
        // existing one.
        compositeSubscription = new CompositeSubscription();
        setRetainInstance(false);
        setFeedRecycler(userPostRecyclerView);
        return rootView;
    }


    /**
     * Swipe handler. It resets the cursor of the active tab, marks a fresh start and a rebuild,
     * then reloads the user. getUserInfo then clears the rows and calls the active tab's loader.
     * Without a username it stops the spinner and shows the friend-deleted view.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            if (currentCheckedTabs == R.id.radioButtonFeedsFriend) {
                loadAfterCursorFeed = "";
                isSwipe = true;
                needToUpdateUserInfo = true;
            } else if (currentCheckedTabs  == R.id.radioButtonBubbles) {
                loadAfterCursorBubbles = "";
                needToUpdateUserInfo = true;
                isSwipe = true;
            } else {
                loadAfterCursorAlbum = "";
                needToUpdateUserInfo = true;
                isSwipe = true;
            }
            if(user != null && user.getUsername() != null) {
                userPostRecyclerView.setVisibility(View.VISIBLE);
                friendDeleted.setVisibility(View.GONE);
                getUserInfo(currentUser.getAccessToken(), currentUser.getClientId(), user.getUsername());
            }else{
                userPostSwipeToRefresh.setRefreshing(false);
                friendDeleted.setVisibility(View.VISIBLE);
                userPostRecyclerView.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Builds a two-column grid over feedsArray, attaches the load-more and click listeners, and
     * registers the list with Toro for video playback.
     */
    private void setFeedRecycler(RecyclerView feedRecyclerView) {
        noFeedsTitle.setVisibility(View.GONE);


        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The span is chosen from the adapter's view type for each position. A bubble
                // gallery row takes 1 of 2 spans, so two bubbles share a row, while a feed row or
                // header takes 2.
                int viewType = feedsUserAdapter.getItemViewType(position);
                // the bubble gallery's items take one column, every other type spans the whole row
                if (viewType != FriendsActivityAdapter.VIEW_TYPE_BUBBLE_GALLERY)
                    return 2;
                else
                    return 1;
            }
        });
        feedRecyclerView.setHasFixedSize(true);
        // Nested scrolling is turned off for the list.
        feedRecyclerView.setNestedScrollingEnabled(false);
        feedRecyclerView.setLayoutManager(gridLayoutManager);
        // Keeps up to 20 off-screen item views bound, so scrolling back does not rebind them.
        feedRecyclerView.setItemViewCacheSize(20);
        feedRecyclerView.setDrawingCacheEnabled(true);
        feedRecyclerView.setItemAnimator(new DefaultItemAnimator());


        // The adapter gets feedsArray itself, so rows added or removed here show up after the
        // matching notify call. Passing this makes updateFeeds the adapter's delegate callback.
        feedsUserAdapter = new FriendsActivityAdapter(
                getActivity(),
                null,
                feedsArray,
                feedRecyclerView,
                myProfileMainLayout,
                this
                ,null);
        feedsUserAdapter.setOnLoadMoreListener(loadMoreListenerFeeds);
        feedsUserAdapter.setOnItemClickListener(itemClickListener);
        feedRecyclerView.setAdapter(feedsUserAdapter);

        // Paired with Toro.unregister in onDestroyView.
        Toro.register(userPostRecyclerView);
    }

    /**
     * When a video player is active, saves its current position in the adapter's state map. It
     * also stores the playing item as JSON together with its PlaybackState, keyed by its play
     * order. The adapter's whole state list is saved afterwards, so it includes the entry just
     * recorded.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (feedsUserAdapter != null) {
            final  ToroPlayer player = feedsUserAdapter.getPlayer();
            if (player != null) {

                feedsUserAdapter.savePlaybackState(player.getMediaId(), player.getCurrentPosition(), player.getDuration());
                outState.putParcelable(ARGS_PLAYBACK_LATEST,
                        new SavedPlayback(new Gson().toJson(feedsUserAdapter.getItem(player.getPlayOrder())), new PlaybackState(player.getMediaId(), player.getDuration(), player.getCurrentPosition()),1));
            }
            outState.putParcelableArrayList(ARGS_PLAYBACK_STATES, feedsUserAdapter.getPlaybackStates());
        }

    }

    /**
     * Puts each saved PlaybackState back into the adapter, keyed by media id, so videos can resume
     * where they stopped. This runs after onCreateView, so feedsUserAdapter already exists.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(ARGS_PLAYBACK_STATES)) {
            final ArrayList<PlaybackState> states =
                    savedInstanceState.getParcelableArrayList(ARGS_PLAYBACK_STATES);
            if (states != null) {
                for (final PlaybackState state : states) {
                    feedsUserAdapter.savePlaybackState(state.getMediaId(), state.getPosition(), state.getDuration());
                }
            }
        }

    }
    /**
     * Row clicks open FeedDetailFragment for that row's activity, and video clicks open
     * PhotoListFragment with the resume position.
     */
    private FeedsDashboardAdapter.ItemClickListener itemClickListener = new FeedsDashboardAdapter.ItemClickListener() {
        @Override
        public void onItemClick(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, View view, int position, long _id) {
            super.onItemClick(adapter, holder, view, position, _id);

            try {
                // The row is read through the holder's current adapter position rather than the
                // position argument, so rows inserted since binding do not shift the lookup.
                startDetail(false,feedsArray.get(holder.getAdapterPosition()).getResponse(),holder.getAdapterPosition(), -1, -1,"","");

            } catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public void onVideoClick(RecyclerView.ViewHolder holder, View view, Activity item) {
            // Finds the video behind the click and how far it has played. It checks the note
            // first, then the post, then a lone medium; a note or post counts only with exactly
            // one media edge that has at least one video link. The playback state is looked up by
            // an id built from that first link and the row position.
            long mCurrentPosition;
            long mVideoDuration;
            String media = "";
            String playingLink = "";
            Note note = item.getNote();
            Post post = item.getPost();
            Medium medium = item.getMedium();
            ToroPlayer player = feedsUserAdapter.getPlayer();
            PlaybackState state;
            if (player != null ) {
                if (note != null && note.getMedia() != null && note.getMedia().getEdges().size() == 1
                        && note.getMedia().getEdges().get(0).getResponse().getVideoLinks() != null && note.getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0) {
                    state = feedsUserAdapter.getPlaybackState(VideoUtil.genVideoId(note.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0), holder.getAdapterPosition()));
                    // The note's media edges are serialised for the detail screen, and the first
                    // link becomes the link to play.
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
                        // A lone medium is wrapped in a one-element edge list so the detail screen
                        // receives the same JSON shape as for notes and posts.
                        ArrayList<Edge<Medium>> edgesMedia = new ArrayList<>();
                        Edge<Medium> edge = new Edge<>();
                        edge.setResponse(medium);
                        edgesMedia.add(edge);

                        media = new Gson().toJson(edgesMedia);
                        playingLink = medium.getVideoLinks().get(0);
                    } else {
                        // No usable link: the state is looked up with a fixed link, and media and
                        // playingLink stay empty strings.
                        state = feedsUserAdapter.getPlaybackState(VideoUtil.genVideoId("http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4", holder.getAdapterPosition()));
                    }
                } else {
                    state = feedsUserAdapter.getPlaybackState(VideoUtil.genVideoId("http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4", holder.getAdapterPosition()));
                }

                // Resume point: the live position if the player is playing, otherwise the saved
                // position, or 0 when nothing is saved. For example, a paused video with a saved
                // position of 12000 resumes at 12000. Without a player both values are passed as
                // -1.
                mVideoDuration = player.getDuration();
                if (player.isPlaying()) {
                    mCurrentPosition = player.getCurrentPosition();

                } else {
                    mCurrentPosition = state != null ? state.getPosition() : 0;
                }

            }else {
                mVideoDuration = -1;
                mCurrentPosition = -1;
            }
            Log.d(TAG,"media  " + media);
            try {
                startDetail(true,feedsArray.get(holder.getAdapterPosition()).getResponse(),holder.getAdapterPosition(), mCurrentPosition, mVideoDuration,media,playingLink);

            } catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            }
        }



    };
    /**
     * Opens a detail screen for one activity: state true picks PhotoListFragment, false picks
     * FeedDetailFragment, and both get the same bundle. The row index goes under both "global" and
     * "position". The screen replaces content_frame and is added to the back stack, so Back
     * returns here with the view kept; isRestore then stops onResume from reloading.
     */
    private void startDetail(boolean state,Activity activity,int position,long mCurrentPosition,long mVideoDuration,String media,String playingLink) {
        Fragment fragment ;
        Bundle b = new Bundle();
        if (state) {
            fragment = new PhotoListFragment();
        } else {
            fragment = new FeedDetailFragment();
        }
        b.putInt("type_hidden", FeedDetailFragment.OPEN_POST_WITH_USER);
        // The activity travels as JSON, so the detail screen works on its own copy; changes there
        // do not reach feedsArray.
        b.putString("activity", new Gson().toJson(activity));
        b.putString("media", media);
        b.putString("playingLink", playingLink);
        b.putInt("global", position);
        b.putInt("position",position);
        b.putLong("playingPosition", mCurrentPosition);
        b.putLong("duration", mVideoDuration);
        b.putInt("type_hidden", FeedDetailFragment.OPEN_POST_WITH_USER);

        fragment.setArguments(b);

        ((android.app.Activity)context).getFragmentManager()
                .beginTransaction()

                .addToBackStack(null)
                .replace(
                        R.id.content_frame,
                        fragment, "FeedDetailID"
                ).commit();

    }
    /**
     * Asks for the next page of the active tab, but only once the list holds at least
     * maxLoadFeedSize rows, counting the two placeholders. For example, 2 placeholders plus 18
     * rows gives 20 and loads more, while 2 plus 10 gives 12 and does nothing. Feeds pass their
     * cursor explicitly; bubbles and albums read theirs inside the loader.
     */
    private OnLoadMoreListener loadMoreListenerFeeds = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");
            if (feedsArray.size() >= maxLoadFeedSize) {
                if (currentCheckedTabs == R.id.radioButtonFeedsFriend) {
                    getUserFeeds(currentUser.getAccessToken(), currentUser.getClientId(), loadAfterCursorFeed, user.getUsername());
                } else if (currentCheckedTabs  == R.id.radioButtonBubbles) {
                    getUserBubbles(currentUser.getAccessToken(),  currentUser.getClientId());
                } else {
                    getUserGalleryAlbums(currentUser.getAccessToken(),  currentUser.getClientId());
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The isRegistered check avoids registering twice on repeated onStart calls, since
        // unregistering happens only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Marks the view as kept so the following onResume does not reload data the reused view
        // already shows.
        isRestore = true;
        Toro.unregister(userPostRecyclerView);
    }

    /**
     * Loads the user, and through getUserInfo the active tab, when the user is known and the view
     * was not just restored. Without a user it shows the friend-deleted view. isRestore is cleared
     * afterwards, so later resumes, such as returning from another activity, reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (user != null && !isRestore) {

            loadFeedsProgressBar.setVisibility(View.VISIBLE);
            userPostRecyclerView.setVisibility(View.VISIBLE);
            friendDeleted.setVisibility(View.GONE);

            getUserInfo(currentUser.getAccessToken(), currentUser.getClientId(), user.getUsername());
        } else if (user == null) {
            loadFeedsProgressBar.setVisibility(View.GONE);
            friendDeleted.setVisibility(View.VISIBLE);
            userPostRecyclerView.setVisibility(View.GONE);
        }
        isRestore = false;
    }


    /**
     * EventBus handler: hides the activity at the event's position, passing its id from
     * feedsArray. The position must still index the same row in feedsArray.
     */
    @Subscribe
    public void onEventHidePost(EventHidePost event) {
        feedsUserAdapter.hideActivity(event.getPosition(),feedsArray.get(event.getPosition()).getResponse().getId(), currentUser.getAccessToken(), currentUser.getClientId());
    }

    /**
     * Adapter delegate callback that does the same as a swipe on the feeds tab: reset the feed
     * cursor, mark a rebuild and reload the user. Unlike the swipe handler it does not check user
     * for null.
     */
    @Override
    public void updateFeeds() {
        loadAfterCursorFeed = "";
        isSwipe = true;
        needToUpdateUserInfo = true;
        userPostRecyclerView.setVisibility(View.VISIBLE);
        friendDeleted.setVisibility(View.GONE);
        getUserInfo(currentUser.getAccessToken(), currentUser.getClientId(), user.getUsername());

    }
    public User getUser() {
        return user;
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
     * Returns the live list, not a copy; a caller that changes it must notify feedsUserAdapter.
     */
    public ArrayList<Edge<Activity>> getFeedsArray() {
        return feedsArray;
    }

    /**
     * Asks for confirmation before unfriending, with the username filled into the message.
     * Confirming starts removeFromFriends and closes the dialog at once; the request finishes on
     * its own.
     */
    public void showAlertDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.custom_alert_dialog_delete_friend, null);
        dialogBuilder.setView(dialogView);

        TextView alertFriendMessage = (TextView) dialogView.findViewById(R.id.alertFriendMessage);
        Button cancelDeleteFriend = (Button) dialogView.findViewById(R.id.cancelDeleteFriend);
        Button deleteFriend = (Button) dialogView.findViewById(R.id.deleteFriend);

        alertFriendMessage.setText(String.format(context.getString(R.string.friend_delete_friend), user.getUsername()));
        final AlertDialog alertDialog = dialogBuilder.create();

        cancelDeleteFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        deleteFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFromFriends(currentUser.getAccessToken(), currentUser.getClientId(), user.getId());
                alertDialog.dismiss();
            }
        });

        alertDialog.setCancelable(true);

        alertDialog.show();
    }
    /**
     * Puts a new activity at index 1, skipping edges the list already contains (as judged by Edge
     * equality). If the row at index 1 reports getShowButton() true it is replaced; otherwise the
     * new row is inserted ahead of it. The adapter is notified on the UI thread, and any exception
     * is caught and printed.
     */
    public void addNewItem(final  Edge<Activity> activityEdge){
        try{
            if(!feedsArray.contains(activityEdge)) {

                final boolean replaced = feedsArray != null && feedsArray.size() > 1 && feedsArray.get(1).getResponse().getShowButton();
                if (replaced) {
                    feedsArray.set(1, activityEdge);

                } else {
                    feedsArray.add(1, activityEdge);
                }
                ((android.app.Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (replaced)
                            feedsUserAdapter.notifyItemChanged(1);
                        else
                            feedsUserAdapter.notifyItemInserted(1);

                    }
                });

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Removes every content row and keeps the two placeholders. For example, with 12 rows position
     * is 11, indices 2 to 11 are removed, and the removal is announced as 10 items from index 2.
     * Callers check that the size is above 2 first.
     */
    public void clearWithRange(){
        int position = feedsArray.size() - 1;
        feedsArray.subList(2,feedsArray.size()).clear();
        feedsUserAdapter.notifyItemRangeRemoved(2, position - 1);

    }
    /**
     * Switches to the gallery tab: cancels feed and bubble requests, resets the album cursor and
     * marks a fresh start. It then clears content rows and loads albums only if both friendship
     * statuses are set, the profile is the signed-in user's, or the signed-in user has admin flag
     * "1". A deleted user is left untouched. user must not be null.
     */
    public void initGallery() {
        if(user.getDeletedAt() == null) {
            if (userFeedSubscription != null && !userFeedSubscription.isUnsubscribed()) {
                userFeedSubscription.unsubscribe();
            }
            if (userBubbleSubscription != null && !userBubbleSubscription.isUnsubscribed()) {
                userBubbleSubscription.unsubscribe();
            }
            loadAfterCursorAlbum = "";
            isSwipe = true;
            if (feedsArray.size() > 2)
                clearWithRange();

            if ((user.getFriendshipStatus() != null && user.getFriendshipStatusInverse() != null) || user.getUsername().equals(currentUser.getUsername()) || (currentUser.getAdmin() != null && currentUser.getAdmin().equals("1"))) {
                loadFeedsProgressBar.setVisibility(View.VISIBLE);
                getUserGalleryAlbums(currentUser.getAccessToken(), currentUser.getClientId());
            } else {
                loadFeedsProgressBar.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Bubbles counterpart of initGallery: cancels feed and gallery requests, resets the bubble
     * cursor, clears content rows and loads bubbles under the same access check.
     */
    public void initBubbles() {
        if(user.getDeletedAt() == null) {
            if (userFeedSubscription != null && !userFeedSubscription.isUnsubscribed()) {
                userFeedSubscription.unsubscribe();
            }
            if (userGallerySubscription != null && !userGallerySubscription.isUnsubscribed()) {
                userGallerySubscription.unsubscribe();
            }

            loadAfterCursorBubbles = "";
            isSwipe = true;
            if (feedsArray.size() > 2)
                clearWithRange();
            if ((user.getFriendshipStatus() != null && user.getFriendshipStatusInverse() != null) || user.getUsername().equals(currentUser.getUsername()) || (currentUser.getAdmin() != null && currentUser.getAdmin().equals("1"))) {
                loadFeedsProgressBar.setVisibility(View.VISIBLE);
                getUserBubbles(currentUser.getAccessToken(), currentUser.getClientId());
            } else {
                loadFeedsProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Feeds counterpart of initGallery: cancels bubble and gallery requests, resets the feed
     * cursor, clears content rows and loads the first feed page under the same access check.
     */
    public void initFeeds() {
        if(user.getDeletedAt() == null) {
            if (userBubbleSubscription != null && !userBubbleSubscription.isUnsubscribed()) {
                userBubbleSubscription.unsubscribe();
            }
            if (userGallerySubscription != null && !userGallerySubscription.isUnsubscribed()) {
                userGallerySubscription.unsubscribe();
            }
            loadAfterCursorFeed = "";
            isSwipe = true;
            if (feedsArray.size() > 2)
                clearWithRange();
            if ((user.getFriendshipStatus() != null && user.getFriendshipStatusInverse() != null) || user.getUsername().equals(currentUser.getUsername()) || (currentUser.getAdmin() != null && currentUser.getAdmin().equals("1"))) {
                loadFeedsProgressBar.setVisibility(View.VISIBLE);
                getUserFeeds(currentUser.getAccessToken(), currentUser.getClientId(), loadAfterCursorFeed, user.getUsername());
            } else {
                loadFeedsProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requests one page of the user's bubbles with username, page size and cursor filled into the
     * query. Like the other loaders it uses getString, so the fragment must be attached when it is
     * called.
     */
    private void getUserBubbles(String accessToken, String clientId) {
        String payload = String.format(getString(R.string.friendByUsernameWithBubble), user.getUsername(), maxLoadFeedSize, loadAfterCursorBubbles);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

        userBubbleSubscription = client.getFriendBubble(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            loadFeedsProgressBar.setVisibility(View.GONE);

                            noFeedsTitle.setVisibility(View.GONE);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            // Success means an HTTP success, a body, and no GraphQL-style errors
                            // list in it.
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                User.BubblesResponse bubbles = response.body().getData().getUser().getBubbles();
                                System.out.println(new Gson().toJson(response.body()));

                                // An empty page changes nothing, so the cursor keeps pointing past
                                // the last page that had rows.
                                if (bubbles.getEdges().size() > 0) {
                                    if (isSwipe) {
                                        isSwipe = false;
                                        bubbleList.clear();
                                        feedsUserAdapter.setNewNestedListener();
                                    }

                                    // Example: the first page sent cursor "" and got 20 edges, so
                                    // the cursor becomes the 20th edge's cursor and the next
                                    // load-more continues after it.
                                    loadAfterCursorBubbles = bubbles.getEdges().get(bubbles.getEdges().size() - 1).getCursor();
                                    bubbleList.addAll(bubbles.getEdges());
                                    // Each bubble is wrapped in an Activity carrying the bubble's
                                    // id and edge, so the shared adapter can render it. Each row
                                    // is announced with its own insert notification.
                                    for (int i = 0; i < response.body().getData().getUser().getBubbles().getEdges().size(); i++) {
                                        Activity activity = new Activity();
                                        activity.setId(response.body().getData().getUser().getBubbles().getEdges().get(i).getResponse().getId());
                                        activity.setUserBubbles(response.body().getData().getUser().getBubbles().getEdges().get(i));
                                        Edge<Activity> activityEdge = new Edge<>();
                                        activityEdge.setResponse(activity);
                                        feedsArray.add(activityEdge);
                                        feedsUserAdapter.notifyItemInserted(feedsArray.size() - 1);

                                    }
                                }
                                // The empty message depends on all bubbles loaded so far, not just
                                // this page.
                                if (bubbleList.size() == 0) {
                                    noFeedsTitle.setVisibility(View.VISIBLE);
                                    noFeedsTitle.setText("User has no Bubbles");
                                }
                            } else {
                                noFeedsTitle.setVisibility(View.VISIBLE);
                                noFeedsTitle.setText("User has no Bubbles");
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(myProfileMainLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }
                            userPostSwipeToRefresh.setRefreshing(false);
                        }, e -> {
                            e.printStackTrace();
                            // Only connection and timeout failures get a snackbar; every failure
                            // stops the spinners and shows the empty message.
                            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                Snackbar.make(myProfileMainLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            userPostSwipeToRefresh.setRefreshing(false);
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            noFeedsTitle.setVisibility(View.VISIBLE);
                            noFeedsTitle.setText("User has no Bubbles");
                        }
                );
    }

    /**
     * Bubble edges gathered across pages; only whether it is empty is read, and it is cleared on a
     * fresh start.
     */
    private ArrayList<Edge<Bubbles>> bubbleList = new ArrayList<>();
    /**
     * Requests one page of the user's gallery albums and appends each album as an Activity row,
     * with the same paging, fresh-start and error handling as getUserBubbles.
     */
    private void getUserGalleryAlbums(String accessToken, String clientId) {
        String payload = String.format(getString(R.string.getUserAlbum), user.getUsername(), maxLoadFeedSize,loadAfterCursorAlbum);
        Log.d(TAG,payload);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);
        userGallerySubscription = client.getFriendAlbums(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            noFeedsTitle.setVisibility(View.GONE);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                                Log.d(TAG,new Gson().toJson(response.body()));

                                if(response.body().getData().getUserGalleryAlbums().getEdges().size() > 0){
                                    if(isSwipe){
                                        isSwipe = false;
                                        albumList.clear();
                                        feedsUserAdapter.setNewNestedListener();
                                    }
                                    // The cursor is taken from the last album edge of this page,
                                    // so the next load-more continues after it.
                                    loadAfterCursorAlbum = response.body().getData().getUserGalleryAlbums().getEdges().get(response.body().getData().getUserGalleryAlbums().getEdges().size()-1).getCursor();
                                    albumList.addAll(response.body().getData().getUserGalleryAlbums().getEdges());
                                    for(int i = 0;i < response.body().getData().getUserGalleryAlbums().getEdges().size();i++){
                                        Activity activity = new Activity();
                                        activity.setId(response.body().getData().getUserGalleryAlbums().getEdges().get(i).getResponse().getId());
                                        // The album edge rides inside an Activity so the grid
                                        // adapter can render it next to the placeholders.
                                        activity.setBubbleAlbums(response.body().getData().getUserGalleryAlbums().getEdges().get(i));
                                        Edge<Activity> activityEdge = new Edge<>();
                                        activityEdge.setResponse(activity);
                                        feedsArray.add(activityEdge);
                                        feedsUserAdapter.notifyItemInserted(feedsArray.size()-1);
                                    }
                                }

                                if(albumList.size() == 0) {
                                    noFeedsTitle.setVisibility(View.VISIBLE);
                                    noFeedsTitle.setText("no Albums");
                                }

                            } else {
                                noFeedsTitle.setVisibility(View.VISIBLE);
                                noFeedsTitle.setText("no Albums");
                                if(response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0){
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(myProfileMainLayout,response.body().getErrors().get(0).getMessage(),Snackbar.LENGTH_LONG).show();
                                }

                            }
                            userPostSwipeToRefresh.setRefreshing(false);
                        },e->{
                            userPostSwipeToRefresh.setRefreshing(false);
                            e.printStackTrace();
                            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                Snackbar.make(myProfileMainLayout,context.getResources().getString(R.string.error_send_message),Snackbar.LENGTH_LONG).show();
                            }
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            noFeedsTitle.setVisibility(View.VISIBLE);
                            noFeedsTitle.setText("no Albums");
                        }
                );
    }

    /**
     * Asks the server how many activities are hidden, with the hide_activity_user_feed resource
     * filled into the query. If the count is above zero, a row carrying that count is inserted at
     * index 2, right after the placeholders and before the first feed row.
     */
    private void countHiddenActivity(String accessToken, String clientId) {

        String payload = String.format(context.getString(R.string.countHiddenActivity), context.getString(R.string.hide_activity_user_feed));
        Log.d(TAG,payload);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

        client.countHiddenActivity(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");

                            Log.d(TAG,new Gson().toJson(response.body()));

                            if (response.isSuccessful() && response.body() != null && response.body().getData().getHideActivity().getCount() > 0) {
                                // The count row is built from an empty Edge and Activity, with
                                // only its unread count set.
                                feedsArray.add(2,new Edge<Activity>());
                                feedsArray.get(2).setResponse(new Activity());
                                feedsArray.get(2).getResponse().setUnreadCount(response.body().getData().getHideActivity().getCount());
                                feedsUserAdapter.notifyItemInserted(2);

                            }


                        }, e -> {
                            e.printStackTrace();
                            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                Snackbar.make(myProfileMainLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                        }
                );
    }
    /**
     * Requests one feed page for the given username; the user-fields fragment is substituted five
     * times into the query. Rows are not cleared here; a fresh list comes from clearWithRange in
     * initFeeds or from the placeholder rebuild in getUserInfo.
     */
    private void getUserFeeds(String accessToken, final String clientId, String loadAfterCursor, String username) {
        String userFields = getActivity().getString(R.string.fragment_my_feed_mobile_user);
        String payload = String.format(getString(R.string.userFeeds), username, maxLoadFeedSize, loadAfterCursor, userFields, userFields, userFields, userFields, userFields);
        System.out.println(payload);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

        userFeedSubscription = client.userFeed(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            // Both spinners are stopped as soon as any response arrives, whatever
                            // it holds.
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            userPostSwipeToRefresh.setRefreshing(false);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            FriendsFeedResponse.FriendsFeed userFeeds;
                            System.out.println(new Gson().toJson(response.body()));
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                                userFeeds = response.body().getData().getFriendsFeed();

                                if (userFeeds.getEdges().size() > 0) {
                                    noFeedsTitle.setVisibility(View.GONE);
                                    if (isSwipe) {
                                        isSwipe = false;

                                        feedsUserAdapter.setNewNestedListener();
                                    }


                                    // Paging continues from the last edge of this page; an empty
                                    // page leaves the cursor unchanged.
                                    loadAfterCursorFeed = userFeeds.getEdges().get(userFeeds.getEdges().size() - 1).getCursor();

                                    // The whole page is announced as one range. For example,
                                    // startAt 2 with 20 edges gives size 22 and an insert of 20
                                    // items at index 2.
                                    int startAt = feedsArray.size();
                                    feedsArray.addAll(userFeeds.getEdges());
                                    feedsUserAdapter.notifyItemRangeInserted(startAt, feedsArray.size() - startAt);
                                    // startAt equal to 2 means this was the first page after the
                                    // placeholders, so the hidden-activity count is fetched once
                                    // per fresh list.
                                    if (startAt == 2)
                                        countHiddenActivity(currentUser.getAccessToken(), currentUser.getClientId());

                                } else if (feedsArray.size() == 2) {
                                    noFeedsTitle.setVisibility(View.VISIBLE);
                                    noFeedsTitle.setText(context.getString(R.string.dashboard_no_feeds_friend));

                                }
                            } else {
                                // A failed response shows the empty message and a snackbar only
                                // when the server returned an error entry; otherwise nothing
                                // visible changes.
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    noFeedsTitle.setVisibility(View.VISIBLE);
                                    noFeedsTitle.setText(context.getString(R.string.dashboard_no_feeds_friend));

                                    Snackbar.make(myProfileMainLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }

                        }
                        , e -> {
                                    // Connection and timeout failures add a snackbar; every
                                    // failure stops the progress bar and shows the no-feeds
                                    // message.
                                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                        Snackbar.make(myProfileMainLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                                    }
                                    e.printStackTrace();
                                    loadFeedsProgressBar.setVisibility(View.GONE);
                                    noFeedsTitle.setVisibility(View.VISIBLE);
                                    noFeedsTitle.setText(context.getString(R.string.dashboard_no_feeds_friend));

                                }
                        );
    }

    /**
     * Fetches the profile by username and decides what to show. It updates user, redraws header
     * row 0 and passes the user to FriendActivity, which assumes that is the host. It rebuilds the
     * placeholders when needToUpdateUserInfo is set, then loads the active tab if access allows.
     * The subscription is tracked for cancelling in onDestroy.
     */
    private void getUserInfo(String accessToken, String clientId, String username) {

        String payload = String.format(getString(R.string.getUser), username);
        System.out.println(payload);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

        Subscription subscription = client.user(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            userPostSwipeToRefresh.setRefreshing(false);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            System.out.println(new Gson().toJson(response.body()));
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                                // A successful response with no user means the account is gone,
                                // handled in the else branch.
                                if (response.body().getData().getUser() != null) {
                                    userPostRecyclerView.setVisibility(View.VISIBLE);
                                    friendDeleted.setVisibility(View.GONE);
                                    // The server copy replaces the argument copy, so the
                                    // friendship statuses checked below are current.
                                    user = response.body().getData().getUser();
                                    feedsUserAdapter.notifyItemChanged(0);

                                    if (getActivity() != null)
                                        ((FriendActivity) getActivity()).setFriendUser(user);


                                    // Rebuild after a refresh or friendship change: empty the list
                                    // and notify first, so the adapter never points at stale rows.
                                    // Then re-add the two placeholders, tell the adapter the
                                    // current tab, notify again and clear the flag.
                                    if (needToUpdateUserInfo) {
                                        feedsArray.clear();
                                        feedsUserAdapter.notifyDataSetChanged();
                                        Activity activityProfile = new Activity();
                                        activityProfile.setId(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);

                                        Edge<Activity> edgeProfile = new Edge<>();
                                        edgeProfile.setResponse(activityProfile);
                                        feedsArray.add(0, edgeProfile);
                                        Activity postCreate = new Activity();

                                        postCreate.setId(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
                                        Edge<Activity> postCreateEdge = new Edge<>();
                                        postCreateEdge.setResponse(postCreate);
                                        feedsArray.add(1, postCreateEdge);
                                        feedsUserAdapter.setCurrentCheckedTabsUser(currentCheckedTabs);
                                        feedsUserAdapter.notifyDataSetChanged();
                                        needToUpdateUserInfo = false;

                                    }
                                    // A user with a deletion date gets no content request.
                                    if (user.getDeletedAt() == null) {
                                        // approved friend who has not blocked us (first load only), own profile, or admin
                                        if ((user.getFriendshipStatus() != null && user.getFriendshipStatus().equals(getActivity().getString(R.string.friends_status_approved)) && !user.getFriendshipStatusInverse().equals(context.getString(R.string.friends_status_blocked)) && feedsArray.size() == 2) || user.getUsername().equals(currentUser.getUsername()) || (currentUser.getAdmin() != null && currentUser.getAdmin().equals("1"))) {
                                            // Only the feeds, bubbles and gallery radio ids start
                                            // a load; any other value of currentCheckedTabs loads
                                            // nothing.
                                            if (currentCheckedTabs == R.id.radioButtonFeedsFriend) {
                                                loadFeedsProgressBar.setVisibility(View.VISIBLE);
                                                getUserFeeds(currentUser.getAccessToken(), currentUser.getClientId(), loadAfterCursorFeed, user.getUsername());
                                            }else if(currentCheckedTabs == R.id.radioButtonBubbles){
                                                loadFeedsProgressBar.setVisibility(View.VISIBLE);
                                                getUserBubbles(currentUser.getAccessToken(), currentUser.getClientId());
                                            }else if(currentCheckedTabs == R.id.radioButtonGallery){
                                                loadFeedsProgressBar.setVisibility(View.VISIBLE);
                                                getUserGalleryAlbums(currentUser.getAccessToken(), currentUser.getClientId());
                                            }
                                        } else {
                                            loadFeedsProgressBar.setVisibility(View.GONE);
                                        }
                                    } else {
                                        loadFeedsProgressBar.setVisibility(View.GONE);
                                    }
                                } else {
                                    // Clearing user makes refresh and resume show the
                                    // friend-deleted view without another request.
                                    user = null;
                                    loadFeedsProgressBar.setVisibility(View.GONE);
                                    userPostRecyclerView.setVisibility(View.GONE);
                                    friendDeleted.setVisibility(View.VISIBLE);

                                }
                            } else {
                                // On failure the progress bar stops and the empty message shows,
                                // with a snackbar when the server returned an error entry.
                                noFeedsTitle.setVisibility(View.VISIBLE);
                                loadFeedsProgressBar.setVisibility(View.GONE);
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    Snackbar.make(myProfileMainLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }

                        },
                        e -> {
                            userPostSwipeToRefresh.setRefreshing(false);
                            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                Snackbar.make(myProfileMainLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            e.printStackTrace();
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            noFeedsTitle.setVisibility(View.VISIBLE);
                            userPostSwipeToRefresh.setRefreshing(false);
                        });
        compositeSubscription.add(subscription);

    }

    /**
     * Sends the unfriend request for the given id. On a true status it resets all three cursors
     * and refills feedsArray with fresh placeholders. The adapter is told about that change when
     * getUserInfo runs with needToUpdateUserInfo set, which happens when user is not null.
     */
    public void removeFromFriends(String accessToken, String clientId, int userId) {

        String payload = String.format(getString(R.string.deleteFriend), userId);
        System.out.println(payload);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

        Subscription subscription = client.destroyFriendship(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            userPostSwipeToRefresh.setRefreshing(false);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            System.out.println(new Gson().toJson(response.body()));
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                // A successful response whose status is false changes nothing on
                                // screen.
                                if (response.body().getData().getDestroyFriendship().getStatus()) {
                                    loadAfterCursorFeed = "";
                                    loadAfterCursorBubbles = "";
                                    loadAfterCursorAlbum = "";
                                    feedsArray.clear();
                                    Activity activityProfile = new Activity();
                                    activityProfile.setId(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);

                                    Edge<Activity> edgeProfile = new Edge<>();
                                    edgeProfile.setResponse(activityProfile);
                                    feedsArray.add(0, edgeProfile);
                                    Activity postCreate = new Activity();

                                    postCreate.setId(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
                                    Edge<Activity> postCreateEdge = new Edge<>();
                                    postCreateEdge.setResponse(postCreate);
                                    feedsArray.add(1, postCreateEdge);
                                    // The rebuild flag makes the following getUserInfo clear and
                                    // repopulate the list, so no rows from before the unfriend
                                    // remain.
                                    needToUpdateUserInfo = true;
                                    feedsUserAdapter.setCurrentCheckedTabsUser(currentCheckedTabs);
                                    feedsUserAdapter.setNewNestedListener();
                                    isDeleteUser = true;
                                    // Reloading the user picks up the new friendship status, which
                                    // decides whether content loads again.
                                    if (user != null) {
                                        userPostRecyclerView.setVisibility(View.VISIBLE);
                                        friendDeleted.setVisibility(View.GONE);
                                        getUserInfo(currentUser.getAccessToken(), currentUser.getClientId(), user.getUsername());
                                    }else{
                                        friendDeleted.setVisibility(View.VISIBLE);
                                        userPostRecyclerView.setVisibility(View.GONE);

                                    }

                                }
                            } else {
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    noFeedsTitle.setVisibility(View.VISIBLE);
                                    Snackbar.make(myProfileMainLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }

                        },
                        e -> {
                            userPostSwipeToRefresh.setRefreshing(false);
                            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                Snackbar.make(myProfileMainLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            e.printStackTrace();
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            noFeedsTitle.setVisibility(View.VISIBLE);
                            userPostSwipeToRefresh.setRefreshing(false);
                        });
        compositeSubscription.add(subscription);
    }

    /**
     * Sends a friendship request for the given id. On a true status it marks a rebuild and reloads
     * the user, so the header and the tab content reflect the new status.
     */
    public void requestFriends(String accessToken, String clientId, int userId) {

        String payload = String.format(getString(R.string.requestFriendship), userId);
        System.out.println(payload);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

        Subscription subscription = client.requestFriendship(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            userPostSwipeToRefresh.setRefreshing(false);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            System.out.println(new Gson().toJson(response.body()));
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                // As with unfriending, a false status leaves the screen as it was.
                                if (response.body().getData().getRequestFriendship().getStatus()) {
                                    needToUpdateUserInfo = true;
                                    if (user != null) {
                                        userPostRecyclerView.setVisibility(View.VISIBLE);

                                        friendDeleted.setVisibility(View.GONE);
                                        getUserInfo(currentUser.getAccessToken(), currentUser.getClientId(), user.getUsername());
                                    }else{
                                        friendDeleted.setVisibility(View.VISIBLE);
                                        userPostRecyclerView.setVisibility(View.GONE);

                                    }
                                }
                            } else {
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    noFeedsTitle.setVisibility(View.VISIBLE);
                                    Snackbar.make(myProfileMainLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }

                        },
                        e -> {
                            userPostSwipeToRefresh.setRefreshing(false);
                            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                Snackbar.make(myProfileMainLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            e.printStackTrace();
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            noFeedsTitle.setVisibility(View.VISIBLE);
                            userPostSwipeToRefresh.setRefreshing(false);
                        });
        compositeSubscription.add(subscription);
    }

    /**
     * Sends an unblock request for the given id. On a true status it marks a rebuild and reloads
     * the user, so content can load again. A false status shows the hide_activity_error snackbar.
     */
    public void unblockFriendship(final int userId, String accessToken, String clientId) {
        final String payload = String.format(context.getString(R.string.unblockFriendship), userId);
        Log.d(TAG, payload);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

        Subscription subscription = client.unblockFriendship(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            Log.d(TAG, new Gson().toJson(response.body()));

                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                if (response.body().getData().getUnblockFriendship().getStatus()) {

                                    needToUpdateUserInfo = true;
                                    if (user != null) {
                                        userPostRecyclerView.setVisibility(View.VISIBLE);

                                        friendDeleted.setVisibility(View.GONE);
                                        getUserInfo(currentUser.getAccessToken(), currentUser.getClientId(), user.getUsername());
                                    }else{
                                        friendDeleted.setVisibility(View.VISIBLE);
                                        userPostRecyclerView.setVisibility(View.GONE);

                                    }


                                } else {
                                    Snackbar.make(myProfileMainLayout, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_LONG).show();
                                }


                            } else {
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(myProfileMainLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }

                            }


                        }, e -> {
                            e.printStackTrace();
                            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                Snackbar.make(myProfileMainLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }

                        }
                );
        compositeSubscription.add(subscription);
    }

    /**
     * Teardown: unregisters from EventBus, cancels the tracked composite and per-tab
     * subscriptions, and lets the adapter clear its tasks. compositeSubscription is set to null,
     * so getUserInfo and the friendship methods must not be called afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
            compositeSubscription = null;
        }

        if (userBubbleSubscription != null && !userBubbleSubscription.isUnsubscribed()) {
            userBubbleSubscription.unsubscribe();
        }
        if (userGallerySubscription != null && !userGallerySubscription.isUnsubscribed()) {
            userGallerySubscription.unsubscribe();
        }
        if (userFeedSubscription != null && !userFeedSubscription.isUnsubscribed()) {
            userFeedSubscription.unsubscribe();
        }
        if (feedsUserAdapter != null) {
            feedsUserAdapter.clearTask();
        }

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Handles two kinds of result. Request code 100 reports the play state of a row's link
     * preview: with POSITION 5, IS_PLAY true and SECOND 12.5, row 5's post or note preview is set
     * to play from 12.5 and redrawn. Any other RESULT_OK comes from the create screen and either
     * inserts a created post at index 1 or replaces the note of an edited row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == 100) {
            // -1 is the "not supplied" default; only a supplied POSITION is used, and the later
            // reads with default 0 then return that same value.
            if (data.getIntExtra("POSITION", -1) != -1) {
                if (feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getPost() != null) {
                    feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getPost().getLinkPreview().setPlay(data.getBooleanExtra("IS_PLAY", false));
                    feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getPost().getLinkPreview().setSecond(data.getFloatExtra("SECOND", 0));
                    feedsUserAdapter.notifyItemChanged(data.getIntExtra("POSITION", 0));
                }
                if (feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getNote() != null) {
                    feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getNote().getLinkPreview().setPlay(data.getBooleanExtra("IS_PLAY", false));
                    feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getNote().getLinkPreview().setSecond(data.getFloatExtra("SECOND", 0));
                    feedsUserAdapter.notifyItemChanged(data.getIntExtra("POSITION", 0));

                }
            }
        } else if (resultCode == android.app.Activity.RESULT_OK) {
            Log.d(TAG, "return from create activity");
            // The new post goes at index 1, ahead of the post-create placeholder, which moves to
            // index 2.
            if (data.getBooleanExtra("createPost", false)) {
                if (data.getStringExtra("createdPost") != null) {
                    Activity post = new Gson().fromJson(data.getStringExtra("createdPost"), Activity.class);
                    Edge<Activity> activityPostEdge = new Edge<>();
                    activityPostEdge.setResponse(post);
                    feedsArray.add(1, activityPostEdge);
                    feedsUserAdapter.notifyItemInserted(1);
                }
            } else if (data.getBooleanExtra("updatePost", false)) {

                if (data.getStringExtra("updatedPost") != null) {
                    Note note = new Gson().fromJson(data.getStringExtra("updatedPost"), Note.class);
                    // An edited note goes back into the row it came from, which defaults to 1 when
                    // no position was returned.
                    int position = data.getIntExtra("position", 1);
                    feedsArray.get(position).getResponse().setNote(note);
                    feedsUserAdapter.notifyItemChanged(position);
                }
            }

        }
    }

    /**
     * Formats a chat id from two ints with the smaller first, so both sides get the same id. For
     * example, (7, 3) and (3, 7) both format as (3, 7), and equal values are passed as they are.
     */
    public String getWheelChatId(int userId, int username) {
        if (userId > username) {
            return String.format(getString(R.string.wheel_chat_id), username, userId);
        } else {
            return String.format(getString(R.string.wheel_chat_id), userId, username);
        }
    }

    /**
     * Replaces content_frame with the given fragment under the given tag and adds it to the back
     * stack, like startDetail.
     */
    public void startFragment(Fragment fragment,String tag){
        ((android.app.Activity)context).getFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(
                        R.id.content_frame,
                        fragment,tag
                ).commit();
    }
}
