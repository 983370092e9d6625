/*
 * Shows a bubble's members in a paged list that loads more on scroll and reloads on
 * swipe-to-refresh. getBubbleMembers requests pages of 15 after a cursor, and
 * loadAfterCursorFriend holds the cursor of the last edge received, with an empty string meaning
 * the first page. Each page is appended to friendsList, which the ManageMembersAdapter holds by
 * reference, so a notify redraws it. The first onResume triggers the first fetch. After a pause,
 * onResume restores the scroll position instead of fetching again. The signed-in user and the
 * bubble are read as JSON in onCreate and used for every request.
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

public class BubbleManageUserFragment extends Fragment {

    private static final String TAG = BubbleManageUserFragment.class.getSimpleName();
    private RestInterface client;
    /**
     * Holds the latest fetch; each call overwrites it, and onDestroy cancels whichever one is
     * current.
     */
    private Subscription friendsSubscription;
    private ProgressBar friendsProgressBar;
    private Context context;
    private RelativeLayout mainFriendsRelative;

    /**
     * The page size placed in every members request.
     */
    private static final int maxLoadSize = 15;
    private User user;
    private RecyclerView friendsRecyclerView;
    private Parcelable listState;
    /**
     * A plain field, not the saved-instance bundle, so it lasts only as long as this fragment
     * object. It is non-null after the first pause, which switches onResume from fetching to
     * restoring.
     */
    private Bundle saveListState;
    private TextView noFriendsTitle;
    private TextView allFriendsTitle;
    private SwipeRefreshLayout friendRefreshItem;

    private Bubbles bubble;
    private ArrayList<Edge<User>> friendsList = new ArrayList<>();
    private ManageMembersAdapter manageMembersAdapter;
    /**
     * The after cursor for the next page; an empty string requests the first page.
     */
    private String loadAfterCursorFriend = "";
    /**
     * Set by swipe-to-refresh so the next non-empty page replaces the list instead of being
     * appended to it.
     */
    private boolean isSwipe = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new RestClient().getApiService();
        context = getActivity();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();
        String jsonString = sharedPreferences.getString("user", null);
        // The user JSON stored under "user"; its token and client id go into every members
        // request.
        user = gson.fromJson(jsonString, User.class);

        if (getArguments() != null) {
            Gson bubbleGson = new Gson();
            // The bubble supplies the permalink for each request and is also passed to the
            // adapter.
            bubble = bubbleGson.fromJson(getArguments().getString("bubble"), Bubbles.class);

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_user, container, false);
        mainFriendsRelative = (RelativeLayout) view.findViewById(R.id.mainFriendsRelative);
        friendsProgressBar = (ProgressBar) view.findViewById(R.id.progressBarGetFriends);
        friendsRecyclerView = (RecyclerView) view.findViewById(R.id.friendsRecyclerView);
        friendRefreshItem = (SwipeRefreshLayout) view.findViewById(R.id.friendSwipeToRefresh);
        noFriendsTitle = (TextView) view.findViewById(R.id.noFriendsTitle);
        allFriendsTitle = (TextView) view.findViewById(R.id.allFriendsTitle);

        friendRefreshItem.setColorSchemeResources(R.color.materialGreen,
                R.color.materialBlue,
                R.color.materialRed,
                R.color.materialOrange);
        // Pull-to-refresh restarts paging from the first page through refreshListener.
        friendRefreshItem.setOnRefreshListener(refreshListener);

        setFriendsRecycler(friendsRecyclerView);
        return view;
    }


    @Override
    public void onPause() {
        super.onPause();

        saveListState = new Bundle();
        // Captures the layout manager's scroll state so the next onResume can put the list back
        // where it was.
        listState = friendsRecyclerView.getLayoutManager().onSaveInstanceState();
        saveListState.putParcelable("recycler_state", listState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: on the first resume the bundle is null, so page one is fetched with cursor "".
        // On returning from another screen, only the scroll position is restored and no request is
        // sent.
        if (saveListState != null) {
            listState = saveListState.getParcelable("recycler_state");
            friendsRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        } else {
            getBubbleMembers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, bubble.getPermalink());

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels an in-flight fetch and drops the reference once the fragment is destroyed.
        if (friendsSubscription != null && !friendsSubscription.isUnsubscribed()) {
            friendsSubscription.unsubscribe();
            friendsSubscription = null;
        }
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            // Resets the cursor to the first page and flags the refresh. The old rows stay visible
            // until the new page arrives.
            loadAfterCursorFriend = "";
            isSwipe = true;
            getBubbleMembers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, bubble.getPermalink());
        }
    };


    private OnLoadMoreListener friendsListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");

            // Called through the adapter's load-more hook. It continues from the cursor saved by
            // the last page.
            getBubbleMembers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, bubble.getPermalink());
        }
    };


    private void setFriendsRecycler(RecyclerView recyclerView) {
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter receives the same friendsList object, the bubble, the recycler and the
        // layout; its load-more callback is the listener set on the next line.
        manageMembersAdapter = new ManageMembersAdapter(getActivity(), this, friendsList, bubble, recyclerView,mainFriendsRelative);
        manageMembersAdapter.setOnLoadMoreListener(friendsListener);
        recyclerView.setAdapter(manageMembersAdapter);
    }


    private void getBubbleMembers(String accessToken, String clientId, String after, String permalink) {
        // The permalink, page size and cursor are filled into the string resource's format, in
        // that order, to form the JSON body.
        String bubbleMemberString = String.format(getString(R.string.getBubbleMembers), permalink, maxLoadSize, after);
        System.out.println(bubbleMemberString);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), bubbleMemberString);
        friendsSubscription = client.bubbleMembers(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(generalObjectResponse -> {

                                   // The first response of any kind hides the loading bar.
                                   friendsProgressBar.setVisibility(View.GONE);
                                   System.out.println(generalObjectResponse.message() + "\n" + generalObjectResponse.raw() + "\n" + generalObjectResponse.headers() + "\n");
                                   // A 401 hands off to UnauthorizedError.returnTOLogin, and the
                                   // rest of this handler still runs.
                                   if (generalObjectResponse.code() == 401) {
                                       UnauthorizedError unauthorizedError = new UnauthorizedError(getActivity());
                                       unauthorizedError.returnTOLogin();
                                   }
                                   if (generalObjectResponse.isSuccessful() && generalObjectResponse.body() != null && generalObjectResponse.body().getErrors() == null) {

                                       System.out.println(new Gson().toJson(generalObjectResponse.body()));
                                       Bubbles.BubbleMembers bubbleMembers = generalObjectResponse.body().getData().getBubble().getMembers();
                                       // Rows are touched only when the member count is positive
                                       // and the page has edges. A positive count with an empty
                                       // page changes nothing.
                                       if (generalObjectResponse.body().getData().getBubble().getMembersCount() > 0) {
                                           if (bubbleMembers.getEdges().size() > 0) {
                                               // On refresh, the old list is cleared only once a
                                               // non-empty page arrives, and the adapter's nested
                                               // listener is reset. If that page is empty, the old
                                               // rows and the flag are kept.
                                               if (isSwipe) {
                                                   friendsList.clear();
                                                   isSwipe = false;
                                                   manageMembersAdapter.setNewNestedListener();
                                               }
                                               mainFriendsRelative.setVisibility(View.VISIBLE);
                                               // Example: a page of 15 edges stores the cursor of
                                               // the edge at index 14, which becomes the after
                                               // value of the next request.
                                               loadAfterCursorFriend = bubbleMembers.getEdges().get(bubbleMembers.getEdges().size() - 1).getCursor();
                                               friendsList.addAll(bubbleMembers.getEdges());
                                               manageMembersAdapter.notifyDataSetChanged();
                                           }

                                       }
                                       // A member count of zero hides the list title and shows the
                                       // no-members title.
                                       if (generalObjectResponse.body().getData().getBubble().getMembersCount() == 0) {
                                           allFriendsTitle.setVisibility(View.INVISIBLE);
                                           noFriendsTitle.setVisibility(View.VISIBLE);

                                       }

                                   } else {
                                       // Any unsuccessful response shows the no-members title; the
                                       // first server error message, if one exists, is also shown
                                       // in a Snackbar.
                                       noFriendsTitle.setVisibility(View.VISIBLE);

                                       if (generalObjectResponse.body() != null && generalObjectResponse.body().getErrors() != null && generalObjectResponse.body().getErrors().size() > 0) {
                                           System.out.println(generalObjectResponse.body().getErrors().get(0).getMessage());
                                           Snackbar.make(mainFriendsRelative, generalObjectResponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                       }
                                   }
                                   // The refresh spinner is stopped on every success-callback path
                                   // and again in the error callback.
                                   friendRefreshItem.setRefreshing(false);
                           }, error -> {
                                   friendRefreshItem.setRefreshing(false);
                                   // Only connection and timeout failures get a Snackbar. Every
                                   // error path hides the loading bar and shows the no-members
                                   // title, even when earlier rows are still listed.
                                   if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                                       Snackbar.make(mainFriendsRelative, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                                   }
                                   error.printStackTrace();
                                   friendsProgressBar.setVisibility(View.GONE);
                                   noFriendsTitle.setVisibility(View.VISIBLE);

                           }
                );
    }


}
