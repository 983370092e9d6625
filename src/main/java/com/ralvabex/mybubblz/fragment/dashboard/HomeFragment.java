/*
 * Builds a home screen list that mixes a block of nearby bubbles with a feed of friend activity.
 * Both kinds of row are held in one list, `index`, which HomeAdapter renders. On the first resume
 * with an empty list, or on refresh, the bubble request runs first; only its success branch starts
 * the friend-feed request, so the bubble rows sit ahead of the feed rows. Taps open photo, detail
 * or bubble screens, carrying the playback position read from the Toro player. onResume also
 * consumes deep-link values left in default SharedPreferences, fetching a medium first when a
 * media id is set. Request subscriptions are kept in fields so onDestroy can cancel them.
 */
package com.ralvabex.mybubblz.fragment.dashboard;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.NewNoteActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.dashboard.FeedsDashboardAdapter;
import com.ralvabex.mybubblz.adapters.recycler.home.HomeAdapter;
import com.ralvabex.mybubblz.event.EventBubbleUnlocked;
import com.ralvabex.mybubblz.event.EventHidePost;
import com.ralvabex.mybubblz.fragment.blockedbubblz.BlockedBubblesFragment;
import com.ralvabex.mybubblz.fragment.photo.PhotoListFragment;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.Note;
import com.ralvabex.mybubblz.models.Post;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.bubblenear.GetBubbleNearYouResponse;
import com.ralvabex.mybubblz.models.friend.FriendsActivityResponse;
import com.ralvabex.mybubblz.models.home.HomeModel;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Bundle keys used in onSaveInstanceState: one for a snapshot of the currently playing item,
     * one for the adapter's full list of playback states.
     */
    private static final String ARGS_PLAYBACK_LATEST = "toro:fb:timeline:playback:latest";
    private static final String ARGS_PLAYBACK_STATES = "toro:fb:timeline:playback:states";
    /**
     * Number of bubbles requested; it is formatted into the getBubbleNearYou query template
     * together with an empty cursor.
     */
    private static final int loadBubblesCount = 3;
    /**
     * Page size for each friend-feed request, formatted into the friendsActivity template.
     */
    private static final int loadFriendFeedCount = 5;

    /**
     * Group titles and show-more markers written into HomeModel rows; SHOW_MORE_BUBBLES and
     * SHOW_MORE_FRIENDS are set on the row that closes each block.
     */
    public static final String FRIEND_TITLE = "Feed";
    public static final String BUBBLE_TITLE = "Bubblz";
    public static final String SHOW_MORE = "Show me more";
    public static final String SHOW_MORE_BUBBLES = "SHOW_ME_MORE_BUBBLES";
    public static final String SHOW_MORE_FRIENDS = "SHOW_ME_MORE_FRIENDS";


    /**
     * Kept across view re-creation so onCreateView can hand back the same hierarchy instead of
     * inflating and wiring it again.
     */
    private View rootView;
    private SwipeRefreshLayout refreshHome;
    private HomeAdapter adapter;
    private RestInterface client;
    private User user;
    /**
     * The two getMedium variants use separate fields so a deep-link fetch and a bubble-medium
     * fetch can both be cancelled in onDestroy.
     */
    private Subscription getMediumSubscription;
    private Subscription getMediumForBubbleSubscription;

    /**
     * Host activity captured in onCreate; it is cast to android.app.Activity wherever fragments,
     * dialogs or activities are started.
     */
    private Context context;
    private FloatingActionButton addNewPost;
    private RecyclerView userHomeRecyclerView;
    private LinearLayout homeLinearLayout;
    private ProgressBar loadProgressBar;
    /**
     * Rows shown by HomeAdapter, which receives this list in setHomeRecycler; every append here is
     * followed by a notify call on the adapter so positions stay in step.
     */
    private ArrayList<HomeModel> index = new ArrayList<>();
    private Subscription friendFeedSubscription;
    private Subscription bubbleSubscription;
    /**
     * Set by refreshScreen; while true, the bubble response clears `index` before adding new rows.
     */
    private boolean isSwipe = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before checkRatingDialog, which reads preferences and shows a dialog through
        // this context.
        context = getActivity();
        client = (new RestClient()).getApiService();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();
        String json = mPrefs.getString("user", null);
        // The logged-in user is stored as JSON under the key "user" and decoded here, before
        // checkRatingDialog reads its bubble count.
        user = gson.fromJson(json, User.class);

        // Needed so onCreateOptionsMenu is called, where the search and clear items are hidden for
        // this screen.
        setHasOptionsMenu(true);
        checkRatingDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A cached view may still be attached to the container from the previous time; a View can
        // have only one parent, so it is detached before being returned.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        refreshHome = (SwipeRefreshLayout) rootView.findViewById(R.id.homeSwipeToRefresh);
        loadProgressBar = (ProgressBar) rootView.findViewById(R.id.loadHomeProgressBar);
        homeLinearLayout = (LinearLayout) rootView.findViewById(R.id.homeLinearLayout);
        userHomeRecyclerView = (RecyclerView) rootView.findViewById(R.id.userHomeRecyclerView);
        addNewPost = (FloatingActionButton) rootView.findViewById(R.id.addNewPost);

        refreshHome.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue, R.color.materialRed, R.color.materialOrange);
        refreshHome.setOnRefreshListener(refreshListener);
        addNewPost.setOnClickListener(this);

        rootView.findViewById(R.id.tvShow).setOnClickListener(this);


        // Runs only on first inflation, after every view field it uses has been looked up above.
        setHomeRecycler();
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The user is decoded again on every resume, so token or profile changes made on other
        // screens are picked up here.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();
        String json = mPrefs.getString("user", null);
        user = gson.fromJson(json, User.class);

        // Loads only when the list is empty, so coming back from a detail screen keeps the rows
        // already shown instead of fetching and appending again.
        if (index.size() == 0) {
            getBubbleNearYou(user.getAccessToken(), user.getClientId());
        }


        // A non-empty permalink means a bubble should be opened. With a positive mediaId the
        // medium is fetched first and BubbleActivity gets both; otherwise the bubble opens
        // directly with the fromLink flag. For example, permalink set and mediaId 7 leads to
        // getMedium with 7 and the bubble.
        if (!mPrefs.getString("permalink", "").isEmpty()) {
            Bubbles bubbles = new Bubbles();
            bubbles.setPermalink(mPrefs.getString("permalink", ""));
            if (mPrefs.getInt("mediaId", 0) > 0)
                getMedium(user.getAccessToken(), user.getClientId(), mPrefs.getInt("mediaId", 0), bubbles);
            else
                startBubbleActivity(bubbles, mPrefs.getBoolean("fromLink", false));
            // The consumed values are reset so the next resume does not open the same bubble
            // again; writing null removes the permalink key, so later reads fall back to "".
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("permalink", null);
            editor.putBoolean("fromLink", false);
            editor.putInt("mediaId", 0);
            editor.apply();

        } else {
            // Without a permalink, a positive mediaId alone opens the photo viewer through
            // getMedium and startViewPhoto, and the id is then reset to 0.
            if (mPrefs.getInt("mediaId", 0) > 0) {
                getMedium(user.getAccessToken(), user.getClientId(), mPrefs.getInt("mediaId", 0));
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putInt("mediaId", 0);
                editor.apply();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard avoids registering twice, which EventBus rejects with an exception.
        // Unregistering happens only in onDestroy, so events still arrive while the fragment is
        // stopped.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback is halted when the screen leaves view, but players are kept; they are released
        // in onDestroy.
        if (adapter != null) adapter.stopVideos();
    }

    @Subscribe
    public void onEventHidePost(EventHidePost eventHidePost) {
        // Hides the row at the event's position, using the activity id stored in that `index` row;
        // the row at that position must hold an activity.
        adapter.hideActivity(eventHidePost.getPosition(), index.get(eventHidePost.getPosition()).getActivity().getResponse().getId(),
                user.getAccessToken(),
                user.getClientId());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 100 with RESULT_OK is handled. The returned play flag and second are
        // written into the link preview of the row's note, or of its post when there is no note,
        // and only that row is redrawn.
        if (resultCode == android.app.Activity.RESULT_OK) {
            if (requestCode == 100) {
                // A POSITION of -1 means the caller sent no row, and nothing is updated.
                if (data.getIntExtra("POSITION", -1) != -1) {
                    if (index.get(data.getIntExtra("POSITION", 0)).getActivity().getResponse().getNote() != null) {
                        index.get(data.getIntExtra("POSITION", 0)).getActivity().getResponse().getNote().getLinkPreview().setPlay(data.getBooleanExtra("IS_PLAY", false));
                        index.get(data.getIntExtra("POSITION", 0)).getActivity().getResponse().getNote().getLinkPreview().setSecond(data.getFloatExtra("SECOND", 0));
                        adapter.notifyItemChanged(data.getIntExtra("POSITION", 0));
                    } else {
                        index.get(data.getIntExtra("POSITION", 0)).getActivity().getResponse().getPost().getLinkPreview().setPlay(data.getBooleanExtra("IS_PLAY", false));
                        index.get(data.getIntExtra("POSITION", 0)).getActivity().getResponse().getPost().getLinkPreview().setSecond(data.getFloatExtra("SECOND", 0));
                        adapter.notifyItemChanged(data.getIntExtra("POSITION", 0));

                    }

                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The floating button opens the composer for a new note.
            case R.id.addNewPost:
                Intent intent = new Intent(getActivity(), NewNoteActivity.class);
                startActivity(intent);
                break;

            // The tvShow view opens the blocked-bubbles list in place of this screen.
            case R.id.tvShow:
                openFragment(new BlockedBubblesFragment());
                Log.d("test", "show blocked bubblz!");
                break;
        }
    }


    /**
     * Replaces content_frame and adds the step to the back stack, so Back returns to this screen;
     * the tag is the same whatever fragment is passed.
     */
    private void openFragment(Fragment fragment) {
        ((android.app.Activity) context).getFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_frame, fragment, "ViewBlockedBubblzID")
                .commit();
    }


    /**
     * Swipe-to-refresh goes through refreshScreen, the same path the bubble-unlocked event uses.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshScreen();
        }
    };


    /**
     * Marks the load as a refresh so the bubble response clears the old rows before inserting new
     * ones.
     */
    public void refreshScreen() {
        isSwipe = true;
        getBubbleNearYou(user.getAccessToken(), user.getClientId());
    }


    private void setHomeRecycler() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        userHomeRecyclerView.setHasFixedSize(false);
        userHomeRecyclerView.setLayoutManager(linearLayoutManager);
        // Keeps up to 50 off-screen row views bound, so scrolling back to a row does not rebind
        // it.
        userHomeRecyclerView.setItemViewCacheSize(50);
        userHomeRecyclerView.setDrawingCacheEnabled(true);

        // Turning off change animations lets notifyItemChanged, as called from onActivityResult,
        // redraw a row in place without the default cross-fade.
        RecyclerView.ItemAnimator animator = userHomeRecyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }


        // The adapter receives the shared row list plus the recycler, layout, this fragment and
        // the floating button.
        adapter = new HomeAdapter(context, index, userHomeRecyclerView, homeLinearLayout, this, addNewPost);
        adapter.setOnItemClickListener(itemClickListener);
        userHomeRecyclerView.setAdapter(adapter);
        // Hooks Toro autoplay onto this recycler; the matching unregister is in onDestroyView.
        Toro.register(userHomeRecyclerView);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves only when a player is active. Its current position is first stored in the adapter;
        // then the playing item, serialized as JSON, plus its state goes under the latest key, and
        // all adapter states go under the states key.
        final ToroPlayer player = adapter != null ? adapter.getPlayer() : null;
        if (player != null) {
            adapter.savePlaybackState(player.getMediaId(), player.getCurrentPosition(), player.getDuration());
            outState.putParcelable(ARGS_PLAYBACK_LATEST,
                    new SavedPlayback(new Gson().toJson(adapter.getItem(player.getPlayOrder())),
                            new PlaybackState(player.getMediaId(), player.getDuration(), player.getCurrentPosition()), 1));
            outState.putParcelableArrayList(ARGS_PLAYBACK_STATES, adapter.getPlaybackStates());

        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Each saved state is handed back to the adapter under its media id, so players resume
        // where they stopped.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARGS_PLAYBACK_STATES)) {
            final ArrayList<PlaybackState> states = savedInstanceState.getParcelableArrayList(ARGS_PLAYBACK_STATES);
            if (states != null) {
                for (PlaybackState state : states) {
                    adapter.savePlaybackState(state.getMediaId(), state.getPosition(), state.getDuration());
                }
            }

        }
    }

    /**
     * Three overloads start BubbleActivity with the bubble as JSON, adding either the list
     * position, the fromLink flag or the fetched medium as JSON; all go through the host activity
     * with request code 1.
     */
    private void startBubbleActivity(Bubbles bubbles, int position) {
        Intent intent = new Intent(context, BubbleActivity.class);
        intent.putExtra("bubble", new Gson().toJson(bubbles));
        intent.putExtra("position", position);
        ((android.app.Activity) context).startActivityForResult(intent, 1);


    }

    private void startBubbleActivity(Bubbles bubbles, boolean fromLink) {
        Intent intent = new Intent(context, BubbleActivity.class);
        intent.putExtra("bubble", new Gson().toJson(bubbles));
        intent.putExtra("fromLink", fromLink);
        ((android.app.Activity) context).startActivityForResult(intent, 1);


    }

    private void startBubbleActivity(Bubbles bubbles, Medium medium) {
        Intent intent = new Intent(context, BubbleActivity.class);
        intent.putExtra("bubble", new Gson().toJson(bubbles));
        intent.putExtra("medium", new Gson().toJson(medium));
        ((android.app.Activity) context).startActivityForResult(intent, 1);


    }


    /**
     * Click handling for adapter rows. A video tap collects playback details before opening the
     * photo list, and a plain tap opens the post detail. Bubble rows open BubbleActivity in both
     * cases.
     */
    private FeedsDashboardAdapter.ItemClickListener itemClickListener = new FeedsDashboardAdapter.ItemClickListener() {

        @Override
        public void onVideoClick(RecyclerView.ViewHolder holder, View view, Activity activity) {

            // The -1 values reach startDetail unchanged when no player is active.
            long currentTime = -1;
            long duration = -1;
            PlaybackState playbackState = null;
            Note note = activity.getNote();
            Post post = activity.getPost();
            Medium medium = activity.getMedium();
            String media = "";
            String videoLink = "";
            ToroPlayer player = adapter.getPlayer();
            // A video is looked up only while a player exists. Note, then post, then a bare medium
            // are tried; a note or post qualifies only with exactly one media edge that has at
            // least one video link.
            if (player != null) {
                if (note != null && note.getMedia() != null && note.getMedia().getEdges().size() == 1 && note.getMedia().getEdges().get(0).getResponse().getVideoLinks() != null && note.getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0) {


                    // The saved state is keyed by VideoUtil.genVideoId built from the first video
                    // link and the row's adapter position, so the same link at two positions has
                    // two states.
                    playbackState = adapter.getPlaybackState(VideoUtil.genVideoId(note.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0), holder.getAdapterPosition()));
                    media = new Gson().toJson(note.getMedia().getEdges());
                    videoLink = note.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0);

                } else if (post != null && post.getMedia() != null && post.getMedia().getEdges().size() == 1 && post.getMedia().getEdges().get(0).getResponse().getVideoLinks() != null && post.getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0) {

                    playbackState = adapter.getPlaybackState(VideoUtil.genVideoId(post.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0), holder.getAdapterPosition()));
                    media = new Gson().toJson(post.getMedia().getEdges());
                    videoLink = post.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0);


                } else if (medium != null && medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
                    playbackState = adapter.getPlaybackState(VideoUtil.genVideoId(medium.getVideoLinks().get(0), holder.getAdapterPosition()));
                    // A bare medium is wrapped in a one-edge list so the media JSON has the same
                    // shape as the edges of a note or post.
                    ArrayList<Edge<Medium>> arrayList = new ArrayList<>();
                    Edge edge = new Edge();
                    edge.setResponse(medium);
                    arrayList.add(edge);
                    media = new Gson().toJson(arrayList);
                    videoLink = medium.getVideoLinks().get(0);
                } else {
                    // In this branch a fixed URL is used for the state lookup, and media and
                    // videoLink stay empty.
                    playbackState = adapter.getPlaybackState(VideoUtil.genVideoId("http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4", holder.getAdapterPosition()));
                }
                // The duration always comes from the live player, even when the position comes
                // from a saved state.
                duration = player.getDuration();

                // The start time is the live position if playing, else the saved position, else 0.
                // For example, a paused video with a saved state at 12000 ms starts the next
                // screen at 12000.
                if (player.isPlaying())
                    currentTime = player.getCurrentPosition();
                else if (playbackState != null)
                    currentTime = playbackState.getPosition();
                else
                    currentTime = 0;
            }


            Log.d(TAG, "media  " + media);


            // Activity rows open the photo list with the gathered media and time; bubble rows open
            // BubbleActivity. Title and show-more rows match neither branch and do nothing.
            if (index.get(holder.getAdapterPosition()).getActivity() != null && index.get(holder.getAdapterPosition()).getActivity().getResponse() != null) {

                startDetail(true, index.get(holder.getAdapterPosition()).getActivity().getResponse(), holder.getAdapterPosition(), currentTime, duration, media, videoLink);
            } else if (index.get(holder.getAdapterPosition()).getBubble() != null && index.get(holder.getAdapterPosition()).getBubble().getResponse() != null) {
                startBubbleActivity(index.get(holder.getAdapterPosition()).getBubble().getResponse(), holder.getAdapterPosition());
            }
        }

        @Override
        public void onItemClick(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, View v, int position, long id) {
            // A plain tap passes -1 times and empty media, so the detail screen starts with no
            // playback.
            super.onItemClick(adapter, holder, v, position, id);

            if (index.get(holder.getAdapterPosition()).getActivity() != null && index.get(holder.getAdapterPosition()).getActivity().getResponse() != null) {

                startDetail(false, index.get(holder.getAdapterPosition()).getActivity().getResponse(), holder.getAdapterPosition(), -1, -1, "", "");
            } else if (index.get(holder.getAdapterPosition()).getBubble() != null && index.get(holder.getAdapterPosition()).getBubble().getResponse() != null) {
                startBubbleActivity(index.get(holder.getAdapterPosition()).getBubble().getResponse(), holder.getAdapterPosition());
            }
        }
    };


    /**
     * isPhoto chooses PhotoListFragment or FeedDetailFragment; both receive the same argument
     * bundle.
     */
    private void startDetail(boolean isPhoto, Activity activity, int position, long playingPosition, long duration, String media, String playingLink) {

        Fragment fragment;
        Bundle bundle = new Bundle();
        if (isPhoto) {
            fragment = new PhotoListFragment();
        } else {
            fragment = new FeedDetailFragment();
        }

        bundle.putString("activity", new Gson().toJson(activity));
        bundle.putString("media", media);
        bundle.putString("playingLink", playingLink);
        // The row position is stored under both "global" and "position".
        bundle.putInt("global", position);
        bundle.putInt("position", position);
        bundle.putLong("playingPosition", playingPosition);
        // Marks the detail as opened from the friends-activity feed.
        bundle.putInt("type_hidden", FeedDetailFragment.OPEN_POST_WITH_FRIENDS_ACTIVITY);
        bundle.putLong("duration", duration);


        // The detail replaces content_frame on the back stack, so Back returns to this list with
        // its rows kept.
        fragment.setArguments(bundle);
        ((android.app.Activity) context).getFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_frame, fragment, "FeedDetailID").commit();

    }


    public RecyclerView getUserHomeRecyclerView() {
        return userHomeRecyclerView;
    }


    private void getBubbleNearYou(String accesstoken,
                                  String clientId) {

        // Query from a string template with the bubble count and an empty cursor, so the first
        // page is always requested.
        String query = String.format(context.getString(R.string.getBubbleNearYou), loadBubblesCount, "");

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        // The request runs on the io scheduler and its callbacks on the main thread, where the
        // views and `index` are touched.
        bubbleSubscription = client.interestingBubbles(accesstoken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    refreshHome.setRefreshing(false);
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    // A 401 sends the user to the login screen through UnauthorizedError.
                    if (response.code() == 401) {
                        new UnauthorizedError(getActivity()).returnTOLogin();
                    }
                    // Success needs a 2xx code, a body and no errors list in that body.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                        GetBubbleNearYouResponse.InterestingBubbles interestingBubbles = response.body().getData().getInterestingBubbles();

                        System.out.println(new Gson().toJson(response.body()));

                        // On refresh the old rows are removed and the adapter told before new rows
                        // are inserted.
                        if (isSwipe) {
                            index.clear();
                            adapter.notifyDataSetChanged();
                        }
                        // With bubbles, a title goes to position 0, then each bubble, then a
                        // show-more row, then the feed title. Three edges on an empty list give
                        // six rows, so feed items start at position 6. With no edges none of these
                        // rows is added, including the feed title.
                        if (interestingBubbles.getEdges().size() > 0) {
                            HomeModel homeModel = new HomeModel();
                            homeModel.setGroupTitle(BUBBLE_TITLE);
                            index.add(0, homeModel);
                            for (int i = 0; i < interestingBubbles.getEdges().size(); i++) {
                                HomeModel homeModelItem = new HomeModel();
                                homeModelItem.setBubble(interestingBubbles.getEdges().get(i));
                                index.add(homeModelItem);
                                adapter.notifyItemInserted(index.size() - 1);
                            }
                            homeModel = new HomeModel();
                            homeModel.setShowMore(SHOW_MORE_BUBBLES);
                            index.add(homeModel);
                            adapter.notifyItemInserted(index.size() - 1);
                            homeModel = new HomeModel();
                            homeModel.setGroupTitle(FRIEND_TITLE);
                            index.add(homeModel);
                            adapter.notifyItemInserted(index.size() - 1);

                        }

                        // The first feed page, with an empty cursor, is requested whether or not
                        // any bubble came back.
                        getFriendFeeds(user.getAccessToken(), user.getClientId(), "");


                    } else {
                        // On failure the spinner is hidden and the first server error message is
                        // only printed.
                        loadProgressBar.setVisibility(View.GONE);
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                        }
                    }

                }, error -> {
                    // Only connection and timeout errors show a Snackbar; other errors are only
                    // printed.
                    loadProgressBar.setVisibility(View.GONE);
                    refreshHome.setRefreshing(false);
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar.make(homeLinearLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    error.printStackTrace();

                });
    }


    private void getFriendFeeds(String accesstoken,
                                String clientId, String next) {
        // The feed field selection is inserted five times into the friendsActivity template, along
        // with the page size and the cursor `next`.
        String query = getActivity().getString(R.string.fragment_my_feed_mobile_user);

        String jsonBody = String.format(getString(R.string.friendsActivity),
                loadFriendFeedCount, next, query, query, query, query, query);
        System.out.println(jsonBody);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody);
        friendFeedSubscription = client.friendsActivity(accesstoken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // This is the end of the chained load, so both the refresh indicator and the
                    // progress bar are stopped here.
                    refreshHome.setRefreshing(false);
                    loadProgressBar.setVisibility(View.GONE);
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    System.out.println(new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        FriendsActivityResponse.FriendsFeed friendsFeed = response.body().getData().getFriendsFeed();
                        // Each edge becomes an activity row appended at the end, followed by a
                        // show-more row; an empty page adds nothing.
                        if (friendsFeed.getEdges().size() > 0) {
                            for (int i = 0; i < friendsFeed.getEdges().size(); i++) {
                                HomeModel homeModelItem = new HomeModel();
                                homeModelItem.setActivity(friendsFeed.getEdges().get(i));
                                index.add(homeModelItem);
                                adapter.notifyItemInserted(index.size() - 1);
                            }
                            HomeModel homeModel = new HomeModel();
                            homeModel.setShowMore(SHOW_MORE_FRIENDS);
                            index.add(homeModel);
                            adapter.notifyItemInserted(index.size() - 1);
                        }

                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        Snackbar.make(homeLinearLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }

                }, error -> {
                    loadProgressBar.setVisibility(View.GONE);
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar.make(homeLinearLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    error.printStackTrace();

                });
    }

    private void getMedium(String accesstoken,
                           String clientId, int mediaID) {
        // A progress dialog covers the fetch and is dismissed in both the success and the error
        // callback.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Fetching data ...");
        progressDialog.show();

        // The media id is the only value formatted into the getMedium template.
        String jsonBody = String.format(context.getString(R.string.getMedium),
                mediaID);

        System.out.println(jsonBody);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody);
        getMediumSubscription = client.getMedium(accesstoken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    progressDialog.dismiss();
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    if (response.code() == 401) {
                        new UnauthorizedError((android.app.Activity) context).returnTOLogin();
                    }
                    // A found medium opens the photo viewer with it as the only item.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Medium medium = response.body().getData().getMedium();
                        startViewPhoto(medium);
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Toast.makeText(context, response.body().getErrors().get(0).getMessage(), Toast.LENGTH_LONG).show();
                    }

                }, error -> {
                    progressDialog.dismiss();
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar.make(homeLinearLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    error.printStackTrace();

                });
    }

    private void getMedium(String accesstoken,
                           String clientId, int mediaID, Bubbles bubbles) {
        // Same fetch as the other getMedium, but success opens BubbleActivity with the bubble and
        // the fetched medium.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Fetching data ...");
        progressDialog.show();

        String jsonBody = String.format(context.getString(R.string.getMedium),
                mediaID);

        System.out.println(jsonBody);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody);
        // Stored apart from getMediumSubscription, so cancelling one fetch does not affect the
        // other.
        getMediumForBubbleSubscription = client.getMedium(accesstoken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    progressDialog.dismiss();
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    if (response.code() == 401) {
                        new UnauthorizedError((android.app.Activity) context).returnTOLogin();
                    }
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Medium medium = response.body().getData().getMedium();
                        startBubbleActivity(bubbles, medium);
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Toast.makeText(context, response.body().getErrors().get(0).getMessage(), Toast.LENGTH_LONG).show();
                    }

                }, error -> {
                    progressDialog.dismiss();
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar.make(homeLinearLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    error.printStackTrace();

                });
    }


    private void startViewPhoto(Medium medium) {

        // The medium is wrapped in a one-edge list, the same media JSON shape onVideoClick builds,
        // because PhotoListFragment reads a list of edges.
        ArrayList<Edge<Medium>> arrayList = new ArrayList<>();
        Edge edge = new Edge();
        edge.setResponse(medium);
        arrayList.add(edge);
        Fragment fragment = new PhotoListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("media", new Gson().toJson(arrayList));
        fragment.setArguments(bundle);
        ((android.app.Activity) context).getFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_frame, fragment, "ViewPhotoID").commit();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches Toro.register in setHomeRecycler.
        Toro.unregister(userHomeRecyclerView);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered here, not in onStop, matching registration in onStart guarded against
        // duplicates.
        EventBus.getDefault().unregister(this);
        // Each request still in flight is cancelled, so its callback will not touch views or
        // `index` after the fragment is gone.
        if (friendFeedSubscription != null && !friendFeedSubscription.isUnsubscribed())
            friendFeedSubscription.unsubscribe();
        if (bubbleSubscription != null && !bubbleSubscription.isUnsubscribed())
            bubbleSubscription.unsubscribe();
        if (getMediumSubscription != null && !getMediumSubscription.isUnsubscribed())
            getMediumSubscription.unsubscribe();
        if (getMediumForBubbleSubscription != null && !getMediumForBubbleSubscription.isUnsubscribed())
            getMediumForBubbleSubscription.unsubscribe();
        // Players are released here, whereas onStop only stopped them.
        if (adapter != null) adapter.destroyVideos();
        adapter.clearTask();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // All three items must exist in the inflated menu; findItem returns null for an id it does
        // not contain.
        final MenuItem menuItem = menu.findItem(R.id.action_search);
        final MenuItem mainSearchItem = menu.findItem(R.id.action_search_main);
        final MenuItem clearItem = menu.findItem(R.id.action_clear);
        mainSearchItem.setVisible(false);
        menuItem.setVisible(false);
        clearItem.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);

    }

    // Shows the rate-app dialog once the session, launch count and bubble count thresholds are reached.
    private void checkRatingDialog() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();
        // Once IS_WATCH is true, the dialog is never shown again from here.
        boolean isWatchRatingDialog = prefs.getBoolean("IS_WATCH", false);
        // Missing keys default to now, so on a first run both elapsed and sinceLastUpdate are 0
        // and no dialog appears.
        long currentSession = prefs.getLong("CURRENT_SESSION", now);
        long lastUpdate = prefs.getLong("LAST_UPDATE", now);
        int countLaunchApp = prefs.getInt("COUNT_LAUNCHED_APP", 1);
        boolean lastState = prefs.getBoolean("LAST_STATE", false);

        long day = DateUtils.DAY_IN_MILLIS;

        // Time since the stored session start, in milliseconds.
        long elapsed = now - currentSession;


        if (!isWatchRatingDialog) {

            // The session must be at least 20000 ms, that is 20 seconds, old before any other
            // check is made.
            if (elapsed >= 20000) {
                long sinceLastUpdate = now - lastUpdate;



                // LAST_STATE chooses the wait since LAST_UPDATE: over 365 days when true, over 14
                // days when false. For example, LAST_UPDATE 15 days ago with LAST_STATE false
                // passes, but with LAST_STATE true it does not.
                if (lastState) {
                    if (sinceLastUpdate > day * 365) { // 1 year

                        // The app must also have been launched at least 10 times and the user must
                        // have at least 3 bubbles.
                        if (countLaunchApp >= 10 && user.getBubblesCount() >= 3) {

                            DialogFragment rateAppDialog = new RateAppDialog();
                            rateAppDialog.setCancelable(true);
                            // The dialog can be dismissed and is shown with an empty tag. This
                            // method reads the rating preferences but writes none of them.
                            rateAppDialog.show(((android.app.Activity) context).getFragmentManager(), "");

                        }
                    }
                } else {
                    if (sinceLastUpdate > day * 14) { // 2 weeks

                        // Same launch and bubble thresholds as the 365-day branch.
                        if (countLaunchApp >= 10 && user.getBubblesCount() >= 3) {

                            DialogFragment rateAppDialog = new RateAppDialog();
                            rateAppDialog.setCancelable(true);
                            rateAppDialog.show(((android.app.Activity) context).getFragmentManager(), "");

                        }
                    }
                }
            }

        }

    }


    @Subscribe
    public void onBubbleUnlocked(EventBubbleUnlocked eventBubbleUnlocked){
        refreshScreen();
    }

}
