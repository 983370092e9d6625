/*
 * Shows the signed-in user's bubbles as a paged list, fetching 20 at a time from the REST client
 * with a cursor, and switches to a name search while the action-bar SearchView has text. The
 * bubblesArray list, the loadAfterCursorBubbles cursor, searchKeyword and isSwipe are shared by
 * every loader and callback, so each entry point resets the cursor and clears the list before a
 * fresh load. onCreate reads the stored user, onResume loads the first page if the list is empty,
 * and the adapter's load-more callback fetches further pages through either the plain or the
 * search request. The floating button opens a create dialog, and its result and BubbleActivity's
 * result edit the list in place in onActivityResult.
 */
package com.ralvabex.mybubblz.fragment.bubbles;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.MainActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.bubbles.BubblesAdapter;
import com.ralvabex.mybubblz.fragment.dashboard.RateAppDialog;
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
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Registered as the floating button's click listener and as the SearchView's query listener, so
 * onClick and the onQuery methods receive those events.
 */
public class BubblesListFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener {

    private static final String TAG = BubblesListFragment.class.getSimpleName();
    /**
     * Page size sent with every request, and also the load-more threshold: while fewer than 20
     * items are loaded, no further page is requested.
     */
    private static final int maxLoadSize = 20;

    /**
     * Request code given to setTargetFragment, so onActivityResult can tell the create dialog's
     * result apart from the request code 1 result.
     */
    public static final int START_CREATE_BUBBLE_DIALOG = 100;

    /**
     * Kept across onCreateView calls, so a recreated view reuses the same widgets and list instead
     * of inflating again.
     */
    private View rootView;

    private CoordinatorLayout mainBubblesLayout;
    private RelativeLayout mainBubblesRelative;
    private ProgressBar loadBubblesProgressBar;
    private RecyclerView bubblesRecyclerView;
    private TextView noBubblesTitle;

    private RestInterface client;
    private Context context;
    private MainActivity mainActivity;

    private BubblesAdapter bubblesAdapter;
    /**
     * Handed to the adapter when it is built and only ever changed in place (clear, add, remove),
     * never reassigned, followed each time by an adapter notify call.
     */
    private ArrayList<Edge<Bubbles>> bubblesArray = new ArrayList<>();
    private LinearLayoutManager layoutManager;

    /**
     * Cursor of the last edge received; an empty string asks for the first page, so refresh, a
     * search change and closing the search all reset it to "".
     */
    private String loadAfterCursorBubbles = "";
    public FloatingActionButton addNewBubble;
    private boolean isFabOpen = false;

    private Subscription bubblesSubscription;
    private Subscription unreadSubscription;
    private Subscription findSubscription;
    private Subscription unreadBubbleSubscription;
    private User user;

    private SwipeRefreshLayout bubblesRefreshItem;
    /**
     * Set by swipe refresh so the next response with at least one edge clears the old list before
     * appending; until then the old items stay visible.
     */
    private boolean isSwipe = false;

    /**
     * Debounces typing in the search box; each keystroke cancels the previous timer and makes a
     * new one.
     */
    private Timer timer;
    private String searchKeyword;

    /**
     * Scroll state of the layout manager, saved in onPause and restored in onResume within this
     * fragment instance only.
     */
    private Parcelable listState;
    private Bundle saveListState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        client = new RestClient().getApiService();

        // The user is stored as JSON under "user"; it supplies the token and client id for every
        // request and the bubble count used by checkRatingDialog, which is why it is parsed before
        // that call.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String authentication = sharedPref.getString("user", null);
        user = new Gson().fromJson(authentication, User.class);

        checkRatingDialog();
        // Without this, onCreateOptionsMenu is not called and the search view never gets its
        // listeners.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so a cached root is detached from its old container
        // before being returned for reuse.
        if (rootView != null) {
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_list_bubbles, container, false);
        mainBubblesLayout = (CoordinatorLayout) rootView.findViewById(R.id.mainBubblesLayout);
        mainBubblesRelative = (RelativeLayout) rootView.findViewById(R.id.mainBubblesRelative);
        noBubblesTitle = (TextView) rootView.findViewById(R.id.noBubblesTitle);
        bubblesRecyclerView = (RecyclerView) rootView.findViewById(R.id.bubblesRecyclerView);
        addNewBubble = (FloatingActionButton) rootView.findViewById(R.id.addNewBubble);
        loadBubblesProgressBar = (ProgressBar) rootView.findViewById(R.id.loadBubblesProgressBar);
        bubblesRefreshItem = (SwipeRefreshLayout) rootView.findViewById(R.id.bubblesSwipeToRefresh);

        addNewBubble = (FloatingActionButton) rootView.findViewById(R.id.addNewBubble);
        // Clicks arrive in onClick, which checks the view id before opening the create dialog.
        addNewBubble.setOnClickListener(this);

        bubblesRefreshItem.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue, R.color.materialRed, R.color.materialOrange);
        bubblesRefreshItem.setOnRefreshListener(refreshListener);

        // Builds the adapter; this runs only on the first inflation because later calls return the
        // cached root above.
        setBubblesRecycler(bubblesRecyclerView);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState = new Bundle();
        // Captured before the view may be torn down; read back in onResume.
        listState = bubblesRecyclerView.getLayoutManager().onSaveInstanceState();
        saveListState.putParcelable("recycler_state", listState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity;
        // Context and the host are refreshed on every resume, and mainActivity is set only when
        // the host is a MainActivity.
        context = activity = getActivity();
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        }
        if (saveListState != null) {
            listState = saveListState.getParcelable("recycler_state");
            bubblesRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
        // Only an empty list triggers a load, so coming back to the fragment keeps the loaded
        // pages and cursor without refetching.
        if (bubblesArray.size() == 0)
            getCurrentUserWithBubbles(user.getAccessToken(), user.getClientId(), loadAfterCursorBubbles);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each subscription still running is cancelled so its callbacks do not touch views after
        // the fragment is destroyed.
        if (bubblesSubscription != null && !bubblesSubscription.isUnsubscribed()) {
            bubblesSubscription.unsubscribe();
            bubblesSubscription = null;
        }
        if (unreadSubscription != null && !unreadSubscription.isUnsubscribed()) {
            unreadSubscription.unsubscribe();
            unreadSubscription = null;
        }
        if (findSubscription != null && !findSubscription.isUnsubscribed()) {
            findSubscription.unsubscribe();
            findSubscription = null;
        }
        if (unreadBubbleSubscription != null && !unreadBubbleSubscription.isUnsubscribed()) {
            unreadBubbleSubscription.unsubscribe();
            unreadBubbleSubscription = null;
        }
        // The adapter has its own repeating task, which is stopped here together with the pending
        // search timer.
        if (bubblesAdapter != null)
            bubblesAdapter.stopRepeatingTask();
        // Cancelling stops a debounced search that has not yet fired.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        // The fragment shows its own search item and hides the main one, so queries reach this
        // fragment's listener.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        menu.findItem(R.id.action_search_main).setVisible(false);
        searchItem.setVisible(true);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        // On close, the default list is reloaded only if a search was active; returning false
        // keeps the SearchView's default close behaviour.
        searchView.setOnCloseListener(() -> {
            if (!(searchKeyword == null || searchKeyword.isEmpty())) {
                loadAfterCursorBubbles = "";
                bubblesArray.clear();
                // Called every time the list is cleared for a fresh load, here and after a swipe
                // refresh.
                bubblesAdapter.setNewNestedListener();
                searchKeyword = "";
                getCurrentUserWithBubbles(user.getAccessToken(), user.getClientId(), loadAfterCursorBubbles);
            }
            return false;
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item is consumed here; its expansion and queries are handled by the
        // SearchView listeners.
        if (item.getItemId() == R.id.action_search) {
            Log.d(TAG, "search");
            return true;
        } else return false;
    }

    public RecyclerView getBubblesRecyclerView() {
        return bubblesRecyclerView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.addNewBubble) {
            startCreateBubbleDialog();
        }
    }

    private void setBubblesRecycler(RecyclerView bubblesRecyclerView) {
        noBubblesTitle.setVisibility(View.GONE);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        // Fixed size is set because inserts and removals in the list do not change the
        // RecyclerView's own bounds.
        bubblesRecyclerView.setHasFixedSize(true);
        bubblesRecyclerView.setNestedScrollingEnabled(true);
        bubblesRecyclerView.setLayoutManager(layoutManager);
        // The adapter receives the fragment, the shared list, the RecyclerView and the container
        // made visible when data arrives.
        bubblesAdapter = new BubblesAdapter(getActivity(), this, bubblesArray, bubblesRecyclerView, mainBubblesRelative);
        bubblesAdapter.setOnLoadMoreListener(loadMoreListenerBubbles);

        bubblesRecyclerView.setAdapter(bubblesAdapter);
    }

    /**
     * Refresh does not clear the list at once: it resets the cursor and sets isSwipe, and the
     * response handler clears and refills. It always reloads the plain list, even while a search
     * keyword is set.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadAfterCursorBubbles = "";
            isSwipe = true;
            getCurrentUserWithBubbles(user.getAccessToken(), user.getClientId(), loadAfterCursorBubbles);
        }
    };

    private OnLoadMoreListener loadMoreListenerBubbles = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Example: a first page of 12 items leaves the size below 20, so scrolling to the end
            // requests nothing; with 20 or 40 loaded, the next page after the stored cursor is
            // fetched.
            if (bubblesArray.size() >= maxLoadSize) {
                Log.e(TAG, "Load More");
                // An active keyword keeps paging inside the search results instead of the plain
                // list.
                if (searchKeyword == null || searchKeyword.isEmpty())
                    getCurrentUserWithBubbles(user.getAccessToken(), user.getClientId(), loadAfterCursorBubbles);
                else
                    findBubbles(user.getAccessToken(), user.getClientId(), loadAfterCursorBubbles, searchKeyword);
            }
        }
    };

    private void getCurrentUserWithBubbles(String accessToken, String clientId, String loadAfterCursor) {
        Log.d(TAG, "getCurrentUserWithBubbles");
        // The request string resource is a format filled with the page size and the cursor, then
        // sent as a JSON body.
        String currentUserBubblesAdvanced = String.format(getString(R.string.currentUserBubblesAdvance), maxLoadSize, loadAfterCursor);
        System.out.println(currentUserBubblesAdvanced);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), currentUserBubblesAdvanced);

        // The call runs on the IO scheduler and its results are delivered on the main thread, so
        // the handlers below may touch views directly.
        bubblesSubscription = client.currentUser(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(currentUserBubblesResponse -> {
                            loadBubblesProgressBar.setVisibility(View.GONE);
                            noBubblesTitle.setVisibility(View.GONE);
                            System.out.println(currentUserBubblesResponse.message() + "\n" + currentUserBubblesResponse.raw() + "\n" + currentUserBubblesResponse.headers() + "\n");
                            // A 401 sends the user to login, but handling goes on; such a response
                            // is not successful, so the else branch below runs too.
                            if (currentUserBubblesResponse.code() == 401) {
                                new UnauthorizedError(getActivity()).returnTOLogin();
                            }
                            // Success needs a 2xx code, a body and a null errors list; an errors
                            // list present, even if empty, takes the failure branch.
                            if (currentUserBubblesResponse.isSuccessful() && currentUserBubblesResponse.body() != null && currentUserBubblesResponse.body().getErrors() == null) {
                                User.BubblesResponse bubbles = currentUserBubblesResponse.body().getData().getCurrentUser().getBubbles();
                                System.out.println(new Gson().toJson(currentUserBubblesResponse.body()));
                                if (bubbles.getEdges().size() > 0) {
                                    // Old items are dropped only now, once the new page has edges,
                                    // so an empty refresh leaves the previous list on screen.
                                    if (isSwipe) {
                                        isSwipe = false;
                                        bubblesArray.clear();
                                        bubblesAdapter.setNewNestedListener();
                                    }

                                    mainBubblesRelative.setVisibility(View.VISIBLE);

                                    // The last edge's cursor becomes the starting point of the
                                    // next page, e.g. after edges with cursors a, b and c the next
                                    // request asks for items after c.
                                    loadAfterCursorBubbles = bubbles.getEdges().get(bubbles.getEdges().size() - 1).getCursor();
                                    bubblesArray.addAll(bubbles.getEdges());

                                    bubblesAdapter.notifyDataSetChanged();
                                }
                                // The empty message appears only when nothing is loaded at all,
                                // not when a later page is empty.
                                if (bubblesArray.size() == 0)
                                    noBubblesTitle.setVisibility(View.VISIBLE);
                            } else {
                                // Any failed response shows the empty message, and the first
                                // server error message, if there is one, is shown in a snackbar.
                                noBubblesTitle.setVisibility(View.VISIBLE);
                                if (currentUserBubblesResponse.body() != null && currentUserBubblesResponse.body().getErrors() != null) {
                                    if (currentUserBubblesResponse.body().getErrors().size() > 0) {
                                        System.out.println(currentUserBubblesResponse.body().getErrors().get(0).getMessage());
                                        Snackbar.make(mainBubblesLayout, currentUserBubblesResponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            // Stops the swipe spinner on both success and failure of the response.
                            bubblesRefreshItem.setRefreshing(false);
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            // Only connection and timeout failures produce a snackbar; other
                            // errors are printed and show the empty message.
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainBubblesLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                            }
                            bubblesRefreshItem.setRefreshing(false);
                            loadBubblesProgressBar.setVisibility(View.GONE);
                            noBubblesTitle.setVisibility(View.VISIBLE);
                        });
    }

    /**
     * Works like getCurrentUserWithBubbles but adds the name to the request, stores its
     * subscription separately and does not clear on isSwipe, hide the empty message first or stop
     * the refresh spinner.
     */
    private void findBubbles(String accessToken, String clientId, String loadAfterCursor, String bubbleName) {
        Log.d(TAG, "findBubblesRequest");
        // Format arguments are page size, cursor and bubble name, in that order.
        String currentUserBubblesAdvanced = String.format(getString(R.string.currentUserFindBubblesAdvance), maxLoadSize, loadAfterCursor, bubbleName);
        System.out.println(currentUserBubblesAdvanced);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), currentUserBubblesAdvanced);

        findSubscription = client.currentUser(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(currentUserBubblesResponse -> {
                            loadBubblesProgressBar.setVisibility(View.GONE);
                            System.out.println(currentUserBubblesResponse.message() + "\n" + currentUserBubblesResponse.raw() + "\n" + currentUserBubblesResponse.headers() + "\n");
                            if (currentUserBubblesResponse.code() == 401) {
                                new UnauthorizedError(getActivity()).returnTOLogin();
                            }
                            if (currentUserBubblesResponse.isSuccessful() && currentUserBubblesResponse.body() != null && currentUserBubblesResponse.body().getErrors() == null) {
                                User.BubblesResponse bubbles = currentUserBubblesResponse.body().getData().getCurrentUser().getBubbles();
                                System.out.println(new Gson().toJson(currentUserBubblesResponse.body()));
                                if (bubbles.getEdges().size() > 0) {
                                    mainBubblesRelative.setVisibility(View.VISIBLE);

                                    loadAfterCursorBubbles = bubbles.getEdges().get(bubbles.getEdges().size() - 1).getCursor();
                                    bubblesArray.addAll(bubbles.getEdges());

                                    bubblesAdapter.notifyDataSetChanged();
                                }
                                if (bubblesArray.size() == 0)
                                    noBubblesTitle.setVisibility(View.VISIBLE);
                            } else {
                                noBubblesTitle.setVisibility(View.VISIBLE);
                                if (currentUserBubblesResponse.body() != null && currentUserBubblesResponse.body().getErrors() != null) {
                                    if (currentUserBubblesResponse.body().getErrors().size() > 0) {
                                        System.out.println(currentUserBubblesResponse.body().getErrors().get(0).getMessage());
                                        Snackbar.make(mainBubblesLayout, currentUserBubblesResponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                            }                        },
                        throwable -> {
                            throwable.printStackTrace();
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainBubblesLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                            }
                            loadBubblesProgressBar.setVisibility(View.GONE);
                            noBubblesTitle.setVisibility(View.VISIBLE);
                        });
    }

    /**
     * The target fragment and request code route the dialog's result to onActivityResult; context
     * comes from onResume, so this runs only after the fragment has resumed.
     */
    private void startCreateBubbleDialog() {
        CreateBubbleFragmentDialog dialog = new CreateBubbleFragmentDialog();
        dialog.setTargetFragment(BubblesListFragment.this, BubblesListFragment.START_CREATE_BUBBLE_DIALOG);
        dialog.setCancelable(true);
        dialog.show(((Activity) context).getFragmentManager(), "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == START_CREATE_BUBBLE_DIALOG) {
            // A created bubble arrives as JSON, is inserted at the top of the list and is opened
            // at once in BubbleActivity.
            if (intent.getBooleanExtra("createBubble", false)) {
                String bubble = intent.getStringExtra("createdBubble");
                Bubbles bubbles = new Gson().fromJson(bubble, Bubbles.class);

                Edge<Bubbles> bubbleEdge = new Edge();
                bubbleEdge.setResponse(bubbles);
                bubblesArray.add(0, bubbleEdge);

                bubblesAdapter.notifyDataSetChanged();

                Intent bubbleIntent = new Intent(context, BubbleActivity.class);
                bubbleIntent.putExtra("bubble", new Gson().toJson(bubbles));
                ((Activity) context).startActivityForResult(bubbleIntent, 1);
            } else {
                Snackbar.make(mainBubblesLayout, context.getResources().getString(R.string.bubble_didnt_create), Snackbar.LENGTH_SHORT).show();
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // A position of -1 means none was sent. Example: removing position 3 from 10 items
            // leaves 9, so rows from 3 on are told to rebind.
            if (intent.getBooleanExtra("isDelete", false) && intent.getIntExtra("position", -1) != -1) {
                bubblesArray.remove(intent.getIntExtra("position", -1));
                bubblesAdapter.notifyItemRemoved(intent.getIntExtra("position", -1));
                bubblesAdapter.notifyItemRangeChanged(intent.getIntExtra("position", -1), bubblesArray.size());
            }
            // A joined bubble is appended at the end, and only that new last row is notified.
            if (intent.getBooleanExtra("joinToBubble", false)) {
                Edge<Bubbles> bubbleEdge = new Edge();
                bubbleEdge.setResponse(new Gson().fromJson(intent.getStringExtra("bubble"), Bubbles.class));
                bubblesArray.add(bubbleEdge);
                bubblesAdapter.notifyItemInserted(bubblesArray.size() - 1);
            }

        }
    }

    /**
     * Submitting only records the keyword; searching is driven by onQueryTextChange, and returning
     * false lets the SearchView handle the submit as usual.
     */
    @Override
    public boolean onQueryTextSubmit(String newText) {
        Log.d(TAG, "OnQueryTextSubmit " + newText);
        searchKeyword = newText;
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        Log.d(TAG, "OnQueryTextChange " + newText);

        // Every change resets the cursor, cancels an in-flight search and empties the list before
        // any new request, so results of different keywords never mix.
        searchKeyword = newText;
        loadAfterCursorBubbles = "";
        if (findSubscription != null && !findSubscription.isUnsubscribed()) {
            findSubscription.unsubscribe();
        }
        bubblesArray.clear();
        bubblesAdapter.notifyDataSetChanged();
        loadBubblesProgressBar.setVisibility(View.VISIBLE);
        // Example: typing "a" then "b" within 400 ms cancels the first timer, so one search runs
        // for "ab". Clearing the text cancels any pending search and reloads the first plain page
        // instead.
        if (!newText.isEmpty()) {
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This runs on the timer's own thread; it searches for the text captured at
                    // the keystroke and reads the cursor when the task fires.
                    findBubbles(user.getAccessToken(), user.getClientId(), loadAfterCursorBubbles, newText);
                }
            }, 400);
        } else {
            if (timer != null) {
                timer.cancel();
            }
            getCurrentUserWithBubbles(user.getAccessToken(), user.getClientId(), loadAfterCursorBubbles);
        }
        return false;
    }

    /**
     * Only reads the rating keys from preferences; IS_WATCH set to true turns the dialog off
     * completely.
     */
    private void checkRatingDialog() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isWatch = sharedPref.getBoolean("IS_WATCH", false);
        if (!isWatch) {
            // Missing time keys default to now, so with no stored session or update time the
            // elapsed time is 0 and no dialog is shown.
            long lastSessionUpdate = sharedPref.getLong("CURRENT_SESSION", System.currentTimeMillis());
            if (System.currentTimeMillis() - lastSessionUpdate >= 20000) { //20 sec
                long lastUpdate = sharedPref.getLong("LAST_UPDATE", System.currentTimeMillis());
                // Example: LAST_STATE false, last update 15 days ago, 12 launches, 4 bubbles and a
                // session started 30 s ago meet every condition, so the dialog is shown.
                int countLaunch = sharedPref.getInt("COUNT_LAUNCHED_APP", 1);
                boolean lastState = sharedPref.getBoolean("LAST_STATE", false);
                boolean needShowDialog = false;

                // wait one year if LAST_STATE is set, otherwise two weeks
                if (System.currentTimeMillis() - lastUpdate > (lastState ? (DateUtils.DAY_IN_MILLIS * 365) : DateUtils.DAY_IN_MILLIS * 14) && countLaunch >= 10 && user.getBubblesCount() >= 3)
                    needShowDialog = true;

                if (needShowDialog) {
                    // Shown through the activity's fragment manager, because this runs in onCreate
                    // before the fragment has a view.
                    DialogFragment dialog = new RateAppDialog();
                    dialog.setCancelable(true);
                    dialog.show(getActivity().getFragmentManager(), "");
                }
            }
        }
    }

}
