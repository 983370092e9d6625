package com.ralvabex.mybubblz.fragment.bubblenear;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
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
import com.ralvabex.mybubblz.adapters.recycler.home.HomeAdapter;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.bubblenear.GetBubbleNearYouResponse;
import com.ralvabex.mybubblz.models.home.HomeModel;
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

/**
 * Shows bubbles near the user in a paged list. Each page is requested after the cursor of the last
 * loaded item, and pull to refresh starts again from the first page.
 */
public class BubblesNearYouFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = BubblesNearYouFragment.class.getSimpleName();

    /**
     * {@link View} is a rootView which will the pass the all its view to parent class.
     */
    private View rootView;
    /**
     * {@link Context} is used to instantiate the view information in the Java code.
     */
    private Context context;
    /**
     * {@link User} is a model class to store User credentials.
     */
    private User user;
    /**
     * {@link RestInterface} is a retrofit interface to invoke API request.
     */
    private RestInterface client;
    /**
     * {@link ArrayList} of {@link HomeModel} store all information of Bubble Near You.
     */
    private ArrayList<HomeModel> bubblesArray = new ArrayList<>();
    /**
     * Set by pull to refresh so that the next loaded page replaces the current list.
     */
    private boolean isSwipe = false;
    /**
     * The loadAfterCursor is used to provide the cursor to the next data.
     */
    private String loadAfterCursorBubbles = "";
    /**
     * Number of bubbles requested per page.
     */
    private static final int maxLoadSize = 40;
    /**
     * {@link RelativeLayout} is a main parent layout of {@link BubblesNearYouFragment}.
     */
    private RelativeLayout mainBubbleNearYouRelative;
    /**
     * {@link SwipeRefreshLayout} is a pull to refresh view.
     */
    private SwipeRefreshLayout bubbleNearSwipeToRefresh;
    /**
     * Initialize recyclerView.
     */
    private RecyclerView bubbleNearYouRecyclerView;
    /**
     * {@link ProgressBar} is shown while the bubbles are loading.
     */
    private ProgressBar progressBarGetBubbleNear;
    /**
     * {@link SwipeRefreshLayout.OnRefreshListener} is required for the regular gesture
     * swipe-to-refresh UI, programmatic setting and invocation.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // An empty cursor requests the first page. isSwipe makes the response clear the old
            // items only once new ones arrive, so the list stays visible during the refresh.
            loadAfterCursorBubbles = "";
            isSwipe = true;
            getBubbleNearYou(user.getAccessToken(), user.getClientId(), loadAfterCursorBubbles);
        }
    };
    /**
     * {@link OnLoadMoreListener} is used to Load more Bubbles.
     */
    private OnLoadMoreListener loadMoreListenerBubbles = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");
            // The current cursor is reused as is; it only advances after a non-empty page, so an
            // empty page repeats the same request on the next load more.
            getBubbleNearYou(user.getAccessToken(), user.getClientId(), loadAfterCursorBubbles);
        }
    };
    /**
     * {@link TextView} is used to display If {@link #bubblesArray} does not contain any data.
     * it shows the no data message to user.
     */
    private TextView noBubbleNearYou;
    /**
     * {@link TextView} shows the Bubble Near You title.
     */
    private TextView bubbleNearYouTitle;
    /**
     * {@link LinearLayoutManager} lays out the bubbles in a vertical list.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Subscribes to an Observable and invokes OnSubscribe function without any contract
     * protocol, error handling, unsubscribing, or execution hooks.
     * subscribe(Action1<? super T> onNext) is an observer which
     * only reacts to OnNext emissions from the observable.
     */
    private Subscription bubblesSubscription;
    /**
     * The adapter, the saved scroll position and the Bundle holding it across pause and resume.
     */
    private HomeAdapter bubblesAdapter;
    private Parcelable listState;
    private Bundle saveListState;

    /**
     * Sets up the REST client and loads the stored user.
     *
     * @param savedInstanceState The last saved instance state of the Fragment,
     *                           or null if this is a freshly created Fragment.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        context = getActivity();
        client = (new RestClient()).getApiService();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // user stays null when no "user" preference is stored; every request reads its token from
        // it.
        user = new Gson().fromJson(preferences.getString("user", null), User.class);
    }

    /**
     * Initialize the contents of the fragment's standard and customized layout.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views
     *                           in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's UI should be
     *                           attached to. The fragment should not add the view itself, but this can be used to generate the
     *                           LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return  Returns the View for the fragment's UI, or null.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Check if the view is not null then inflate the xml layout or with the existing view

        if (rootView != null) {
            // The same root view, adapter and loaded list are reused when the view is recreated.
            // The view must be detached from its old parent first, because Android refuses to add
            // a view that already has a parent.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }

        // This is used to inflate the xml fragment layout
        rootView = inflater.inflate(R.layout.fragment_bubble_near_you, container, false);
        mainBubbleNearYouRelative = rootView.findViewById(R.id.mainBubbleNearYouRelative);
        noBubbleNearYou = rootView.findViewById(R.id.noBubbleNearYou);
        bubbleNearYouTitle = rootView.findViewById(R.id.bubbleNearYouTitle);
        bubbleNearYouRecyclerView = rootView.findViewById(R.id.bubbleNearYouRecyclerView);
        progressBarGetBubbleNear = rootView.findViewById(R.id.progressBarGetBubbleNear);
        bubbleNearSwipeToRefresh = rootView.findViewById(R.id.bubbleNearSwipeToRefresh);
        bubbleNearSwipeToRefresh.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue,
                R.color.materialRed, R.color.materialOrange);
        bubbleNearSwipeToRefresh.setOnRefreshListener(refreshListener);

        // The empty-state text stays hidden until a response shows there is nothing to list.
        setBubblesRecycler(bubbleNearYouRecyclerView);

        return rootView;
    }

    /**
     * Setup RecyclerView.
     */
    private void setBubblesRecycler(RecyclerView recyclerView) {
        noBubbleNearYou.setVisibility(View.GONE);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter shares bubblesArray itself, so every change to the list is followed by
        // notifyDataSetChanged().
        bubblesAdapter = new HomeAdapter(context, bubblesArray,
                recyclerView, mainBubbleNearYouRelative, null, null);
        bubblesAdapter.setOnLoadMoreListener(loadMoreListenerBubbles);
        recyclerView.setAdapter(bubblesAdapter);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // A fresh Bundle is made on every pause. Once it exists, onResume restores the scroll
        // position instead of loading again.
        saveListState = new Bundle();
        listState = bubbleNearYouRecyclerView.getLayoutManager().onSaveInstanceState();
        saveListState.putParcelable("recycler_state", listState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume loads data; later resumes keep the list and only restore where it
        // was scrolled to.
        if (saveListState != null) {
            listState = saveListState.getParcelable("recycler_state");
            bubbleNearYouRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        } else {
            getBubbleNearYou(user.getAccessToken(), user.getClientId(), loadAfterCursorBubbles);
        }
    }

    /**
     * onDestroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bubblesSubscription != null && !bubblesSubscription.isUnsubscribed()) {
            // Unsubscribing stops a late response from touching the views after destruction.
            bubblesSubscription.unsubscribe();
            bubblesSubscription = null;
        }
        if (bubblesAdapter != null) {
            // With no visible rows both positions are -1, so clearTask() still runs once;
            // otherwise it runs once per visible position.
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            for (int i = first; i <= last; i++) {
                bubblesAdapter.clearTask();
            }
        }
    }

    /**
     * Access {@link RecyclerView}.
     *
     * @return bubbleNearYouRecyclerView
     */
    public RecyclerView getBubbleNearYouRecyclerView() {
        return bubbleNearYouRecyclerView;
    }

    /**
     * Loads the next page of bubbles near the user.
     * Add content for an empty Bubble Near You object with User credentials.
     *
     * @param accessToken      User accessToken.
     * @param clientId         User clientId.
     * @param loadAfterCursor is a String cursor value.
     */
    private void getBubbleNearYou(String accessToken, String clientId, String loadAfterCursor) {
        // The template takes the page size (40) and the cursor; an empty cursor means the first
        // page.
        String data = String.format(getString(R.string.getBubbleNearYou), maxLoadSize, loadAfterCursor);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), data);
        // Each call replaces the stored subscription, so onDestroy can cancel only the latest
        // request.
        bubblesSubscription = client.interestingBubbles(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    progressBarGetBubbleNear.setVisibility(View.GONE);
                    System.out.println(response.message() + "\n" + response.raw() + "\n" +
                            response.headers() + "\n");
                    // A 401 sends the user back to login, but handling continues below for the
                    // same response.
                    if (response.code() == 401) {
                        UnauthorizedError unauthorizedError = new UnauthorizedError(getActivity());
                        unauthorizedError.returnTOLogin();
                    }
                    // A non-null errors list counts as failure even if it is empty. The
                    // empty-state text is then shown even when items are already listed.
                    if (!response.isSuccessful() || response.body() == null ||
                            response.body().getErrors() != null) {
                        noBubbleNearYou.setVisibility(View.VISIBLE);

                        if (response.body() != null && response.body().getErrors() != null &&
                                response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(bubbleNearSwipeToRefresh, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        GetBubbleNearYouResponse.InterestingBubbles interestingBubbles = response.body().getData().getInterestingBubbles();
                        System.out.println(new Gson().toJson(response.body()));
                        // An empty page leaves the cursor, the list and isSwipe unchanged.
                        if (interestingBubbles.getEdges().size() > 0) {
                            if (isSwipe) {
                                isSwipe = false;
                                bubblesArray.clear();
                                bubblesAdapter.setNewNestedListener();
                            }
                            mainBubbleNearYouRelative.setVisibility(View.VISIBLE);
                            // The next request starts after the last edge, e.g. after a page of 40
                            // edges it uses the cursor of edge 40.
                            loadAfterCursorBubbles = interestingBubbles.getEdges().get(interestingBubbles.getEdges().size() - 1).getCursor();
                            for (Edge<Bubbles> edgeBubble : interestingBubbles.getEdges()) {
                                HomeModel homeModel = new HomeModel();
                                homeModel.setBubble(edgeBubble);
                                bubblesArray.add(homeModel);
                            }
                            bubblesAdapter.notifyDataSetChanged();
                        }
                        // The empty state appears only when nothing has been loaded at all, not
                        // when a later page comes back empty.
                        if (bubblesArray.size() == 0) {
                            bubbleNearYouTitle.setVisibility(View.GONE);
                            noBubbleNearYou.setVisibility(View.VISIBLE);
                        }
                    }

                    // The refresh spinner stops on every response path; the error path below stops
                    // it too.
                    bubbleNearSwipeToRefresh.setRefreshing(false);
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        // No connectivity
                        Snackbar.make(bubbleNearSwipeToRefresh, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    bubbleNearSwipeToRefresh.setRefreshing(false);
                    progressBarGetBubbleNear.setVisibility(View.GONE);
                    // After a failure the empty state appears only if no items were loaded before;
                    // an existing list stays shown.
                    if (bubblesArray.size() == 0) {
                        noBubbleNearYou.setVisibility(View.VISIBLE);
                        bubbleNearYouTitle.setVisibility(View.GONE);
                    }
                });

    }
}
