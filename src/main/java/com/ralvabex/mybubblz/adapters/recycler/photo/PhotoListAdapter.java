/*
 * Feeds a RecyclerView with media edges, showing a spinner row for each null list entry and a
 * photo row for every other entry. The constructor reads the stored user from the default shared
 * preferences and builds the REST client. It also attaches an endless-scroll listener that
 * forwards to whatever load-more listener is set later. Each bound medium that has a recoding job
 * id gets its own Timer, which polls the upload-progress endpoint every two seconds on the main
 * thread. A finished, failed or cancelled state stops that timer; a finished state also replaces
 * the row's medium and passes it to whichever messages fragment is present. clearTask cancels the
 * pending request and every polling timer.
 */
package com.ralvabex.mybubblz.adapters.recycler.photo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.holders.photo.PhotoViewHolder;
import com.ralvabex.mybubblz.fragment.messages.GroupMessagesFragment;
import com.ralvabex.mybubblz.fragment.messages.MessagesFragment;
import com.ralvabex.mybubblz.fragment.photo.PhotoListFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.EndlessRecyclerViewScrollListener;

import im.ene.toro.BaseAdapter;
import im.ene.toro.ToroAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PhotoListAdapter extends BaseAdapter<ToroAdapter.ViewHolder> {

    private static final String TAG = PhotoListAdapter.class.getSimpleName();
    /**
     * getItemViewType returns this for any non-null list entry; onCreateViewHolder then inflates a
     * photo row.
     */
    private final int VIEW_TYPE_ITEM = 0;
    /**
     * getItemViewType returns this for a null list entry; onCreateViewHolder then inflates the
     * spinner row.
     */
    private final int VIEW_TYPE_LOADING = 1;
    // you will be using this to let the activity (or Fragment) know that we want to load more items and that is initiated when a user scrolls to bottom of list
    private OnLoadMoreListener onLoadMoreListener = null;
    /**
     * Backing list; the constructor replaces it with the caller's list reference, and null entries
     * in it stand for loading rows.
     */
    private ArrayList<Edge<Medium>> photo = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager;
    private Context context;
    private RestInterface client;
    private User user;
    /**
     * Starts as the constructor argument and is then overwritten with the most recently bound
     * position; it is the first argument passed to updateMediaItem.
     */
    private int globalPosition;
    private EndlessRecyclerViewScrollListener recyclerListener;
    /**
     * Only the latest progress request is kept here, because each poll replaces it.
     */
    private Subscription getUploadProgressSubscription;
    private int currentRatingPosition;
    private PhotoListFragment fragment;
    private RelativeLayout mainRelativeLayout;
    /**
     * Holds the most recently created polling timer, which clearTask cancels together with the
     * timers in the map.
     */
    private Timer timerForProgress;
    /**
     * Keeps one polling timer per photo holder, so rebinding a recycled holder can cancel its old
     * timer before it may start a new one.
     */
    private HashMap<ToroAdapter.ViewHolder, Timer> progressTimers = new HashMap<>();
    private long playingPosition;

    public PhotoListAdapter(Context context, ArrayList<Edge<Medium>> photo, RecyclerView recyclerView, RelativeLayout mainRelativeLayout, PhotoListFragment fragment, int globalPosition) {
        this.photo = photo;
        this.fragment = fragment;
        this.context = context;
        // The cast needs the RecyclerView to already have a LinearLayoutManager; any other layout
        // manager type throws ClassCastException here.
        this.linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.mainRelativeLayout = mainRelativeLayout;
        this.globalPosition = globalPosition;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // getString gives null when no user is stored, and Gson then returns a null user; a later
        // poll would throw on getAccessToken, which the runnable's try block catches.
        user = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);
        client = new RestClient().getApiService();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The scroll listener calls this and it only forwards the call, so nothing loads until
        // setOnLoadMoreListener has supplied a listener.
        recyclerListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, null, fragment) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore();
                }
            }
        };
        recyclerView.addOnScrollListener(recyclerListener);
    }

    public void setNewNestedListener() {
        // Calls resetState so the scroll listener's paging state starts over.
        if (recyclerListener != null)
            recyclerListener.resetState();
    }

    public void setPlayingPosition(long playingPosition) {
        this.playingPosition = playingPosition;
    }

    @Override
    public ToroAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        ToroAdapter.ViewHolder viewHolder;
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_photo, parent, false);
            viewHolder = new PhotoViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_item_layout, parent, false);
            viewHolder = new LoadingViewHolder(view);
        } else {
            viewHolder = null;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ToroAdapter.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // Records the last bound position, which getCurrentPosition returns and updateMediaItem
        // receives.
        globalPosition = position;
        if (holder instanceof PhotoViewHolder) {
            PhotoViewHolder userViewHolder = (PhotoViewHolder) holder;
            // A recycled holder may still have a timer from its previous item; removing and
            // cancelling it keeps at most one poll running per holder.
            Timer previousTimer = progressTimers.remove(userViewHolder);
            if (previousTimer != null) {
                previousTimer.cancel();
            }
            // Polling starts only when the medium has a recoding job id; an item without one just
            // ends up with its old timer cancelled.
            if (photo.get(userViewHolder.getAdapterPosition()).getResponse().getRecodingJobId() != null) {
                final Timer timer = new Timer();
                timerForProgress = timer;
                progressTimers.put(userViewHolder, timer);
                // The Handler is created on the binding thread; the TimerTask runs on the timer's
                // own thread and posts each request setup back to the binding thread.
                final Handler handler = new Handler();
                final PhotoViewHolder photoViewHolder = userViewHolder;
                // Poll the upload progress every 2 seconds on the main thread
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    // The adapter position is read on every tick, and the timer is
                                    // passed along so the response handler can cancel it.
                                    getVideoUploadingProgress(user.getAccessToken(), user.getClientId(), photoViewHolder.getAdapterPosition(), photoViewHolder.loadProgressBar, photo.get(photoViewHolder.getAdapterPosition()).getResponse(),timer);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                };
                // A delay of 0 fires the first poll at once, then one every 2000 ms until the
                // timer is cancelled.
                timer.schedule(timerTask, 0, 2000);
            }
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

    }

    @Override
    public Medium getItem(int i) {
        return photo.get(i).getResponse();
    }

    @Override
    public long getItemId(int i) {
        return photo.get(i).getResponse().getId();
    }

    @Override
    public int getItemCount() {
        return photo == null ? 0 : photo.size();
    }

    @Override
    public int getItemViewType(int position) {
        return photo.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void clearTask() {
        // Unsubscribes the in-flight progress request, then cancels every polling timer; clearing
        // the map drops the holder references.
        if (getUploadProgressSubscription != null && !getUploadProgressSubscription.isUnsubscribed()) {
            getUploadProgressSubscription.unsubscribe();
        }
        if(timerForProgress != null)
            timerForProgress.cancel();
        for (Timer timer : progressTimers.values())
            timer.cancel();
        progressTimers.clear();
    }

    public int getCurrentPosition() {
        return globalPosition;
    }

    private void getVideoUploadingProgress(String accessToken, String client_id, int position, ProgressBar progressBar, Medium mediaData, Timer timer) {
        // Builds the JSON body from the videoUploadingProgress string resource, filling in the
        // recoding job id and then the medium id in that order.
        String json = String.format(context.getResources().getString(R.string.videoUploadingProgress),mediaData.getRecodingJobId(),mediaData.getId() );
        //  Wrap the JSON string in a request body
        RequestBody jsonBodyData = RequestBody.create(MediaType.parse("application/json"), json);
        // The call runs on the io scheduler and its result arrives on the main thread, so the
        // views and the list can be changed directly.
        getUploadProgressSubscription = client.videoUploadingProgress(accessToken, client_id, jsonBodyData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            // A response counts as a success only with an HTTP success code, a
                            // non-null body and a null errors list.
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                Log.d("TAG", new Gson().toJson(response.body()));
                                String state = response.body().getData().getUploadVideoProgress().getState();
                                // Any of these three states hides the bar and stops this item's
                                // timer; any other state leaves the timer polling.
                                if (state.equals(context.getString(R.string.video_progress_state_finished)) ||
                                        state.equals(context.getString(R.string.video_progress_state_failed)) ||
                                        state.equals(context.getString(R.string.video_progress_state_cancelled))
                                       ) {
                                    progressBar.setVisibility(View.GONE);
                                    if(timer != null)
                                        timer.cancel();
                                    if (state.equals(context.getString(R.string.video_progress_state_finished))) {
                                        // On finished, the returned medium replaces the entry at
                                        // the position captured when this poll was posted, and
                                        // that row is rebound.
                                        photo.get(position).setResponse(response.body().getData().getUploadVideoProgress().getMedium());
                                        // Rebinding cancels this holder's timer entry and starts a
                                        // new one only if the new medium still has a recoding job
                                        // id.
                                        notifyItemChanged(position);
                                        // The new medium is also passed to the messages fragment
                                        // found by tag, or to the group one if that is absent; the
                                        // cast requires the context to be an Activity.
                                        MessagesFragment messagesFragment = (MessagesFragment) ((Activity) context).getFragmentManager().findFragmentByTag("MessageHistoryID");
                                        GroupMessagesFragment groupMessagesFragment = (GroupMessagesFragment) ((Activity) context).getFragmentManager().findFragmentByTag("GroupMessageHistoryID");
                                        if (messagesFragment != null) {
                                            messagesFragment.updateMediaItem(globalPosition, position, response.body().getData().getUploadVideoProgress().getMedium());
                                        } else if (groupMessagesFragment != null) {
                                            groupMessagesFragment.updateMediaItem(globalPosition, position, response.body().getData().getUploadVideoProgress().getMedium());
                                        }
                                    }
                                }
                            } else {
                                // When the body has errors, only the first error message is
                                // printed.
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0)
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                            }
                        }
                        ,
                        throwable -> throwable.printStackTrace()
                );
    }

    /**
     * Spinner row for null list entries; its attach, detach and bind callbacks do nothing because
     * the row has no content to bind.
     */
    private static class LoadingViewHolder extends ToroAdapter.ViewHolder {
        final ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.onLoadMoreProgressBar);
        }

        @Override
        public void onAttachedToWindow() {

        }

        @Override
        public void onDetachedFromWindow() {

        }

        @Override
        public void bind(RecyclerView.Adapter adapter, Object o) {

        }
    }
}
