/*
 * Shows a paged list of friend activity notifications fetched from a REST service, in a fragment
 * that inflates its view once and reuses it. onCreate builds the API client and reads the stored
 * user as JSON from default shared preferences, and onCreateView wires the recycler and
 * pull-to-refresh. getNotification posts a query built from the page size and a cursor; on the
 * main thread it appends the returned edges to the notifications list and moves the cursor to the
 * last edge. The first resume, the adapter's load-more callback, pull-to-refresh and updateInfo
 * all fetch through getNotification, and refresh and updateInfo reset the cursor to empty first.
 */
package com.ralvabex.mybubblz.fragment.notify;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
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
import com.ralvabex.mybubblz.adapters.recycler.notify.NotificationAdapter;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Notification;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.notify.GetMyActivityNotificationResponse;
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

public class FriendNotificationFragment extends Fragment {

    private static final String TAG = FriendNotificationFragment.class.getSimpleName();
    /**
     * Page size written into each query, and also the threshold below which load-more sends no
     * request.
     */
    private static final int maxLoadNotificationSize = 30;

    private Context context;
    private RestInterface client;
    private View rootView;
    private SwipeRefreshLayout refreshNotification;
    private RelativeLayout mainNotificationLayout;
    private ProgressBar progressBarGetFriendsNotification;
    private TextView noFriendsNotificationTitle;
    private RecyclerView friendsNotificationRecyclerView;
    /**
     * List handed to the adapter; it is changed here and the adapter is then told with
     * notifyDataSetChanged.
     */
    private ArrayList<Edge<Notification>> notifications = new ArrayList<>();
    /**
     * Cursor of the last edge received; refresh and updateInfo reset it to empty before fetching.
     */
    private String loadNotificationCursor = "";
    private Parcelable listState;
    /**
     * Created in onPause; in onResume, a non-null value means the list was already shown, so only
     * the scroll position is restored and nothing is refetched.
     */
    private Bundle saveListState;
    private User user;
    private NotificationAdapter adapter;
    private Subscription notificationSubscription;
    /**
     * Set by pull-to-refresh and cleared by the first later response that carries edges, which
     * then replaces the list instead of appending.
     */
    private boolean isSwipe = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        client = new RestClient().getApiService();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Gson returns null for a null JSON string, so user is null when no "user" preference is
        // stored; only onResume checks for that.
        user = new Gson().fromJson(preferences.getString("user", null), User.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A reused view may still be attached to its previous container, and a View can have only
        // one parent, so it is detached before being returned.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_friends_notification, container, false);
        refreshNotification = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshNotification);
        mainNotificationLayout = (RelativeLayout) rootView.findViewById(R.id.mainNotificationLayout);
        progressBarGetFriendsNotification = (ProgressBar) rootView.findViewById(R.id.progressBarGetFriendsNotification);
        noFriendsNotificationTitle = (TextView) rootView.findViewById(R.id.noFriendsNotificationTitle);
        friendsNotificationRecyclerView = (RecyclerView) rootView.findViewById(R.id.friendsNotificationRecyclerView);
        refreshNotification.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue, R.color.materialRed, R.color.materialOrange);
        refreshNotification.setOnRefreshListener(refreshListener);
        // Runs after the views are found because the adapter is given the layout and progress bar.
        setNotificationRecycler(friendsNotificationRecyclerView);

        return rootView;
    }

    @SuppressWarnings("all")
    private void setNotificationRecycler(RecyclerView recyclerView) {
        noFriendsNotificationTitle.setVisibility(View.GONE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new NotificationAdapter(getActivity(), notifications, friendsNotificationRecyclerView, mainNotificationLayout, this, progressBarGetFriendsNotification);
        adapter.setOnLoadMoreListener(loadMoreNotification);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState = new Bundle();
        // Keeps the layout manager's scroll state so onResume can put the list back where it was.
        listState = friendsNotificationRecyclerView.getLayoutManager().onSaveInstanceState();
        saveListState.putParcelable("recycler_state", listState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume has no saved bundle and loads the first page with a progress bar; later
        // resumes only restore the scroll state.
        if (saveListState != null) {
            listState = saveListState.getParcelable("recycler_state");
            friendsNotificationRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        } else if (user != null) {
            progressBarGetFriendsNotification.setVisibility(View.VISIBLE);
            getNotification(user.getAccessToken(), user.getClientId(), loadNotificationCursor);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the pending request so its callbacks do not touch views after the fragment is
        // destroyed.
        if (notificationSubscription != null && !notificationSubscription.isUnsubscribed()) {
            notificationSubscription.unsubscribe();
            notificationSubscription = null;
        }

        if (adapter != null) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) friendsNotificationRecyclerView.getLayoutManager();
            int min = linearLayoutManager.findFirstVisibleItemPosition();
            int max = linearLayoutManager.findLastVisibleItemPosition();
            // clearTask is called once per visible position from first to last; when nothing is
            // visible both ends are -1 and it runs once.
            for (int position = min; position <= max; position++) {
                adapter.clearTask();
            }
        }
    }

    private OnLoadMoreListener loadMoreNotification = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");
            // If the first page returned 30 items the next page is requested with the saved
            // cursor; if it returned 12, no further request is made.
            if (notifications.size() >= maxLoadNotificationSize) {
                getNotification(user.getAccessToken(), user.getClientId(), loadNotificationCursor);
            }
        }
    };

    @SuppressWarnings("all")
    private void getNotification(String token, String clientID, String cursor) {

        // The string resource is a format template filled with the page size and cursor, e.g. 30
        // and the last edge's cursor.
        String query = String.format(getString(R.string.myActionNotifications), maxLoadNotificationSize, cursor);
        System.out.println(query);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        // The request runs on the IO scheduler and results arrive on the main thread so views can
        // be updated; the subscription is kept for onDestroy.
        notificationSubscription = client.myActionNotifications(token, clientID, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            progressBarGetFriendsNotification.setVisibility(View.GONE);
                            refreshNotification.setRefreshing(false);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            System.out.println(new Gson().toJson(response.body()));

                            // The success path needs an HTTP success code, a body, and a null
                            // error list.
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                                GetMyActivityNotificationResponse.MyActionNotifications action = response.body().getData().getAction();
                                // An empty page shows the empty title only when nothing has been
                                // loaded yet; otherwise the existing list stays as it is.
                                if (action.getEdges().size() > 0) {
                                    // A pull-to-refresh replaces the list instead of appending to it
                                    if (isSwipe) {
                                        notifications.clear();
                                        adapter.setNewNestedListener();
                                        isSwipe = !isSwipe;
                                    }

                                    // The next page continues after the last edge of this one.
                                    loadNotificationCursor = action.getEdges().get(action.getEdges().size() - 1).getCursor();
                                    notifications.addAll(action.getEdges());
                                    adapter.notifyDataSetChanged();
                                } else if (notifications.size() == 0) {
                                    noFriendsNotificationTitle.setVisibility(View.VISIBLE);
                                }

                            } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                // A body carrying errors shows the empty title and the first
                                // error's message.
                                noFriendsNotificationTitle.setVisibility(View.VISIBLE);
                                Snackbar.make(mainNotificationLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            }

                        }
                        ,
                        throwable ->

                        {
                            refreshNotification.setRefreshing(false);
                            // Only connection and timeout failures get a snackbar; every failure
                            // hides the progress bar and shows the empty title, even when items
                            // are already listed.
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainNotificationLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }

                            throwable.printStackTrace();
                            progressBarGetFriendsNotification.setVisibility(View.GONE);
                            noFriendsNotificationTitle.setVisibility(View.VISIBLE);
                        }
                );
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Existing items stay visible until a response with edges arrives, since the list is
            // only cleared in the response handler.
            loadNotificationCursor = "";
            isSwipe = true;
            getNotification(user.getAccessToken(), user.getClientId(), loadNotificationCursor);
        }
    };

    public void updateInfo() {
        // Unlike refresh, this clears the list at once; it needs onCreateView to have run, because
        // it uses the recycler and progress bar views.
        loadNotificationCursor = "";
        notifications.clear();
        if (adapter != null) {
            adapter.setNewNestedListener();
        } else {
            setNotificationRecycler(friendsNotificationRecyclerView);
        }
        progressBarGetFriendsNotification.setVisibility(View.VISIBLE);
        getNotification(user.getAccessToken(), user.getClientId(), loadNotificationCursor);
    }
}
