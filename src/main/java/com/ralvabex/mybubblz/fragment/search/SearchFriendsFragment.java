/*
 * Searches for other users and lists them in a paged RecyclerView, driven by a search view, a zip
 * code field and a radius seek bar. Typing in the search view schedules a suggest request after a
 * 400 ms pause. Submitting a query, editing the zip code or moving the seek bar switches to a find
 * request, which also carries the zip code and radius. Triggers clear the list, reset the paging
 * cursor and cancel pending timers and requests before scheduling new work. Responses arrive on
 * the main thread, append edges and keep the last edge's cursor, and scrolling to the end repeats
 * the mode that isSuggest selects.
 */
package com.ralvabex.mybubblz.fragment.search;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.friends.FriendsAdapter;
import com.ralvabex.mybubblz.event.EventUpdateSearchWord;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.search.GetFindUserReponse;
import com.ralvabex.mybubblz.models.search.GetSuggestUserReponse;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.Const;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as its own SearchView query listener; onCreateOptionsMenu registers it on the search item's
 * view.
 */
public class SearchFriendsFragment extends Fragment implements SearchView.OnQueryTextListener {

    private static final String TAG = SearchFriendsFragment.class.getSimpleName();

    /**
     * Activity captured in onCreate; the listeners and error handlers use it to read string
     * resources.
     */
    private Context context;

    /**
     * API service from RestClient; its suggestUsers and findUsers calls take the access token, the
     * client id and a JSON request body.
     */
    private RestInterface client;

    /**
     * Signed-in user parsed from the default preferences; it supplies the access token and client
     * id for every request.
     */
    private User user;

    /**
     * Last query text, received through EventBus from onQueryTextChange; it is written back into
     * the SearchView when the options menu is rebuilt.
     */
    private String searchWord = "";
    /**
     * Text from the previous onQueryTextChange call; an equal new value skips the reset, so
     * restoring the same query does not restart the search.
     */
    private String oldSearchWord = "";

    private RelativeLayout mainUserSearchRelative;

    private EditText enterZipcode;
    private DiscreteSeekBar radiusSeekBar;
    private TextView userRadius;

    private LinearLayout filterLayout;
    private TextView filterTitle;

    private ProgressBar friendsProgressBar;
    private RecyclerView friendsRecyclerView;
    private TextView noFriendsTitle;

    /**
     * Backing list shared with FriendsAdapter; it is cleared and appended in place and then the
     * adapter is notified, so the adapter keeps the same list instance.
     */
    private ArrayList<Edge<User>> friendsList = new ArrayList<>();

    /**
     * Page size sent with each request, and also the load-more threshold: paging is only attempted
     * once the list holds at least 15 items.
     */
    private static final int maxLoadSize = 15;

    /**
     * Cursor of the last edge received; the empty string asks for the first page. Each new search,
     * and the close button, resets it.
     */
    private String loadAfterCursorFriend = "";

    private Subscription suggestSubscription;
    private Subscription findSubscription;

    /**
     * Raw query text that suggest mode sends.
     */
    private String searchKeyword;
    /**
     * Selects which request load-more repeats: true after typing in the search view, false after a
     * submit, a zip code edit or a radius change.
     */
    private boolean isSuggest = true;
    /**
     * Escaped, quoted, comma-joined query words for find mode; it stays empty until a query is
     * submitted.
     */
    private String arrayKeyword = "";

    private FriendsAdapter friendsAdapter;

    /**
     * Scroll position held in memory between onPause and onResume; it is not part of the saved
     * instance state.
     */
    private Bundle saveListState;
    private Parcelable listState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        client = new RestClient().getApiService();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        user = new Gson().fromJson(preferences.getString("user", null), User.class);

        // Without this flag onCreateOptionsMenu is never called, and the search view would not be
        // wired up.
        this.setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragment = inflater.inflate(R.layout.fragment_search_users, container, false);

        mainUserSearchRelative = (RelativeLayout) fragment.findViewById(R.id.mainUserSearchRelative);

        filterLayout = (LinearLayout) fragment.findViewById(R.id.filterLayout);
        filterTitle = (TextView) fragment.findViewById(R.id.filterTitle);
        enterZipcode = (EditText) fragment.findViewById(R.id.enterZipCode);
        userRadius = (TextView) fragment.findViewById(R.id.userRadiusTitle);
        radiusSeekBar = (DiscreteSeekBar) fragment.findViewById(R.id.radiusSeekBar);

        friendsProgressBar = (ProgressBar) fragment.findViewById(R.id.progressBarGetFriends);
        friendsRecyclerView = (RecyclerView) fragment.findViewById(R.id.friendsRecyclerView);
        noFriendsTitle = (TextView) fragment.findViewById(R.id.noFriendsTitle);

        // Must run after mainUserSearchRelative is bound, because the adapter receives that view.
        setFriendsRecycler(friendsRecyclerView);

        // Shows the starting radius, which is 0 until the seek bar moves.
        userRadius.setText(String.format(context.getString(R.string.global_search_radius_title), currentRadius));

        enterZipcode.addTextChangedListener(enterZipCodeWatcher);
        radiusSeekBar.setOnProgressChangeListener(radiusChangeListener);

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so the search word events posted from onQueryTextChange
        // reach searchWord only during that time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Captures the LayoutManager scroll state so the list returns to the same position when
        // the fragment resumes.
        saveListState = new Bundle();
        listState = friendsRecyclerView.getLayoutManager().onSaveInstanceState();
        saveListState.putParcelable("recycler_state", listState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null on the first resume, before any pause has happened.
        if (saveListState != null) {
            listState = saveListState.getParcelable("recycler_state");
            friendsRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropping both subscriptions stops late responses from touching views after the fragment
        // is destroyed.
        if (suggestSubscription != null && !suggestSubscription.isUnsubscribed()) {
            suggestSubscription.unsubscribe();
            suggestSubscription = null;
        }

        if (findSubscription != null && !findSubscription.isUnsubscribed()) {
            findSubscription.unsubscribe();
            findSubscription = null;
        }

        // Discards a debounced request that is still waiting to run.
        if (timer != null) {
            timer.cancel();
        }

        Const.hideKeyboard(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(this);

        // Restores the last query after the menu is rebuilt; submit=false means no search is sent.
        if (!searchWord.equals("")) {
            searchView.setQuery(searchWord, false);
        }
        // Expands the search field at once instead of showing only the search icon.
        searchView.setIconified(false);

        ImageView close = (ImageView) searchView.findViewById(R.id.search_close_btn);
        // Clears the results and the paging cursor, then collapses the search view; searchWord
        // keeps its value.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAfterCursorFriend = "";
                friendsList.clear();
                friendsAdapter.notifyDataSetChanged();

                noFriendsTitle.setVisibility(View.VISIBLE);
                filterLayout.setVisibility(View.GONE);
                filterTitle.setVisibility(View.GONE);
                searchView.onActionViewCollapsed();
                searchItem.collapseActionView();
            }
        });


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_search:
                Log.d(TAG, "search");
                return true;
        }
        // Returning false lets other handlers process items other than search.
        return false;
    }

    @Subscribe
    public void onEventUpdateSearchWord(EventUpdateSearchWord updateSearchWord) {
        // EventBus delivers on the posting thread by default, so this runs synchronously inside
        // onQueryTextChange.
        searchWord = updateSearchWord.getSearchWord();
    }

    /*============================SETTING FRIENDS RECYCLER============================*/

    private void setFriendsRecycler(RecyclerView rv) {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Declares that the RecyclerView's own size does not depend on its contents, so adapter
        // updates need not re-measure it.
        rv.setHasFixedSize(true);
        rv.setNestedScrollingEnabled(false);
        rv.setLayoutManager(layoutManager);

        friendsAdapter = new FriendsAdapter(getActivity(), friendsList, rv, mainUserSearchRelative);
        // The adapter detects reaching the end of the list and calls friendsListener to fetch the
        // next page.
        friendsAdapter.setOnLoadMoreListener(friendsListener);
        rv.setAdapter(friendsAdapter);
    }

    private OnLoadMoreListener friendsListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Repeats the current mode with the stored cursor. A first page of 9 items never
            // pages, while a list of 15 or more does.
            if (isSuggest && friendsList.size() >= maxLoadSize) {
                Log.e(TAG, "Load More");

                suggestUsers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, searchKeyword);
            } else {
                //Load More when using Match
                if (!isSuggest && friendsList.size() >= maxLoadSize) {
                    findUsers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, arrayKeyword);
                    Log.e(TAG, "Load More");
                }
            }
        }
    };

    /*============================SEARCHING OPTION============================*/

    private Timer timer;
    /**
     * Debounces zip code edits: onTextChanged cancels the pending timer and afterTextChanged
     * starts a fresh 400 ms one, so typing five digits quickly sends one find request.
     */
    private TextWatcher enterZipCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (timer != null) {
                timer.cancel();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Stored in a field because findUsers reads zipCode only when the timer fires.
            zipCode = s.toString();
            isSuggest = false;
            loadAfterCursorFriend = "";
            friendsList.clear();
            friendsAdapter.notifyDataSetChanged();

            if (!zipCode.isEmpty()) {
                friendsProgressBar.setVisibility(View.VISIBLE);

                if (suggestSubscription != null) {
                    suggestSubscription.unsubscribe();
                }

                if (findSubscription != null) {
                    findSubscription.unsubscribe();
                }

                // Timer runs the task on its own background thread; findUsers only builds the body
                // there, and observeOn returns the results to the main thread.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        findUsers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, arrayKeyword);
                    }
                }, 400);
            } else {
                // Clearing the field shows the empty state and hides the progress bar only when a
                // timer has already been created.
                if (timer != null) {
                    noFriendsTitle.setVisibility(View.VISIBLE);
                    friendsProgressBar.setVisibility(View.GONE);
                    timer.cancel();
                }
            }
        }
    };

    /**
     * Every progress change, user-made or not, switches to find mode and restarts the 400 ms
     * debounce. A quick drag across several values therefore sends one request, for the value
     * reached when the drag pauses.
     */
    private DiscreteSeekBar.OnProgressChangeListener radiusChangeListener
            = new DiscreteSeekBar.OnProgressChangeListener() {
        @Override
        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            currentRadius = value;
            isSuggest = false;

            userRadius.setText(String.format(context.getString(R.string.global_search_radius_title), currentRadius));

            loadAfterCursorFriend = "";
            friendsList.clear();
            friendsAdapter.notifyDataSetChanged();

            if (suggestSubscription != null) {
                suggestSubscription.unsubscribe();
            }

            if (findSubscription != null) {
                findSubscription.unsubscribe();
            }

            friendsProgressBar.setVisibility(View.VISIBLE);
            if (timer != null) {
                timer.cancel();
            }

            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    findUsers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, arrayKeyword);
                }
            }, 400);
        }

        @Override
        public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        }
    };

    /*============================SUGGEST SEARCH============================*/

    private void suggestUsers(String accessToken, String clientId, String cursor, String keyword) {
        // Fills the suggestUsers template with the page size, the escaped cursor and the escaped
        // keyword. The JSON is sent on an io thread, and results come back on the main thread.
        String json = String.format(getString(R.string.suggestUsers), maxLoadSize,
                escapeQueryString(cursor), escapeQueryString(keyword));

        System.out.println(json);

        RequestBody body =
                RequestBody.create(MediaType.parse("application/json"), json);

        // Stored so that a later trigger or onDestroy can cancel the request.
        suggestSubscription = client.suggestUsers(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {

                            friendsProgressBar.setVisibility(View.GONE);

                            System.out.println(res.message() + "\n" + res.raw() + "\n" + res.headers() + "\n");

                            // Success needs an HTTP success, a body and a null errors list.
                            // Anything else falls to the empty state and shows the first server
                            // error, if there is one.
                            if (res.isSuccessful() && res.body() != null
                                    && res.body().getErrors() == null) {
                                System.out.println(new Gson().toJson(res.body()));

                                GetSuggestUserReponse.SuggestUsers suggestUsers
                                        = res.body().getData().getSuggestUsers();
                                // The filter controls belong to find mode, so suggest results hide
                                // them.
                                filterLayout.setVisibility(View.GONE);
                                filterTitle.setVisibility(View.GONE);

                                if (suggestUsers.getEdges().size() > 0) {
                                    noFriendsTitle.setVisibility(View.GONE);
                                    // The last edge's cursor starts the next page; after 15 edges,
                                    // loadAfterCursorFriend holds the cursor of the fifteenth.
                                    loadAfterCursorFriend = suggestUsers.getEdges().get(suggestUsers.getEdges().size() - 1).getCursor();
                                    // Appends rather than replaces, so pages add up in one list.
                                    friendsList.addAll(suggestUsers.getEdges());
                                    friendsAdapter.notifyDataSetChanged();
                                }

                                if (res.body().getData().getSuggestUsers().getEdges().size() == 0) {
                                    noFriendsTitle.setVisibility(View.VISIBLE);
                                }
                            } else {
                                noFriendsTitle.setVisibility(View.VISIBLE);

                                if (res.body() != null
                                        && res.body().getErrors() != null
                                        && res.body().getErrors().size() > 0) {
                                    System.out.println(res.body().getErrors().get(0).getMessage());
                                    Snackbar.make(mainUserSearchRelative, res.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();

                                }
                            }

                        },
                        error -> {
                            // Only connection and timeout failures show a message; every failure
                            // hides the progress bar and shows the empty state.
                            if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                                Snackbar.make(mainUserSearchRelative,
                                        context.getResources().getString(R.string.error_send_message),
                                        Snackbar.LENGTH_LONG).show();
                            }
                            error.printStackTrace();
                            friendsProgressBar.setVisibility(View.GONE);
                            noFriendsTitle.setVisibility(View.VISIBLE);

                        }
                );
    }

    /*============================FIND SEARCH============================*/

    private String zipCode= "";
    /**
     * Radius sent with find requests; it is 0 until the seek bar moves.
     */
    private int currentRadius = 0;

    private void findUsers(String accessToken, String clientId, String cursor, String keyword) {

        // Works like suggestUsers, but the findUsers template also takes the zip code and radius.
        // The keyword goes in unchanged because arrayKeyword is already escaped word by word.
        String json = String.format(getString(R.string.findUsers), maxLoadSize,
                escapeQueryString(cursor), keyword, escapeQueryString(zipCode), currentRadius);

        System.out.println(json);

        RequestBody body =
                RequestBody.create(MediaType.parse("application/json"), json);

        findSubscription = client.findUsers(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                            friendsProgressBar.setVisibility(View.GONE);

                            System.out.println(res.message() + "\n" + res.raw() + "\n" + res.headers() + "\n");

                            if (res.isSuccessful()
                                    && res.body() != null
                                    && res.body().getErrors() == null) {

                                System.out.println(new Gson().toJson(res.body()));

                                GetFindUserReponse.FindUsers findUsers
                                        = res.body().getData().getFindUsers();

                                // Unlike suggest mode, this checks findUsers for null before
                                // reading edges; results here also reveal the filter controls.
                                if (findUsers != null && findUsers.getEdges().size() > 0) {
                                    filterLayout.setVisibility(View.VISIBLE);
                                    filterTitle.setVisibility(View.VISIBLE);
                                    noFriendsTitle.setVisibility(View.GONE);
                                    loadAfterCursorFriend = findUsers.getEdges().get(findUsers.getEdges().size() - 1).getCursor();
                                    friendsList.addAll(findUsers.getEdges());
                                    friendsAdapter.notifyDataSetChanged();
                                }

                                if (res.body().getData().getFindUsers().getEdges().size() == 0) {
                                    noFriendsTitle.setVisibility(View.VISIBLE);
                                }

                            } else {
                                // Any failed or error-carrying response leaves the empty-state
                                // title visible.
                                noFriendsTitle.setVisibility(View.VISIBLE);
                                if (res.body() != null
                                        && res.body().getErrors() != null
                                        && res.body().getErrors().size() > 0) {
                                    System.out.println(res.body().getErrors().get(0).getMessage());
                                    Snackbar.make(mainUserSearchRelative, res.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();

                                }
                            }

                        },
                        error -> {
                            // Same failure handling as suggest mode: a message only for connection
                            // and timeout errors.
                            if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                                Snackbar.make(mainUserSearchRelative,
                                        context.getResources().getString(R.string.error_send_message),
                                        Snackbar.LENGTH_LONG).show();
                            }
                            error.printStackTrace();
                            friendsProgressBar.setVisibility(View.GONE);
                            noFriendsTitle.setVisibility(View.VISIBLE);

                        }
                );

    }

    /*============================MATCH SEARCH============================*/

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(TAG, "OnQueryTextSubmit" + " " + query);

        // A submitted query switches to find mode and shows the filters before any result arrives.
        filterLayout.setVisibility(View.VISIBLE);
        filterTitle.setVisibility(View.VISIBLE);

        searchKeyword = query;
        isSuggest = false;
        loadAfterCursorFriend = "";
        friendsList.clear();
        friendsAdapter.notifyDataSetChanged();

        // Builds an escaped, comma separated list of quoted words for the request
        arrayKeyword = "";
        // Splits on single spaces and wraps each escaped word in escaped quotes. The query red car
        // becomes \"red\", \"car\", with no separator after the last word.
        String[] arrayWord = searchKeyword.split(" ");
        for (int i = 0; i < arrayWord.length; i++) {
            String word;
            String escapedWord = escapeQueryString(arrayWord[i]);
            if (i == arrayWord.length - 1) {
                word = "\\\"" + escapedWord + "\\\"";
            } else {
                word = "\\\"" + escapedWord + "\\\"" + ", ";
            }

            arrayKeyword += word;

        }

        if (suggestSubscription != null) {
            suggestSubscription.unsubscribe();
        }

        if (findSubscription != null) {
            findSubscription.unsubscribe();
        }

        // Cancels a suggest request still waiting on its debounce, so it cannot append results
        // after this find starts.
        if (timer != null) {
            timer.cancel();
        }

        if (!arrayKeyword.isEmpty()) {
            friendsProgressBar.setVisibility(View.VISIBLE);
            // Sent at once, without the debounce used while typing.
            findUsers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, arrayKeyword);
        }

        // Returning false keeps the SearchView's default submit handling.
        return false;
    }

    /**
     * A null value passes through, and String.format then inserts the text null.
     */
    private static String escapeQueryString(String value) {
        if (value == null) {
            return null;
        }
        // Escaping twice lets the value fit inside a string that is itself nested in a JSON
        // string. A value a"b becomes a\"b after the first pass and a\\\"b after the second.
        return escapeJsonString(escapeJsonString(value));
    }

    private static String escapeJsonString(String value) {
        // Gson writes the value as a JSON literal with surrounding quotes and escapes quotes,
        // backslashes and control characters. By default it also escapes HTML-sensitive characters
        // such as < as unicode escapes. The substring removes the outer quotes.
        String quoted = new Gson().toJson(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d(TAG, "OnQueryTextChange" + " " + newText);

        // Posted on every call, even when the text is unchanged, so searchWord always follows the
        // field for menu rebuilds.
        EventBus.getDefault().post(new EventUpdateSearchWord(newText));

        // Text equal to the last value, as when setQuery restores the same query, leaves the
        // current results untouched.
        if (!newText.equals(oldSearchWord)) {
            isSuggest = true;
            searchKeyword = newText;
            loadAfterCursorFriend = "";
            friendsList.clear();
            friendsAdapter.notifyDataSetChanged();

            arrayKeyword = "";

            if (suggestSubscription != null) {
                suggestSubscription.unsubscribe();
            }

            if (findSubscription != null) {
                findSubscription.unsubscribe();
            }

            if (!searchKeyword.isEmpty()) {
                friendsProgressBar.setVisibility(View.VISIBLE);
                if (timer != null) {
                    timer.cancel();
                }

                // Each keystroke cancels the previous timer, so only the 400 ms pause after the
                // last keystroke sends a suggest request.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        suggestUsers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, searchKeyword);
                    }
                }, 400);

            } else {
                // Emptied search text shows the empty state and hides the progress bar only when a
                // timer has already been created.
                if (timer != null) {
                    noFriendsTitle.setVisibility(View.VISIBLE);
                    friendsProgressBar.setVisibility(View.GONE);
                    timer.cancel();
                }
            }
        }

        // Updated after the comparison so that the next call is compared against this text.
        oldSearchWord = newText;

        return false;
    }

}
