/*
 * Loads the signed-in user's friends page by page from the REST client and shows them in a
 * FriendsAdapter list. onCreate reads the user from the default shared preferences; without one,
 * nothing is requested and the empty text is shown. Each request sends the last loaded cursor and
 * appends the returned edges. The adapter's load-more callback asks for the next page only while
 * hasMoreFriends holds. Pull-to-refresh asks for the first page again and swaps the list when the
 * answer arrives. Scroll position is saved in onPause and restored in onResume, and the pending
 * request is dropped in onDestroy.
 */
package com.ralvabex.mybubblz.fragment.friends;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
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
import com.ralvabex.mybubblz.adapters.recycler.friends.FriendsAdapter;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

// The signed-in user's friends. A tap on a friend opens the friend's profile or, opened with
// "isCreateNew" (a new conversation from the messages screen), starts a conversation with the friend.
public class FriendsListFragment extends Fragment {

    private static final String TAG = FriendsListFragment.class.getSimpleName();

    private LinearLayoutManager layoutManager;
    private View rootView;
    /**
     * Cursor of the last friend loaded: empty asks for the first page, and each successful page
     * moves it to its last edge.
     */
    private String loadAfterCursorFriends = "";
    private RecyclerView friendsRecyclerView;
    private FriendsAdapter friendsAdapter;
    /**
     * Handed to FriendsAdapter at setup; later pages are appended here and followed by
     * notifyDataSetChanged.
     */
    private ArrayList<Edge<User>> friendsArray = new ArrayList<>();
    private ProgressBar loadFriendsProgressBar;
    private RestInterface client;
    /**
     * Replaced by each request, so only the most recent one is unsubscribed in onDestroy.
     */
    private Subscription friendsSubscription;
    /**
     * Set by pull-to-refresh so the next successful answer replaces the list instead of extending
     * it; an error also clears it.
     */
    private boolean isSwipe = false;
    /**
     * Passed on to the adapter, which decides what a tap on a friend does.
     */
    private boolean isCreateNew = false;
    // The last page came full: there may be more friends after it
    private boolean hasMoreFriends = false;
    /**
     * Page size sent with each request and compared with the page's size: 30 edges sets
     * hasMoreFriends, 12 clears it.
     */
    private static final int maxLoadSize = 30;
    private User currentUser;
    private Context context;
    private SwipeRefreshLayout friendsRefreshItem;
    private TextView noFriendsTitle;
    private CoordinatorLayout mainFriendsLayout;
    private RelativeLayout mainFriendsRelative;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        client = new RestClient().getApiService();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The user is stored as JSON under "user"; when the key is missing, Gson turns the null
        // string into a null user.
        currentUser = new Gson().fromJson(preferences.getString("user", null), User.class);
        if (getArguments() != null) {
            isCreateNew = getArguments().getBoolean("isCreateNew", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls and must be detached from its old
        // parent before it is returned again, since a View can have only one parent; no new
        // request is made in that case.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_friends, container, false);
        mainFriendsLayout = (CoordinatorLayout) rootView.findViewById(R.id.mainFriendsLayout);
        mainFriendsRelative = (RelativeLayout) rootView.findViewById(R.id.mainFriendsRelative);
        noFriendsTitle = (TextView) rootView.findViewById(R.id.noFriendsTitle);
        friendsRecyclerView = (RecyclerView) rootView.findViewById(R.id.friendsRecyclerView);
        loadFriendsProgressBar = (ProgressBar) rootView.findViewById(R.id.loadFriendsProgressBar);
        friendsRefreshItem = (SwipeRefreshLayout) rootView.findViewById(R.id.friendsSwipeToRefresh);

        friendsRefreshItem.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue, R.color.materialRed, R.color.materialOrange);
        friendsRefreshItem.setOnRefreshListener(refreshListener);

        setFriendsRecycler(friendsRecyclerView);
        // On first creation the cursor is empty, so this asks for the first page.
        if (currentUser != null) {
            getCurrentUserFriends(currentUser.getAccessToken(), currentUser.getClientId(), loadAfterCursorFriends);
        } else {
            loadFriendsProgressBar.setVisibility(View.GONE);
            noFriendsTitle.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    //SwipeToRefreshListener
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // With no user there is nothing to load, so the spinner is stopped at once.
            if (currentUser == null) {
                friendsRefreshItem.setRefreshing(false);
                return;
            }
            isSwipe = true;
            // The list is not cleared here: old items stay on screen until the fresh first page
            // arrives.
            getCurrentUserFriends(currentUser.getAccessToken(), currentUser.getClientId(), "");
        }
    };

    //RecyclerLoadMoreListener
    private OnLoadMoreListener loadMoreListenerFriends = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");
            // After a short page hasMoreFriends is false, so scrolling to the end sends no further
            // requests.
            if (currentUser != null && hasMoreFriends) {
                getCurrentUserFriends(currentUser.getAccessToken(), currentUser.getClientId(), loadAfterCursorFriends);
            }
        }
    };

    private void setFriendsRecycler(RecyclerView rcvFriends) {
        noFriendsTitle.setVisibility(View.GONE);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rcvFriends.setHasFixedSize(true);
        rcvFriends.setNestedScrollingEnabled(true);
        rcvFriends.setLayoutManager(layoutManager);
        // The adapter pages the list itself and asks for the next page through the listener
        friendsAdapter = new FriendsAdapter(getActivity(), friendsArray, rcvFriends, mainFriendsRelative, isCreateNew);
        friendsAdapter.setOnLoadMoreListener(loadMoreListenerFriends);
        rcvFriends.setAdapter(friendsAdapter);
    }

    private Bundle saveListState;
    private Parcelable listState;

    @Override
    public void onPause() {
        super.onPause();
        // save RecyclerView state
        saveListState = new Bundle();
        // Only the layout manager's scroll state is kept; onResume restores it if a pause has
        // saved one.
        listState = friendsRecyclerView.getLayoutManager().onSaveInstanceState();
        saveListState.putParcelable("recycler_state", listState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (saveListState != null) {
            listState = saveListState.getParcelable("recycler_state");
            friendsRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (friendsAdapter != null) {
            friendsAdapter.clearTask();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the callbacks from touching views after the fragment is destroyed.
        if (friendsSubscription != null && !friendsSubscription.isUnsubscribed()) {
            friendsSubscription.unsubscribe();
            friendsSubscription = null;
        }
    }

    private void getCurrentUserFriends(String token, String clientId, String cursor) {
        // The string resource is a format template filled with the page size and the cursor, e.g.
        // 30 and "" for the first page; the result is sent as the JSON body.
        String query = String.format(getString(R.string.currentUserFriends), maxLoadSize, cursor);
        Log.d(TAG, query);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        // The call runs on the io scheduler and its result is delivered on the main thread, since
        // both callbacks change views.
        friendsSubscription =
                client.currentUser(token, clientId, body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            //onSuccess
                            loadFriendsProgressBar.setVisibility(View.GONE);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            // Success needs an HTTP success code, a body and no errors list in
                            // that body; anything else takes the else branch.
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                System.out.println(new Gson().toJson(response.body()));
                                User.FriendsResponse result = response.body().getData().getCurrentUser().getFriends();
                                // A refresh clears the old items and the cursor only now, after
                                // the new page has arrived, so a failed refresh leaves the list
                                // untouched.
                                if (isSwipe) {
                                    isSwipe = false;
                                    loadAfterCursorFriends = "";
                                    friendsArray.clear();
                                    friendsAdapter.setNewNestedListener();
                                    friendsAdapter.notifyDataSetChanged();
                                }
                                // A page of exactly 30 also sets this, so one further request may
                                // come back empty; that empty page then clears it.
                                hasMoreFriends = result != null && result.getEdges() != null && result.getEdges().size() >= maxLoadSize;
                                if (result != null && result.getEdges() != null && result.getEdges().size() > 0) {
                                    mainFriendsRelative.setVisibility(View.VISIBLE);
                                    // The next request continues after this edge.
                                    loadAfterCursorFriends = result.getEdges().get(result.getEdges().size() - 1).getCursor();
                                    friendsArray.addAll(result.getEdges());
                                    friendsAdapter.notifyDataSetChanged();
                                }
                                // Covers a refresh that returned no friends: the list is now empty
                                // and the empty text is shown.
                                noFriendsTitle.setVisibility(friendsArray.size() == 0 ? View.VISIBLE : View.GONE);
                            } else {
                                // A failed page keeps whatever is already shown; the empty text
                                // appears only when nothing was ever loaded.
                                if (friendsArray.size() == 0) {
                                    noFriendsTitle.setVisibility(View.VISIBLE);
                                }
                                // Only the first error message is shown to the user.
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(mainFriendsLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }
                            friendsRefreshItem.setRefreshing(false);
                        }, error -> {
                            //onError
                            error.printStackTrace();
                            // Only connection and timeout failures show a message; other errors
                            // are only printed.
                            if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                                Snackbar.make(mainFriendsLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            // Reset so that a later load-more after a failed refresh does not
                            // clear the list.
                            isSwipe = false;
                            friendsRefreshItem.setRefreshing(false);
                            loadFriendsProgressBar.setVisibility(View.GONE);
                            if (friendsArray.size() == 0) {
                                noFriendsTitle.setVisibility(View.VISIBLE);
                            }
                        });
    }
}
