/*
 * Shows a friend list in a RecyclerView, where each non-null Edge is a friend row and each null
 * entry is a spinner row shown while more data loads. Both constructors read the current user from
 * the JSON stored under "user" in default shared preferences, create the REST service and attach a
 * scroll listener that forwards load-more events to whatever OnLoadMoreListener has been set.
 * Tapping a row opens that friend's profile or, in new-conversation mode, hands the friend to the
 * channel list and goes back. Long-pressing leads through a popup menu and a confirmation dialog
 * to a block request; on success the row is removed from the shared list, and clearTask cancels a
 * pending request.
 */
package com.ralvabex.mybubblz.adapters.recycler.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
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
import com.ralvabex.mybubblz.FriendActivity;
import com.ralvabex.mybubblz.MainActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.messages.ChannelListFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.EndlessRecyclerViewScrollListener;
import com.ralvabex.mybubblz.utils.TimeUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = FriendsAdapter.class.getSimpleName();
    /**
     * The two view type values only need to differ; getItemViewType picks between them and
     * onCreateViewHolder matches on them.
     */
    private final int VIEW_TYPE_ITEM = 6;
    private final int VIEW_TYPE_LOADING = 7;
    /**
     * Stays null until setOnLoadMoreListener is called, and the scroll callback checks for that,
     * so load-more events before then are dropped.
     */
    private OnLoadMoreListener onLoadMoreListener = null;

    private Context context;
    private User user;
    private EndlessRecyclerViewScrollListener recyclerViewScrollListener;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Replaced by the caller's list in the constructor, so rows removed after a block are also
     * gone from the caller's list.
     */
    private ArrayList<Edge<User>> friends = new ArrayList<>();
    private RelativeLayout mainRelativeLayout;
    private AlertDialog dialog;
    private RestInterface client;
    private Subscription banFriendSubscription;
    /**
     * When true, a tap starts a conversation with the friend instead of opening the friend's
     * profile.
     */
    private boolean newConversation = false;

    /**
     * The RecyclerView must already have a LinearLayoutManager, because the cast fails with any
     * other layout manager.
     */
    public FriendsAdapter(Context context, ArrayList<Edge<User>> friendsArrayList, RecyclerView recyclerView, RelativeLayout relativeLayout) {
        this.friends = friendsArrayList;
        this.context = context;
        this.linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.mainRelativeLayout = relativeLayout;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The parsed user supplies the access token and client id for block requests and the
        // username that onClick compares against.
        user = new Gson().fromJson(settings.getString("user", null), User.class);
        client = new RestClient().getApiService();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The page and item count arguments are ignored; each load-more event is only passed on to
        // onLoadMoreListener.
        this.recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager,
                null) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore();
                }
            }
        };

        recyclerView.addOnScrollListener(recyclerViewScrollListener);
    }

    /**
     * Same setup as the other constructor, plus the flag that switches tap handling into
     * new-conversation mode.
     */
    public FriendsAdapter(Context context, ArrayList<Edge<User>> friendsArrayList, RecyclerView recyclerView, RelativeLayout relativeLayout, boolean newConversation) {
        this.friends = friendsArrayList;
        this.context = context;
        this.linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.mainRelativeLayout = relativeLayout;
        this.newConversation = newConversation;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        user = new Gson().fromJson(settings.getString("user", null), User.class);
        client = new RestClient().getApiService();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        this.recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager,
                null) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore();
                }
            }
        };

        recyclerView.addOnScrollListener(recyclerViewScrollListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the two types from getItemViewType reach here; any other value returns null.
        if (viewType == VIEW_TYPE_ITEM) {
            View categoryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friends, parent, false);
            return new CategoryViewHolder(categoryView);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View loadingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item_layout, parent, false);
            return new LoadingViewHolder(loadingView);
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CategoryViewHolder) {
            final CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
            categoryViewHolder.friendsName.setText(friends.get(position).getResponse().getFirstName());
            categoryViewHolder.friendUsername.setText("@" + friends.get(position).getResponse().getUsername());

            System.out.println(friends.get(position).getResponse().getUsername() + " " + "\n " + friends.get(position).getResponse().getId());

            // An online friend shows the indicator and an empty last-online text. An offline
            // friend hides the indicator and, if lastActive converts to a non-zero time, shows a
            // minute-resolution relative span, for example "Last online 5 minutes ago".
            if (friends.get(position).getResponse().getIsOnline()) {
                categoryViewHolder.online.setVisibility(View.VISIBLE);
                categoryViewHolder.lastDateOnline.setText("");
            } else {
                long lastDate = TimeUtil.convertTimeToUnix(friends.get(categoryViewHolder.getAdapterPosition()).getResponse().getLastActive());
                if (lastDate != 0) {
                    categoryViewHolder.lastDateOnline.setText("Last online " + DateUtils.getRelativeTimeSpanString(lastDate, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
                    categoryViewHolder.lastDateOnline.setVisibility(View.VISIBLE);
                } else {
                    categoryViewHolder.lastDateOnline.setVisibility(View.INVISIBLE);
                }
                categoryViewHolder.online.setVisibility(View.INVISIBLE);
            }

            // Every branch sets an avatar. Holders are recycled, so a row without a usable URL, or
            // whose load fails, would otherwise keep the previous friend's picture.
            if (friends.get(position).getResponse().getAvatarUrl() != null && !friends.get(position).getResponse().getAvatarUrl().isEmpty()) {
                Picasso.with(context)
                        .load("" + friends.get(position).getResponse().getAvatarUrl())
                        .into(categoryViewHolder.friendsAvatar, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                                categoryViewHolder.friendsAvatar.setImageResource(R.drawable.default_avatar);
                            }
                        });
            } else {
                categoryViewHolder.friendsAvatar.setImageResource(R.drawable.default_avatar);
            }
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // Loading rows carry no data; they only spin.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * Delegates to the scroll listener's resetState.
     */
    public void setNewNestedListener() {
        if (recyclerViewScrollListener != null) {
            recyclerViewScrollListener.resetState();
        }
    }

    /**
     * Cancels a pending block request so its callbacks no longer run. Once the field is null,
     * further calls do nothing.
     */
    public void clearTask() {
        if (banFriendSubscription != null && !banFriendSubscription.isUnsubscribed()) {
            banFriendSubscription.unsubscribe();
            banFriendSubscription = null;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return friends == null ? 0 : friends.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null element marks a loading row. For example, the list [A, B, null] shows two friend
        // rows followed by a spinner.
        return friends.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * The friend travels as JSON under the "user" extra. The context must be an Activity, because
     * the result request uses request code 10.
     */
    private void startFriendActivity(User user) {
        Intent intent = new Intent(context, FriendActivity.class);
        intent.putExtra("user", new Gson().toJson(user));
        ((Activity) context).startActivityForResult(intent, 10);
    }

    /**
     * Any menu item opens the block confirmation; the clicked item is not checked. Position, name
     * and id are fixed at long-press time.
     */
    private void showPopupMenu(View view, int position, String name, int id) {
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_ban_friend, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Token and client id come from the stored user that the constructor parsed.
                showAlertDialog(position, name, id, user.getAccessToken(), user.getClientId());
                return true;
            }
        });
        popup.show();
    }

    private void showAlertDialog(final int adapterPostion, final String name, final int id, final String token, final String clientID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.custom_alert_dialog_bann_user, null);
        builder.setView(dialogView);

        TextView message = (TextView) dialogView.findViewById(R.id.alertBanFriendMessage);
        Button cancelButton = (Button) dialogView.findViewById(R.id.cancelBanFriend);
        Button banButton = (Button) dialogView.findViewById(R.id.banFriend);

        message.setText(String.format(context.getString(R.string.message_block_user), name));

        // The field always holds the latest dialog, and both button handlers dismiss it through
        // this field.
        dialog = builder.create();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        banButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is only started here; its result arrives later through the
                // subscription.
                blockFriendship(adapterPostion, id, token, clientID);
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
        dialog.show();
    }

    private void blockFriendship(final int adapterPosition, final int id, String token, String client_id) {
        // The request body is the blockFriendship string resource formatted with the friend id and
        // sent as JSON.
        String content = String.format(context.getString(R.string.blockFriendship), id);
        Log.d(TAG, content);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), content);
        // The network call runs on the IO scheduler and results arrive on the main thread, so list
        // changes and notifications happen on the UI thread. A new call overwrites this field, so
        // clearTask can only cancel the most recent request.
        banFriendSubscription = client.blockFriendship(token, client_id, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    // The call counts as a success only for a successful HTTP status with a body
                    // and no errors list. The row is then removed only if the server also reports
                    // a true status; a false status shows a snackbar instead.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getBlockFriendship().getStatus()) {
                            friends.remove(adapterPosition);
                            notifyItemRemoved(adapterPosition);
                            // Rebinds the rows from the removed index onward so they reflect their
                            // shifted positions.
                            notifyItemRangeChanged(adapterPosition, friends.size());
                        } else {
                            Snackbar.make(mainRelativeLayout, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_LONG).show();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }

                }, error -> {
                    error.printStackTrace();
                    // Only connection failures and timeouts reach the user. Any other error is
                    // just printed.
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar.make(mainRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * An inner class because its handlers read the adapter's friends, user and newConversation.
     * Each holder registers itself as both the click and the long-click listener of its row.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView friendsName;
        final TextView friendUsername;
        final CircleImageView friendsAvatar;
        final TextView lastDateOnline;
        final ImageView online;

        CategoryViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            friendsName = (TextView) itemView.findViewById(R.id.friendsFirstName);
            friendUsername = (TextView) itemView.findViewById(R.id.friendUsername);
            lastDateOnline = (TextView) itemView.findViewById(R.id.lastDateOnline);
            friendsAvatar = (CircleImageView) itemView.findViewById(R.id.friendsAvatar);
            online = (ImageView) itemView.findViewById(R.id.isUserOnline);
        }

        @Override
        public void onClick(View v) {
            // In normal mode, a tap on another user's row opens FriendActivity, while a tap on a
            // row with the stored user's username, or on an empty list, starts MainActivity. In
            // new-conversation mode, the friend goes to the fragment tagged "MessageID" if it
            // exists, and the activity then goes back either way.
            if (!newConversation) {
                if (friends.size() > 0 && !user.getUsername().equals(friends.get(getAdapterPosition()).getResponse().getUsername())) {

                    startFriendActivity(friends.get(getAdapterPosition()).getResponse());
                } else {
                    Intent goHome = new Intent(context, MainActivity.class);
                    context.startActivity(goHome);
                }
            } else {
                ChannelListFragment channelListFragment = (ChannelListFragment) ((Activity) context).getFragmentManager().findFragmentByTag("MessageID");
                if (channelListFragment != null) {
                    channelListFragment.createdNewConversation(friends.get(getAdapterPosition()).getResponse());
                }
                ((Activity) context).onBackPressed();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            showPopupMenu(v, getAdapterPosition(), friends.get(getAdapterPosition()).getResponse().getFirstName(), friends.get(getAdapterPosition()).getResponse().getId());
            return true;
        }
    }

    /**
     * Static because it holds only a progress bar and needs no adapter state.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.onLoadMoreProgressBar);
        }
    }
}
