/*
 * Loads a bubble's gallery albums from the REST service one page at a time and shows them in a
 * two-column grid, with swipe-to-refresh, load-more and a button that opens the album creation
 * dialog. onCreate reads the signed-in user from default shared preferences and the bubble from
 * the fragment arguments. The first onResume starts the first page request, and later resumes only
 * restore the grid's scroll position. getBubbleGallery posts a JSON query built from the page size
 * and the cursor. It appends the returned edges to albumList, which the adapter shares, and
 * advances the cursor. A refresh resets the cursor and sets isSwipe so the next non-empty response
 * replaces the list. A newly created album comes back from the dialog through onActivityResult,
 * because this fragment is the dialog's target fragment.
 */
package com.ralvabex.mybubblz.fragment.bubbles.album;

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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.albums.AlbumsAdapter;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Album;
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

/**
 * Shows the albums of a bubble in a grid and lets the user create new ones.
 */
public class BubbleAlbumsFragment extends Fragment implements View.OnClickListener {

    // Log Cat Identifier -----------------------------------------------------------------------------------------------------------------
    private static final String TAG = BubbleAlbumsFragment.class.getSimpleName();

    /**
     * REST service built in onCreate and used by every getBubbleGallery request.
     */
    private RestInterface client;
    /**
     * Holds the latest gallery request; each getBubbleGallery call replaces it, and onStop cancels
     * it.
     */
    private Subscription albumsSubscription;
    private RecyclerView albumRecyclerView;
    private TextView noAlbumsTitle;
    private AlbumsAdapter albumsAdapter;
    private ProgressBar albumsProgressBar;
    private SwipeRefreshLayout albumRefreshItem;
    private Context context;
    private FloatingActionButton createNewAlbum;
    /**
     * Backing list handed to AlbumsAdapter by reference, so each change here is followed by
     * notifyDataSetChanged to update the grid.
     */
    private ArrayList<Edge<Album>> albumList = new ArrayList<>();
    private RelativeLayout mainAlbumRelative;
    /**
     * Filled in onPause and never cleared, so once the fragment has paused, every later onResume
     * restores the scroll position instead of loading again.
     */
    private Bundle saveListState;
    private Parcelable listState;

    // Passed in values -------------------------------------------------------------------------------------------------------------------

    private User currentUser;
    private Bubbles bubble;
    public static final int START_CREATE_BUBBLE_ALBUM_DIALOG = 11;
    // Passed in values -------------------------------------------------------------------------------------------------------------------

    // Layouts ----------------------------------------------------------------------------------------------------------------------------
    private CoordinatorLayout mainAlbumLayout;
    /**
     * Kept across view recreation so onCreateView can hand back the same hierarchy, with its
     * loaded grid, instead of inflating a new one.
     */
    private View rootView;
    // Layouts ----------------------------------------------------------------------------------------------------------------------------
    // Log Cat Identifier -----------------------------------------------------------------------------------------------------------------

    // Data storage -----------------------------------------------------------------------------------------------------------------------
    private String loadAfterCursorAlbum = "";
    /**
     * Set by a swipe refresh so that the next successful response with at least one album clears
     * the old list just before appending.
     */
    private boolean isSwipe = false;
    /**
     * Page size sent in each query, and also the minimum list size at which load-more fires
     * another request.
     */
    private static final int maxLoadSize = 20;
    // Data storage -----------------------------------------------------------------------------------------------------------------------

    public BubbleAlbumsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity; later cast to Activity to show the dialog and to BubbleActivity for
        // the unread check.
        context = getActivity();

        client = new RestClient().getApiService();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The user is stored as JSON under "user", and the token and client id read from it are
        // sent with every request.
        currentUser = new Gson().fromJson(prefs.getString("user", null), User.class);

        if (getArguments() != null) {
            // The bubble arrives as a JSON string under "bubble"; its gallery widget id and
            // permalink drive the requests.
            bubble = new Gson().fromJson(getArguments().getString("bubble"), Bubbles.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView != null) {
            // A view can have only one parent, so the cached root is detached from its old
            // container before the framework attaches it again.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }
        // First creation: inflate with attachToRoot false and let the framework add the view to
        // the container.
        rootView = inflater.inflate(R.layout.fragment_bubble_album, container, false);

        mainAlbumLayout = (CoordinatorLayout) rootView.findViewById(R.id.mainAlbumLayout);
        mainAlbumRelative = (RelativeLayout) rootView.findViewById(R.id.mainAlbumRelative);
        createNewAlbum = (FloatingActionButton) rootView.findViewById(R.id.addNewAlbum);
        albumsProgressBar = (ProgressBar) rootView.findViewById(R.id.loadAlbumsProgressBar);
        albumRecyclerView = (RecyclerView) rootView.findViewById(R.id.albumsRecyclerView);
        albumRefreshItem = (SwipeRefreshLayout) rootView.findViewById(R.id.albumsSwipeToRefresh);
        noAlbumsTitle = (TextView) rootView.findViewById(R.id.noAlbumsTitle);

        albumRefreshItem.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue, R.color.materialRed, R.color.materialOrange);
        albumRefreshItem.setOnRefreshListener(refreshListener);

        createNewAlbum.setOnClickListener(this);
        // Runs after createNewAlbum and mainAlbumRelative are found, because both are passed into
        // the adapter.
        setAlbumsRecycler(albumRecyclerView);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState = new Bundle();
        // Captures the grid layout manager's scroll state so onResume can put it back.
        listState = albumRecyclerView.getLayoutManager().onSaveInstanceState();
        saveListState.putParcelable("recycler_state", listState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (saveListState != null) {
            listState = saveListState.getParcelable("recycler_state");
            albumRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        } else {
            // Load information
            albumsProgressBar.setVisibility(View.VISIBLE);
            // Initial load with the empty cursor, which asks for the first page.
            getBubbleGallery(currentUser.getAccessToken(), currentUser.getClientId(), loadAfterCursorAlbum, bubble.getGalleryWidgetId());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels an unfinished request so its callbacks do not touch views while the fragment is
        // stopped.
        if (albumsSubscription != null && !albumsSubscription.isUnsubscribed()) {
            albumsSubscription.unsubscribe();
            albumsSubscription = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Buttons ------------------------------------------------------------------------------------------------------------------------------
        if (view.getId() == R.id.addNewAlbum) {
            startCreateBubbleAlbumDialog();
        }
        // Buttons ------------------------------------------------------------------------------------------------------------------------------
    }

    // Getters ----------------------------------------------------------------------------------------------------------------------------
    public RecyclerView getAlbumRecyclerView() {
        return albumRecyclerView;
    }
    // Getters ----------------------------------------------------------------------------------------------------------------------------

    // Create Bubble Album Dialog
    private void startCreateBubbleAlbumDialog() {
        Bundle arguments = new Bundle();
        // The dialog reads the same "bubble" argument back with Gson, so it gets the bubble id it
        // needs for the create request.
        arguments.putString("bubble", new Gson().toJson(bubble));
        DialogFragment fragment = new CreateBubbleAlbumFragmentDialog();
        fragment.setArguments(arguments);
        // Makes this fragment the target, so the dialog can call this fragment's onActivityResult
        // directly with request code 11.
        fragment.setTargetFragment(this, START_CREATE_BUBBLE_ALBUM_DIALOG);
        fragment.setCancelable(true);
        fragment.show(((Activity) context).getFragmentManager(), "");
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Clearing the cursor restarts from the first page. The old list stays on screen until
            // a non-empty response arrives and clears it.
            loadAfterCursorAlbum = "";
            isSwipe = true;
            albumsProgressBar.setVisibility(View.VISIBLE);
            getBubbleGallery(currentUser.getAccessToken(), currentUser.getClientId(), loadAfterCursorAlbum, bubble.getGalleryWidgetId());
        }
    };

    private OnLoadMoreListener albumListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");

            // Fetches more only once at least a full page is held; with 12 albums the first page
            // came back short, so no request is made.
            if (albumList.size() >= maxLoadSize) {
                albumsProgressBar.setVisibility(View.VISIBLE);
                getBubbleGallery(currentUser.getAccessToken(), currentUser.getClientId(), loadAfterCursorAlbum, bubble.getGalleryWidgetId());
            }
        }
    };

    private void setAlbumsRecycler(RecyclerView albumRecyclerView) {
        // Grid with two columns.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2);
        albumRecyclerView.setHasFixedSize(true);
        albumRecyclerView.setLayoutManager(mLayoutManager);
        albumsAdapter = new AlbumsAdapter(getActivity(), albumList, albumRecyclerView,
                createNewAlbum, bubble, mainAlbumRelative);

        // Set Loading Listener
        albumsAdapter.setOnLoadMoreListener(albumListener);
        // The load-more listener must be registered on the adapter before it is attached, so
        // scrolling can trigger the next page.
        albumRecyclerView.setAdapter(albumsAdapter);
    }

    private void getBubbleGallery(String accessToken, String clientId, String loadCursor, int id) {
        // The string resource is a JSON template filled with page size, cursor and widget id in
        // that order; the first load sends 20 and an empty cursor.
        String json = String.format(getString(R.string.getBubbleWidgetAlbum), maxLoadSize, loadCursor, id);
        Log.d(TAG, json);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        albumsSubscription = client.bubbleWidgetAlbum(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Stop animation
                    albumsProgressBar.setVisibility(View.GONE);
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");

                    // A 401 response sends the user back to login through UnauthorizedError, and
                    // the rest of this handler still runs afterwards.
                    if (response.code() == 401) {
                        UnauthorizedError unauthorizedError = new UnauthorizedError(getActivity());
                        unauthorizedError.returnTOLogin();
                    }

                    // Counts as success only with an HTTP success code, a body and a null error
                    // list.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Log.d(TAG, new Gson().toJson(response.body()));
                        // An empty page leaves the list, the cursor and any pending isSwipe flag
                        // unchanged.
                        if (response.body().getData().getGalleryWidgetAlbums().getEdges().size() > 0) {

                            if (isSwipe) {
                                isSwipe = false;
                                albumList.clear();
                                // After a refresh clear, the adapter is told to set a new nested
                                // listener before the new page is added.
                                albumsAdapter.setNewNestedListener();
                            }

                            // Assumes the host is BubbleActivity; when it still counts unread
                            // gallery items, it asks the activity to mark the bubble read by
                            // permalink.
                            BubbleActivity context = (BubbleActivity) this.context;
                            if (context.unreadGallery > 0) {
                                context.unreadBubble(accessToken, clientId, bubble.getPermalink());
                            }

                            // The cursor of the last edge becomes the start of the next page; with
                            // 20 edges, it is the cursor at index 19.
                            loadAfterCursorAlbum = response.body().getData().getGalleryWidgetAlbums().getEdges()
                                    .get(response.body().getData().getGalleryWidgetAlbums().getEdges().size() - 1).getCursor();
                            albumList.addAll(response.body().getData().getGalleryWidgetAlbums().getEdges());
                            albumsAdapter.notifyDataSetChanged();
                        }
                        // Shows the empty-state title whenever the list is still empty after this
                        // response, including after an empty first page.
                        if (albumList.size() == 0) {
                            noAlbumsTitle.setVisibility(View.VISIBLE);
                        } else {
                            noAlbumsTitle.setVisibility(View.GONE);
                        }
                    } else {
                        // On any unsuccessful response the empty title is shown, and the first
                        // server error, if present, is shown in a Snackbar.
                        noAlbumsTitle.setVisibility(View.VISIBLE);
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainAlbumLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    // Stop refresh animation
                    albumRefreshItem.setRefreshing(false);
                }, e -> {
                    // Stop refresh animation
                    albumRefreshItem.setRefreshing(false);
                    e.printStackTrace();
                    // Only connection and timeout failures get a user-facing Snackbar; other
                    // errors are only printed.
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(mainAlbumLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    albumsProgressBar.setVisibility(View.GONE);
                    noAlbumsTitle.setVisibility(View.VISIBLE);
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code is checked; the result code the dialog passes is not read.
        if (requestCode == START_CREATE_BUBBLE_ALBUM_DIALOG) {
            // The dialog sends true with the album JSON after a successful create, and false with
            // a null album after a server error.
            if (data.getBooleanExtra("createAlbum", false)) {
                Album createdAlbum = new Gson().fromJson(data.getStringExtra("createdAlbum"), Album.class);
                // Wraps the created album in an Edge with only its response set, so it fits the
                // list alongside loaded albums while the paging cursor stays unchanged.
                Edge<Album> albumEdge = new Edge<>();
                albumEdge.setResponse(createdAlbum);
                albumList.add(albumEdge);
                albumsAdapter.notifyDataSetChanged();
                noAlbumsTitle.setVisibility(View.GONE);
            }
        }
    }

}
