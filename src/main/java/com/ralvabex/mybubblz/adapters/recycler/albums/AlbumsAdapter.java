/*
 * Shows a user's albums as grid cards in a RecyclerView. Null entries in the list appear as
 * spinner rows, and scrolling near the end calls an optional OnLoadMoreListener. Tapping a card
 * opens a photo fragment for that album, and a permitted long press runs a popup menu, then a
 * confirmation dialog, then a REST delete, then removes the card. The adapter keeps the caller's
 * list reference and changes it on a successful delete, so caller and adapter see one list.
 * Callers must set the load-more listener before more pages can be requested, and clearTask
 * cancels a pending delete.
 */
package com.ralvabex.mybubblz.adapters.recycler.albums;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.MainActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.albums.AlbumsFragment;
import com.ralvabex.mybubblz.fragment.albums.AlbumsPhotoFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Album;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.EndlessRecyclerViewScrollListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AlbumsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder picks a layout and holder
     * class for each.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private static final String TAG = AlbumsAdapter.class.getSimpleName();
    private Context context;
    private AlertDialog dialog;
    /**
     * The caller's list replaces this empty initial list in every constructor; a null entry marks
     * a loading row.
     */
    private ArrayList<Edge<Album>> albums = new ArrayList<>();
    private EndlessRecyclerViewScrollListener recyclerListener;
    private OnLoadMoreListener onLoadMoreListener = null;
    /**
     * Parsed from the JSON stored under "user" in the default shared preferences; it supplies the
     * access token and client id sent with a delete request.
     */
    private com.ralvabex.mybubblz.models.User user;
    private RestInterface client;
    /**
     * Holds only the most recent delete request, because each removeAlbum call overwrites it.
     */
    private Subscription removeAlbumSubscription;
    private RelativeLayout mainRelativeLayout;
    private GridLayoutManager gridLayoutManager;
    /**
     * Set only by the bubble constructor; it decides long-press rights inside BubbleActivity and
     * goes to the photo fragment as JSON.
     */
    private Bubbles bubble;
    /**
     * Set only by the friend constructor; otherwise it stays null and reaches the photo fragment
     * as the JSON text null.
     */
    private User friend;


    /**
     * Constructor for a bubble's albums; friend stays null, and the recycler view must already
     * have a GridLayoutManager or the cast fails.
     */
    public AlbumsAdapter(Context context, ArrayList<Edge<Album>> albums, RecyclerView recyclerView, FloatingActionButton addNewObject, Bubbles bubble, RelativeLayout mainRelativeLayout) {
        this.albums = albums;
        this.context = context;
        gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        this.bubble = bubble;
        // Gson returns null for a null JSON string, so user is null when no user has been stored.
        user = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(context).getString("user", null), com.ralvabex.mybubblz.models.User.class);
        client = new RestClient().getApiService();

        this.mainRelativeLayout = mainRelativeLayout;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        // The page number and item count from the scroll listener are ignored; paging is left
        // entirely to onLoadMoreListener, and nothing happens until one is set.
        recyclerListener = new EndlessRecyclerViewScrollListener(gridLayoutManager, addNewObject) {
            @Override
            public void onLoadMore(final int page, int totalItemsCount, RecyclerView view) {

                if (onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore();
                }
            }
        };

        recyclerView.addOnScrollListener(recyclerListener);

    }

    /**
     * Constructor for a friend's albums; bubble stays null, so no long-press listener is attached
     * when the context is BubbleActivity.
     */
    public AlbumsAdapter(Context context, ArrayList<Edge<Album>> albums, RecyclerView recyclerView, FloatingActionButton addNewObject, User friend, RelativeLayout mainRelativeLayout) {
        this.albums = albums;
        this.context = context;
        gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        user = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(context).getString("user", null), com.ralvabex.mybubblz.models.User.class);
        client = new RestClient().getApiService();
        this.mainRelativeLayout = mainRelativeLayout;
        this.friend = friend;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        recyclerListener = new EndlessRecyclerViewScrollListener(gridLayoutManager, addNewObject) {
            @Override
            public void onLoadMore(final int page, int totalItemsCount, RecyclerView view) {

                if (onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore();
                }
            }
        };

        recyclerView.addOnScrollListener(recyclerListener);

    }

    /**
     * Constructor used from AlbumsFragment; the floating button handed to the scroll listener
     * comes from the fragment, and both bubble and friend stay null.
     */
    public AlbumsAdapter(Context context, AlbumsFragment fragment, ArrayList<Edge<Album>> albums, RecyclerView recyclerView, RelativeLayout mainRelativeLayout) {
        this.albums = albums;
        this.context = context;
        gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        user = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(context).getString("user", null), com.ralvabex.mybubblz.models.User.class);
        client = new RestClient().getApiService();

        this.mainRelativeLayout = mainRelativeLayout;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        recyclerListener = new EndlessRecyclerViewScrollListener(gridLayoutManager, fragment.getAddNewAlbum()) {
            @Override
            public void onLoadMore(final int page, int totalItemsCount, RecyclerView view) {

                if (onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore();
                }
            }
        };

        recyclerView.addOnScrollListener(recyclerListener);

    }

    /**
     * Every constructor assigns recyclerListener, so the null check only guards against later
     * changes; this resets the scroll listener's paging state.
     */
    public void setNewNestedListener() {
        if (recyclerListener != null) {
            recyclerListener.resetState();
        }
    }

    @Override
    public int getItemViewType(int position) {

        // A null entry becomes a spinner row; any other entry becomes an album card.
        if (albums.get(position) == null) {
            return VIEW_TYPE_LOADING;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // getItemViewType only returns these two codes, so the null return is not reached.
        if(viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_album, parent, false);

            return new CategoryViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_item_layout, parent, false);
            return new LoadingViewHolder(v);
        } return null;

    }

    /**
     * Passes the album, bubble and friend to AlbumsPhotoFragment as JSON strings and swaps it into
     * content_frame. The back-stack entry lets Back return to this grid, and the cast needs the
     * context to be an Activity.
     */
    private void startPhotoList(int adapterPostion) {
        Fragment photoFragment = new AlbumsPhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("album", new Gson().toJson(albums.get(adapterPostion).getResponse()));
        bundle.putString("bubble", new Gson().toJson(bubble));
        bundle.putString("friend", new Gson().toJson(friend));
        photoFragment.setArguments(bundle);
        ((Activity)context).getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, photoFragment, "ViewPhotoListID").commit();

    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof CategoryViewHolder) {
            final CategoryViewHolder userViewHolder = (CategoryViewHolder) holder;

            // Concatenating with a string turns a null avatar URL into the text "null" instead of
            // passing null to load; any failed load falls back to default_avatar in onError.
            Picasso.with(context)
                    .load("" + albums.get(position).getResponse().getAvatarUrl())
                    .into(userViewHolder.albumAvatar, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            userViewHolder.albumAvatar.setImageResource(R.drawable.default_avatar);
                        }
                    });

            userViewHolder.albumTitle.setText(albums.get(position).getResponse().getName());
            // The count is turned into text because setText with an int would look it up as a
            // string resource id.
            userViewHolder.albumPhotoCount.setText(Integer.toString(albums.get(position).getResponse().getMediaCount()));


        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);

        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty rather than throwing.
        return albums == null ? 0 : albums.size();
    }


    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Stops the pending delete so its callback no longer changes the list or shows a Snackbar; a
     * finished or absent request is skipped.
     */
    public void clearTask() {
        if (removeAlbumSubscription != null && !removeAlbumSubscription.isUnsubscribed()) {
            removeAlbumSubscription.unsubscribe();
        }
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final ImageView albumAvatar;
        final TextView albumTitle;
        final TextView albumPhotoCount;


        CategoryViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            // In MainActivity every card gets a long press; in BubbleActivity only owners and
            // moderators do; in any other context no long-press listener is set.
            if(context instanceof MainActivity){
                itemView.setOnLongClickListener(this);
            } else if(context instanceof BubbleActivity){
                // The role comes from bubble, so inside BubbleActivity this needs the bubble
                // constructor, or bubble is null.
                if(bubble.getUserRole().equals(context.getString(R.string.user_role_bubble_owner)) || bubble.getUserRole().equals(context.getString(R.string.user_role_bubble_moderator))){
                    itemView.setOnLongClickListener(this);
                }else{
                    itemView.setOnLongClickListener(null);
                }
            }

            albumAvatar = itemView.findViewById(R.id.albumAvatar);
            albumTitle = itemView.findViewById(R.id.albumTitle);
            albumPhotoCount = itemView.findViewById(R.id.albumPhotoCount);

        }

        @Override
        public void onClick(View v) {

            startPhotoList(getAdapterPosition());
        }


        @Override
        public boolean onLongClick(View v) {

            // getAdapterPosition returns -1 while the holder has no settled position, such as just
            // after a removal; the check stops a lookup outside the list, and returning true
            // consumes the press so no click follows.
            if(getAdapterPosition() > -1 && getAdapterPosition() < albums.size()){
                showPopupMenu(v, getAdapterPosition(), albums.get(getAdapterPosition()).getResponse().getName(), albums.get(getAdapterPosition()).getResponse().getId());
            }

            return true;
        }
    }

    /**
     * The menu listener does not check which item was chosen, so any item opens the delete dialog;
     * token and client id are read from user at the moment of the click.
     */
    private void showPopupMenu(View v, int position, String name, int id) {

        PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_remove_album, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showAlertDialog(position, name, id, user.getAccessToken(), user.getClientId());
                return true;
            }
        });

        popup.show();
    }

    /**
     * The dialog is kept in a field so both button listeners can dismiss it; the album name is
     * formatted into the confirmation message.
     */
    private void showAlertDialog(int adapterPostion, String name, int id, String token, String clientId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View textEntryView = inflater.inflate(R.layout.custom_alert_dialog_delete_album, null);

        builder.setView(textEntryView);

        final TextView message = textEntryView.findViewById(R.id.alertAlbumMessage);
        final Button cancel = textEntryView.findViewById(R.id.cancelDeleteAlbum);
        final Button ok = textEntryView.findViewById(R.id.deleteAlbum);

        message.setText(String.format(context.getString(R.string.message_remove_album_message), name));

        dialog = builder.create();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request starts before the dialog closes; adapterPostion is passed on, but
                // the row to remove is found later by id.
                removeAlbum(adapterPostion, id, token, clientId);
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);

        dialog.show();

    }

    private void removeAlbum(int adapterPostion, int id, String token, String clientId) {

        // The JSON request body is built by formatting the album id into the deleteAlbum string
        // resource.
        String boby = context.getString(R.string.deleteAlbum, id);
        Log.d(TAG, boby );
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), boby);

        // The network call runs on the io scheduler and the result is handled on the main thread,
        // where the list and views may be changed.
        removeAlbumSubscription = client.destroyAlbum(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));

                    // The album is treated as deleted only when HTTP succeeded, a body exists, it
                    // has no errors, and the destroyAlbum status is true.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                        if (response.body().getData().getDestroyAlbum().getStatus()) {
                            // The list may have shifted while the request was in flight, so the
                            // row is found again by id, skipping null loading entries. For
                            // example, album 42 tapped at index 3 sits at index 2 after an earlier
                            // card is removed, and the loop returns 2.
                            int position = -1;
                            for (int i = 0; i < albums.size(); i++) {
                                if (albums.get(i) != null && albums.get(i).getResponse().getId() == id) {
                                    position = i;
                                    break;
                                }
                            }
                            if (position > -1) {
                                albums.remove(position);
                                // notifyItemRemoved animates the removal, and the range change
                                // rebinds the following rows so their holders report updated
                                // positions.
                                notifyItemRemoved(position);
                                notifyItemRangeChanged(position, albums.size());
                            }
                        } else {
                            // The server answered without errors but with a false status, so the
                            // album stays and a generic message is shown.
                            Snackbar.make(mainRelativeLayout, context.getString(R.string.remove_album_error), Snackbar.LENGTH_LONG).show();
                        }

                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {

                        // Only the first server error is shown; a failed response with no body or
                        // an empty error list shows nothing.
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, this::removeAlbumHandleResponseError);
    }

    /**
     * Receives exceptions from the delete stream: every error's stack trace is printed, but only
     * connection failures and timeouts produce a Snackbar.
     */
    private void removeAlbumHandleResponseError(Throwable throwable) {

        throwable.printStackTrace();

        if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
            Snackbar.make(mainRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
        }
    }


    /**
     * Spinner row for null entries; it is static because it needs no adapter state.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;


        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.onLoadMoreProgressBar);
        }
    }
}
