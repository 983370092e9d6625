/*
 * Shows a paged list of nearby users fetched from the REST API, backed by peopleNearList, which is
 * shared with FriendsAdapter. The first fetch runs from onResume when no saved list state exists.
 * Pull-to-refresh resets the cursor and sets isSwipe so the next non-empty page replaces the list.
 * The adapter's load-more callback requests the page after the last received edge's cursor.
 * Responses are handled on the main thread, and the pending subscription is cancelled in
 * onDestroy.
 */
package com.ralvabex.mybubblz.fragment.peoplenear;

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
import com.ralvabex.mybubblz.adapters.recycler.friends.FriendsAdapter;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.peoplenear.GetPeopleNearYouResponse;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.UnauthorizedError;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.MediaType;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PeopleNearYouFragment extends Fragment {
    private static final String TAG = PeopleNearYouFragment.class.getSimpleName();

    private Context context;
    private View rootView;

    private RelativeLayout mainPeopleNearYouRelative, peopleNearYouRelative;
    private ProgressBar progressBarGetPeopleNear;
    private RecyclerView peopleNearYouRecyclerView;
    private SwipeRefreshLayout peopleNearSwipeToRefresh;
    private TextView noPeopleNearYou, peopleNearYouTitle;

    private RestInterface client;
    private Subscription peopleSubscription;
    private Bundle saveListState;
    private Parcelable listState;
    private FriendsAdapter peopleNearYouAdapter;

    private User user;
    /**
     * The same list instance is handed to FriendsAdapter, so it is mutated here and then followed
     * by notifyDataSetChanged rather than being replaced.
     */
    private ArrayList<Edge<User>> peopleNearList = new ArrayList<>();

    /**
     * Holds the cursor of the last edge received; the empty string asks for the first page. It is
     * updated on every non-empty page and reset by pull-to-refresh.
     */
    private String loadAfterCursorPeople = "";
    /**
     * Page size, formatted into the request body together with the cursor.
     */
    private static final int maxLoadSize = 20;
    /**
     * Set by pull-to-refresh and cleared by the next non-empty response, which then empties the
     * list before appending. If the refresh returns no edges, the flag stays set and the old list
     * remains.
     */
    private boolean isSwipe = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        context = getActivity();
        client = new RestClient().getApiService();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The user is read back from the JSON stored under the "user" preference; its access token
        // and client ID go into every request this fragment makes.
        user = new Gson().fromJson(prefs.getString("user", null), User.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuse the already inflated view, detaching it from its previous parent
        if (rootView != null) {
            // A view can have only one parent, so it is removed from the old container before
            // being returned again; re-adding an attached view throws IllegalStateException.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        } else {
            // attachToRoot is false because the framework attaches the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.fragment_people_near_you, container, false);

            peopleNearYouRelative = (RelativeLayout) rootView.findViewById(R.id.peopleNearYouRelative);
            mainPeopleNearYouRelative = (RelativeLayout) rootView.findViewById(R.id.mainPeopleNearYouRelative);
            progressBarGetPeopleNear = (ProgressBar) rootView.findViewById(R.id.progressBarGetPeopleNear);
            peopleNearYouRecyclerView = (RecyclerView) rootView.findViewById(R.id.peopleNearYouRecyclerView);
            peopleNearSwipeToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.peopleNearSwipeToRefresh);
            noPeopleNearYou = (TextView) rootView.findViewById(R.id.noPeopleNearYou);
            peopleNearYouTitle = (TextView) rootView.findViewById(R.id.peopleNearYouTitle);

            peopleNearSwipeToRefresh.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue,
                    R.color.materialRed, R.color.materialOrange);
            peopleNearSwipeToRefresh.setOnRefreshListener(refreshListener);
            setRetainInstance(false);
            // The adapter and listeners are set up only on first inflation; the reuse branch keeps
            // the existing adapter and its data.
            setFriendsRecycler(peopleNearYouRecyclerView);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the layout manager's scroll position. A non-null saveListState also tells onResume
        // to restore the position instead of fetching again.
        saveListState = new Bundle();
        listState = peopleNearYouRecyclerView.getLayoutManager().onSaveInstanceState();
        saveListState.putParcelable("recycler_state", listState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // saveListState is null until the first pause, so the initial page is loaded on the first
        // resume. Later resumes only restore the scroll position.
        if (saveListState != null) {
            listState = saveListState.getParcelable("recycler_state");
            peopleNearYouRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        } else {
            getPeopleNearYou(user.getAccessToken(), user.getClientId(), loadAfterCursorPeople);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops the pending callback from touching views after the fragment is
        // destroyed.
        if (peopleSubscription != null && !peopleSubscription.isUnsubscribed()) {
            peopleSubscription.unsubscribe();
            peopleSubscription = null;
        }
    }

    public RecyclerView getPeopleNearYouRecyclerView() {
        return peopleNearYouRecyclerView;
    }

    private void setFriendsRecycler(RecyclerView peopleNearYouRecycler) {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        peopleNearYouRecycler.setHasFixedSize(true);
        peopleNearYouRecycler.setItemViewCacheSize(20);
        peopleNearYouRecycler.setDrawingCacheEnabled(true);
        peopleNearYouRecycler.setLayoutManager(layoutManager);
        peopleNearYouAdapter = new FriendsAdapter(getActivity(), peopleNearList, peopleNearYouRecycler,
                mainPeopleNearYouRelative);
        // The adapter calls friendsListener when more rows are needed, which fetches the next
        // page.
        peopleNearYouAdapter.setOnLoadMoreListener(friendsListener);
        peopleNearYouRecycler.setAdapter(peopleNearYouAdapter);
    }

    private void getPeopleNearYou(String accessToken, String clientId, String afterCursor) {
        // Builds the JSON body from a string-resource template, using the page size and the
        // cursor; the first page uses 20 and "".
        String jsonString = String.format(getString(R.string.getPeopleNearYou), maxLoadSize, afterCursor);
        System.out.println(jsonString);
        okhttp3.RequestBody body = okhttp3.RequestBody.create(MediaType.parse("application/json"), jsonString);
        // The request runs on the IO scheduler, and results are observed on the main thread so the
        // handlers can update views directly.
        peopleSubscription = client.interestingUsers(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    progressBarGetPeopleNear.setVisibility(View.GONE);
                    System.out.println(response.message() + "\n" + response.raw() +
                            "\n" + response.headers() + "\n");
                    // A 401 sends the user back to login through UnauthorizedError.
                    if (response.code() == 401) {
                        UnauthorizedError unauthorizedError = new UnauthorizedError(getActivity());
                        unauthorizedError.returnTOLogin();
                    }
                    // Success needs an HTTP 2xx status, a body, and a null errors list in that
                    // body; anything else goes to the failure branch below.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        System.out.println(new Gson().toJson(response.body()));
                        GetPeopleNearYouResponse.InterestingUsers interestingUsers = response.body().getData().getInterestingUsers();
                        if (interestingUsers.getEdges().size() > 0) {
                            // The list is cleared only when a refresh brings back at least one
                            // edge, so the old rows never disappear before replacements arrive.
                            if (isSwipe) {
                                isSwipe = false;
                                peopleNearList.clear();
                                peopleNearYouAdapter.setNewNestedListener();
                            }
                            mainPeopleNearYouRelative.setVisibility(View.VISIBLE);
                            // The next cursor is the last edge's cursor: for a page of 20 edges,
                            // it is taken from index 19.
                            loadAfterCursorPeople = interestingUsers
                                    .getEdges().get(interestingUsers.getEdges().size() - 1).getCursor();
                            peopleNearList.addAll(interestingUsers.getEdges());
                            peopleNearYouAdapter.notifyDataSetChanged();
                        } else {
                            // An empty page shows the "no people" message only when nothing is
                            // loaded. An empty page after earlier pages, such as at the end of the
                            // results, leaves the list as it is.
                            if (peopleNearList.size() == 0) {
                                peopleNearYouTitle.setVisibility(View.INVISIBLE);
                                noPeopleNearYou.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Any non-success response hides the list and shows the empty message,
                        // even if pages were loaded before.
                        noPeopleNearYou.setVisibility(View.VISIBLE);
                        mainPeopleNearYouRelative.setVisibility(View.GONE);
                        // Only the first error's message is shown in the snackbar.
                        if (response.body() != null && response.body().getErrors() != null
                                && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(peopleNearYouRelative, response
                                    .body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    // Stops the refresh spinner for every outcome of a delivered response.
                    peopleNearSwipeToRefresh.setRefreshing(false);
                }, e -> {
                    peopleNearSwipeToRefresh.setRefreshing(false);
                    // Connection and timeout failures get a snackbar; all errors still hide the
                    // progress bar and show the empty message.
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(peopleNearYouRelative, context.getResources().
                                getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    e.printStackTrace();
                    progressBarGetPeopleNear.setVisibility(View.GONE);
                    noPeopleNearYou.setVisibility(View.VISIBLE);
                });
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Resetting the cursor to "" requests the first page again, and isSwipe makes that
            // response replace the current rows.
            loadAfterCursorPeople = "";
            isSwipe = true;
            getPeopleNearYou(user.getAccessToken(), user.getClientId(), loadAfterCursorPeople);
        }
    };

    private OnLoadMoreListener friendsListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");
            // Continues from the cursor of the last loaded page.
            getPeopleNearYou(user.getAccessToken(), user.getClientId(), loadAfterCursorPeople);
        }
    };
}
