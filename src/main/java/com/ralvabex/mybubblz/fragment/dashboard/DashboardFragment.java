/*
 * Shows the signed-in user's dashboard feed in a RecyclerView whose adapter is built around the
 * shared feedsArray list. Indices 0 and 1 of that list are empty placeholder edges for the header
 * items, and index 1 is the row refreshed when recommended bubbles arrive. Real feed edges start
 * at index 2. RxJava requests on the REST client deliver results on the main thread: getUserFeeds
 * pages the feed by cursor, getBubbleNearYou loads recommendations, and getCurrentUser and
 * updateCurrentUserInfo write the user JSON back to default shared preferences. Swipe, load-more,
 * bus events and activity results change feedsArray and then notify the adapter at the matching
 * index. Avatar and cover changes run from a context menu through gallery or camera, then a crop
 * screen, then a base64 user update.
 */
package com.ralvabex.mybubblz.fragment.dashboard;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.Application;
import com.ralvabex.mybubblz.NewNoteActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.dashboard.FeedsDashboardAdapter;
import com.ralvabex.mybubblz.bus.EventBus;
import com.ralvabex.mybubblz.event.EventHidePost;
import com.ralvabex.mybubblz.fragment.event.EventUpdatePostList;
import com.ralvabex.mybubblz.fragment.photo.PhotoListFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.Note;
import com.ralvabex.mybubblz.models.Post;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.bubblenear.GetBubbleNearYouResponse;
import com.ralvabex.mybubblz.models.dashboard.GetMobileFeedResponse;
import com.ralvabex.mybubblz.models.dashboard.user.UpdateUser;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.UnauthorizedError;
import com.ralvabex.mybubblz.utils.asymetric.SavedPlayback;
import com.ralvabex.mybubblz.utils.attach.AttachPopupWindow;
import com.ralvabex.mybubblz.utils.imagepicker.ImageBase64;
import com.ralvabex.mybubblz.utils.video.VideoUtil;
import com.tangxiaolv.telegramgallery.GalleryActivity;
import com.tangxiaolv.telegramgallery.GalleryConfig;
import com.yalantis.ucrop.UCrop;

import im.ene.toro.PlaybackState;
import im.ene.toro.Toro;
import im.ene.toro.ToroPlayer;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.Subscribe;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Serves as the click listener for the add-post button and as the adapter's delegate, so the
 * adapter can call updateFeeds to reload the feed from the start.
 */
public class DashboardFragment extends Fragment implements View.OnClickListener, FeedsDashboardAdapter.DashboardDelegate {

    /**
     * The host activity must implement this. Both onAttach and onCreate cast the context to it and
     * throw ClassCastException when it does not.
     */
    public interface OnHeadlineSelectedListener {
        void onBubblesSelected();

        void onFriendsSelected();
    }

    private static final String TAG = DashboardFragment.class.getSimpleName();
    //Set value max request API
    private static final int maxLoadFeedSize = 20;
    /**
     * Set from getActivity in onCreate. It is used for strings, preferences and FileProvider URIs,
     * and is cast to android.app.Activity to reach the fragment manager, so the host must be an
     * Activity.
     */
    private Context context;
    private LinearLayout mainDashboardLayout;
    /**
     * Holds the cropped image only between decoding and base64 encoding in the 444 result branch,
     * then goes back to null.
     */
    private Bitmap avatarBitmap = null;
    private TextView noFeedsTitle;
    private WindowManager windowManager;
    public FloatingActionButton addNewPost;
    private FeedsDashboardAdapter feedsDashboardAdapter;
    private SwipeRefreshLayout userPostSwipeToRefresh;
    private RecyclerView userPostRecyclerView;
    private View rootView;
    private ProgressBar loadFeedsProgressBar;
    private AttachPopupWindow attachPopupWindow;
    /**
     * Request code for NewNoteActivity. onActivityResult matches it against 100, 111, 333 and 444,
     * so it must stay distinct from those codes.
     */
    public static final int createNewPostRequest = 1;
    /**
     * updateAvatar and updateCover are what setNewUserData sends. onCreateView seeds them with the
     * user's current image URLs, and the crop result replaces them with base64 image data.
     */
    private String updateAvatar, updateCover, avatarName;
    /**
     * Cached host callback, filled in onAttach, or in onCreate if still null.
     */
    private OnHeadlineSelectedListener headerCallback;

    /**
     * Set in onDestroyView so that the next onResume does not reload a list it already holds. It
     * is also set when a feed page comes back empty while items exist, which stops
     * loadMoreListenerFeeds until onResume clears it again.
     */
    private boolean isRestore = false;

    //Dialog user info
    private AlertDialog alertDialog;
    //User info retro obj
    private User user;
    //Feeds array
    private ArrayList<Edge<Activity>> feedsArray = new ArrayList<>();
    /**
     * Latest page of recommended bubbles. getBubbleNearYou clears it before adding, so it never
     * accumulates across pages.
     */
    private ArrayList<Edge<Bubbles>> recommendedBubbles = new ArrayList<>();
    //Pagination
    private String loadAfterCursorFeed = "";
    /**
     * Cursor of the last recommended edge. Like loadAfterCursorFeed, it is cleared on swipe
     * refresh.
     */
    private String loadAfterCursorRecommended = "";
    //Which user image the context menu updates: 1 avatar, 2 cover
    private int updateSomeUserImage = 0;
    //Rest
    private RestInterface client;
    /**
     * Tells the next non-empty feed page to replace the list instead of appending to it. If that
     * page is empty, the flag stays set until a later page arrives.
     */
    private boolean isSwipe = false;
    //User info
    private String userDescription = "";

    /**
     * Created by the feed load-more listener to carry the last visible position. getUserFeeds
     * reads it after appending the next page to restore the scroll.
     */
    private Bundle outState;
    //Observable
    private Subscription userFeedsSubscription;
    /**
     * The update, current-user and event subscriptions are kept so that onDestroy can unsubscribe
     * them.
     */
    private Subscription updateUserSubscription;
    private Subscription currentUserSubscription;
    /**
     * Holds the recommendations request started by getBubbleNearYou.
     */
    private Subscription recommendedSubscription;
    /**
     * Created in updateObjectObservable and unsubscribed in onDestroy.
     */
    private Subscriber eventSubscriber;

    private Parcelable listState;
    private Bundle saveListState;
    private String extension;

    /**
     * Keys inside outState. Only ARGS_SCROLL_POS is ever put, so reading ARGS_SCROLL_OFFSET yields
     * Bundle's default 0.
     */
    private static final String ARGS_SCROLL_POS = "ARGS_SCROLL_POS";
    private static final String ARGS_SCROLL_OFFSET = "ARGS_SCROLL_OFFSET";


    /**
     * Listener swipe to refresh user feeds
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        // Swipe refresh marks the next feed page as a replacement, clears both cursors and starts
        // three independent requests. Their responses can arrive in any order, and each one
        // updates only its own part of the screen.
        @Override
        public void onRefresh() {
            isSwipe = true;
            loadAfterCursorFeed = "";
            loadAfterCursorRecommended = "";
            feedsDashboardAdapter.setNewNestedListener();
            getUserFeeds(user.getAccessToken(), user.getClientId(), loadAfterCursorFeed);
            getCurrentUser(user.getAccessToken(), user.getClientId());
            getBubbleNearYou(user.getAccessToken(), user.getClientId(), loadAfterCursorRecommended);
        }
    };

    /**
     * Turns row clicks into detail screens. The adapter position of the clicked holder is used
     * directly as an index into feedsArray.
     */
    private FeedsDashboardAdapter.ItemClickListener itemClickListener = new FeedsDashboardAdapter.ItemClickListener() {
        @Override
        public void onVideoClick(RecyclerView.ViewHolder holder, View v, Activity activity) {
            String videoId = "";
            long currentPosition = -1;
            String media = "";
            String playingLink = "";

            PlaybackState playbackState = null;
            long duration = -1;

            Note note = activity.getNote();
            Post post = activity.getPost();
            Medium medium = activity.getMedium();

            // Player currently held by the adapter. Only when one exists are the id, saved state,
            // media JSON and link filled in.
            ToroPlayer playingPlayer = feedsDashboardAdapter.getPlayer();

            if (playingPlayer != null) {
                // The first match wins: a note with exactly one media edge that has video links,
                // then a post with the same shape, then a standalone medium. Notes or posts with
                // several media edges fall through to the later branches.
                if (note != null && note.getMedia() != null && note.getMedia().getEdges().size() == 1
                        && note.getMedia().getEdges().get(0).getResponse().getVideoLinks() != null
                        && note.getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0) {
                    // The id combines the first video link with the adapter position. It is the
                    // key under which the adapter stores playback state, so the same video in two
                    // rows gets two separate states.
                    videoId = VideoUtil.genVideoId(note.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0), holder.getAdapterPosition());
                    playbackState = feedsDashboardAdapter.getPlaybackState(videoId);
                    // The media edges are serialized to JSON because startDetail can only pass
                    // strings through the fragment arguments.
                    media = new Gson().toJson(note.getMedia().getEdges());
                    playingLink = note.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0);
                } else if (post != null && post.getMedia() != null && post.getMedia().getEdges().size() == 1
                        && post.getMedia().getEdges().get(0).getResponse().getVideoLinks() != null
                        && post.getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0) {
                    videoId = VideoUtil.genVideoId(post.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0), holder.getAdapterPosition());
                    playbackState = feedsDashboardAdapter.getPlaybackState(videoId);
                    media = new Gson().toJson(post.getMedia().getEdges());
                    playingLink = post.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0);
                } else if (medium != null && medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
                    videoId = VideoUtil.genVideoId(medium.getVideoLinks().get(0), holder.getAdapterPosition());
                    playbackState = feedsDashboardAdapter.getPlaybackState(videoId);
                    // A standalone medium is wrapped in a one-element edge list, so the detail
                    // screen always receives the same JSON shape as for notes and posts.
                    ArrayList<Edge<Medium>> edges = new ArrayList<>();
                    Edge<Medium> mediumEdge = new Edge<>();
                    mediumEdge.setResponse(medium);
                    edges.add(mediumEdge);
                    media = new Gson().toJson(edges);
                    playingLink = medium.getVideoLinks().get(0);
                } else {
                    // With no matching video, a fixed link still gives an id for the state lookup,
                    // while media and playingLink stay empty.
                    videoId = VideoUtil.genVideoId("http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4", holder.getAdapterPosition());
                    playbackState = feedsDashboardAdapter.getPlaybackState(videoId);
                }

                duration = playingPlayer.getDuration();
                // A playing player reports its live position. Otherwise the saved state's position
                // is used, or 0 when no state exists. For example, a paused video saved at 12000
                // ms reopens at 12000.
                currentPosition = playingPlayer.isPlaying() ? playingPlayer.getCurrentPosition() : playbackState != null ? playbackState.getPosition() : 0;

            }
            Log.d(TAG, "media  " + media);
            try {
                // Only IllegalArgumentException is caught here. The boolean true selects
                // PhotoListFragment rather than FeedDetailFragment.
                startDetail(true, feedsArray.get(holder.getAdapterPosition()).getResponse(), holder.getAdapterPosition(), currentPosition, duration, media, playingLink);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onItemClick(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, View v, int position, long id) {
            // A plain row click opens FeedDetailFragment with no playback data, using -1 for both
            // times and empty strings for the media and link.
            super.onItemClick(adapter, holder, v, position, id);
            try {
                startDetail(false, feedsArray.get(holder.getAdapterPosition()).getResponse(), holder.getAdapterPosition(), -1, -1, "", "");
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }

    };

    /**
     * Listener load more feeds request
     */
    private OnLoadMoreListener loadMoreListenerFeeds = new OnLoadMoreListener() {
        // Loads the next page only when the list holds at least 20 entries, placeholders included,
        // and no restore is pending. A first page of 18 items gives 20 entries and allows paging,
        // while a page of 15 gives 17 and does not.
        @Override
        public void onLoadMore() {
            if (feedsArray.size() >= maxLoadFeedSize && !isRestore) {
                Log.e(TAG, "Load More");
                //Remember scroll position, then load after cursor from last element
                int scrollPosition = ((LinearLayoutManager) userPostRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
                outState = new Bundle();
                outState.putInt(ARGS_SCROLL_POS, scrollPosition);
                getUserFeeds(user.getAccessToken(), user.getClientId(), loadAfterCursorFeed);
            }
        }
    };

    /**
     * Uses the same 20-entry threshold as the feed. Because getBubbleNearYou clears
     * recommendedBubbles first, each further page replaces the shown recommendations instead of
     * extending them.
     */
    private OnLoadMoreListener loadMoreListenerRecommended = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (recommendedBubbles.size() >= maxLoadFeedSize) {
                Log.e(TAG, "Load More");
                getBubbleNearYou(user.getAccessToken(), user.getClientId(), loadAfterCursorRecommended);
            }
        }
    };

    /**
     * Stores the window manager and checks that the host implements OnHeadlineSelectedListener,
     * failing fast with a descriptive ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        try {
            headerCallback = (OnHeadlineSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Lets other classes reach the host activity's selection callbacks.
     */
    public OnHeadlineSelectedListener getHeaderCallback() {
        return headerCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
        isRestore = false;
        context = getActivity();
        //Create rest adapter
        client = new RestClient().getApiService();

        //Get user prefs
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        user = new Gson().fromJson(sharedPrefs.getString("user", null), User.class);
        userDescription = user.getDescription();

        // If onAttach(Context) did not run, the callback is still null here, so the same cast is
        // retried against the activity.
        if (headerCallback == null) {
            try {
                headerCallback = (OnHeadlineSelectedListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement OnHeadlineSelectedListener");
            }
        }
    }

    /**
     * Reuses the cached view tree when one exists. A view can have only one parent, so it is first
     * removed from the old container. It is then registered with Toro again, because onDestroyView
     * unregistered it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView != null) {
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            Toro.register(userPostRecyclerView);
            return rootView;
        }

        // First creation only. From here on, the cached rootView, adapter and subscriptions live
        // as long as the fragment instance.
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        //Initialize UI
        mainDashboardLayout = (LinearLayout) rootView.findViewById(R.id.myProfileMainLayout);
        addNewPost = (FloatingActionButton) rootView.findViewById(R.id.addNewPost);
        noFeedsTitle = (TextView) rootView.findViewById(R.id.noFeedsTitle);
        loadFeedsProgressBar = (ProgressBar) rootView.findViewById(R.id.loadFeedProgressBar);
        userPostSwipeToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.userPostSwipeToRefresh);
        userPostRecyclerView = (RecyclerView) rootView.findViewById(R.id.userPostRecyclerView);

        //Setup refresh listener which triggers new data loading
        userPostSwipeToRefresh.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue, R.color.materialRed, R.color.materialOrange);
        userPostSwipeToRefresh.setOnRefreshListener(refreshListener);
        userPostRecyclerView.setFocusable(false);
        //Add click listener for new post button
        addNewPost.setOnClickListener(this);

        //Set vars when user not null
        if (user != null) {
            // Seeds the image fields with the current URLs, so an update that changes only one
            // image still sends a value for the other from setNewUserData.
            if (user.getAvatarUrl() != null)
                updateAvatar = user.getAvatarUrl();
            if (user.getCoverImageUrl() != null)
                updateCover = user.getCoverImageUrl();
        } else {
            // Without a stored user, a message is shown, but the recycler and the event
            // subscription are still set up.
            Snackbar.make(mainDashboardLayout, context.getString(R.string.global_error_user_null), Snackbar.LENGTH_LONG).show();
        }

        //Init feed RecyclerView
        setFeedRecycler(userPostRecyclerView);
        // Runs once per fragment instance, because later onCreateView calls return early with the
        // cached view.
        updateObjectObservable();
        return rootView;
    }

    /**
     * Init and setup RecyclerView
     */
    private void setFeedRecycler(RecyclerView dashboardRecyclerView) {
        noFeedsTitle.setVisibility(View.GONE);
        //Setup linear layout for RecyclerView
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        //Init RecyclerView
        dashboardRecyclerView.setHasFixedSize(false);
        dashboardRecyclerView.setLayoutManager(llm);

        // Optimize RecyclerView
        dashboardRecyclerView.setItemViewCacheSize(50);
        dashboardRecyclerView.setDrawingCacheEnabled(true);
        RecyclerView.ItemAnimator animator = dashboardRecyclerView.getItemAnimator();
        // Turning off change animations makes notifyItemChanged rebind a row in place instead of
        // cross-fading two copies of it.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // The adapter receives the same feedsArray reference, so additions and removals in this
        // class are visible to it directly.
        feedsDashboardAdapter = new FeedsDashboardAdapter(getActivity(), this, feedsArray, dashboardRecyclerView, mainDashboardLayout);
        //Listener to getting data
        feedsDashboardAdapter.setOnLoadMoreListener(loadMoreListenerFeeds);
        //Optimize adapter
        feedsDashboardAdapter.setHasStableIds(true);
        feedsDashboardAdapter.setOnItemClickListener(itemClickListener);

        //Set adapter to RecyclerView
        dashboardRecyclerView.setAdapter(feedsDashboardAdapter);
        // Registers the list with Toro so it can manage playback for the visible rows.
        // onDestroyView and onCreateView undo and redo this registration.
        Toro.register(dashboardRecyclerView);
    }

    /**
     * Subscribes to the app's own EventBus singleton, not the greenrobot one, to receive edited
     * activities from other screens.
     */
    private void updateObjectObservable() {
        eventSubscriber = new Subscriber<Activity>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            // The sender must set the update position on the bus before emitting. That index is
            // used both to replace the response and to notify the row.
            @Override
            public void onNext(Activity activity) {
                feedsArray.get(EventBus.getInstance().getUpdatePosition()).setResponse(activity);
                feedsDashboardAdapter.notifyItemChanged(EventBus.getInstance().getUpdatePosition());
            }
        };
        EventBus.getInstance().
                getFragmentActivityObservable()
                .subscribe(eventSubscriber);
    }

    public RecyclerView getUserPostRecyclerView() {
        return userPostRecyclerView;
    }

    /**
     * Registration is guarded because the greenrobot bus throws if the same subscriber registers
     * twice. Unregistering only happens in onDestroy, so events still arrive while the fragment is
     * stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    /**
     * Stops every video when the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (feedsDashboardAdapter != null) {
            feedsDashboardAdapter.stopVideos();
        }
        Log.d(TAG, "onPause");
    }

    /**
     * Marks the next onResume as a restore, so the list kept in memory is not loaded again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isRestore = true;
        Toro.unregister(userPostRecyclerView);
    }

    /**
     * Reads the user from preferences again, picking up anything getCurrentUser or
     * updateCurrentUserInfo saved in the meantime.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        user = new Gson().fromJson(sharedPrefs.getString("user", null), User.class);

        // An initial load happens only for a fresh, empty list. The two placeholder edges go in
        // first, so the header rows show while the feed and recommendations load.
        if (!isRestore && feedsArray.size() == 0) {
            feedsArray.add(0, new Edge<>());
            feedsArray.add(1, new Edge<>());
            feedsDashboardAdapter.notifyDataSetChanged();
            loadFeedsProgressBar.setVisibility(View.VISIBLE);

            getUserFeeds(user.getAccessToken(), user.getClientId(), loadAfterCursorFeed);
            getBubbleNearYou(user.getAccessToken(), user.getClientId(), loadAfterCursorRecommended);
        }
        // Cleared after the check, so a later resume of the same view can reload if the list is
        // empty.
        isRestore = false;
    }

    /**
     * The event position indexes feedsArray. The adapter receives that activity's id and the
     * credentials needed to hide it.
     */
    @Subscribe
    public void onEventHidePost(EventHidePost eventHidePost) {
        feedsDashboardAdapter.hideActivity(eventHidePost.getPosition(), feedsArray.get(eventHidePost.getPosition()).getResponse().getId(), user.getAccessToken(), user.getClientId());
    }

    /**
     * Copies the edited text into the post and into the note at the position, setting both when
     * both exist, and then rebinds that row.
     */
    @Subscribe
    public void onEvent(EventUpdatePostList eventUpdatePostList) {
        if (feedsArray.get(eventUpdatePostList.getPosition()).getResponse().getPost() != null)
            feedsArray.get(eventUpdatePostList.getPosition()).getResponse().getPost().setText(eventUpdatePostList.getMessage());
        if (feedsArray.get(eventUpdatePostList.getPosition()).getResponse().getNote() != null)
            feedsArray.get(eventUpdatePostList.getPosition()).getResponse().getNote().setText(eventUpdatePostList.getMessage());
        feedsDashboardAdapter.notifyItemChanged(eventUpdatePostList.getPosition());
    }

    /**
     * The new-post result comes back in onActivityResult under createNewPostRequest.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.addNewPost) {
            startActivityForResult(new Intent(getActivity(), NewNoteActivity.class), createNewPostRequest);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ToroPlayer player = null;

        if (feedsDashboardAdapter != null)
            player = feedsDashboardAdapter.getPlayer();

        if (player != null) {
            feedsDashboardAdapter.savePlaybackState(player.getMediaId(), player.getCurrentPosition(), player.getDuration());
            // Save it for later use
            outState.putParcelable("toro:fb:timeline:playback:latest",
                    new SavedPlayback(new Gson().toJson(feedsDashboardAdapter.getItem(player.getPlayOrder())),
                            new PlaybackState(player.getMediaId(), player.getDuration(), player.getCurrentPosition()), 1)
            );
            // Save all playback states, for later use
            outState.putParcelableArrayList("toro:fb:timeline:playback:states", feedsDashboardAdapter.getPlaybackStates());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("toro:fb:timeline:playback:states")) {
            ArrayList<PlaybackState> states = savedInstanceState.getParcelableArrayList("toro:fb:timeline:playback:states");
            if (states != null) {
                for (PlaybackState state : states) {
                    feedsDashboardAdapter.savePlaybackState(state.getMediaId(), state.getPosition(), state.getDuration());
                }
            }
        }
    }

    @Override
    public void updateFeeds() {
        isSwipe = true;
        loadAfterCursorFeed = "";
        feedsDashboardAdapter.setNewNestedListener();
        getUserFeeds(user.getAccessToken(), user.getClientId(), loadAfterCursorFeed);
    }

    /**
     * Open the detail fragment for a single feed
     */
    private void startDetail(boolean isPhoto, Activity activity, int position, long currentPosition, long duration, String media, String playingLink) {
        Bundle args = new Bundle();
        Fragment detailFragment;
        if (isPhoto)
            detailFragment = new PhotoListFragment();
        else
            detailFragment = new FeedDetailFragment();

        args.putInt("type_hidden", FeedDetailFragment.OPEN_POST_WITH_MY_PROFILE);
        args.putString("activity", new Gson().toJson(activity));
        args.putString("media", media);
        args.putString("playingLink", playingLink);
        args.putInt("global", position);
        args.putInt("position", position);
        args.putLong("playingPosition", currentPosition);
        args.putInt("type_hidden", FeedDetailFragment.OPEN_POST_WITH_MY_PROFILE);
        args.putLong("duration", duration);
        detailFragment.setArguments(args);
        ((android.app.Activity) context).getFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_frame, detailFragment, "FeedDetailID")
                .commit();

    }

    /**
     * Shows a dialog pre-filled with the current bio. Save requires non-empty text, hides the
     * keyboard and sends a bio-only update. Cancel just closes the dialog.
     */
    public void enterUserBio() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_alert_dialog_bio,
                null);
        builder.setView(layout);

        //Initialize UI
        final EditText bioInfo = (EditText) layout.findViewById(R.id.alertEnterBio);
        Button saveButton = (Button) layout.findViewById(R.id.saveUserBio);
        Button cancelButton = (Button) layout.findViewById(R.id.cancelUserBio);

        //Set current info
        if (user.getDescription() != null && !user.getDescription().isEmpty())
            bioInfo.setText(user.getDescription());

        alertDialog = builder.create();
        //Add listeners
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bioInfo.getText().toString().isEmpty()) {
                    Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.dashboard_bio_feel_field), Snackbar.LENGTH_LONG).show();
                } else {
                    InputMethodManager imm = (InputMethodManager) bioInfo.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(bioInfo.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    // The text goes into the field because setNewUserDataBio reads
                    // userDescription, not the user object.
                    userDescription = bioInfo.getText().toString();
                    String userJson = setNewUserDataBio(user);
                    updateCurrentUserInfo(user.getAccessToken(), user.getClientId(), userJson);
                    alertDialog.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Get user feeds from back end
     *
     * @param token  Auth header
     * @param uid    User UID header
     * @param cursor After cursor to user userFeedsSubscription load
     */
    private void getUserFeeds(final String token, final String uid, String cursor) {
        String userFields = context.getString(R.string.fragment_my_feed_mobile_user);
        String jsonBody = String.format(getString(R.string.myFeedMobile), maxLoadFeedSize, cursor, userFields, userFields, userFields, userFields, userFields);
        System.out.println(jsonBody);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody);
        //Setup retro request
        userFeedsSubscription = client.myFeedMobile(token, uid, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(myFeedMobileResponse -> {
                    //Stop preloader
                    loadFeedsProgressBar.setVisibility(View.GONE);
                    userPostSwipeToRefresh.setRefreshing(false);
                    //Debug
                    System.out.println(myFeedMobileResponse.message() + "\n" + myFeedMobileResponse.raw() + "\n" + myFeedMobileResponse.headers() + "\n");
                    Gson gson = new Gson();
                    System.out.println(gson.toJson(myFeedMobileResponse.body()));
                    // The application-wide flag is set before redirecting, so when several
                    // requests fail at once, only the first one sends the user back to login.
                    if (myFeedMobileResponse.code() == 401) {
                        if (!Application.instance.isUnauthorized()) {
                            Application.instance.setUnauthorized(true);
                            UnauthorizedError unauthorizedError = new UnauthorizedError(getActivity());
                            unauthorizedError.returnTOLogin();
                        }
                    }
                    // Only a successful response with a body and no GraphQL-style errors list
                    // reaches the list handling below.
                    if (myFeedMobileResponse.isSuccessful() && myFeedMobileResponse.body() != null && myFeedMobileResponse.body().getErrors() == null) {
                        GetMobileFeedResponse.MyFeedMobile myFeedMobile = myFeedMobileResponse.body().getData().getMyFeedMobile();
                        if (myFeedMobile.getEdges().size() > 0) {
                            // A refresh replaces the list with fresh placeholders only once new
                            // data has arrived. An empty refresh leaves the old items on screen.
                            if (isSwipe) {
                                feedsArray.clear();
                                feedsArray.add(0, new Edge<>());
                                feedsArray.add(1, new Edge<>());
                                isSwipe = false;
                            }
                            // A list of size 2 means this is the first page, so the
                            // hidden-activity count is requested once per load from the start.
                            if (feedsArray.size() == 2)
                                countHiddenActivity(user.getAccessToken(), user.getClientId());
                            //Add new feeds to current
                            int lastPosition = feedsArray.size();
                            feedsArray.addAll(myFeedMobile.getEdges());
                            // The next request continues after the cursor of the last edge just
                            // appended.
                            loadAfterCursorFeed = feedsArray.get(feedsArray.size() - 1).getCursor();
                            //Update recycler adapter
                            if (lastPosition == 2)
                                feedsDashboardAdapter.notifyDataSetChanged();
                            else {
                                // The first page triggers a full rebind. Later pages rebind from
                                // one row before the old end. For example, 22 entries plus 20 new
                                // ones gives notifyItemRangeChanged(21, 42).
                                feedsDashboardAdapter.notifyItemRangeChanged(lastPosition - 1, feedsDashboardAdapter.getItemCount());
                                LinearLayoutManager layoutManager = (LinearLayoutManager) userPostRecyclerView.getLayoutManager();
                                // Returns to the row captured by load-more. The offset always
                                // resolves to 0, because it is never stored.
                                if (outState != null) {
                                    layoutManager.scrollToPositionWithOffset(outState.getInt(ARGS_SCROLL_POS), (int) outState.getFloat(ARGS_SCROLL_OFFSET));
                                    layoutManager.scrollToPosition(outState.getInt(ARGS_SCROLL_POS));

                                }
                            }
                            //Clear description
                            noFeedsTitle.setVisibility(View.GONE);
                        } else {
                            // An empty page with items already shown means the end of the feed.
                            // isRestore is then set to stop further load-more calls.
                            if (feedsArray.size() > 2) {
                                isRestore = true;
                                noFeedsTitle.setVisibility(View.GONE);
                            } else {
                                noFeedsTitle.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (myFeedMobileResponse.body() != null && myFeedMobileResponse.body().getErrors() != null) {
                        if (myFeedMobileResponse.body().getErrors().size() > 0) {
                            noFeedsTitle.setVisibility(View.VISIBLE);
                            Snackbar.make(mainDashboardLayout, myFeedMobileResponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }, throwable -> {
                    // Only connection failures and timeouts show a message. For any error, the
                    // spinner and refresh indicator stop, and the empty notice appears if only
                    // placeholders remain.
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    throwable.printStackTrace();
                    //Stop preloader
                    loadFeedsProgressBar.setVisibility(View.GONE);
                    if (feedsArray.size() == 2) {
                        noFeedsTitle.setVisibility(View.VISIBLE);
                    }
                    userPostSwipeToRefresh.setRefreshing(false);
                });
    }

    /**
     * Requests 20 bubbles after the given cursor. Non-empty results replace recommendedBubbles,
     * are handed to the adapter and rebind placeholder row 1. Errors are only logged.
     */
    private void getBubbleNearYou(final String token, final String uid, String cursor) {
        String jsonBody = String.format(context.getString(R.string.getBubbleNearYou), 20, cursor);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody);
        //Setup retro request
        recommendedSubscription = client.interestingBubbles(token, uid, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(newBubblesResponse -> {
                    //Debug
                    System.out.println(newBubblesResponse.message() + "\n" + newBubblesResponse.raw() + "\n" + newBubblesResponse.headers() + "\n");
                    if (newBubblesResponse.code() == 401) {
                        if (!Application.instance.isUnauthorized()) {
                            Application.instance.setUnauthorized(true);
                            UnauthorizedError unauthorizedError = new UnauthorizedError(getActivity());
                            unauthorizedError.returnTOLogin();
                        }
                    }
                    if (newBubblesResponse.isSuccessful() && newBubblesResponse.body() != null && newBubblesResponse.body().getErrors() == null) {
                        GetBubbleNearYouResponse.InterestingBubbles interestingBubbles = newBubblesResponse.body().getData().getInterestingBubbles();
                        Gson gson = new Gson();
                        System.out.println(gson.toJson(newBubblesResponse.body()));
                        if (interestingBubbles.getEdges().size() > 0) {
                            recommendedBubbles.clear();
                            //Add new feeds to current
                            recommendedBubbles.addAll(interestingBubbles.getEdges());
                            loadAfterCursorRecommended = recommendedBubbles.get(recommendedBubbles.size() - 1).getCursor();
                            if (feedsDashboardAdapter != null) {
                                feedsDashboardAdapter.setRecommendedBubbles(recommendedBubbles);
                                feedsDashboardAdapter.notifyItemChanged(1);
                            }
                        }
                    } else if (newBubblesResponse.body() != null && newBubblesResponse.body().getErrors() != null) {
                        if (newBubblesResponse.body().getErrors().size() > 0) {
                            System.out.println(newBubblesResponse.body().getErrors().get(0).getMessage());
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        if (userFeedsSubscription != null && !userFeedsSubscription.isUnsubscribed()) {
            userFeedsSubscription.unsubscribe();
            userFeedsSubscription = null;
        }
        if (updateUserSubscription != null && !updateUserSubscription.isUnsubscribed()) {
            updateUserSubscription.unsubscribe();
            updateUserSubscription = null;
        }
        if (eventSubscriber != null && !eventSubscriber.isUnsubscribed())
            eventSubscriber.unsubscribe();

        if (currentUserSubscription != null && !currentUserSubscription.isUnsubscribed())
            currentUserSubscription.unsubscribe();

        if (feedsDashboardAdapter != null) {
            feedsDashboardAdapter.destroyVideos();
            LinearLayoutManager layoutManager = (LinearLayoutManager) userPostRecyclerView.getLayoutManager();
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            for (int i = first; i <= last; i++){
                feedsDashboardAdapter.clearTask();
            }
        }

    }


    /**
     * Records which image the next crop result should update, 2 for the cover and 1 for the
     * avatar, then offers the same camera and gallery choices for both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        switch (v.getId()) {
            case R.id.userCover:
                updateSomeUserImage = 2;
                menu.setHeaderTitle(R.string.register_avatar_source);
                menu.add(0, MENU_FROM_CAMERA, 0, getActivity().getString(R.string.register_from_camera));
                menu.add(0, MENU_FROM_GALLERY, 0, getActivity().getString(R.string.register_from_gallery));
                break;
            case R.id.dashboardUserAvatar:
                updateSomeUserImage = 1;
                menu.setHeaderTitle(R.string.register_avatar_source);
                menu.add(0, MENU_FROM_CAMERA, 0, getActivity().getString(R.string.register_from_camera));
                menu.add(0, MENU_FROM_GALLERY, 0, getActivity().getString(R.string.register_from_gallery));
                break;
        }
    }

    /**
     * Menu item ids used in onCreateContextMenu and onContextItemSelected.
     */
    private static final int MENU_FROM_GALLERY = 1;
    private static final int MENU_FROM_CAMERA = 2;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FROM_CAMERA:
                attachPopupWindow = new AttachPopupWindow(context);
                attachPopupWindow.startCamera(this, (android.app.Activity) context);
                break;
            case MENU_FROM_GALLERY:
                //Get photos from gallery
                GalleryConfig config = new GalleryConfig.Build().singlePhoto(true).isVideo(false).filterMimeTypes(new String[]{"video/*"}).build();
                GalleryActivity.openActivity(this, (android.app.Activity) context, 111, config);
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Create json object from user
     *
     * @param user User data
     * @return JSON object
     */
    private String setNewUserData(User user) {
        UpdateUser updateUser = new UpdateUser();
        updateUser.setAvatarUrl(updateAvatar);
        updateUser.setCoverImageUrl(updateCover);
        updateUser.setBirthday(user.getBirthday());
        updateUser.setDescription(userDescription);
        updateUser.setFirstName(user.getFirstName());
        updateUser.setUsername(user.getUsername());
        updateUser.setGender(user.getGender());
        updateUser.setAvatarFilename(avatarName);
        updateUser.setLanguage(user.getLanguage());
        updateUser.setPhone(user.getPhone());
        updateUser.setZipCode(user.getZipCode());
        Gson gson = new Gson();
        return gson.toJson(updateUser);
    }

    /**
     * Same as setNewUserData, except the avatar and cover URLs are left unset, so a bio edit sends
     * no image data.
     */
    private String setNewUserDataBio(User user) {
        UpdateUser updateUser = new UpdateUser();
        updateUser.setBirthday(user.getBirthday());
        updateUser.setDescription(userDescription);
        updateUser.setFirstName(user.getFirstName());
        updateUser.setUsername(user.getUsername());
        updateUser.setGender(user.getGender());
        updateUser.setAvatarFilename(avatarName);
        updateUser.setLanguage(user.getLanguage());
        updateUser.setPhone(user.getPhone());
        updateUser.setZipCode(user.getZipCode());
        Gson gson = new Gson();
        return gson.toJson(updateUser);
    }

    public FeedsDashboardAdapter getFeedsDashboardAdapter() {
        return feedsDashboardAdapter;
    }

    public ArrayList<Edge<Activity>> getFeedsArray() {
        return feedsArray;
    }

    /**
     * Update user json data
     *
     * @param token Auth header
     * @param uid   User UID header
     * @param data  User data for update
     */
    private void updateCurrentUserInfo(final String token, final String uid, String data) {
        String jsonBody = String.format(context.getString(R.string.updateUser), data);
        System.out.println(jsonBody);
        Log.d("GLOBALLOG", jsonBody);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody);
        updateUserSubscription = client.updateUser(token, uid, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(updateUserResponse -> {
                    //Debug
                    System.out.println(updateUserResponse.message() + "\n" + updateUserResponse.raw() + "\n" + updateUserResponse.headers() + "\n");
                    Gson gson = new Gson();
                    System.out.println(gson.toJson(updateUserResponse.body()));
                    if (updateUserResponse.isSuccessful() && updateUserResponse.body() != null && updateUserResponse.body().getErrors() == null) {
                        // This local user shadows the field. The field keeps its old value, which
                        // is why the reload below uses this.user for the credentials.
                        User user = updateUserResponse.body().getData().getUpdateUser().getUser();
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        //Set current user object in prefs
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("user", new Gson().toJson(user));
                        //Use apply because allow block main thread less on commit
                        editor.apply();
                        //Reload feeds from the start
                        loadAfterCursorFeed = "";
                        // The list is reset directly instead of through isSwipe, so the reload
                        // starts from two placeholders and rebinds immediately.
                        feedsArray.clear();
                        feedsArray.add(0, new Edge<>());
                        feedsArray.add(1, new Edge<>());
                        feedsDashboardAdapter.notifyDataSetChanged();
                        feedsDashboardAdapter.setNewNestedListener();
                        getUserFeeds(this.user.getAccessToken(), this.user.getClientId(), loadAfterCursorFeed);
                    } else if (updateUserResponse.body() != null && updateUserResponse.body().getErrors() != null) {
                        if (updateUserResponse.body().getErrors().size() > 0)
                            Snackbar.make(mainDashboardLayout, updateUserResponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    throwable.printStackTrace();
                });
    }

    /**
     * Asks how many activities the user has hidden. When the count is positive, it inserts a
     * synthetic activity at index 2 whose unread count carries that number, which moves every real
     * feed item down by one.
     */
    private void countHiddenActivity(final String token, final String uid) {
        String jsonBody = String.format(context.getString(R.string.countHiddenActivity), context.getString(R.string.hide_activity_my_feed));
        Log.d(TAG, jsonBody);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody);
        client.countHiddenActivity(token, uid, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(countHiddenActivityResponse -> {
                    //Debug
                    System.out.println(countHiddenActivityResponse.message() + "\n" + countHiddenActivityResponse.raw() + "\n" + countHiddenActivityResponse.headers() + "\n");
                    Gson gson = new Gson();
                    Log.d(TAG, gson.toJson(countHiddenActivityResponse.body()));
                    if (countHiddenActivityResponse.isSuccessful() && countHiddenActivityResponse.body() != null) {
                        if (countHiddenActivityResponse.body().getData().getHideActivity().getCount() > 0) {
                            // The response comes back asynchronously, so this insert can land
                            // after the first page was already appended. The notifyItemInserted
                            // call keeps the adapter in step.
                            feedsArray.add(2, new Edge<>());
                            feedsArray.get(2).setResponse(new Activity());
                            feedsArray.get(2).getResponse().setUnreadCount(countHiddenActivityResponse.body().getData().getHideActivity().getCount());
                            feedsDashboardAdapter.notifyItemInserted(2);
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });

    }

    /**
     * Get current user
     *
     * @param token Auth header
     * @param uid   Auth uid header
     */
    private void getCurrentUser(String token, String uid) {
        String jsonBody = context.getString(R.string.currentUser);
        Log.d(TAG, jsonBody);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody);
        currentUserSubscription = client.currentUser(token, uid, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(currentUserResponse -> {
                    //Debug
                    System.out.println(currentUserResponse.message() + "\n" + currentUserResponse.raw() + "\n" + currentUserResponse.headers() + "\n");
                    // Same single-redirect guard as in getUserFeeds, except here the flag is set
                    // after the redirect call.
                    if (currentUserResponse.code() == 401) {
                        if (!Application.instance.isUnauthorized()) {
                            UnauthorizedError unauthorizedError = new UnauthorizedError(getActivity());
                            unauthorizedError.returnTOLogin();
                            Application.instance.setUnauthorized(true);
                        }
                    }
                    if (currentUserResponse.isSuccessful() && currentUserResponse.body() != null && currentUserResponse.body().getErrors() == null) {
                        Gson gson = new Gson();
                        Log.d(TAG, gson.toJson(currentUserResponse.body()));
                        user = currentUserResponse.body().getData().getCurrentUser();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        //Set current user object in prefs
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("user", new Gson().toJson(user));
                        //Use apply because allow block main thread less on commit
                        editor.apply();
                        feedsDashboardAdapter.notifyDataSetChanged();
                    } else if (currentUserResponse.body() != null && currentUserResponse.body().getErrors() != null) {
                        if (currentUserResponse.body().getErrors().size() > 0) {
                            System.out.println(currentUserResponse.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainDashboardLayout, currentUserResponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }, throwable -> {
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainDashboardLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    throwable.printStackTrace();
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Restore link preview playback state

        if (resultCode == android.app.Activity.RESULT_OK && requestCode == 100 && data.getIntExtra("POSITION", -1) != -1) {
            // When the row has both a post and a note, both link previews receive the same play
            // flag and second, and the row is notified twice.
            if (feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getPost() != null) {
                feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getPost().getLinkPreview().setPlay(data.getBooleanExtra("IS_PLAY", false));
                feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getPost().getLinkPreview().setSecond(data.getFloatExtra("SECOND", 0));
                feedsDashboardAdapter.notifyItemChanged(data.getIntExtra("POSITION", 0));
            }
            if (feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getNote() != null) {
                feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getNote().getLinkPreview().setPlay(data.getBooleanExtra("IS_PLAY", false));
                feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getNote().getLinkPreview().setSecond(data.getFloatExtra("SECOND", 0));
                feedsDashboardAdapter.notifyItemChanged(data.getIntExtra("POSITION", 0));
            }
        }

        if (resultCode == android.app.Activity.RESULT_OK) {
            // A created post is parsed from JSON and inserted at index 2, directly under the
            // placeholders. The list then scrolls to it.
            if (requestCode == createNewPostRequest) {
                Log.d(TAG, "return from create activity");
                if (data.getBooleanExtra("createPost", false)) {
                    if (data.getStringExtra("createdPost") != null) {
                        //get created note
                        String createdPostString = data.getStringExtra("createdPost");
                        //Create gson and deserialized string json to Feed obj
                        Gson gson = new Gson();
                        Activity feedsObj = gson.fromJson(createdPostString, Activity.class);
                        Edge<Activity> feedsResponse = new Edge<>();
                        feedsResponse.setResponse(feedsObj);
                        //Only insert once the two header items are present
                        if (feedsArray.size() >= 2) {
                            //Add new feed right after the header items
                            feedsArray.add(2, feedsResponse);
                            //Notify data set changed
                            feedsDashboardAdapter.notifyItemInserted(2);
                            userPostRecyclerView.smoothScrollToPosition(2);
                        }

                    }
                } else if (data.getBooleanExtra("updatePost", false)) {
                    if (data.getStringExtra("updatedPost") != null) {
                        Note updatePostString = new Gson().fromJson(data.getStringExtra("updatedPost"), Note.class);
                        // Defaults to 1 when the result carries no position. The note at that
                        // index is replaced and its row rebound.
                        int position = data.getIntExtra("position", 1);
                        feedsArray.get(position).getResponse().setNote(updatePostString);
                        feedsDashboardAdapter.notifyItemChanged(position);
                    }
                }
            } else if (requestCode == 111) {
                try {

                    //Crop image send to crop activity
                    ArrayList<String> photos = (ArrayList<String>) data.getSerializableExtra("PHOTOS");
                    File file = new File(photos.get(0));
                    startCropActivity(FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file), this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (requestCode == 333) {
                try {
                    //Crop the photo taken with the camera
                    File file = new File(attachPopupWindow.mCurrentPhotoPath);
                    startCropActivity(FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file), this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (requestCode == 444) {
                try {
                    //Read cropped image
                    File file = new File(UCrop.getOutput(data).getPath());
                    Uri uri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);
                    //Create bitmap
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                    String name = uri.getLastPathSegment();
                    String extension = name.substring(name.lastIndexOf(".") + 1);
                    avatarBitmap = bitmap;
                    // Avatar choice: the avatar field becomes base64 data. Any other choice sets
                    // it to an empty string, so a cover update sends an empty avatar and a base64
                    // cover.
                    if (updateSomeUserImage == 1) {
                        ImageBase64 imageBase64 = new ImageBase64(context, extension, avatarBitmap);
                        updateAvatar = imageBase64.bitmapToBase64();
                    } else {
                        updateAvatar = "";
                    }
                    if (updateSomeUserImage == 2) {
                        ImageBase64 imageBase64 = new ImageBase64(context, extension, avatarBitmap);
                        updateCover = imageBase64.bitmapToBase64();
                    }
                    // The JSON is built before the bitmap is cleared, because the base64 strings
                    // were already taken from it.
                    String userJson = setNewUserData(user);
                    avatarBitmap = null;
                    updateCurrentUserInfo(user.getAccessToken(), user.getClientId(), userJson);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Names the crop output with the current timestamp in the app cache directory, and starts the
     * crop so the result returns to this fragment with code 444.
     */
    private void startCropActivity(Uri uri, Fragment fragment) {
        Log.d(TAG, uri.toString() + "\n" + uri.getPath());
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "MyBubblz" + timeStamp + ".png";
        try {
            UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(context.getCacheDir(), imageFileName)));
            uCrop = advancedConfig(uCrop);
            uCrop.start(context, fragment, 444);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses PNG compression to match the .png output name, allows free-form crop frames, and colors
     * the crop screen with the primary color.
     */
    private UCrop advancedConfig(UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();

        options.setCompressionFormat(Bitmap.CompressFormat.PNG);

        options.setFreeStyleCropEnabled(true);

        options.setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimary));
        options.setActiveWidgetColor(ContextCompat.getColor(context, R.color.colorPrimary));

        return uCrop.withOptions(options);
    }

}
