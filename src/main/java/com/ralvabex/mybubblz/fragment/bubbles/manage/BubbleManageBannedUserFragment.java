/*
 * Shows a paged, swipe-refreshable list of the users banned from one bubble. onCreate parses the
 * signed-in user from shared preferences and the bubble from the fragment arguments, both stored
 * as JSON. onResume starts the first fetch, and later fetches come from the swipe listener and the
 * adapter's load-more callback, all through getBubbleBannedMembers. That method sends a query
 * built from the permalink, page size and cursor on an IO thread. Back on the main thread it
 * appends the returned edges to friendsList, which the adapter shares, and moves the cursor to the
 * last edge; onStop cancels a pending request.
 */
package com.ralvabex.mybubblz.fragment.bubbles.manage;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.bubbles.ManageMembersAdapter;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.UnauthorizedError;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BubbleManageBannedUserFragment extends Fragment {
    private static final String TAG = BubbleManageBannedUserFragment.class.getSimpleName();
    /**
     * Page size, sent as the query's count and reused by the load-more check: with 15, more pages
     * are requested only once the list holds at least 15 entries.
     */
    private static final int maxLoadSize = 15;

    /**
     * listState and saveListState carry the layout manager's scroll state from onPause to
     * onResume; saveListState is null only before the first pause, so it also decides whether
     * onResume fetches.
     */
    private Parcelable listState;
    private Bundle saveListState;

    private RecyclerView friendsRecyclerView;
    private ManageMembersAdapter manageMembersAdapter;

    private RelativeLayout mainFriendsRelative;
    private TextView noFriendsTitle, allFriendsTitle;

    private ProgressBar friendsProgressBar;

    private SwipeRefreshLayout friendRefreshItem;

    private RestInterface client;
    private User user;
    private Bubbles bubble;
    private Context context;

    private Subscription friendsSubscription;

    /**
     * The same instance is handed to the adapter, so it is cleared and appended in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<Edge<User>> friendsList = new ArrayList<>();
    /**
     * Cursor of the last loaded edge; the empty string asks for the first page, and it changes
     * only when a response carries edges.
     */
    private String loadAfterCursorFriend = "";
    /**
     * Set by a swipe so the next successful response clears the list before appending, replacing
     * the rows instead of duplicating them.
     */
    private boolean isSwipe = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new RestClient().getApiService();
        context = getActivity();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored user supplies the access token and client id sent with every request.
        user = new Gson().fromJson(preferences.getString("user", null), User.class);
        // bubble stays null without arguments, yet its permalink is read on every fetch.
        if (getArguments() != null)
            bubble = new Gson().fromJson(getArguments().getString("bubble"), Bubbles.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_banned_user, container, false);
        mainFriendsRelative = (RelativeLayout) view.findViewById(R.id.mainFriendsRelative);
        friendsProgressBar = (ProgressBar) view.findViewById(R.id.progressBarGetFriends);
        friendsRecyclerView = (RecyclerView) view.findViewById(R.id.friendsRecyclerView);
        friendRefreshItem = (SwipeRefreshLayout) view.findViewById(R.id.friendSwipeToRefresh);
        noFriendsTitle = (TextView) view.findViewById(R.id.noFriendsTitle);
        allFriendsTitle = (TextView) view.findViewById(R.id.allFriendsTitle);
        friendRefreshItem.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue, R.color.materialRed,
                R.color.materialOrange);

        friendRefreshItem.setOnRefreshListener(refreshListener);
        // The list header stays hidden until a page with at least one edge arrives.
        allFriendsTitle.setVisibility(View.GONE);

        setFriendsRecycler(friendsRecyclerView);
        return view;
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Resetting the cursor makes the request start again from the first page.
            loadAfterCursorFriend = "";
            isSwipe = true;
            getBubbleBannedMembers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, bubble.getPermalink());
        }
    };

    private OnLoadMoreListener friendsListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");
            // With 12 entries after the first page the check fails and nothing more is requested;
            // with 15 the stored cursor fetches the next page.
            if (friendsList.size() >= maxLoadSize)
                getBubbleBannedMembers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, bubble.getPermalink());
        }
    };


    @Override
    public void onPause() {
        super.onPause();
        // A new bundle on each pause keeps the current scroll position for onResume.
        saveListState = new Bundle();
        listState = friendsRecyclerView.getLayoutManager().onSaveInstanceState();
        saveListState.putParcelable("recycler_state", listState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (saveListState != null) {
            listState = saveListState.getParcelable("recycler_state");
            // Only the scroll position is restored; the rows are still in friendsList, so no
            // request is made.
            friendsRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        } else
            getBubbleBannedMembers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, bubble.getPermalink());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unsubscribing drops pending callbacks so they do not run against the views after the
        // fragment stops; null marks that no request is pending.
        if (friendsSubscription != null && !friendsSubscription.isUnsubscribed()) {
            friendsSubscription.unsubscribe();
            friendsSubscription = null;
        }
    }

    public TextView getAllFriendsTitle() {
        return noFriendsTitle;
    }

    private void setFriendsRecycler(RecyclerView recyclerView) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter gets the shared list, the bubble, the recycler and the root layout, with
        // null as the second argument.
        manageMembersAdapter = new ManageMembersAdapter(getActivity(), null, friendsList, bubble, recyclerView,
                mainFriendsRelative);
        manageMembersAdapter.setOnLoadMoreListener(friendsListener);
        recyclerView.setAdapter(manageMembersAdapter);
    }

    private void getBubbleBannedMembers(String token, String clientId, String loadAfterCursorFriend, String permalink) {
        // Arguments fill the resource's placeholders in order: permalink, page size, then cursor,
        // which is empty on a first or refreshed load.
        String query = String.format(getString(R.string.getBubbleBannedMembers), permalink,
                maxLoadSize, loadAfterCursorFriend);
        System.out.println(query);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), query);
        // The request runs on an IO thread and both callbacks on the main thread, since they
        // change views.
        friendsSubscription = client.bannedMembersBubble(token, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bubblesMembersResponse -> {
                    friendsProgressBar.setVisibility(View.GONE);
                    System.out.println(bubblesMembersResponse.message() + "\n" + bubblesMembersResponse.raw() + "\n"
                            + bubblesMembersResponse.headers() + "\n");
                    // A 401 opens the login flow but the handler keeps going; isSuccessful is
                    // false for 401, so the else branch also shows the empty title.
                    if (bubblesMembersResponse.code() == 401) {
                        new UnauthorizedError(getActivity()).returnTOLogin();
                    }
                    if (bubblesMembersResponse.isSuccessful() && bubblesMembersResponse.body() != null
                            && bubblesMembersResponse.body().getErrors() == null) {
                        System.out.println(new Gson().toJson(bubblesMembersResponse.body()));
                        Bubbles.BubbleBannedMembers manageRespone = bubblesMembersResponse.body().getData().getBubble().getBannedMembers();
                        // Clearing happens only after a successful reply, so the old rows stay
                        // visible while a refresh is in flight.
                        if (isSwipe) {
                            isSwipe = false;
                            friendsList.clear();
                            manageMembersAdapter.setNewNestedListener();
                            manageMembersAdapter.notifyDataSetChanged();
                        }
                        // For a page of 15 edges the cursor becomes the fifteenth edge's cursor
                        // and all 15 are appended; an empty page keeps the cursor and shows the
                        // empty title even though earlier rows remain.
                        if (manageRespone.getEdges().size() > 0) {
                            noFriendsTitle.setVisibility(View.INVISIBLE);
                            allFriendsTitle.setVisibility(View.VISIBLE);
                            this.loadAfterCursorFriend = manageRespone.getEdges().get(manageRespone.getEdges().size() - 1).getCursor();
                            friendsList.addAll(manageRespone.getEdges());
                            manageMembersAdapter.notifyDataSetChanged();
                        } else {
                            allFriendsTitle.setVisibility(View.INVISIBLE);
                            noFriendsTitle.setVisibility(View.VISIBLE);
                        }
                    } else {
                        allFriendsTitle.setVisibility(View.INVISIBLE);
                        noFriendsTitle.setVisibility(View.VISIBLE);
                        // When the body lists errors, only the first message is shown in a
                        // snackbar.
                        if ((bubblesMembersResponse.body() != null && bubblesMembersResponse.body().getErrors() != null)
                                && (bubblesMembersResponse.body().getErrors().size() > 0)) {
                            System.out.println(bubblesMembersResponse.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainFriendsRelative, bubblesMembersResponse.body().getErrors().get(0).getMessage(),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }
                    // Stops the swipe spinner on every response path, successful or not.
                    friendRefreshItem.setRefreshing(false);
                }, throwable -> {
                    friendRefreshItem.setRefreshing(false);
                    // Only connection and timeout failures show a snackbar; every failure still
                    // hides the progress bar and shows the empty title.
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException)
                        Snackbar.make(mainFriendsRelative, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    throwable.printStackTrace();
                    friendsProgressBar.setVisibility(View.GONE);
                    noFriendsTitle.setVisibility(View.VISIBLE);
                    allFriendsTitle.setVisibility(View.INVISIBLE);
                });
    }
}
