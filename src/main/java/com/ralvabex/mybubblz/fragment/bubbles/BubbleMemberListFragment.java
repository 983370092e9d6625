/*
 * Shows a bubble's members in a paged list fetched over REST with RxJava and keeps each member's
 * online flag current from a Pusher private channel. onCreate reads the signed-in user from shared
 * preferences and the bubble from the arguments. onCreateView builds the RecyclerView whose
 * adapter reads the shared friendsList. onResume loads the first page when the list is empty and
 * subscribes to the bubble channel, and onStop unsubscribes. getBubbleMembers appends each page
 * after the cursor in loadAfterCursorFriend; a swipe refresh resets the cursor and sets isSwipe so
 * the next non-empty page replaces the list instead.
 */
package com.ralvabex.mybubblz.fragment.bubbles;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.Application;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.friends.FriendsAdapter;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.chat.PusherBubbleOnline;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.UnauthorizedError;
import com.pusher.android.PusherAndroid;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BubbleMemberListFragment extends Fragment {


    private static final String TAG = BubbleMemberListFragment.class.getSimpleName();
    private View rootView;
    private Subscription friendsSubscription;
    private RecyclerView friendsRecyclerView;
    private RestInterface client;
    private User user;
    private Bubbles bubble;
    /**
     * The same list object is handed to FriendsAdapter in setFriendsRecycler, and each change made
     * here is followed by a notify call on that adapter.
     */
    private ArrayList<Edge<User>> friendsList = new ArrayList<>();
    private FriendsAdapter friendsAdapter;
    private SwipeRefreshLayout friendRefreshItem;
    private Context context;
    private RelativeLayout mainFriendsRelative;
    private TextView noFriendsTitle, allFriendsTitle;
    /**
     * An empty cursor requests the first page; after each non-empty page it holds the cursor of
     * that page's last edge.
     */
    private String loadAfterCursorFriend = "";
    /**
     * Page size sent with every request, and also the minimum list size before onLoadMore asks for
     * another page.
     */
    private static final int maxLoadSize = 15;
    private ProgressBar friendsProgressBar;
    private PusherAndroid pusher;
    private PrivateChannel privateChannel;
    private Bundle saveListState;
    private Parcelable listState;
    /**
     * Set by a swipe refresh and cleared only when a page with at least one edge arrives; that
     * page then replaces the list rather than being appended.
     */
    private boolean isSwipe = false;


    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {


            // Restarts paging from the first page; the old entries stay on screen until the
            // response arrives and isSwipe clears them.
            loadAfterCursorFriend = "";
            isSwipe = true;
            getBubbleMembers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, bubble.getPermalink());

        }
    };

    private OnLoadMoreListener friendsListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // With fewer than 15 entries the first page was not full, so no request is made; at 15
            // or more the next page is requested from the stored cursor.
            if (friendsList.size() >= maxLoadSize) {
                Log.e(TAG, "Load More");
                getBubbleMembers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, bubble.getPermalink());

            }

        }
    };

    private PrivateChannelEventListener privateChannelEventListener = new PrivateChannelEventListener() {
        @Override
        public void onEvent(String channelName, String eventName, final String data) {
            Log.d(TAG, channelName + "\n" + eventName + "\n\n" + data);
            // The payload is parsed on the Pusher callback thread, but list and adapter changes
            // are posted to the main looper because adapter notifications must run on the UI
            // thread.
            PusherBubbleOnline pusherBubbleOnline = new Gson().fromJson(data, PusherBubbleOnline.class);
            new Handler(Looper.getMainLooper()).post(() -> {
            // Only the online event name is matched; any other event, which here is the offline
            // event bound in onResume, marks the member offline.
            if (eventName.equals(context.getString(R.string.channel_global_user_online))) {
                for (int i = 0; i < friendsList.size(); i++) {
                    // Updates only the first entry whose id matches and redraws that single row;
                    // members not in the loaded pages are ignored.
                    if (pusherBubbleOnline.getId() == friendsList.get(i).getResponse().getId()) {
                        friendsList.get(i).getResponse().setIsOnline(true);
                        friendsAdapter.notifyItemChanged(i);

                        break;
                    }
                }
            } else {
                for (int i = 0; i < friendsList.size(); i++) {
                    if (pusherBubbleOnline.getId() == friendsList.get(i).getResponse().getId()) {
                        friendsList.get(i).getResponse().setIsOnline(false);
                        friendsAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
            });
        }

        @Override
        public void onSubscriptionSucceeded(String channelName) {
            Log.d(TAG, "subscription succeeded");
        }

        @Override
        public void onAuthenticationFailure(String message, Exception e) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        context = getActivity();

        client = new RestClient().getApiService();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The "user" preference must already hold a serialized user, since the access token and
        // client id are read from it without a null check.
        user = (new Gson()).fromJson(sharedPreferences.getString("user", null), User.class);
        if (getArguments() != null) {
            // bubble stays null without arguments, yet onResume, onStop and both listeners read
            // its permalink.
            bubble = (new Gson()).fromJson(getArguments().getString("bubble"), Bubbles.class);
        }
        // The shared Pusher instance may be null; onResume and onStop check it before any channel
        // work.
        pusher = Application.getPusher();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // A view that was already inflated is reused, so it is detached from its previous parent
        // first, as a view can have only one parent.
        if (rootView != null) {

            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }

            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_member_list, container, false);
        mainFriendsRelative = (RelativeLayout) rootView.findViewById(R.id.mainFriendsRelative);
        friendsProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarGetFriends);
        friendsRecyclerView = (RecyclerView) rootView.findViewById(R.id.friendsRecyclerView);
        friendRefreshItem = (SwipeRefreshLayout) rootView.findViewById(R.id.friendSwipeToRefresh);
        noFriendsTitle = (TextView) rootView.findViewById(R.id.noFriendsTitle);
        allFriendsTitle = (TextView) rootView.findViewById(R.id.allFriendsTitle);
        friendRefreshItem.setColorSchemeResources(R.color.materialGreen,
                R.color.materialBlue, R.color.materialRed, R.color.materialOrange);
        friendRefreshItem.setOnRefreshListener(refreshListener);
        setRetainInstance(false);
        // Must run after mainFriendsRelative is found, because the adapter is given that layout.
        setFriendsRecycler(friendsRecyclerView);

        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the pending request so its callbacks do not touch views after the fragment is
        // destroyed; only the most recent request is held in this field.
        if (friendsSubscription != null && !friendsSubscription.isUnsubscribed()) {
            friendsSubscription.unsubscribe();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when nothing is held yet, so returning to the fragment keeps the pages
        // already loaded.
        if (friendsList.size() == 0) {
            getBubbleMembers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, bubble.getPermalink());
        }

        // The channel name is the channel_private_bubble format filled with the permalink; it
        // subscribes only when that channel is not already open, binding both the online and
        // offline events.
        if (pusher != null && pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_bubble), bubble.getPermalink())) == null) {
            privateChannel = pusher.subscribePrivate(String.format(context.getString(R.string.channel_private_bubble), bubble.getPermalink()),
                    privateChannelEventListener, context.getString(R.string.channel_global_user_online), context.getString(R.string.channel_global_user_offline));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the subscription in onResume, so events stop reaching the list while the
        // fragment is stopped.
        if (pusher != null && pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_bubble), bubble.getPermalink())) != null) {
            pusher.unsubscribe(String.format(context.getString(R.string.channel_private_bubble), bubble.getPermalink()));
        }
    }

    public RecyclerView getFriendsRecyclerView() {
        return friendsRecyclerView;
    }


    private void setFriendsRecycler(RecyclerView recyclerView) {
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter calls friendsListener when it needs more rows, which drives paging through
        // getBubbleMembers.
        friendsAdapter = new FriendsAdapter(getActivity(), friendsList, recyclerView, mainFriendsRelative);
        friendsAdapter.setOnLoadMoreListener(friendsListener);
        recyclerView.setAdapter(friendsAdapter);


    }

    private void getBubbleMembers(String accessToken, String clientID, String afterCursor, String permalink) {

        // The getBubbleMembers string resource is filled with the permalink, the page size and the
        // cursor; a first load passes the permalink, 15 and an empty cursor.
        String conversationString = String.format(getString(R.string.getBubbleMembers), permalink, maxLoadSize, afterCursor);
        System.out.println(conversationString);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), conversationString);

        // The request runs on the IO scheduler and its result is handled on the main thread; each
        // call overwrites the stored subscription.
        friendsSubscription = client.bubbleMembers(accessToken, clientID, body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(bubbleMembersResponse -> {

                        friendsProgressBar.setVisibility(View.GONE);
                        System.out.println(bubbleMembersResponse.message() + "\n" + bubbleMembersResponse.raw() +
                                "\n" + bubbleMembersResponse.headers() + "\n");
                        // After redirecting to login, handling continues; a 401 is not successful,
                        // so the else branch below also runs.
                        if (bubbleMembersResponse.code() == 401) {

                            new UnauthorizedError(getActivity()).returnTOLogin();
                        }

                        if (bubbleMembersResponse.isSuccessful() && bubbleMembersResponse.body() != null
                                && bubbleMembersResponse.body().getErrors() == null) {

                            System.out.println(new Gson().toJson(bubbleMembersResponse.body()));
                            Bubbles.BubbleMembers bubbleMembers = bubbleMembersResponse.body().getData().getBubble().getMembers();

                            // Appends only when the bubble reports members and the page has edges;
                            // an empty page leaves the list, cursor and isSwipe unchanged.
                            if (bubbleMembersResponse.body().getData().getBubble().getMembersCount() > 0 && bubbleMembers.getEdges().size() > 0) {

                                // The list is cleared only once replacement data is in hand, so a
                                // refresh never leaves the screen empty while waiting.
                                if (isSwipe)
                                {
                                    isSwipe = false;
                                    friendsList.clear();
                                    friendsAdapter.setNewNestedListener();
                                }

                                mainFriendsRelative.setVisibility(View.VISIBLE);
                                // With 15 edges returned, the cursor of the edge at index 14
                                // becomes the starting point of the next request.
                                loadAfterCursorFriend = bubbleMembers.getEdges().get(bubbleMembers.getEdges().size() - 1).getCursor();
                                friendsList.addAll(bubbleMembers.getEdges());
                                friendsAdapter.notifyDataSetChanged();
                            }
                            // A count of zero hides the list title and shows the empty-state title
                            // instead.
                            if (bubbleMembersResponse.body().getData().getBubble().getMembersCount() == 0) {
                                allFriendsTitle.setVisibility(View.INVISIBLE);
                                noFriendsTitle.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Covers non-2xx responses, an empty body and bodies carrying errors;
                            // only the first error message is shown to the user.
                            noFriendsTitle.setVisibility(View.VISIBLE);
                            if (bubbleMembersResponse.body() != null && bubbleMembersResponse.body().getErrors() != null &&
                                    bubbleMembersResponse.body().getErrors().size() > 0) {
                                System.out.println(bubbleMembersResponse.body().getErrors().get(0).getMessage());
                                Snackbar.make(mainFriendsRelative, bubbleMembersResponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();

                            }
                        }
                        // Stops the refresh spinner for every response handled here, whatever its
                        // outcome.
                        friendRefreshItem.setRefreshing(false);
                }, throwable -> {

                        friendRefreshItem.setRefreshing(false);
                        // Only connection and timeout failures show a message; other errors are
                        // just logged, and all of them hide the progress bar and show the
                        // empty-state title.
                        if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                            Snackbar.make(mainFriendsRelative, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                        }

                        throwable.printStackTrace();
                        friendsProgressBar.setVisibility(View.GONE);
                        noFriendsTitle.setVisibility(View.VISIBLE);
                });

    }
}
