/*
 * Shows the signed-in user's friends' activity feed in a two-column grid, with pull-to-refresh and
 * cursor-based paging. The user is read as JSON from default SharedPreferences. getUserFeeds posts
 * a formatted JSON body through the RestClient service. It appends the returned edges to
 * feedsArray, the same list the FriendsActivityAdapter renders, and keeps the last edge's cursor
 * for the next page. Refresh paths reset that cursor and set isSwipe, so the next non-empty
 * response replaces the list instead of extending it. Item clicks open a photo-list or detail
 * fragment, passing the serialized activity and the current video position, and Toro playback
 * states are carried through saved instance state.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.MainActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.dashboard.FeedsDashboardAdapter;
import com.ralvabex.mybubblz.adapters.recycler.friends.FriendsActivityAdapter;
import com.ralvabex.mybubblz.event.EventBubbleUnlocked;
import com.ralvabex.mybubblz.event.EventHidePost;
import com.ralvabex.mybubblz.fragment.blockedbubblz.BlockedBubblesFragment;
import com.ralvabex.mybubblz.fragment.dashboard.FeedDetailFragment;
import com.ralvabex.mybubblz.fragment.photo.PhotoListFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.Note;
import com.ralvabex.mybubblz.models.Post;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.friend.FriendsActivityResponse;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.asymetric.SavedPlayback;
import com.ralvabex.mybubblz.utils.video.VideoUtil;

import im.ene.toro.PlaybackState;
import im.ene.toro.Toro;
import im.ene.toro.ToroPlayer;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FriendsActivityFragment extends Fragment implements View.OnClickListener, FriendsActivityAdapter.FriendsActivityDelegate {

    private static final String TAG = FriendsActivityFragment.class.getSimpleName();
    /**
     * Bundle key for the latest playback, written in onSaveInstanceState.
     */
    private static final String ARGS_PLAYBACK_LATEST = "toro:fb:timeline:playback:latest";
    /**
     * Bundle key for the full list of playback states, written in onSaveInstanceState and read
     * back in onViewStateRestored.
     */
    private static final String ARGS_PLAYBACK_STATES = "toro:fb:timeline:playback:states";
    /**
     * Page size sent with every feed request, and also the threshold for paging. Load-more only
     * fires once the list holds at least this many rows, so a short first page never asks for
     * more.
     */
    private static final int maxLoadFeedSize = 25;
    private RecyclerView friendActivityRecyclerView;
    private LinearLayout mainLinearLayout;
    private TextView noFeedsTitle;
    private ProgressBar loadFeedsProgressBar;
    private FriendsActivityAdapter feedsDashboardAdapter;
    /**
     * The adapter receives this exact list, so every add, clear or set here must be followed by a
     * matching adapter notification.
     */
    private ArrayList<Edge<Activity>> feedsArray = new ArrayList<>();
    private Context context;
    private View rootView;
    /**
     * Cursor sent as afterCursor. Each refresh path sets it back to the empty string, and
     * getUserFeeds asks for the hidden-activity count only when the cursor it was given equals
     * that value.
     */
    private String loadAfterCursorFeed = "";
    private Parcelable listState;
    /**
     * In-memory holder for the scroll state, filled in onPause. Once set, onResume restores the
     * scroll position instead of fetching again.
     */
    private Bundle saveListState;
    private RestInterface client;
    private User user;
    private Subscription userFeedsSubscription;
    private SwipeRefreshLayout friendsActivityUpdate;
    /**
     * While true, the next response that has edges clears feedsArray before adding to it. A
     * response with no edges leaves the flag set and the old items in place.
     */
    private boolean isSwipe = false;

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshScreen();
        }
    };

    private OnLoadMoreListener loadMoreListenerFeeds = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // The header row that countHiddenActivity may prepend also counts toward this size.
            // Example: 24 feed items plus the header make 25, which passes the check.
            if (feedsArray.size() >= maxLoadFeedSize) {
                Log.e(TAG, "Load More");
                // Continues from the cursor of the last loaded edge. isSwipe is not set here, so
                // the results are appended.
                getUserFeeds(user.getAccessToken(), user.getClientId(), loadAfterCursorFeed);
            }
        }
    };

    /**
     * onVideoClick looks for the first video link in this order: the note, then the post, then a
     * standalone medium. It then opens PhotoListFragment, passing that video's playback position.
     */
    private FeedsDashboardAdapter.ItemClickListener itemClickListener = new FeedsDashboardAdapter.ItemClickListener() {
        @Override
        public void onVideoClick(RecyclerView.ViewHolder holder, View view, Activity activity) {

            Note note = activity.getNote();
            Post post = activity.getPost();
            Medium medium = activity.getMedium();
            String media = "";
            String playingLink = "";
            long duration = -1L;
            long playingPosition = -1L;
            // If no player is active, media and playingLink stay empty and both duration and
            // position stay -1.
            ToroPlayer player = feedsDashboardAdapter.getPlayer();
            PlaybackState playbackState = null;
            if (player != null) {

                // The note and post branches match only when there is exactly one media edge and
                // it has at least one video link. Two or more edges fall through to the next
                // branch.
                if (note != null && note.getMedia() != null && note.getMedia().getEdges().size() == 1
                        && note.getMedia().getEdges().get(0).getResponse().getVideoLinks() != null
                        && note.getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0) {
                    // Playback states are keyed by VideoUtil.genVideoId of the link together with
                    // the adapter position. The same link at another position therefore has its
                    // own state.
                    playbackState = feedsDashboardAdapter.getPlaybackState(VideoUtil.genVideoId(note.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0), holder.getAdapterPosition()));
                    // Serializes the edge list to JSON so the next fragment can rebuild the media
                    // from its arguments.
                    media = new Gson().toJson(note.getMedia().getEdges());
                    playingLink = note.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0);
                } else if (post != null && post.getMedia() != null && post.getMedia().getEdges().size() == 1
                        && post.getMedia().getEdges().get(0).getResponse().getVideoLinks() != null
                        && post.getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0) {
                    playbackState = feedsDashboardAdapter.getPlaybackState(VideoUtil.genVideoId(post.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0), holder.getAdapterPosition()));
                    media = new Gson().toJson(post.getMedia().getEdges());
                    playingLink = post.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0);
                } else if (medium != null && medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
                    playbackState = feedsDashboardAdapter.getPlaybackState(VideoUtil.genVideoId(medium.getVideoLinks().get(0), holder.getAdapterPosition()));
                    // Wraps the single medium in a one-element edge list, so media has the same
                    // JSON shape as in the note and post branches.
                    Edge<Medium> edge = new Edge<>();
                    edge.setResponse(medium);
                    List<Edge<Medium>> edgeList = new ArrayList<>();
                    edgeList.add(edge);
                    media = new Gson().toJson(edgeList);
                    playingLink = medium.getVideoLinks().get(0);
                } else {
                    // No video link was found, so the state is looked up under a fixed link. media
                    // and playingLink stay empty.
                    playbackState = feedsDashboardAdapter.getPlaybackState(VideoUtil.genVideoId("http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4", holder.getAdapterPosition()));
                }

                duration = player.getDuration();
                // Uses the live position while playing, otherwise the saved state's position,
                // otherwise 0. Example: paused, with a saved state at 12000, gives 12000.
                playingPosition = player.isPlaying() ? player.getCurrentPosition() : playbackState != null ? playbackState.getPosition() : 0;
            }
            Log.d(TAG, "media  " + media);
            try {
                // isPhotoList true selects PhotoListFragment in startDetail. The row's Activity is
                // taken from feedsArray at the holder's current adapter position.
                startDetail(true, feedsArray.get(holder.getAdapterPosition()).getResponse(), holder.getAdapterPosition(), playingPosition, duration, media, playingLink);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onItemClick(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, View view, int position, long id) {
            super.onItemClick(adapter, holder, view, position, id);
            try {
                // A plain click opens FeedDetailFragment with no playback data: both positions are
                // -1 and both strings are empty.
                startDetail(false, feedsArray.get(holder.getAdapterPosition()).getResponse(), holder.getAdapterPosition(), -1L, -1L, "", "");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    };

    public FriendsActivityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        this.context = getActivity();
        // The REST service is created once per fragment instance and reused by every request
        // below.
        this.client = new RestClient().getApiService();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Reads the stored user JSON under the key "user". onResume reads it again.
        this.user = new Gson().fromJson(prefs.getString("user", null), User.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView outlives view destruction. It is detached from its old parent first, because a
        // view can have only one parent. The recycler is then registered with Toro again and the
        // existing view is returned without inflating.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            Toro.register(friendActivityRecyclerView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_friends_activity, container, false);
        mainLinearLayout = (LinearLayout) rootView.findViewById(R.id.mainLinearLayout);
        noFeedsTitle = (TextView) rootView.findViewById(R.id.noFeedsTitle);
        loadFeedsProgressBar = (ProgressBar) rootView.findViewById(R.id.loadFeedProgressBar);
        friendsActivityUpdate = (SwipeRefreshLayout) rootView.findViewById(R.id.friendsActivityUpdate);
        friendActivityRecyclerView = (RecyclerView) rootView.findViewById(R.id.friendActivityRecyclerView);

        // Configure the refreshing colors
        friendsActivityUpdate.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue,
                R.color.materialRed, R.color.materialOrange);
        friendsActivityUpdate.setOnRefreshListener(refreshListener);

        rootView.findViewById(R.id.tvShow).setOnClickListener(this);

        setRetainInstance(false);
        // Builds the grid and adapter once, only on the first inflation.
        setFeedRecycler(friendActivityRecyclerView);

        return rootView;
    }

    /**
     * Sets up a two-span grid. The span lookup asks the adapter for each row's view type, so the
     * adapter must be assigned before the first layout pass.
     */
    private void setFeedRecycler(RecyclerView dashboardRecycler) {
        noFeedsTitle.setVisibility(View.GONE);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Grid items (the bubble gallery's) take half the row, everything else the full row
                return (feedsDashboardAdapter.getItemViewType(position) == FriendsActivityAdapter.VIEW_TYPE_BUBBLE_GALLERY) ? 1 : 2;
            }
        });
        dashboardRecycler.setHasFixedSize(true);
        dashboardRecycler.setLayoutManager(gridLayoutManager);
        // Keeps up to 20 off-screen item views attached to the recycler.
        dashboardRecycler.setItemViewCacheSize(20);
        dashboardRecycler.setDrawingCacheEnabled(true);

        // The adapter holds feedsArray itself, so changes made here are visible to it after a
        // notify call.
        feedsDashboardAdapter = new FriendsActivityAdapter(getActivity(), feedsArray, dashboardRecycler, mainLinearLayout, this);

        feedsDashboardAdapter.setOnLoadMoreListener(loadMoreListenerFeeds);
        feedsDashboardAdapter.setOnItemClickListener(itemClickListener);
        dashboardRecycler.setAdapter(feedsDashboardAdapter);
        // Registers with Toro after the adapter is set; onDestroy unregisters the same view.
        Toro.register(friendActivityRecyclerView);
    }

    public RecyclerView getFriendActivityRecyclerView() {
        return friendActivityRecyclerView;
    }

    /**
     * Reloads from the first page. Because isSwipe is set, the next non-empty response replaces
     * the list.
     */
    public void refreshScreen() {
        loadAfterCursorFeed = "";
        isSwipe = true;
        getUserFeeds(user.getAccessToken(), user.getClientId(), loadAfterCursorFeed);
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws if the same subscriber registers twice, and onStart runs on every return
        // to the foreground.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the layout manager's scroll state in a field bundle, not in outState, so it lives
        // only as long as this instance does.
        if (friendActivityRecyclerView.getLayoutManager() != null) {
            saveListState = new Bundle();
            listState = friendActivityRecyclerView.getLayoutManager().onSaveInstanceState();
            saveListState.putParcelable("recycler_state", listState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored user on every resume, so later requests use the current credentials.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.user = new Gson().fromJson(prefs.getString("user", null), User.class);
        // After any earlier pause, the fragment only restores the scroll position and hides the
        // progress bar. Only the first resume fetches the feed.
        if (saveListState != null) {
            loadFeedsProgressBar.setVisibility(View.GONE);
            listState = saveListState.getParcelable("recycler_state");
            friendActivityRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        } else {
            getUserFeeds(user.getAccessToken(), user.getClientId(), loadAfterCursorFeed);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels an in-flight feed request so its callbacks stop touching views after
        // destruction.
        if (userFeedsSubscription != null && !userFeedsSubscription.isUnsubscribed()) {
            userFeedsSubscription.unsubscribe();
            userFeedsSubscription = null;
        }
        if (feedsDashboardAdapter != null) {
            feedsDashboardAdapter.clearTask();
        }
        Toro.unregister(friendActivityRecyclerView);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onEventHidePost(EventHidePost event) {
        // The event's position indexes feedsArray directly. The activity id at that index is
        // passed to the adapter along with the user's credentials.
        feedsDashboardAdapter.hideActivity(event.getPosition(), feedsArray.get(event.getPosition()).getResponse().getId(), user.getAccessToken(), user.getClientId());
    }

    @Override
    public void updateFeeds() {
        loadAfterCursorFeed = "";
        isSwipe = true;
        getUserFeeds(user.getAccessToken(), user.getClientId(), loadAfterCursorFeed);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 100 with RESULT_OK. A POSITION extra of -1 means no row is
        // addressed.
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == 100) {
            if (data.getIntExtra("POSITION", -1) != -1) {
                // Copies the play flag and the second back into the row's link preview, then
                // redraws that row. The post and note checks are independent, so both can run for
                // one row.
                if (feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getPost() != null) {
                    feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getPost().getLinkPreview().setPlay(data.getBooleanExtra("IS_PLAY", false));
                    feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getPost().getLinkPreview().setSecond(data.getFloatExtra("SECOND", 0.0F));
                    feedsDashboardAdapter.notifyItemChanged(data.getIntExtra("POSITION", 0));
                }
                if (feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getNote() != null) {
                    feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getNote().getLinkPreview().setPlay(data.getBooleanExtra("IS_PLAY", false));
                    feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getNote().getLinkPreview().setSecond(data.getFloatExtra("SECOND", 0.0F));
                    feedsDashboardAdapter.notifyItemChanged(data.getIntExtra("POSITION", 0));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvShow) {
            openFragment(new BlockedBubblesFragment());
            Log.d("test", "show blocked bubblz!");
        }
    }

    /**
     * Replaces content_frame and adds the transaction to the back stack, so Back returns to this
     * feed.
     */
    private void openFragment(Fragment fragment) {
        android.app.Activity activity = (android.app.Activity) context;
        android.app.FragmentManager fragmentManager = activity.getFragmentManager();
        android.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.content_frame, fragment, "ViewBlockedBubblzID")
                .commit();
    }

    /**
     * Pushes a single item to the top. Duplicates are skipped by equals.
     */
    public void addNewItem(Edge<Activity> newItem) {
        try {
            if (!feedsArray.contains(newItem)) {
                // Inserts when the list is empty or the first row's showButton is false. Otherwise
                // the new item overwrites row 0. Example: when row 0 has showButton true, the item
                // replaces it and the adapter gets notifyItemChanged(0).
                final boolean inserted = feedsArray == null || feedsArray.size() <= 0 || !feedsArray.get(0).getResponse().getShowButton();
                if (inserted) {
                    feedsArray.add(0, newItem);
                } else
                    feedsArray.set(0, newItem);
                ((BubbleActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (inserted) {
                            FriendsActivityFragment.this.feedsDashboardAdapter.notifyItemInserted(0);
                        } else {
                            FriendsActivityFragment.this.feedsDashboardAdapter.notifyItemChanged(0);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateAllItem() {
        // Posting to the layout runs this on the UI thread after the view is laid out, so the
        // refresh spinner can show before the reload starts.
        friendsActivityUpdate.post(new Runnable() {
            @Override
            public void run() {
                friendsActivityUpdate.setRefreshing(true);
                loadAfterCursorFeed = "";
                isSwipe = true;
                getUserFeeds(user.getAccessToken(), user.getClientId(), loadAfterCursorFeed);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (feedsDashboardAdapter != null) {
            ToroPlayer player = feedsDashboardAdapter.getPlayer();
            if (player != null) {
                // Normal saving state
                feedsDashboardAdapter.savePlaybackState(player.getMediaId(), player.getCurrentPosition(), player.getDuration());
                outState.putParcelable(ARGS_PLAYBACK_LATEST,
                        new SavedPlayback(new Gson().toJson(feedsDashboardAdapter.getItem(player.getPlayOrder())), new PlaybackState(player.getMediaId(), player.getDuration(), player.getCurrentPosition()), 1));
                outState.putParcelableArrayList(ARGS_PLAYBACK_STATES, feedsDashboardAdapter.getPlaybackStates());
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(ARGS_PLAYBACK_STATES)) {
            final List<PlaybackState> playbackStates = savedInstanceState.getParcelableArrayList(ARGS_PLAYBACK_STATES);
            if (playbackStates != null) {
                for (PlaybackState state : playbackStates) {
                    feedsDashboardAdapter.savePlaybackState(state.getMediaId(), state.getPosition(), state.getDuration());
                }
            }
        }
    }

    /**
     * Builds the argument bundle for either target fragment. "global" and "position" both receive
     * the adapter position. The transaction uses the tag FeedDetailID for both fragment types.
     */
    private void startDetail(boolean isPhotoList, Activity activity, int adapterPosition, long playingPosition, long duration, String media, String playingLink) {
        Bundle bundle = new Bundle();
        Fragment newFragment;
        if (isPhotoList) {
            newFragment = new PhotoListFragment();
        } else newFragment = new FeedDetailFragment();
        bundle.putInt("type_hidden", FeedDetailFragment.OPEN_POST_WITH_FRIENDS_ACTIVITY);
        bundle.putString("activity", new Gson().toJson(activity));
        bundle.putString("media", media);
        bundle.putString("playingLink", playingLink);
        bundle.putInt("global", adapterPosition);
        bundle.putInt("position", adapterPosition);
        bundle.putInt("type_hidden", FeedDetailFragment.OPEN_POST_WITH_FRIENDS_ACTIVITY);
        bundle.putLong("playingPosition", playingPosition);
        bundle.putLong("duration", duration);
        newFragment.setArguments(bundle);
        android.app.Activity activity_ = (android.app.Activity) context;
        android.app.FragmentManager fragmentManager = activity_.getFragmentManager();
        android.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.content_frame, newFragment, "FeedDetailID")
                .commit();
    }

    /**
     * Loads the friends activity feed, at most 25 items per page.
     *
     * @param accessToken header token
     * @param clientId    header client id
     * @param afterCursor cursor of the last loaded item, empty for the first page
     */
    private void getUserFeeds(String accessToken, String clientId, String afterCursor) {
        // Fills the request template with the page size, the cursor and the user-fields string
        // five times. Example: on a refresh this gives 25 and an empty cursor.
        String userFields = getActivity().getString(R.string.fragment_my_feed_mobile_user);
        String jsonData = String.format(getString(R.string.friendsActivity), maxLoadFeedSize, afterCursor, userFields, userFields, userFields, userFields, userFields);
        System.out.println(jsonData);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonData);
        // The request runs on the io scheduler and results arrive on the main thread. The
        // subscription is stored so that onDestroy can cancel it.
        userFeedsSubscription = client.friendsActivity(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            // Both loading indicators are cleared for any response, whether it
                            // succeeded or not.
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            friendsActivityUpdate.setRefreshing(false);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            System.out.println(new Gson().toJson(response.body()));
                            // The success path needs an HTTP success code, a body and no
                            // GraphQL-style errors list.
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                FriendsActivityResponse.FriendsFeed feed = response.body().getData().getFriendsFeed();
                                // With no edges, only the empty-state title is shown and
                                // feedsArray is left as it was.
                                if (feed.getEdges().size() > 0) {
                                    if (isSwipe) {
                                        isSwipe = false;
                                        feedsArray.clear();
                                        feedsDashboardAdapter.setNewNestedListener();
                                    }
                                    // The next page starts after the last edge. Example: with 25
                                    // edges this takes the cursor of edges[24].
                                    loadAfterCursorFeed = feed.getEdges().get(feed.getEdges().size() - 1).getCursor();
                                    feedsArray.addAll(feed.getEdges());
                                    feedsDashboardAdapter.notifyDataSetChanged();
                                    // The hidden-count header is requested only for a first-page
                                    // load, so it is prepended once for each fresh list.
                                    if ("".equals(afterCursor)) {
                                        countHiddenActivity(user.getAccessToken(), user.getClientId());
                                    }
                                } else
                                    noFeedsTitle.setVisibility(View.VISIBLE);
                                // The unread count is pushed to MainActivity only when it is the
                                // host. This runs even when the page came back empty.
                                if (context instanceof MainActivity) {
                                    ((MainActivity) context).unreadActivity = response.body().getData().getFriendsFeed().getUnreadActivitiesCount();
                                    ((MainActivity) context).setUnreadCount();
                                }
                            } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                // Shows only the first error message from the response.
                                noFeedsTitle.setVisibility(View.VISIBLE);
                                Snackbar.make(mainLinearLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        },
                        throwable -> {
                            // Only connection and timeout failures show a message. Snackbar.make
                            // throws IllegalArgumentException when it finds no suitable parent, so
                            // a Toast is used instead.
                            if (throwable instanceof java.net.ConnectException ||
                                    throwable instanceof java.net.SocketTimeoutException) {
                                try {
                                    Snackbar.make(mainLinearLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                                } catch (IllegalArgumentException e) {
                                    Toast.makeText(context, context.getResources().getString(R.string.error_send_message), Toast.LENGTH_LONG).show();
                                }
                            }
                            throwable.printStackTrace();
                            // Any failure hides the indicators and shows the empty title; the
                            // items already loaded stay in the list.
                            loadFeedsProgressBar.setVisibility(View.GONE);
                            friendsActivityUpdate.setRefreshing(false);
                            noFeedsTitle.setVisibility(View.VISIBLE);
                        });
    }

    /**
     * Asks for the number of hidden friends-feed activities. A count above zero prepends a
     * placeholder edge whose empty Activity carries that count, which shifts every feed row down
     * by one index.
     */
    private void countHiddenActivity(String accessToken, String clientId) {
        String jsonData = String.format(context.getString(R.string.countHiddenActivity), context.getString(R.string.hide_activity_friends_feed));
        Log.d(TAG, jsonData);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonData);
        client.countHiddenActivity(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            Log.d(TAG, new Gson().toJson(response.body()));
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getData().getHideActivity().getCount() > 0) {
                                    // Runs after the first page is added, so index 0 is inserted
                                    // above the fetched items and the adapter is notified of that
                                    // single insertion.
                                    feedsArray.add(0, new Edge<>());
                                    feedsArray.get(0).setResponse(new Activity());
                                    feedsArray.get(0).getResponse().setUnreadCount(response.body().getData().getHideActivity().getCount());
                                    feedsDashboardAdapter.notifyItemInserted(0);
                                }
                            }
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            if (throwable instanceof java.net.ConnectException ||
                                    throwable instanceof java.net.SocketTimeoutException) {
                                // Unlike getUserFeeds, this Snackbar has no Toast fallback.
                                Snackbar.make(mainLinearLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                        });

    }

    public void showProgressBar() {
        // Only shows the bar. It is hidden again by the next feed response, success or failure.
        loadFeedsProgressBar.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onBubbleUnlocked(EventBubbleUnlocked event) {
        // Shows the progress bar and then reloads the feed from the first page.
        showProgressBar();
        refreshScreen();
    }
}
