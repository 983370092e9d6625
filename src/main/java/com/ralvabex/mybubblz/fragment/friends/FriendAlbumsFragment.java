/*
 * Shows a friend's gallery albums in a two-column grid, loaded page by page from the remote API
 * using a cursor. onCreate reads the signed-in user from default shared preferences and the viewed
 * friend from the "user" argument, both stored as Gson JSON. onCreateView builds the view only
 * once and shows a lock panel unless the friend's status equals the approved-status string.
 * onResume starts the first fetch, and only for approved friends. Swipe-to-refresh, the adapter's
 * load-more callback and onResume all call getUserGalleryAlbums, which shares the cursor, the
 * swipe flag and the album list with them, and onStop cancels any request still running.
 */
package com.ralvabex.mybubblz.fragment.friends;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.albums.AlbumsAdapter;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Album;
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

public class FriendAlbumsFragment extends Fragment {

    private static final String TAG = FriendAlbumsFragment.class.getSimpleName();

    private View rootView;
    private RecyclerView albumRecyclerView;
    private ProgressBar albumsProgressBar;
    private AlbumsAdapter albumsAdapter;
    /**
     * The adapter holds this same list instance, so changing it and then calling
     * notifyDataSetChanged updates the grid.
     */
    private ArrayList<Edge<Album>> albumList = new ArrayList<>();
    private RestInterface client;
    private Subscription albumsSubscription;
    private User user;
    private User currentUser;
    /**
     * Holds the cursor of the last album received; an empty string asks the server for the first
     * page.
     */
    private String loadAfterCursorAlbum = "";
    /**
     * Set by a swipe refresh so that the next non-empty response replaces the list instead of
     * adding to it.
     */
    private boolean isSwipe = false;
    /**
     * Page size sent in every query, and also the minimum list size at which load-more will fetch
     * again.
     */
    private static final int maxLoadSize = 25;
    private Context context;
    private SwipeRefreshLayout albumRefreshItem;
    private LinearLayout lockUserAlbumLayout;
    private TextView noAlbumsTitle;
    private RelativeLayout mainAlbumLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new RestClient().getApiService();
        context = getActivity();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        currentUser = new Gson().fromJson(preferences.getString("user", null), User.class);
        if (getArguments() != null) {
            user = new Gson().fromJson(getArguments().getString("user"), User.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The kept view is reused so the list, adapter and scroll position survive view
        // re-creation; it must first be detached from its old parent, because a view can have only
        // one parent.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_friend_album, container, false);
        mainAlbumLayout = (RelativeLayout) rootView.findViewById(R.id.mainAlbumLayout);
        lockUserAlbumLayout = (LinearLayout) rootView.findViewById(R.id.lockUserAlbumLayout);
        albumsProgressBar = (ProgressBar) rootView.findViewById(R.id.loadAlbumsProgressBar);
        albumRecyclerView = (RecyclerView) rootView.findViewById(R.id.albumsRecyclerView);
        albumRefreshItem = (SwipeRefreshLayout) rootView.findViewById(R.id.albumsSwipeToRefresh);
        noAlbumsTitle = (TextView) rootView.findViewById(R.id.noAlbumsTitle);

        albumRefreshItem.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue, R.color.materialRed, R.color.materialOrange);
        albumRefreshItem.setOnRefreshListener(refreshListener);

        // A missing or empty status is handled the same as a non-approved one: the lock panel is
        // shown and the empty-albums title is hidden.
        if (user.getFriendshipStatus() != null && !user.getFriendshipStatus().isEmpty()) {
            if (user.getFriendshipStatus().equals(getActivity().getString(R.string.friends_status_approved))) {
                lockUserAlbumLayout.setVisibility(View.GONE);
            } else {
                lockUserAlbumLayout.setVisibility(View.VISIBLE);
                noAlbumsTitle.setVisibility(View.GONE);

            }
        } else {
            lockUserAlbumLayout.setVisibility(View.VISIBLE);
            noAlbumsTitle.setVisibility(View.GONE);
        }
        setAlbumsRecycler(albumRecyclerView);
        return rootView;
    }

    //SwipeToRefreshListener
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The list is not cleared here; the response handler clears it only when the first
            // page comes back with edges, so the old albums stay visible until new ones arrive.
            loadAfterCursorAlbum = "";
            isSwipe = true;
            getUserGalleryAlbums(currentUser.getAccessToken(), currentUser.getClientId(), loadAfterCursorAlbum);
        }
    };

    /**
     * This bundle is kept only in memory on this instance and is never passed to the system's
     * saved-instance state.
     */
    private Bundle saveListState;
    private Parcelable listState;

    @Override
    public void onPause() {
        super.onPause();
        // save RecyclerView state
        saveListState = new Bundle();
        listState = albumRecyclerView.getLayoutManager().onSaveInstanceState();
        saveListState.putParcelable("recycler_state", listState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the first pause, resume only restores the scroll position and does not fetch
        // again; the initial fetch happens only on a resume that has nothing saved.
        if (saveListState != null) {
            listState = saveListState.getParcelable("recycler_state");
            albumRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        } else {
            if (user.getFriendshipStatus() != null && !user.getFriendshipStatus().isEmpty() && user.getFriendshipStatus().equals(getActivity().getString(R.string.friends_status_approved))) {
                albumsProgressBar.setVisibility(View.VISIBLE);
                getUserGalleryAlbums(currentUser.getAccessToken(), currentUser.getClientId(), loadAfterCursorAlbum);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unsubscribing drops a pending response so its callbacks do not update views after the
        // fragment stops; setting the field to null makes the next check skip this step.
        if (albumsSubscription != null && !albumsSubscription.isUnsubscribed()) {
            albumsSubscription.unsubscribe();
            albumsSubscription = null;
        }
    }

    public RecyclerView getAlbumRecyclerView() {
        return albumRecyclerView;
    }

    //RecyclerLoadMoreListener
    private OnLoadMoreListener albumListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");
            // Load-more fetches only when at least one full page is present; for example, with 12
            // albums the first page was short, so no request is sent.
            if (albumList.size() >= maxLoadSize) {
                albumsProgressBar.setVisibility(View.VISIBLE);
                getUserGalleryAlbums(currentUser.getAccessToken(), currentUser.getClientId(), loadAfterCursorAlbum);
            }
        }
    };

    private void setAlbumsRecycler(RecyclerView albumRecyclerView) {


        GridLayoutManager linearLayoutManager = new GridLayoutManager(getActivity(), 2);
        albumRecyclerView.setHasFixedSize(true);
        albumRecyclerView.setLayoutManager(linearLayoutManager);
        albumsAdapter = new AlbumsAdapter(getActivity(), albumList, albumRecyclerView, null, user, mainAlbumLayout);
        albumsAdapter.setOnLoadMoreListener(albumListener);
        albumRecyclerView.setAdapter(albumsAdapter);
    }

    private void getUserGalleryAlbums(String token, String clientId, String cursor) {

        // The query comes from a string-resource template filled with the friend's username, the
        // page size and the cursor; the first page is requested with 25 and an empty cursor.
        String query = String.format(getString(R.string.getUserAlbum), user.getUsername(), maxLoadSize, cursor);
        Log.d(TAG, query);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        // The request runs on the IO scheduler, and both callbacks run on the main thread because
        // they change views.
        albumsSubscription =
                client.getFriendAlbums(token, clientId, body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            //onSuccess

                            albumsProgressBar.setVisibility(View.GONE);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            // A response counts as a success only if it has a 2xx status, a body,
                            // and a null errors field.
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                Log.d(TAG, new Gson().toJson(response.body()));
                                if (response.body().getData().getUserGalleryAlbums().getEdges().size() > 0) {
                                    // The clear is done here, only after a non-empty page arrives;
                                    // the adapter is then given a new nested listener for the
                                    // reset list.
                                    if (isSwipe) {
                                        isSwipe = false;
                                        albumList.clear();
                                        albumsAdapter.setNewNestedListener();
                                    }
                                    // The cursor of the last edge in this page becomes the
                                    // starting point for the next page.
                                    loadAfterCursorAlbum = response.body().getData().getUserGalleryAlbums().getEdges().get((response.body().getData().getUserGalleryAlbums().getEdges().size() - 1)).getCursor();
                                    albumList.addAll(response.body().getData().getUserGalleryAlbums().getEdges());
                                    albumsAdapter.notifyDataSetChanged();
                                }
                                // Visibility depends on the whole accumulated list, so an empty
                                // later page does not hide albums that were loaded earlier.
                                if (albumList.size() == 0) {
                                    noAlbumsTitle.setVisibility(View.VISIBLE);
                                } else {
                                    noAlbumsTitle.setVisibility(View.GONE);
                                }
                            } else {
                                // Any failed response, or one that carries errors, shows the empty
                                // title; the snackbar shows only the first error message.
                                noAlbumsTitle.setVisibility(View.VISIBLE);
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(mainAlbumLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }
                            // Stops the refresh spinner for every outcome on the success path.
                            albumRefreshItem.setRefreshing(false);
                        }, error -> {
                            //onError
                            albumRefreshItem.setRefreshing(false);
                            error.printStackTrace();
                            // Only connection failures and timeouts show a snackbar; other errors
                            // are just printed, and the empty title is shown.
                            if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                                Snackbar.make(mainAlbumLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            albumsProgressBar.setVisibility(View.GONE);
                            noAlbumsTitle.setVisibility(View.VISIBLE);
                        });
    }
}
