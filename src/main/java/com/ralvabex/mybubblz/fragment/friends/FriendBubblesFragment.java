/*
 * Shows a friend's bubbles in a vertical list, loaded page by page from the remote API using a
 * cursor. The signed-in user comes from default shared preferences and the friend from the "user"
 * argument, both as Gson JSON. The first fetch starts in onCreateView when the view is first
 * built, and only if a friend was parsed; friendship status is not checked. onResume only restores
 * the scroll position. Refresh, load-more and the initial load share the cursor, the swipe flag
 * and bubblesArray through getFriendBubbles. onStop cancels any request still running and tells
 * the adapter to stop its repeating task.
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
import com.ralvabex.mybubblz.adapters.recycler.bubbles.BubblesAdapter;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Bubbles;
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

public class FriendBubblesFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = FriendBubblesFragment.class.getSimpleName();

    private LinearLayoutManager layoutManager;
    private View rootView;
    /**
     * Cursor of the last bubble received; an empty string asks for the first page.
     */
    private String loadAfterCursorBubbles = "";
    private RecyclerView bubblesRecyclerView;
    private BubblesAdapter bubblesAdapter;
    /**
     * The adapter holds this same list instance, so changes here followed by notifyDataSetChanged
     * update the list.
     */
    private ArrayList<Edge<Bubbles>> bubblesArray = new ArrayList<>();
    private ProgressBar loadBubblesProgressBar;
    private RestInterface client;
    private Subscription bubblesSubscription;
    /**
     * Set by a swipe refresh so the next non-empty response replaces the list instead of adding to
     * it.
     */
    private boolean isSwipe = false;
    /**
     * Page size sent with each query.
     */
    private static final int maxLoadSize = 20;
    private User user;
    private User currentUser;
    private Context context;
    private SwipeRefreshLayout bubblesRefreshItem;
    private TextView noBubblesTitle;
    private CoordinatorLayout mainBubblesLayout;
    private RelativeLayout mainBubblesRelative;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        client = new RestClient().getApiService();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        currentUser = new Gson().fromJson(preferences.getString("user", null), User.class);
        if (getArguments() != null) {
            user = new Gson().fromJson(getArguments().getString("user"), User.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The kept view is reused after being detached from its old parent, because a view can
        // have only one parent; this keeps the loaded bubbles and the adapter across view
        // re-creation.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_friend_bubbles, container, false);
        mainBubblesLayout = (CoordinatorLayout) rootView.findViewById(R.id.mainBubblesLayout);
        mainBubblesRelative = (RelativeLayout) rootView.findViewById(R.id.mainBubblesRelative);
        noBubblesTitle = (TextView) rootView.findViewById(R.id.noBubblesTitle);
        bubblesRecyclerView = (RecyclerView) rootView.findViewById(R.id.bubblesRecyclerView);
        loadBubblesProgressBar = (ProgressBar) rootView.findViewById(R.id.loadBubblesProgressBar);
        bubblesRefreshItem = (SwipeRefreshLayout) rootView.findViewById(R.id.bubblesSwipeToRefresh);

        bubblesRefreshItem.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue, R.color.materialRed, R.color.materialOrange);
        bubblesRefreshItem.setOnRefreshListener(refreshListener);

        // The recycler is set up before the fetch starts so the adapter exists when the response
        // arrives; setting it up also hides the empty title.
        setBubblesRecycler(bubblesRecyclerView);
        // Without a friend argument no request is sent, and the empty title is shown right away.
        if (user != null) {
            getFriendBubbles(currentUser.getAccessToken(), currentUser.getClientId(), loadAfterCursorBubbles);
        } else {
            noBubblesTitle.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    //SwipeToRefreshListener
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // With no friend there is nothing to query, so the spinner is stopped at once and the
            // cursor is left as it is.
            if (user == null) {
                bubblesRefreshItem.setRefreshing(false);
                return;
            }
            // The list is cleared only when the first page comes back with edges, so old bubbles
            // stay visible until new ones arrive.
            loadAfterCursorBubbles = "";
            isSwipe = true;
            getFriendBubbles(currentUser.getAccessToken(), currentUser.getClientId(), loadAfterCursorBubbles);
        }
    };

    //RecyclerLoadMoreListener
    private OnLoadMoreListener loadMoreListenerBubbles = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");
            // Unlike the albums screen there is no size threshold; every load-more call asks for
            // the page after the current cursor.
            getFriendBubbles(currentUser.getAccessToken(), currentUser.getClientId(), loadAfterCursorBubbles);
        }
    };

    private void setBubblesRecycler(RecyclerView rcvBubbles) {
        noBubblesTitle.setVisibility(View.GONE);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rcvBubbles.setHasFixedSize(true);
        rcvBubbles.setNestedScrollingEnabled(true);
        rcvBubbles.setLayoutManager(layoutManager);
        // The relative layout passed here is made visible once a non-empty page arrives.
        bubblesAdapter = new BubblesAdapter(getActivity(), bubblesArray, rcvBubbles, mainBubblesRelative);
        bubblesAdapter.setOnLoadMoreListener(loadMoreListenerBubbles);
        rcvBubbles.setAdapter(bubblesAdapter);
    }

    private Bundle saveListState;
    private Parcelable listState;

    @Override
    public void onPause() {
        super.onPause();
        // save RecyclerView state
        saveListState = new Bundle();
        // Saves the scroll state in memory only, so onResume can return to the same position.
        listState = bubblesRecyclerView.getLayoutManager().onSaveInstanceState();
        saveListState.putParcelable("recycler_state", listState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (saveListState != null) {
            listState = saveListState.getParcelable("recycler_state");
            bubblesRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (bubblesSubscription != null && !bubblesSubscription.isUnsubscribed()) {
            bubblesSubscription.unsubscribe();
            bubblesSubscription = null;
        }
        if (bubblesAdapter != null) {
            // stopRepeatingTask is called once for each visible position from first to last; for
            // example, positions 3 to 6 give four calls. If nothing is visible, both values are
            // RecyclerView.NO_POSITION (-1), so the loop still runs once.
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            while (first <= last) {
                bubblesAdapter.stopRepeatingTask();
                first++;
            }
        }
    }

    public RecyclerView getBubblesRecyclerView() {
        return bubblesRecyclerView;
    }

    @Override
    public void onClick(View v) {

    }

    private void getFriendBubbles(String token, String clientId, String cursor) {
        // The query is built from a string-resource template with the friend's username, the page
        // size of 20 and the cursor, and is sent as a JSON body.
        String query = String.format(getString(R.string.friendByUsernameWithBubble), user.getUsername(), maxLoadSize, cursor);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        bubblesSubscription =
                client.getFriendBubble(token, clientId, body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            //onSuccess
                            loadBubblesProgressBar.setVisibility(View.GONE);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            // A response counts as a success only with a 2xx status, a body, and a
                            // null errors field.
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                // The bubble edges are read from the response's data, under the
                                // user's bubbles.
                                User.BubblesResponse result = response.body().getData().getUser().getBubbles();
                                System.out.println(new Gson().toJson(response.body()));
                                if (result.getEdges().size() > 0) {
                                    if (isSwipe) {
                                        isSwipe = false;
                                        bubblesArray.clear();
                                        bubblesAdapter.setNewNestedListener();
                                    }
                                    mainBubblesRelative.setVisibility(View.VISIBLE);
                                    // The last edge's cursor becomes the starting point for the
                                    // next load-more request.
                                    loadAfterCursorBubbles = result.getEdges().get((result.getEdges().size() - 1)).getCursor();
                                    bubblesArray.addAll(result.getEdges());
                                    bubblesAdapter.notifyDataSetChanged();
                                }
                                // Visibility depends on the whole accumulated list, so an empty
                                // later page leaves earlier bubbles shown.
                                if (bubblesArray.size() == 0) {
                                    noBubblesTitle.setVisibility(View.VISIBLE);
                                } else {
                                    noBubblesTitle.setVisibility(View.GONE);
                                }
                            } else {
                                // Any failed response, or one that carries errors, shows the empty
                                // title; the snackbar shows only the first error message.
                                noBubblesTitle.setVisibility(View.VISIBLE);
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(mainBubblesLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }
                            bubblesRefreshItem.setRefreshing(false);
                        }, error -> {
                            //onError
                            error.printStackTrace();
                            // Only connection failures and timeouts show a snackbar; any other
                            // error is just printed before the empty title is shown.
                            if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                                Snackbar.make(mainBubblesLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            bubblesRefreshItem.setRefreshing(false);
                            loadBubblesProgressBar.setVisibility(View.GONE);
                            noBubblesTitle.setVisibility(View.VISIBLE);
                        });
    }
}
