/*
 * Backs a grid of an album's media in a RecyclerView. A null entry in the list draws a loading
 * row, and every other entry draws a photo cell whose delete and share icons follow the edit and
 * copy flags. The constructor reads the saved user from default SharedPreferences, builds a REST
 * client, and attaches an endless-scroll listener that forwards to whatever OnLoadMoreListener is
 * registered. removePhoto sends a delete request on an IO thread and handles the reply on the main
 * thread, where it drops the entry with the matching id; clearTask cancels that request.
 * startPhotoView hands the whole list, the cursor and the count to PhotoListFragment as arguments.
 */
package com.ralvabex.mybubblz.adapters.recycler.albums;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.holders.photo.AlbumPhotoViewHolder;
import com.ralvabex.mybubblz.fragment.photo.PhotoListFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.EndlessRecyclerViewScrollListener;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@SuppressWarnings("ConstantConditions")
public class AlbumsPhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = AlbumsPhotoAdapter.class.getSimpleName();

    private Context context;

    /**
     * getItemViewType picks between these two values, and onCreateViewHolder inflates a photo cell
     * or a loading row to match.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    private RelativeLayout mainRelativeLayout;
    private OnLoadMoreListener onLoadMoreListener = null;

    private GridLayoutManager gridLayoutManager;

    private EndlessRecyclerViewScrollListener recyclerListener;

    /**
     * Supplied by the caller and passed unchanged into the photo viewer's arguments.
     */
    private int mediaCount = 0;

    /**
     * The constructor stores the caller's list itself, so the caller and this adapter share it.
     * Null entries are loading placeholders. Because the list is public, callers must notify the
     * adapter after editing it.
     */
    public ArrayList<Edge<Medium>> mediums = new ArrayList<>();

    /**
     * Empty until setCursor is called. It is only forwarded to the photo viewer.
     */
    private String cursor = "";

    /**
     * These flags are read only in onBindViewHolder, so a change shows up only after the cells are
     * rebound.
     */
    public boolean isEditMode = false;
    public boolean isCopyMode = false;

    private User user;

    private int albumId;

    private RestInterface client;

    private Bubbles bubbles;

    /**
     * Holds only the latest delete request, since each removePhoto call overwrites it. clearTask
     * uses it to cancel.
     */
    private Subscription removeMediumSubscription;

    /**
     * The RecyclerView must already have a GridLayoutManager, or the cast below throws.
     * startPhotoView later casts the context to Activity, so an Activity context is expected.
     */
    public AlbumsPhotoAdapter(Context context, ArrayList<Edge<Medium>> mediums, int albumId,
                              RecyclerView recyclerView, FloatingActionButton btnDelete, int mediaCount,
                              RelativeLayout mainRelativeLayout, Bubbles bubbles) {
        this.mediums = mediums;
        this.context = context;
        this.gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        this.mediaCount = mediaCount;
        this.albumId = albumId;
        this.mainRelativeLayout = mainRelativeLayout;
        this.bubbles = bubbles;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // Parsed from the JSON saved under "user". removePhoto reads its access token and client
        // id for every delete request.
        user = gson.fromJson(prefs.getString("user", null), User.class);

        client = new RestClient().getApiService();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        final Point size = new Point();
        display.getSize(size);

        // The listener decides when more should load; this override ignores the page arguments and
        // only calls onLoadMoreListener when one has been set.
        recyclerListener = new EndlessRecyclerViewScrollListener(gridLayoutManager, btnDelete) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (onLoadMoreListener != null) onLoadMoreListener.onLoadMore();
            }
        };
        recyclerView.addOnScrollListener(recyclerListener);
    }

    /**
     * Delegates to the scroll listener's resetState. Callers use it when the paging it tracks has
     * to start over.
     */
    public void setNewNestedListener() {
        if (recyclerListener != null)
            recyclerListener.resetState();
    }

    /*
        open the photo viewer fragment
     */
    public void startPhotoView(int position) {

        Fragment fr = new PhotoListFragment();

        Edge<Medium> item = new Edge<>();

        // A negative position, such as -1 from a holder that is no longer bound, shows a toast
        // instead of opening the viewer.
        if (position >= 0) {

            item.setResponse(mediums.get(position).getResponse());

            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            // "global" carries the same value as "position".
            bundle.putInt("global", position);
            bundle.putInt("albumId", albumId);
            // The whole list is serialized, so the viewer can page through the same items and go
            // on loading with the cursor and count below.
            bundle.putString("media", new Gson().toJson(mediums));
            bundle.putString("cursor", cursor);
            bundle.putInt("mediaCount", mediaCount);
            fr.setArguments(bundle);
            ((Activity) context).getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, fr, "ViewPhotoID").commit();
        } else {
            Toast.makeText(context, "Something went wrong, please try again", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public long getItemId(int position) {
        // The medium's server id. RecyclerView uses it only when stable ids are enabled.
        return mediums.get(position).getResponse().getId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_photo, parent, false);
            return new AlbumPhotoViewHolder(view, this, context, bubbles);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item_layout, parent, false);
            return new LoadingViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AlbumPhotoViewHolder) {

            AlbumPhotoViewHolder photoVH = (AlbumPhotoViewHolder) holder;

            // Edit mode shows delete and hides share, whatever the copy flag is. Copy mode alone
            // shows share. With neither flag set, both icons are hidden.
            if (isCopyMode && isEditMode) {
                photoVH.deletePhoto.setVisibility(View.VISIBLE);
                photoVH.sharePhoto.setVisibility(View.GONE);
            } else if (isCopyMode && !isEditMode) {
                photoVH.deletePhoto.setVisibility(View.GONE);
                photoVH.sharePhoto.setVisibility(View.VISIBLE);
            } else if (!isCopyMode && isEditMode) {
                photoVH.deletePhoto.setVisibility(View.VISIBLE);
                photoVH.sharePhoto.setVisibility(View.GONE);
            } else {
                photoVH.sharePhoto.setVisibility(View.GONE);
                photoVH.deletePhoto.setVisibility(View.GONE);
            }

            // Non-empty video links mark the cell as a video. Otherwise a non-empty recoding job
            // id shows the in-progress indicator instead.
            if (mediums.get(position).getResponse().getVideoLinks() != null && mediums.get(position).getResponse().getVideoLinks().size() > 0) {
                photoVH.isVideo.setVisibility(View.VISIBLE);
                photoVH.videoInProgress.setVisibility(View.GONE);
            } else {
                if (mediums.get(position).getResponse().getRecodingJobId() != null && !mediums.get(position).getResponse().getRecodingJobId().isEmpty()) {
                    photoVH.videoInProgress.setVisibility(View.VISIBLE);
                } else {
                    photoVH.videoInProgress.setVisibility(View.GONE);
                }
                photoVH.isVideo.setVisibility(View.GONE);
            }

            // Appending "" turns a null URL into the text "null" rather than passing null to Ion.
            Ion.with(photoVH.photo).load(mediums.get(position).getResponse().getPictureUrl() + "");

        } else if (holder instanceof LoadingViewHolder) {

            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);

        }
    }

    // Get size Arrays
    @Override
    public int getItemCount() {
        return mediums == null ? 0 : mediums.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is what makes a row a loading row.
        return mediums.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setEditMode(boolean mode) {
        this.isEditMode = mode;
    }

    public boolean getEditMode() {
        return isEditMode;
    }

    public void setCopyMode(boolean mode) {
        this.isCopyMode = mode;
    }

    public boolean getCopyMode() {
        return isCopyMode;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.onLoadMoreProgressBar);
        }
    }

    public void clearTask() {
        // Unsubscribes only a request that is still active. The reference is then dropped, so a
        // second call does nothing.
        if (removeMediumSubscription != null && !removeMediumSubscription.isUnsubscribed()) {
            removeMediumSubscription.unsubscribe();
            removeMediumSubscription = null;
        }
    }

    public void removePhoto(int adapterPosition, int idMedium) {
        // The request body is the deleteMedium string resource with the medium id filled in, sent
        // as JSON.
        String query = String.format(context.getString(R.string.deleteMedium), idMedium);
        Log.d(TAG, query);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        // Work runs on the IO scheduler and results arrive on the main thread, so the list, the
        // notify calls and the Snackbars all run on the UI thread.
        removeMediumSubscription = client.destroyMedium(user.getAccessToken(), user.getClientId(), body)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));

                    // The removal needs four things: an HTTP success, a body, no GraphQL-style
                    // errors list, and a true status from destroyMedium.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getDestroyMedium().getStatus()) {
                            // The entry is found by id, not by the adapter position passed in,
                            // because the list can shift while the request is in flight. For
                            // example, if id 42 sat at index 3 and an earlier item was removed
                            // meanwhile, the loop finds it at index 2. Null placeholders are
                            // skipped.
                            int position = -1;
                            for (int i = 0; i < mediums.size(); i++) {
                                if (mediums.get(i) != null && mediums.get(i).getResponse().getId() == idMedium) {
                                    position = i;
                                    break;
                                }
                            }
                            if (position >= 0) {
                                mediums.remove(position);
                                notifyItemRemoved(position);
                                // Rebinds the cells from the removed index onward, so the ones
                                // below it pick up their new positions.
                                notifyItemRangeChanged(position, mediums.size());
                            }
                        } else {
                            Snackbar.make(mainRelativeLayout, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        // Only the first server error message is shown. A failed response without
                        // an errors list shows nothing.
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }, error -> {
                    error.printStackTrace();
                    // Only connection and timeout failures reach the user. Any other error is just
                    // printed.
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar.make(mainRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }
}
