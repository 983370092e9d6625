/*
 * Shows one album's media as a paged three-column grid and lets the user attach new photos, GIFs
 * and videos and upload them. Pages come from the REST client, using the last edge's cursor, and
 * the EventBus can also push media into the same mediumList. Picked files build up in uriPhotos,
 * uriGifs and the attach adapter until the add button is tapped again. That tap encodes them as
 * Base64 into an UploadMediumRequest and starts a background service. Two broadcast receivers,
 * registered in onCreate and unregistered in onDestroy, then reset the attachment panel and either
 * refresh the grid or report the error.
 */
package com.ralvabex.mybubblz.fragment.albums;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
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
import android.widget.Toast;

import com.dropbox.chooser.android.DbxChooser;
import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.FriendActivity;
import com.ralvabex.mybubblz.MainActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.albums.AlbumsPhotoAdapter;
import com.ralvabex.mybubblz.adapters.recycler.attach.AttachFileAdapter;
import com.ralvabex.mybubblz.bus.EventBus;
import com.ralvabex.mybubblz.interfaces.OnClickAttachListener;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Album;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.dashboard.gallery.UploadMediumRequest;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.Preferences;
import com.ralvabex.mybubblz.utils.UnauthorizedError;
import com.ralvabex.mybubblz.utils.attach.AttachPopupWindow;
import com.ralvabex.mybubblz.utils.imagepicker.ImageBase64;
import com.tangxiaolv.telegramgallery.GalleryActivity;
import com.tangxiaolv.telegramgallery.GalleryConfig;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AlbumsPhotoFragment extends Fragment implements View.OnClickListener,
        AttachFileAdapter.UploadVideoCallback {

    private static final String TAG = AlbumsPhotoFragment.class.getSimpleName();

    /**
     * Page size sent in every media query; onLoadMore also uses it as the threshold, so an album
     * shorter than one page never asks for a second page.
     */
    private static final int maxLoadSize = 30;

    private static final int MENU_FROM_GALLERY = 1;
    private static final int MENU_FROM_CAMERA = 2;

    private View rootView;
    private RecyclerView photoRecyclerView;
    private SwipeRefreshLayout photoSwipeToRefresh;
    private AlbumsPhotoAdapter photoAdapter;

    private ProgressBar loadPhotoProgressBar;
    private ArrayList<Edge<Medium>> mediumList = new ArrayList<>();

    /**
     * Cursor of the last loaded edge; the empty string asks for the first page, which is why a
     * swipe refresh resets it.
     */
    private String loadAfterCursorMedium = "";

    /**
     * Set by a swipe refresh so that the next non-empty or empty-album response replaces
     * mediumList instead of appending to it.
     */
    private boolean isSwipe = false;

    private TextView noPhotoTitle;
    private CoordinatorLayout mainAlbumLayout;

    private Album album;
    private User user;
    private User friend;

    private RestInterface client;
    /**
     * Holds the grid scroll state saved in onPause; while it is null, onResume treats the resume
     * as the first one and fetches the first page.
     */
    private Bundle saveListState;
    private Parcelable listState;

    private Subscriber eventSubscriber;
    private Subscription mediumSubscription;

    /**
     * Only one of the three typed host references below is set, chosen by the host's class in
     * onCreate; the others stay null and are used to choose where the subtitle goes.
     */
    private Activity context;
    private MainActivity mainActivity;
    private BubbleActivity bubbleActivity;
    private FriendActivity friendActivity;

    private MenuItem itemEditMode;

    /**
     * Every attachment picked since the last upload or reset, in display order; GIFs appear here
     * as well as in uriGifs, and videos are here too.
     */
    private ArrayList<Uri> uriPhotos = new ArrayList<>();
    private ArrayList<String> uriGifs = new ArrayList<>();
    /**
     * Encoded images for the pending upload; it is filled in onClick and emptied only by
     * hidePanelWithSelectedPhotos.
     */
    private ArrayList<String> base64Array = new ArrayList<>();

    private AttachFileAdapter attachAdapter;
    private RecyclerView attachFileList;
    private AttachPopupWindow attachPopupWindow;
    private RelativeLayout mainAlbumPhotoRelative;

    private FloatingActionButton addNewPhoto;

    private Bubbles bubble;

    private MyUploadBroadcastReceiver myUploadBroadcastReceiver;
    private MyUploadErrorBroadcastReceiver myUploadErrorBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The logged-in user is read as JSON from default SharedPreferences, and the album, bubble
        // and friend come as JSON arguments; album must be present because the grid setup and
        // uploads read its id.
        super.onCreate(savedInstanceState);

        context = getActivity();
        setHasOptionsMenu(true);

        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        } else if (context instanceof BubbleActivity) {
            bubbleActivity = (BubbleActivity) context;
        } else if (context instanceof FriendActivity) {
            friendActivity = (FriendActivity) context;
        }

        RestClient client = new RestClient();
        this.client = client.getApiService();

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String userJson = mPrefs.getString("user", null);
        user = new Gson().fromJson(userJson, User.class);

        if (getArguments() != null) {
            String json = getArguments().getString("album");
            album = new Gson().fromJson(json, Album.class);

            String jsonBubble = getArguments().getString("bubble");
            bubble = new Gson().fromJson(jsonBubble, Bubbles.class);

            String jsonFriend = getArguments().getString("friend");
            friend = new Gson().fromJson(jsonFriend, User.class);
        }

        // Receivers are registered here rather than with the view, so upload results still reach
        // the fragment while its view is detached; onDestroy unregisters them.
        myUploadBroadcastReceiver = new MyUploadBroadcastReceiver();
        myUploadErrorBroadcastReceiver = new MyUploadErrorBroadcastReceiver();
        registerBroadcastReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView != null) {
            // When the fragment view is rebuilt, the cached root is reused so the list, adapter
            // and event subscription survive; it must first be detached from its old parent
            // because a View can have only one parent.
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_album_photo, container, false);
        mainAlbumLayout = (CoordinatorLayout) rootView.findViewById(R.id.mainAlbumLayout);
        attachFileList = (RecyclerView) rootView.findViewById(R.id.attachFileList);
        mainAlbumPhotoRelative = (RelativeLayout) rootView.findViewById(R.id.mainAlbumPhotoRelative);
        loadPhotoProgressBar = (ProgressBar) rootView.findViewById(R.id.loadPhotoProgressBar);
        photoRecyclerView = (RecyclerView) rootView.findViewById(R.id.photoRecyclerView);
        addNewPhoto = (FloatingActionButton) rootView.findViewById(R.id.addNewPhoto);
        photoSwipeToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.photoSwipeToRefresh);
        noPhotoTitle = (TextView) rootView.findViewById(R.id.noPhotoTitle);

        photoSwipeToRefresh.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue,
                R.color.materialRed, R.color.materialOrange);
        photoSwipeToRefresh.setOnRefreshListener(refreshListener);

        // The add button is hidden in a FriendActivity host and again whenever a friend argument
        // is present.
        if (context instanceof FriendActivity) {
            addNewPhoto.setVisibility(View.GONE);
        }

        // The grid adapter must exist before updateObjectObservable subscribes, because that
        // subscriber calls photoAdapter.notifyDataSetChanged.
        setAlbumsRecycler(photoRecyclerView);
        addNewPhoto.setOnClickListener(this);
        updateObjectObservable();

        // The album name becomes the action bar subtitle of whichever host type is set; onDestroy
        // clears it the same way.
        if (album != null && mainActivity != null) {
            mainActivity.setActionBarSubtitle(album.getName());
        } else {
            if (album != null && bubbleActivity != null) {
                if (bubbleActivity.getSupportActionBar() != null) {
                    bubbleActivity.getSupportActionBar().setSubtitle(album.getName());
                }
            } else {
                if (album != null && friendActivity != null) {
                    if (friendActivity.getSupportActionBar() != null) {
                        friendActivity.getSupportActionBar().setSubtitle(album.getName());
                    }
                }
            }
        }

        if (friend != null) {
            addNewPhoto.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the layout manager's scroll state is kept; mediumList itself stays in memory with
        // the fragment.
        saveListState = new Bundle();
        listState = photoRecyclerView.getLayoutManager().onSaveInstanceState();
        saveListState.putParcelable("recycler_state", listState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A later resume only restores the scroll position without refetching, while the first
        // resume shows the spinner and loads from the current cursor.
        if (saveListState != null) {
            listState = saveListState.getParcelable("recycler_state");
            photoRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        } else {
            loadPhotoProgressBar.setVisibility(View.VISIBLE);
            getMyGalleryAlbumsPhoto(user.getAccessToken(), user.getClientId(), loadAfterCursorMedium);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.album_photo_menu, menu);
        itemEditMode = menu.findItem(R.id.albumEditMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == R.id.albumEditMode) {
            // Edit mode is toggled, and the menu title is switched to offer the opposite action; a
            // full rebind lets every cell redraw in the new mode.
            if (photoAdapter != null && !photoAdapter.getEditMode()) {
                photoAdapter.setEditMode(true);
                photoAdapter.notifyDataSetChanged();
                itemEditMode.setTitle(context.getString(R.string.album_disable_edit_mode));
            } else if (photoAdapter != null && photoAdapter.getEditMode()) {
                photoAdapter.setEditMode(false);
                photoAdapter.notifyDataSetChanged();
                itemEditMode.setTitle(context.getString(R.string.album_enable_edit_mode));
            }

            return true;
        } else if (itemId == R.id.albumCopyLink) {
            // Copy mode toggles the same way but leaves the menu title unchanged.
            if (photoAdapter != null && !photoAdapter.getCopyMode()) {
                photoAdapter.setCopyMode(true);
                photoAdapter.notifyDataSetChanged();
            } else if (photoAdapter != null && photoAdapter.getCopyMode()) {
                photoAdapter.setCopyMode(false);
                photoAdapter.notifyDataSetChanged();
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The subtitle is cleared on the same host that got it in onCreateView; MainActivity gets
        // an empty string, and the support action bars get null.
        if (mainActivity != null) {
            mainActivity.setActionBarSubtitle("");
        } else {

            if (bubbleActivity != null) {
                if (bubbleActivity.getSupportActionBar() != null) {
                    bubbleActivity.getSupportActionBar().setSubtitle(null);
                }
            } else {

                if (friendActivity != null) {
                    if (friendActivity.getSupportActionBar() != null) {
                        friendActivity.getSupportActionBar().setSubtitle(null);
                    }
                }
            }
        }

        // Both Rx subscriptions are dropped so neither the network callback nor the EventBus push
        // touches views after destruction.
        if (mediumSubscription != null && !mediumSubscription.isUnsubscribed()) {
            mediumSubscription.unsubscribe();
            mediumSubscription = null;
        }

        if (eventSubscriber != null && !eventSubscriber.isUnsubscribed()) eventSubscriber.unsubscribe();
        if (photoAdapter != null) photoAdapter.clearTask();
        // These calls pair with registerBroadcastReceivers in onCreate.
        getActivity().unregisterReceiver(myUploadBroadcastReceiver);
        getActivity().unregisterReceiver(myUploadErrorBroadcastReceiver);
    }

    private void updateObjectObservable() {
        // Media pushed through the EventBus are appended to the grid, and the cursor is taken from
        // the bus so a later onLoadMore continues after the pushed items; completion and errors
        // are ignored.
        eventSubscriber = new Subscriber<ArrayList<Edge<Medium>>>() {
            @Override
            public void onNext(ArrayList<Edge<Medium>> mediums) {
                mediumList.addAll(mediums);
                photoAdapter.notifyDataSetChanged();
                loadAfterCursorMedium = EventBus.getInstance().getNewCursor();
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
            }
        };

        EventBus.getInstance().getFragmentAlbumPhotoObservable().subscribe(eventSubscriber);
    }

    private OnClickAttachListener onClickAttachListener = new OnClickAttachListener() {
        @Override
        public void onGalleryClick(View v) {

            // The picker's limit is the room left under ten attachments; for example, with 3
            // already picked, up to 7 more can be chosen. Videos are filtered out, and results
            // return to onActivityResult as request 111.
            GalleryConfig config = new GalleryConfig.Build()
                    .limitPickPhoto(10 - (uriPhotos != null ? uriPhotos.size() : 0))
                    .singlePhoto(false)
                    .hintOfPick(getString(R.string.dashboard_error_many_photo))
                    .isVideo(false)
                    .filterMimeTypes(new String[]{"video/*"})
                    .build();

            GalleryActivity.openActivity(AlbumsPhotoFragment.this, getActivity(), 111, config);
        }

        @Override
        public void onCameraClick(View v) {
            attachPopupWindow.startCamera(AlbumsPhotoFragment.this, null);
        }

        @Override
        public void onVideoClick(View v) {
            // The video picker uses a fixed limit of 10, filters out images, and returns as
            // request 222.
            GalleryConfig config = new GalleryConfig.Build()
                    .limitPickPhoto(10)
                    .singlePhoto(false)
                    .hintOfPick("this is pick hint")
                    .isVideo(true)
                    .filterMimeTypes(new String[]{"image/*"})
                    .build();

            GalleryActivity.openActivity(AlbumsPhotoFragment.this, getActivity(), 222, config);
        }

        @Override
        public void onVideoCameraClick(View v) {
            attachPopupWindow.startVideoCamera(AlbumsPhotoFragment.this, null);
        }

        @Override
        public void onDropboxClick(View v) {
            attachPopupWindow.startDropBoxDialog(null, AlbumsPhotoFragment.this);
        }
    };

    /**
     * Replaces the medium inside the edge at the given grid position without notifying the
     * adapter.
     */
    public void updateImage(Medium medium, int position) {
        mediumList.get(position).setResponse(medium);
    }

    /**
     * Leaves edit mode without touching the menu title, unlike the options-menu toggle.
     */
    public void exitFromEditMode() {
        if (photoAdapter != null && photoAdapter.getEditMode()) {
            photoAdapter.setEditMode(false);
            photoAdapter.notifyDataSetChanged();
        }
    }

    public AlbumsPhotoAdapter getPhotoAdapter() {
        return photoAdapter;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.addNewPhoto) {
            // The same button has two roles: with nothing attached it opens the attach popup, and
            // with attachments pending it builds and sends the upload request.
            if (uriPhotos.size() == 0) {
                attachPopupWindow = new AttachPopupWindow(context, mainAlbumPhotoRelative, null);
                attachPopupWindow.setOnClickAttachListener(onClickAttachListener);
                attachPopupWindow.showPopup(context);

            } else {
                noPhotoTitle.setVisibility(View.GONE);
                loadPhotoProgressBar.setVisibility(View.VISIBLE);

                UploadMediumRequest uploadMediumRequest = new UploadMediumRequest();
                uploadMediumRequest.setAlbumId(album.getId());

                // Outside a bubble, the gallery id is sent as -1.
                if (bubble != null) {
                    uploadMediumRequest.setGalleryId(bubble.getGalleryWidgetId());
                } else {
                    uploadMediumRequest.setGalleryId(-1);
                }

                // GIFs are encoded straight from their file paths. Because GIFs are also counted
                // in uriPhotos, the size difference is zero only when every attachment is a GIF,
                // and only then are picture files set here; otherwise the photo loop below sets
                // the same list.
                if (uriGifs.size() > 0) {
                    for (String uri : uriGifs) {
                        ImageBase64 base64 = new ImageBase64(context, uri);
                        String base = base64.bitmapToBase64();
                        base64Array.add(base);
                    }
                    if (uriPhotos.size() - uriGifs.size() == 0) {
                        uploadMediumRequest.setPictureFiles(base64Array);
                    }
                }

                if (uriPhotos.size() > 0) {
                    try {
                        for (Uri uri : uriPhotos) {

                            // The extension is the text after the last dot of the last path
                            // segment, such as "gif" for "IMG_1.gif"; with no dot, lastIndexOf
                            // gives -1, so the whole segment is used.
                            String extension = uri.getLastPathSegment().substring(uri.getLastPathSegment().lastIndexOf(".") + 1);

                            // GIFs were encoded above, so they are skipped here to avoid adding
                            // them twice.
                            if (extension.equals("gif")) {
                                continue;
                            }

                            // Videos are not encoded but sent as links below; if attachAdapter is
                            // null, every item is skipped because the MIME check needs the
                            // adapter.
                            if (attachAdapter == null || attachAdapter.checkMimeType(uri).contains("video")) {
                                continue;
                            }

                            // Each remaining image is loaded as a full bitmap and encoded with its
                            // extension. The request points at the same growing base64Array, which
                            // already holds any GIFs first. An IOException stops the loop, and the
                            // images encoded before it are kept.
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                            String s = uri.getLastPathSegment();

                            ImageBase64 base64 = new ImageBase64(context, s.substring(s.lastIndexOf(".") + 1), bitmap);
                            String base = base64.bitmapToBase64();
                            base64Array.add(base);

                            uploadMediumRequest.setPictureFiles(base64Array);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Video links come from the attach adapter and are attached only when the list is
                // non-empty.
                if (attachAdapter != null && attachAdapter.getUploadVideoLink() != null &&
                        attachAdapter.getUploadVideoLink().size() > 0) {
                    uploadMediumRequest.setVideo(attachAdapter.getUploadVideoLink());
                }

                // The button stays disabled until one of the upload receivers runs and re-enables
                // it, so a second tap cannot start a duplicate upload.
                addNewPhoto.setEnabled(false);
                uploadImage(user.getAccessToken(), user.getClientId(), new Gson().toJson(uploadMediumRequest));
            }
        }
    }

    private void setAlbumsRecycler(RecyclerView recycler) {
        // Three columns with a 50-view cache. Change animations are turned off so the frequent
        // notifyDataSetChanged calls redraw cells without a cross-fade.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        recycler.setHasFixedSize(false);
        recycler.setLayoutManager(layoutManager);
        recycler.setItemViewCacheSize(50);
        recycler.setDrawingCacheEnabled(true);
        RecyclerView.ItemAnimator animator = recycler.getItemAnimator();

        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // For a friend's album, the adapter receives null instead of the add button.
        if (friend == null) {
            photoAdapter = new AlbumsPhotoAdapter(getActivity(), mediumList, album.getId(),
                    recycler, addNewPhoto, album.getMediaCount(), mainAlbumPhotoRelative, bubble);
        } else {
            photoAdapter = new AlbumsPhotoAdapter(getActivity(), mediumList, album.getId(),
                    recycler, null, album.getMediaCount(), mainAlbumPhotoRelative, bubble);
        }

        // Stable ids let the grid keep item views across the full rebinds used throughout the
        // fragment.
        photoAdapter.setHasStableIds(true);
        photoAdapter.setOnLoadMoreListener(albumListener);
        recycler.setAdapter(photoAdapter);

    }

    /**
     * Loads the next page of album media from the server, starting after the given cursor.
     */
    private void getMyGalleryAlbumsPhoto(String token, String clientId, String afterCursor) {

        // The query body is a string resource filled with album id, page size and cursor, posted
        // as JSON. The call runs on the IO scheduler, and its result is handled on the main
        // thread.
        String filterParam = String.format(getString(R.string.getUserAlbumPhoto), album.getId(), maxLoadSize, afterCursor);
        Log.d(TAG, filterParam);

        RequestBody query = RequestBody.create(MediaType.parse("application/json"), filterParam);
        mediumSubscription = client.myGalleryAllMedia(token, clientId, query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listResponse -> {
                    loadPhotoProgressBar.setVisibility(View.GONE);

                    System.out.println(listResponse.message() + "\n" +
                            listResponse.raw() + "\n" + listResponse.headers() + "\n");

                    // A 401 sends the user back to login, but the handler still goes on to read
                    // the body below.
                    if (listResponse.code() == 401) new UnauthorizedError(context).returnTOLogin();

                    System.out.println(new Gson().toJson(listResponse.body()));
                    if (listResponse.isSuccessful() && listResponse.body() != null && listResponse.body().getErrors() == null) {
                        // The album count and the page's edge list are both checked. An empty page
                        // in a non-empty album leaves the list, cursor and isSwipe unchanged.
                        if (listResponse.body().getData().getMyGalleryAllMedia().getAlbum().getMediaCount() > 0) {
                            if (listResponse.body().getData().getMyGalleryAllMedia().getAlbum().getMedia().getEdges().size() > 0) {

                                if (isSwipe) {
                                    isSwipe = false;
                                    mediumList.clear();

                                    // A refresh clears the old items before the new page is added
                                    // and resets the adapter's nested listener.
                                    photoAdapter.setNewNestedListener();
                                }

                                // The next cursor is the last edge's cursor; for example, a full
                                // page of 30 edges gives the cursor of edge index 29. It is also
                                // handed to the adapter.
                                loadAfterCursorMedium = listResponse.body().getData().getMyGalleryAllMedia().getAlbum().getMedia().getEdges().
                                        get(listResponse.body().getData().getMyGalleryAllMedia().getAlbum().getMedia().getEdges().size() - 1).getCursor();
                                photoAdapter.setCursor(loadAfterCursorMedium);

                                mediumList.addAll(listResponse.body().getData().getMyGalleryAllMedia().getAlbum().getMedia().getEdges());
                                photoAdapter.notifyDataSetChanged();

                            }
                        } else {
                            // An album with no media shows the empty title; after a refresh, the
                            // stale items are cleared first.
                            if (isSwipe) {
                                isSwipe = false;
                                mediumList.clear();
                                photoAdapter.notifyDataSetChanged();
                            }
                            noPhotoTitle.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A failed or error-bearing response shows the empty title, and only the
                        // first server error message is shown in a Snackbar.
                        noPhotoTitle.setVisibility(View.VISIBLE);

                        if (listResponse.body() != null && listResponse.body().getErrors() != null && listResponse.body().getErrors().size() > 0) {
                            System.out.println(listResponse.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainAlbumLayout, listResponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                        }
                    }

                    photoSwipeToRefresh.setRefreshing(false);
                }, throwable -> {
                    // On a network failure the refresh spinner and progress bar are stopped, and
                    // the empty title is shown. Only connection and timeout errors get a message.
                    photoSwipeToRefresh.setRefreshing(false);
                    throwable.printStackTrace();

                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainAlbumLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                    }

                    loadPhotoProgressBar.setVisibility(View.GONE);
                    noPhotoTitle.setVisibility(View.VISIBLE);
                });
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A refresh restarts from the first page and marks the load so its result replaces the
            // list. The upload receiver also calls it after a 200 answer.
            loadAfterCursorMedium = "";
            isSwipe = true;
            getMyGalleryAlbumsPhoto(user.getAccessToken(), user.getClientId(), loadAfterCursorMedium);
        }
    };

    private OnLoadMoreListener albumListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");
            // More pages are requested only once the list holds at least one full page; for
            // example, 12 items never trigger a fetch.
            if (mediumList.size() >= maxLoadSize) {
                getMyGalleryAlbumsPhoto(user.getAccessToken(), user.getClientId(), loadAfterCursorMedium);
            }
        }
    };

    private void uploadImage(String token, String clientId, String request) {
        // Token, client id and the request JSON are written to Preferences, and the intent starts
        // the service without extras.
        Intent intent = new Intent(getActivity(), ImagesDownloadingService.class);
        Preferences pref = new Preferences(getActivity().getApplicationContext());

        pref.putToken(token);
        pref.putClientId(clientId);
        pref.putRequest(request);

        getActivity().startService(intent);
    }

    /**
     * Resets every piece of pending-attachment state. With attachAdapter set to null, the next
     * pick builds a fresh adapter, and the add button returns to its add icon.
     */
    public void hidePanelWithSelectedPhotos() {
        base64Array.clear();
        uriPhotos.clear();
        uriGifs.clear();
        attachAdapter = null;
        attachFileList.setVisibility(View.GONE);
        addNewPhoto.setImageResource(R.drawable.add_new_feed);
        noPhotoTitle.setVisibility(View.GONE);

        System.gc();
    }

    /**
     * Builds the three-column attachment grid over uriPhotos; later picks append to uriPhotos and
     * only notify this adapter.
     */
    private void setAttachRecycler(ArrayList<Uri> uriResponse, ArrayList<String> fullPath) {
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 3);
        attachFileList.setHasFixedSize(false);
        attachFileList.setNestedScrollingEnabled(false);
        attachFileList.setLayoutManager(layoutManager);

        attachAdapter = new AttachFileAdapter(context, this, attachFileList, uriResponse);
        attachAdapter.setFullPath(fullPath);
        attachFileList.setAdapter(attachAdapter);
    }

    public void showSnackBar(String text) {
        Snackbar.make(mainAlbumLayout, text, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // fullPath collects only the paths from this one result before it is handed to the attach
        // adapter.
        ArrayList<String> fullPath = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK && requestCode == 111) {

            // Gallery picks (request 111) come back as file paths. GIFs go into uriGifs and
            // uriPhotos, and every other image goes into uriPhotos only. Each path becomes a
            // content URI through the app's FileProvider authority.
            ArrayList<String> mSelectPath = (ArrayList<String>) data.getSerializableExtra("PHOTOS");
            fullPath.addAll(mSelectPath);

            if (mSelectPath != null && mSelectPath.size() > 0) {
                try {
                    for (String mPath : mSelectPath) {

                        String mType = mPath.substring(mPath.lastIndexOf(".") + 1);

                        if (mType.equals("gif")) {
                            uriGifs.add(mPath);
                        }

                        File file = new File(mPath);
                        Uri uri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);
                        uriPhotos.add(uri);
                    }

                    attachPopupWindow.getAttachPopupWindow().dismiss();
                    // The first pick shows and builds the attachment grid; later picks notify only
                    // the new range. For example, 2 existing plus 3 new gives size 5, so 3 items
                    // are inserted at index 2.
                    if (attachAdapter == null) {
                        attachFileList.setVisibility(View.VISIBLE);
                        setAttachRecycler(uriPhotos, fullPath);
                    } else {
                        attachAdapter.setFullPath(fullPath);
                        attachAdapter.notifyItemRangeInserted(uriPhotos.size() - mSelectPath.size(), mSelectPath.size());
                    }


                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    // FileProvider rejects a path outside its configured roots with
                    // IllegalArgumentException, which is reported here as an attach error.
                    Snackbar.make(mainAlbumLayout, getResources().getString(R.string.error_attach_image), Snackbar.LENGTH_SHORT).show();
                }
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 222) {
            try {
                // A picked video (request 222) is a single path and is appended as one item at the
                // end of the attachment grid.
                String file = (String) data.getSerializableExtra("VIDEOS");
                fullPath.add(file);

                File f = new File(file);
                Uri uri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", f);
                uriPhotos.add(uri);

                attachPopupWindow.getAttachPopupWindow().dismiss();
                attachFileList.setVisibility(View.VISIBLE);

                if (attachAdapter != null) {
                    attachAdapter.setFullPath(fullPath);
                    attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
                } else {
                    setAttachRecycler(uriPhotos, fullPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Request 333 reads the photo path held by the popup, and 555 below reads its video path;
        // both append one attachment in the same way.
        if (resultCode == Activity.RESULT_OK && requestCode == 333) {
            File imageFile = new File(attachPopupWindow.mCurrentPhotoPath);
            Uri uri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", imageFile);
            fullPath.add(attachPopupWindow.mCurrentPhotoPath);
            uriPhotos.add(uri);

            attachPopupWindow.getAttachPopupWindow().dismiss();
            attachFileList.setVisibility(View.VISIBLE);

            if (attachAdapter != null) {
                attachAdapter.setFullPath(fullPath);
                attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
            } else {
                setAttachRecycler(uriPhotos, fullPath);
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 555) {
            File imageFile = new File(attachPopupWindow.mCurrentVideoPath);
            Uri uri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", imageFile);
            fullPath.add(attachPopupWindow.mCurrentVideoPath);
            uriPhotos.add(uri);

            attachPopupWindow.getAttachPopupWindow().dismiss();
            attachFileList.setVisibility(View.VISIBLE);

            if (attachAdapter != null) {
                attachAdapter.setFullPath(fullPath);
                attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
            } else {
                setAttachRecycler(uriPhotos, fullPath);
            }
        }

        if(resultCode == Activity.RESULT_OK && requestCode == 666){
            // For request 666, the chosen Dropbox link is only logged; nothing is attached.
            DbxChooser.Result result = new DbxChooser.Result(data);
            Log.d(TAG, "Link to selected file: " + result.getLink());
        }

        // A UCrop result (request 444) replaces the attachment at the adapter's clicked position,
        // in both uriPhotos and the adapter's path list, then redraws that one cell.
        if (resultCode == Activity.RESULT_OK && requestCode == 444) {
            try {
                final Uri resultUri = UCrop.getOutput(data);
                File file = new File(resultUri.getPath());
                Uri uri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);

                if (attachAdapter != null && uri != null) {

                    uriPhotos.set(attachAdapter.getClickPosition(), uri);
                    attachAdapter.getFullPath().set(attachAdapter.getClickPosition(), file.getAbsolutePath());
                }

                attachAdapter.notifyItemChanged(attachAdapter.getClickPosition());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With any attachment pending, the add button shows the completion icon, and the next tap
        // uploads instead of opening the popup.
        if (uriPhotos.size() > 0)
            addNewPhoto.setImageResource(R.drawable.complete_new_post);
    }

    @Override
    public void loadedVideo(String data) {

    }

    public void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the upload service's response broadcast. It always re-enables the button and clears
     * the pending attachments, then acts on the integer answer: 200 reloads the album from the
     * first page, 201 shows the returned text, 401 sends the user to login, and any other value,
     * including the default 0, does nothing more.
     */
    public class MyUploadBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadPhotoProgressBar.setVisibility(View.GONE);
            addNewPhoto.setEnabled(true);
            hidePanelWithSelectedPhotos();

            int answer = intent.getIntExtra("EXTRA_OUT_INT", 0);
            switch (answer) {
                case 200:
                    refreshListener.onRefresh();
                    break;
                case 201:
                    showSnackBar(intent.getStringExtra("EXTRA_OUT_STRING"));
                    break;
                case 401:
                    new UnauthorizedError(AlbumsPhotoFragment.this.context).returnTOLogin();
                    break;
            }
        }
    }

    /**
     * Handles the upload service's error broadcast. It resets the same state as the success
     * receiver, shows any supplied message in a Snackbar, and always adds a generic send-error
     * toast.
     */
    public class MyUploadErrorBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            loadPhotoProgressBar.setVisibility(View.GONE);
            addNewPhoto.setEnabled(true);
            hidePanelWithSelectedPhotos();

            if (intent.getStringExtra("EXTRA_OUT") != null){
                showSnackBar(intent.getStringExtra("EXTRA_OUT"));
            }

            showToast(AlbumsPhotoFragment.this.context.getResources().getString(R.string.error_send_message));
        }
    }

    public void registerBroadcastReceivers(){
        // Both filters add the default category; each receiver gets only its own action string,
        // the response action or the error action.
        IntentFilter uploadFilter = new IntentFilter("com.ralvabex.mybubblz.fragment.albums.ImageDownLoadingService.RESPONSE");
        uploadFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getActivity().registerReceiver(myUploadBroadcastReceiver, uploadFilter);

        IntentFilter errorFilter = new IntentFilter("com.ralvabex.mybubblz.fragment.albums.ImageDownLoadingService.ERROR");
        errorFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getActivity().registerReceiver(myUploadErrorBroadcastReceiver, errorFilter);
    }
}
