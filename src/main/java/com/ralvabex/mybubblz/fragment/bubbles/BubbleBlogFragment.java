/*
 * Shows one bubble's blog feed as a paged, single-column list with inline video, and opens detail
 * screens from it. onCreate reads the signed-in user from default preferences and the bubble from
 * the arguments. onResume then either restores the saved scroll position or fetches the first
 * page. getBubbleBlogFeeds posts a request built from a string template, appends the returned
 * edges to feedsArray on the main thread and keeps the last edge's cursor for the next page.
 * feedsArray is shared with the adapter, so each change to it is followed by a notify call. Swipe
 * refresh and updateAllItem reset the cursor so the next result replaces the list instead of
 * extending it.
 */
package com.ralvabex.mybubblz.fragment.bubbles;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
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

import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.NewPostActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.dashboard.FeedsDashboardAdapter;
import com.ralvabex.mybubblz.adapters.recycler.friends.FriendsActivityAdapter;
import com.ralvabex.mybubblz.fragment.dashboard.FeedDetailFragment;
import com.ralvabex.mybubblz.fragment.photo.PhotoListFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.Note;
import com.ralvabex.mybubblz.models.Post;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.bubble.GetBubbleBlogFeedResponse;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.UnauthorizedError;
import com.ralvabex.mybubblz.utils.asymetric.SavedPlayback;
import com.ralvabex.mybubblz.utils.video.VideoUtil;

import im.ene.toro.PlaybackState;
import im.ene.toro.Toro;
import im.ene.toro.ToroPlayer;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class BubbleBlogFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = BubbleBlogFragment.class.getSimpleName();
    /**
     * Bundle keys written in onSaveInstanceState; only the states list is read back, in
     * onViewStateRestored.
     */
    private static final String ARGS_PLAYBACK_LATEST = "toro:fb:timeline:playback:latest";
    private static final String ARGS_PLAYBACK_STATES = "toro:fb:timeline:playback:states";
    private View rootView;
    private Context context;
    private TextView noFeedsTitle;
    private ProgressBar loadFeedsProgressBar;
    private SwipeRefreshLayout blogUpdate;
    private RecyclerView blogFeedRecyclerView;
    private LinearLayout mainLinearLayout;
    /**
     * Handed to the adapter by reference, so the fragment and the adapter read and mutate the same
     * list and its indexes match adapter positions.
     */
    private ArrayList<Edge<Activity>> feedsArray = new ArrayList<>();
    private RestInterface client;
    private User user;
    private Bubbles bubble;
    private FriendsActivityAdapter blogFeedsAdapter;
    private Bundle saveListState;
    /**
     * Filled in onPause; while it is non-null, onResume restores the scroll position instead of
     * fetching again.
     */
    private Parcelable listState;
    private Subscription blogFeedsSubscription;
    /**
     * An empty cursor requests the first page; each non-empty page replaces it with the cursor of
     * its last edge.
     */
    private String loadAfterCursorFeed = "";
    /**
     * Set by refresh paths so the next successful non-empty page clears feedsArray before
     * appending; cleared once used or on error.
     */
    private boolean isSwipe = false;
    /**
     * Page size sent with each request, and the minimum list size before load-more fires.
     */
    private static final int maxLoadFeedSize = 10;
    private FloatingActionButton addNewPost;
    /**
     * Request code used when launching the new post screen.
     */
    public static final int createNewPostRequest = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        client = new RestClient().getApiService();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The user is stored as JSON under the key "user"; onResume reads it again so a changed
        // token is used for later requests.
        User u = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);
        user = u;
        if (getArguments() != null) {
            bubble = new Gson().fromJson(getArguments().getString("bubble"), Bubbles.class);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is built once and reused when the fragment comes back from the back stack.
        // It must be detached from its old parent first, because a View with a parent cannot be
        // added again. Toro is registered again because onDestroyView unregistered it.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            Toro.register(blogFeedRecyclerView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_bubble_blog, container, false);
        mainLinearLayout = (LinearLayout) rootView.findViewById(R.id.mainLinearLayout);
        noFeedsTitle = (TextView) rootView.findViewById(R.id.noFeedsTitle);
        loadFeedsProgressBar = (ProgressBar) rootView.findViewById(R.id.loadFeedProgressBar);
        blogUpdate = (SwipeRefreshLayout) rootView.findViewById(R.id.blogUpdate);
        blogFeedRecyclerView = (RecyclerView) rootView.findViewById(R.id.blogFeedRecyclerView);
        addNewPost = (FloatingActionButton) rootView.findViewById(R.id.addNewPost);

        addNewPost.setOnClickListener(this);
        blogUpdate.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue, R.color.materialRed, R.color.materialOrange);
        blogUpdate.setOnRefreshListener(refreshListener);
        setRetainInstance(false);
        setFeedRecycler(blogFeedRecyclerView);
        return rootView;
    }

    private void setFeedRecycler(RecyclerView recyclerView) {
        noFeedsTitle.setVisibility(View.GONE);
        // A grid with a span count of 1 lays items out as a single column.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        // The adapter receives the shared list plus the container and the add button, so it can
        // act on them directly.
        blogFeedsAdapter = new FriendsActivityAdapter(getActivity(), this, feedsArray, recyclerView, mainLinearLayout, addNewPost, bubble);
        blogFeedsAdapter.setOnLoadMoreListener(loadMoreListenerFeeds);
        blogFeedsAdapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(blogFeedsAdapter);
        Toro.register(recyclerView);
    }

    /**
     * Adds a post at the top unless an equal edge is already present. When the first row's
     * response has getShowButton true, that row is overwritten instead of pushed down. sizeBefore
     * decides the notify call: with 5 items and a show-button first row the size stays 5, giving
     * notifyItemChanged(0). Without that row it grows to 6, giving notifyItemInserted(0). Any
     * exception is printed and swallowed.
     */
    public void addNewItem(final Edge<Activity> newItem) {
        try {

            if (!feedsArray.contains(newItem)) {
                final int sizeBefore = feedsArray.size();
                if (feedsArray != null && feedsArray.size() > 0) {
                    if (feedsArray.get(0).getResponse().getShowButton()) {
                        feedsArray.set(0, newItem);
                    } else {
                        feedsArray.add(0, newItem);
                    }
                } else {
                    feedsArray.add(0, newItem);
                }
                ((android.app.Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (feedsArray.size() > sizeBefore) {
                            blogFeedsAdapter.notifyItemInserted(0);
                        } else {
                            blogFeedsAdapter.notifyItemChanged(0);
                        }
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateAllItem() {
        // Posting to the refresh layout runs the block on the UI thread, where the spinner can be
        // shown. It then performs the same reset-and-reload as a swipe.
        blogUpdate.post(new Runnable() {
            @Override
            public void run() {
                blogUpdate.setRefreshing(true);
                loadAfterCursorFeed = "";
                isSwipe = true;
                getBubbleBlogFeeds(user.getAccessToken(), user.getClientId(), loadAfterCursorFeed, bubble.getBlogWidgetId());
            }
        });

    }

    public RecyclerView getBlogFeedRecyclerView() {
        return blogFeedRecyclerView;
    }

    /**
     * Stops playing videos and snapshots the layout manager's scroll state for onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (blogFeedsAdapter != null) {
            blogFeedsAdapter.stopVideos();
        }
        if (blogFeedRecyclerView.getLayoutManager() != null) {
            saveListState = new Bundle();
            listState = blogFeedRecyclerView.getLayoutManager().onSaveInstanceState();
            saveListState.putParcelable("recycler_state", listState);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        User u = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);
        user = u;
        // A snapshot exists only after a pause, when the list already holds data, so scroll
        // position is restored rather than reloaded.
        if (saveListState != null) {
            loadFeedsProgressBar.setVisibility(View.GONE);
            listState = saveListState.getParcelable("recycler_state");
            blogFeedRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        } else {
            // First resume: loads from the current cursor, which is empty on a new fragment.
            getBubbleBlogFeeds(user.getAccessToken(), user.getClientId(), loadAfterCursorFeed, bubble.getBlogWidgetId());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Sends the bubble as JSON to the new post screen; its result is handled by the
            // createPost branch of onActivityResult.
            case R.id.addNewPost:
                Intent intent = new Intent(getActivity(), NewPostActivity.class);
                intent.putExtra("bubble", new Gson().toJson(bubble));
                startActivityForResult(intent, createNewPostRequest);
                break;

        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (blogFeedsAdapter != null) {
            ToroPlayer player = blogFeedsAdapter.getPlayer();
            if (player != null) {
                // Records the live position in the adapter first, so the states list saved below
                // includes it.
                blogFeedsAdapter.savePlaybackState(player.getMediaId(), player.getCurrentPosition(), player.getDuration());
                outState.putParcelable(ARGS_PLAYBACK_LATEST,
                        new SavedPlayback(new Gson().toJson(blogFeedsAdapter.getItem(player.getPlayOrder())), new PlaybackState(player.getMediaId(), player.getDuration(), player.getCurrentPosition()),
                                1));
            }

            outState.putParcelableArrayList(ARGS_PLAYBACK_STATES, blogFeedsAdapter.getPlaybackStates());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        //Restore playback state
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARGS_PLAYBACK_STATES)) {
                final ArrayList<PlaybackState> states = savedInstanceState.getParcelableArrayList(ARGS_PLAYBACK_STATES);
                if (states != null) {
                    for (PlaybackState q : states) {
                        blogFeedsAdapter.savePlaybackState(q.getMediaId(), q.getPosition(), q.getDuration());
                    }
                }
            }
        }
    }

    /**
     * Routes taps on list rows: video taps open the media screen with playback details, other taps
     * open the post detail.
     */
    private FeedsDashboardAdapter.ItemClickListener itemClickListener = new FeedsDashboardAdapter.ItemClickListener() {
        @Override
        public void onVideoClick(RecyclerView.ViewHolder holder, View view, Activity post) {
            Note note = post.getNote();
            Post p = post.getPost();
            Medium m = post.getMedium();
            long duration = -1;
            long position = -1;
            PlaybackState state = null;
            String d = "";
            String link = "";
            if (blogFeedsAdapter.getPlayer() != null) {
                if (note != null && note.getMedia() != null && note.getMedia().getEdges().size() == 1 && note.getMedia().getEdges().get(0).getResponse().getVideoLinks() != null && note.getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0) {
                    state = blogFeedsAdapter.getPlaybackState(VideoUtil.genVideoId(note.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0), holder.getAdapterPosition()));
                    d = new Gson().toJson(note.getMedia().getEdges());
                    link = note.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0);
                } else if (p != null && p.getMedia() != null && p.getMedia().getEdges().size() == 1 && p.getMedia().getEdges().get(0).getResponse().getVideoLinks() != null && p.getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0) {
                    state = blogFeedsAdapter.getPlaybackState(VideoUtil.genVideoId(p.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0), holder.getAdapterPosition()));
                    d = new Gson().toJson(p.getMedia().getEdges());
                    link = p.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0);
                } else if (m != null && m.getVideoLinks() != null && m.getVideoLinks().size() > 0) {
                    state = blogFeedsAdapter.getPlaybackState(VideoUtil.genVideoId(m.getVideoLinks().get(0), holder.getAdapterPosition()));
                    ArrayList<Edge<Medium>> edgeArrayList = new ArrayList<>();
                    Edge<Medium> mediumEdge = new Edge<Medium>();
                    mediumEdge.setResponse(m);
                    edgeArrayList.add(mediumEdge);
                    d = new Gson().toJson(edgeArrayList);
                    link = m.getVideoLinks().get(0);
                } else {
                    // No source matched: the lookup uses a fixed URL, and the media JSON and link
                    // stay empty.
                    state = blogFeedsAdapter.getPlaybackState(VideoUtil.genVideoId("http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4", holder.getAdapterPosition()));
                }
                // Position resolves to the live position if playing, else the saved one, else 0.
                // Without an active player, duration and position both stay -1.
                duration = blogFeedsAdapter.getPlayer().getDuration();
                if (blogFeedsAdapter.getPlayer().isPlaying()) {
                    position = blogFeedsAdapter.getPlayer().getCurrentPosition();
                } else if (state != null) {
                    position = state.getPosition();
                } else {
                    position = 0;
                }

            }
            Log.d(TAG, "media  " + d);
            try {
                // The holder's adapter position indexes feedsArray directly, which relies on the
                // list and the adapter staying in step.
                startDetail(true, feedsArray.get(holder.getAdapterPosition()).getResponse(), holder.getAdapterPosition(), position, duration, d, link);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onItemClick(RecyclerView.Adapter parent, RecyclerView.ViewHolder view, View v, int position, long id) {
            super.onItemClick(parent, view, v, position, id);
            try {
                // Non-video items pass -1 and empty strings because no playback carries over.
                startDetail(false, feedsArray.get(view.getAdapterPosition()).getResponse(), view.getAdapterPosition(), -1, -1, "", "");

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
    };

    private OnLoadMoreListener loadMoreListenerFeeds = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");
            // Fewer items than one page means the first page already held the whole feed. For
            // example, 7 items fetched with a page size of 10 fires no request.
            if (feedsArray.size() >= maxLoadFeedSize) {
                getBubbleBlogFeeds(user.getAccessToken(), user.getClientId(), loadAfterCursorFeed, bubble.getBlogWidgetId());
            }

        }
    };

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Resets paging so the reload starts from the first page and, through isSwipe,
            // replaces the current items.
            loadAfterCursorFeed = "";
            isSwipe = true;
            getBubbleBlogFeeds(user.getAccessToken(), user.getClientId(), loadAfterCursorFeed, bubble.getBlogWidgetId());
        }
    };

    /**
     * Opens the media list for videos or the feed detail otherwise, passing the activity as JSON
     * plus playback data. The row position is stored under both "global" and "position". The
     * transaction replaces the content frame and is added to the back stack, so back returns here
     * and onCreateView reuses the root view.
     */
    private void startDetail(boolean isVideo, final com.ralvabex.mybubblz.models.Activity activity, int position, long myPlayingPosition, long duration, String media, String playingLink) {
        Bundle bundle = new Bundle();
        Fragment fragment;
        if (isVideo) {
            fragment = new PhotoListFragment();

        } else {
            fragment = new FeedDetailFragment();
        }
        bundle.putString("activity", new Gson().toJson(activity));
        bundle.putString("media", media);
        bundle.putString("playingLink", playingLink);
        bundle.putInt("global", position);
        bundle.putInt("position", position);
        bundle.putLong("playingPosition", myPlayingPosition);
        bundle.putLong("duration", duration);
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = ((android.app.Activity) context).getFragmentManager();
        fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.content_frame, fragment, "FeedDetailID").commit();
    }


    private void getBubbleBlogFeeds(String accessToken, String cliendID, String afterCursor, int blogWidgetId) {
        String clientMobileUuid;
        clientMobileUuid = getActivity().getString(R.string.fragment_my_feed_mobile_user);
        // The template is filled with the widget id, the page size, the cursor and the mobile id
        // string three times, and is sent as the JSON request body.
        String graph = String.format(getString(R.string.bubblesBlogFeed), blogWidgetId, maxLoadFeedSize, afterCursor, clientMobileUuid, clientMobileUuid, clientMobileUuid);
        System.out.println(graph);
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody requestBody = RequestBody.create(mediaType, graph);
        // The call runs on the IO scheduler and its callbacks on the main thread, so they can
        // change views and the adapter directly.
        blogFeedsSubscription = client.postsFromBlog(accessToken, cliendID, requestBody).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Response<GetBubbleBlogFeedResponse>>() {
            @Override
            public void call(Response<GetBubbleBlogFeedResponse> response) {
                // Loading indicators are hidden for any response, successful or not.
                loadFeedsProgressBar.setVisibility(View.GONE);
                blogUpdate.setRefreshing(false);
                System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                switch (response.code()) {
                    // A 401 sends the user back to login, and the rest of the handler still runs.
                    case 401:
                        new UnauthorizedError(getActivity()).returnTOLogin();
                        break;
                }
                // Success needs a 2xx code, a body and no errors list in that body.
                if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                    System.out.println(new Gson().toJson(response.body()));
                    GetBubbleBlogFeedResponse.PostsFromBlog postsFromBlog = response.body().getData().getPostsFromBlog();
                    if (context instanceof BubbleActivity) {
                        ((BubbleActivity) context).unreadBlogPost = response.body().getData().getPostsFromBlog().getUnreadActivitiesCount();
                        ((BubbleActivity) context).setUnreadCount();
                    }
                    // An empty page shows the "no feeds" title and leaves the cursor, the list and
                    // isSwipe unchanged.
                    if (postsFromBlog.getEdges().size() > 0) {
                        // The list is cleared only once new edges have arrived, so a refresh that
                        // fails or returns nothing keeps the old items.
                        if (isSwipe) {
                            isSwipe = false;
                            feedsArray.clear();
                            blogFeedsAdapter.setNewNestedListener();

                        }

                        if (((BubbleActivity) context).unreadBlogPost > 0) {
                            ((BubbleActivity) context).unreadBubble(user.getAccessToken(), user.getClientId(), bubble.getPermalink());
                        }
                        // The next page starts after the last edge received; with 10 edges this is
                        // the cursor at index 9.
                        loadAfterCursorFeed = postsFromBlog.getEdges().get(postsFromBlog.getEdges().size() - 1).getCursor();
                        feedsArray.addAll(postsFromBlog.getEdges());
                        // A full notify covers both the clear and the append.
                        blogFeedsAdapter.notifyDataSetChanged();

                    } else {
                        noFeedsTitle.setVisibility(View.VISIBLE);
                    }
                } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                    noFeedsTitle.setVisibility(View.VISIBLE);
                    Snackbar.make(mainLinearLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                }

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Only connection and timeout failures show a message; every failure resets the
                // loading state.
                if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                    Snackbar.make(mainLinearLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                }
                throwable.printStackTrace();
                blogUpdate.setRefreshing(false);
                // Clearing the flag means a later successful load appends instead of replacing.
                isSwipe = false;
                loadFeedsProgressBar.setVisibility(View.GONE);
                noFeedsTitle.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView and setFeedRecycler.
        Toro.unregister(blogFeedRecyclerView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops a pending response from reaching the handlers after the fragment is
        // destroyed.
        if (blogFeedsSubscription != null && !blogFeedsSubscription.isUnsubscribed()) {
            blogFeedsSubscription.unsubscribe();
            blogFeedsSubscription = null;
        }
        if (blogFeedsAdapter != null) {
            blogFeedsAdapter.destroyVideos();
            blogFeedsAdapter.clearTask();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result carrying a POSITION extra updates that row's link preview play flag and second,
        // then redraws the row.
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == 100 && data.getIntExtra("POSITION", -1) != -1) {
            feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getPost().getLinkPreview().setPlay(data.getBooleanExtra("IS_PLAY", false));
            feedsArray.get(data.getIntExtra("POSITION", 0)).getResponse().getPost().getLinkPreview().setSecond(data.getFloatExtra("SECOND", 0));
            blogFeedsAdapter.notifyItemChanged(data.getIntExtra("POSITION", 0));
            Log.d("YOUTUBE", String.valueOf(data.getFloatExtra("SECOND", 0)));
        }
        // Results from the post screens: a created post is added at the top, an edited post
        // replaces the one at the returned position.
        if (resultCode == android.app.Activity.RESULT_OK) {
            Log.d(TAG, "return from create activity");
            if (data.getBooleanExtra("createPost", false)) {
                if (data.getStringExtra("createdPost") != null) {

                    com.ralvabex.mybubblz.models.Activity newNote = new Gson().fromJson(data.getStringExtra("createdPost"), com.ralvabex.mybubblz.models.Activity.class);
                    Edge<com.ralvabex.mybubblz.models.Activity> edge = new Edge<>();
                    edge.setResponse(newNote);
                    // The new edge has no cursor, and paging still continues from the stored
                    // cursor.
                    feedsArray.add(0, edge);
                    blogFeedsAdapter.notifyItemInserted(0);

                }
            } else if (data.getBooleanExtra("updatePost", false)) {
                if (data.getStringExtra("updatedPost") != null) {
                    Post post = new Gson().fromJson(data.getStringExtra("updatedPost"), Post.class);
                    // Position defaults to 0 when the extra is missing, so the first row is the
                    // one replaced.
                    int position = data.getIntExtra("position", 0);
                    feedsArray.get(position).getResponse().setPost(post);
                    blogFeedsAdapter.notifyItemChanged(position);
                }
            }
        }
    }
}
