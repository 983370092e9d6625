/*
 * Shows the signed-in user's gallery albums in a two-column grid, fetched page by page from the
 * REST service. Each page is requested with a cursor, and its edges are appended to albumList,
 * which is shared with the adapter. Swipe-to-refresh resets the cursor and sets isSwipe so the
 * next non-empty page replaces the list. The adapter's load-more callback requests the following
 * page. The user is read from preferences in onCreate, before onResume starts the first load; an
 * album made in the create dialog comes back through onActivityResult and is inserted at the top.
 */
package com.ralvabex.mybubblz.fragment.albums;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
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
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.albums.AlbumsAdapter;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Album;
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

public class AlbumsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = AlbumsFragment.class.getSimpleName();

    private Activity context;
    private View rootView;
    private RestInterface client;
    private User user;
    /**
     * Mutated in place here and followed by notify calls on albumsAdapter, which was given this
     * same list at construction.
     */
    private ArrayList<Edge<Album>> albumList = new ArrayList<>();
    private AlbumsAdapter albumsAdapter;
    /**
     * Sent as the page size in each query and also used as the load-more threshold.
     */
    private static final int maxLoadSize = 20;
    /**
     * Empty means the first page; after each non-empty page it holds the last edge's cursor.
     */
    private String loadAfterCursorAlbum = "";

    private CoordinatorLayout mainAlbumLayout;
    private RelativeLayout mainAlbumRelative;
    private ProgressBar albumsProgressBar;
    private SwipeRefreshLayout albumRefreshItem;
    private RecyclerView albumRecyclerView;
    private FloatingActionButton createNewAlbum;
    private Bundle saveListState;
    private Parcelable listState;
    /**
     * Request code given to the create dialog and checked again in onActivityResult.
     */
    public static final int START_CREATE_ALBUM_DIALOG = 10;
    /**
     * Set by a refresh; cleared only when a non-empty page arrives, and that page clears the list
     * before appending.
     */
    private boolean isSwipe = false;
    private TextView noAlbumsTitle;
    /**
     * Kept so onDestroy can cancel a request that is still in flight.
     */
    private Subscription albumsSubscription;

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Going back to the empty cursor asks for the first page again rather than the one
            // after the last loaded album.
            loadAfterCursorAlbum = "";
            isSwipe = true;
            getMyGalleryAlbums(user.getAccessToken(), user.getClientId(), loadAfterCursorAlbum);
        }
    };

    private OnLoadMoreListener albumListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");
            // With 12 albums loaded nothing is requested; with 20 or more, the page after
            // loadAfterCursorAlbum is fetched.
            if (albumList.size() >= maxLoadSize) {
                albumsProgressBar.setVisibility(View.VISIBLE);
                getMyGalleryAlbums(user.getAccessToken(), user.getClientId(), loadAfterCursorAlbum);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        context = getActivity();
        client = new RestClient().getApiService();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The user is stored as JSON under the "user" key, and its access token and client id go
        // with every album request.
        User user = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);
        this.user = user;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses the cached view after detaching it from its old parent, since a view can have
        // only one parent; the widgets and adapter keep their data, so setup is not repeated.
        if (rootView != null) {
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_album, container, false);
        mainAlbumLayout = (CoordinatorLayout) rootView.findViewById(R.id.mainAlbumLayout);
        mainAlbumRelative = (RelativeLayout) rootView.findViewById(R.id.mainAlbumRelative);
        albumsProgressBar = (ProgressBar) rootView.findViewById(R.id.loadAlbumsProgressBar);
        albumRecyclerView = (RecyclerView) rootView.findViewById(R.id.albumsRecyclerView);
        createNewAlbum = (FloatingActionButton) rootView.findViewById(R.id.addNewAlbum);
        albumRefreshItem = (SwipeRefreshLayout) rootView.findViewById(R.id.albumsSwipeToRefresh);
        noAlbumsTitle = (TextView) rootView.findViewById(R.id.noAlbumsTitle);

        albumRefreshItem.setColorSchemeResources(R.color.materialGreen,
                R.color.materialBlue,
                R.color.materialRed,
                R.color.materialOrange);
        albumRefreshItem.setOnRefreshListener(refreshListener);

        setAlbumsRecycler(albumRecyclerView);
        createNewAlbum.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position is kept in a bundle on the fragment itself, not in the system's saved
        // instance state.
        saveListState = new Bundle();
        listState = albumRecyclerView.getLayoutManager().onSaveInstanceState();
        saveListState.putParcelable("recycler_state", listState);

    }

    @Override
    public void onResume() {
        super.onResume();

        // saveListState is null until the first onPause, so only the first resume loads albums;
        // later resumes just restore the scroll position.
        if (saveListState != null) {
            listState = saveListState.getParcelable("recycler_state");
            albumRecyclerView.getLayoutManager().onRestoreInstanceState(listState);

        } else {
            albumsProgressBar.setVisibility(View.VISIBLE);
            getMyGalleryAlbums(user.getAccessToken(), user.getClientId(), loadAfterCursorAlbum);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the response callback from touching views after the fragment is destroyed.
        if (albumsSubscription != null && !albumsSubscription.isUnsubscribed()) {
            albumsSubscription.unsubscribe();
            albumsSubscription = null;
        }

        if (albumsAdapter != null) {
            albumsAdapter.clearTask();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addNewAlbum:
                startCreateAlbumDialog();
                break;
        }
    }

    private void startCreateAlbumDialog() {
        DialogFragment createAlbumDialog = new CreateAlbumFragmentDialog();
        // Pairs the dialog with this fragment and START_CREATE_ALBUM_DIALOG, which is the code
        // onActivityResult checks for.
        createAlbumDialog.setTargetFragment(this, START_CREATE_ALBUM_DIALOG);
        createAlbumDialog.setCancelable(true);
        createAlbumDialog.show(context.getFragmentManager(), "");
    }

    public FloatingActionButton getAddNewAlbum() {
        return createNewAlbum;
    }

    public RecyclerView getAlbumRecyclerView() {
        return albumRecyclerView;
    }

    private void setAlbumsRecycler(RecyclerView rv) {

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(layoutManager);

        // The adapter receives the shared albumList together with the recycler view and layout,
        // and load-more events come back through albumListener.
        albumsAdapter = new AlbumsAdapter(getActivity(), this, albumList, rv, mainAlbumRelative);
        albumsAdapter.setOnLoadMoreListener(albumListener);

        rv.setAdapter(albumsAdapter);

    }

    private void getMyGalleryAlbums(String authToken, String clientId, String cursor) {

        // The query text is a string resource formatted with the page size and cursor, then sent
        // as a JSON request body.
        String query = context.getString(R.string.getMyAlbums, maxLoadSize, cursor);
        Log.d(TAG, query);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        // The request runs on the io scheduler and results are delivered on the main thread, so
        // the callbacks below can update views directly.
        albumsSubscription = client.myGalleryAlbums(authToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(albumsResponse -> {

                    albumsProgressBar.setVisibility(View.GONE);
                    System.out.println(albumsResponse.message() + "\n" +
                            albumsResponse.raw() + "\n" +
                            albumsResponse.headers() + "\n");

                    // A 401 is not successful, so after the redirect to login the else branch
                    // below still runs.
                    if (albumsResponse.code() == 401) {
                        new UnauthorizedError(context).returnTOLogin();
                    }
                    // Success needs a 2xx status, a body, and no errors list in that body.
                    if (albumsResponse.isSuccessful() && albumsResponse.body() != null && albumsResponse.body().getErrors() == null) {
                        Log.d(TAG, new Gson().toJson(albumsResponse.body()));

                        // An empty page changes neither the list nor the cursor.
                        if (albumsResponse.body().getData().getMyGalleryAlbums().getEdges().size() > 0) {
                            if (isSwipe) {
                                isSwipe = false;
                                albumList.clear();
                                albumsAdapter.setNewNestedListener();
                            }

                            // The next cursor is taken from the last edge; with 20 edges, index
                            // 19's cursor is used.
                            loadAfterCursorAlbum = albumsResponse.body().getData().getMyGalleryAlbums().getEdges().get(albumsResponse.body().getData().getMyGalleryAlbums().getEdges().size() - 1).getCursor();
                            albumList.addAll(albumsResponse.body().getData().getMyGalleryAlbums().getEdges());
                            albumsAdapter.notifyDataSetChanged();
                        }

                        // Depends on the whole accumulated list, not the page just received, so
                        // the empty title appears only when no albums are loaded at all.
                        if (albumList.size() == 0) {
                            noAlbumsTitle.setVisibility(View.VISIBLE);
                        } else {
                            noAlbumsTitle.setVisibility(View.GONE);
                        }
                    } else {
                        // Any failed response shows the empty title, even when albums from earlier
                        // pages are still in the list.
                        noAlbumsTitle.setVisibility(View.VISIBLE);
                        // Only the first error message is shown.
                        if (albumsResponse.body() != null && albumsResponse.body().getErrors() != null && albumsResponse.body().getErrors().size() > 0) {
                            System.out.println(albumsResponse.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainAlbumLayout, albumsResponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    // Stops the refresh spinner on every response path, whether it succeeded or
                    // not.
                    albumRefreshItem.setRefreshing(false);

                }, error -> {
                    albumRefreshItem.setRefreshing(false);
                    error.printStackTrace();
                    // Only connection and timeout failures show a message; other errors are only
                    // printed.
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar.make(mainAlbumLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    albumsProgressBar.setVisibility(View.GONE);
                    noAlbumsTitle.setVisibility(View.VISIBLE);
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A created album arrives as JSON in "createdAlbum", flagged by the "createAlbum" boolean
        // extra.
        if (requestCode == START_CREATE_ALBUM_DIALOG && data.getBooleanExtra("createAlbum", false)) {
            Album createdAlbum = new Gson().fromJson(data.getStringExtra("createdAlbum"), Album.class);
            // The new edge is given only its album, with no cursor, so loadAfterCursorAlbum is
            // left unchanged.
            Edge<Album> edge = new Edge<Album>();
            edge.setResponse(createdAlbum);
            // Inserting at index 0 and notifying just that position puts the new album first
            // without rebinding the rest.
            albumList.add(0, edge);
            albumsAdapter.notifyItemInserted(0);
            albumRecyclerView.scrollToPosition(0);
            noAlbumsTitle.setVisibility(View.GONE);
        }
    }
}
