/*
 * Adapts a list of message edges to a RecyclerView, in which a null entry becomes a
 * progress-spinner row and any other entry becomes a message row. Binding a message row that is
 * unread and written by someone else sends a read request for a private or group channel. A
 * successful read flags the message locally, lowers the channel's missed count and pushes that
 * count to the channel list fragment. Tapping a message opens a delete menu whose request, on
 * success, removes the row. Scrolling forwards load-more events to a listener set by the host, and
 * clearTask cancels pending network subscriptions.
 */
package com.ralvabex.mybubblz.adapters.recycler.messages;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.FriendActivity;
import com.ralvabex.mybubblz.MainActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.holders.message.MessageViewHolder;
import com.ralvabex.mybubblz.fragment.messages.ChannelListFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Channel;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.Message;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.EndlessRecyclerViewScrollListener;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Timer;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * One of two constructors picks the mode: a Channel enables read receipts and deletion, while a
 * Bubbles object enables the owner or moderator tap menu on other people's messages.
 */
public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Message type strings exposed for other classes; nothing in this adapter reads them.
     */
    public static final String MESSAGE_TYPE_TEXT = "text";
    public static final String MESSAGE_TYPE_SYSTEM = "system";
    private static final String TAG = MessagesAdapter.class.getSimpleName();
    private ArrayList<Edge<Message>> messages = new ArrayList<>();
    private ArrayList<Timer> timers = new ArrayList<>();
    private Context context;
    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder; only these two
     * values are ever produced.
     */
    private final int VIEW_TYPE_ITEM_MESSAGE = 1;
    private final int VIEW_TYPE_LOADING = 7;
    private User user;
    /**
     * Each field holds only the most recent call of its kind, because starting a new request
     * overwrites it; clearTask can cancel only those.
     */
    private Subscription readWheelChat, destroyWheelMessageSubscription, destroyMessageSubscription, getUploadProgressSubscription;
    /**
     * Set only by the bubbles constructor; its user role decides whether other people's messages
     * get the popup menu.
     */
    private Bubbles bubbles;
    private RestInterface client;
    private EndlessRecyclerViewScrollListener recyclerViewScrollListener;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Last message holder created by onCreateViewHolder; stopVideos and destroyVideos act on this
     * single holder only, not on every visible row.
     */
    private MessageViewHolder holderMessage;
    private Fragment fragment;

    /**
     * Index of this channel's row in the channel list, passed to ChannelListFragment.setUpdateItem
     * so that row can show the new missed count.
     */
    private int updatePosition;
    private OnLoadMoreListener onLoadMoreListener = null;
    /**
     * Null when the bubbles constructor is used, and then no read request is sent and the delete
     * menu sends nothing.
     */
    private Channel updateChannel;
    private RelativeLayout mainRelative;
    /**
     * Only passed to each new MessageViewHolder; the bubbles constructor leaves it false.
     */
    private boolean isGroupChat;

    public MessagesAdapter(Fragment fragment, Context context, ArrayList<Edge<Message>> messageArrayList,
                           RecyclerView recyclerView, int updatePosition, Channel channel, RelativeLayout mainRelative, boolean isGroupChat) {
        this.fragment = fragment;
        this.updateChannel = channel;
        // updateChannel is assigned before initAdapter so the debug log inside it prints the
        // channel rather than null.
        initAdapter(context, messageArrayList, recyclerView, updatePosition, mainRelative);
        // Assigning after initAdapter is harmless because isGroupChat is first read in
        // onCreateViewHolder, which runs after construction.
        this.isGroupChat = isGroupChat;

    }

    public MessagesAdapter(Fragment fragment, Context context, ArrayList<Edge<Message>> messages, RecyclerView recyclerView,
                           int updatePosition, Bubbles bubbles, RelativeLayout mainRelative) {
        this.fragment = fragment;
        this.bubbles = bubbles;
        initAdapter(context, messages, recyclerView, updatePosition, mainRelative);
    }

    /**
     * Shared setup for both constructors; it keeps the caller's list itself, so the caller's later
     * changes to that list are what this adapter shows.
     */
    private void initAdapter(Context context, ArrayList<Edge<Message>> messages, RecyclerView recyclerView,
                             int updatePosition, RelativeLayout mainRelative) {
        this.messages = messages;
        this.context = context;
        // The RecyclerView must already have a LinearLayoutManager; any other manager makes this
        // cast throw.
        this.linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.updatePosition = updatePosition;
        this.mainRelative = mainRelative;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Loads the signed-in user from the JSON saved under "user" in default preferences; its
        // access token and client id go with every request sent here.
        user = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);
        client = new RestClient().getApiService();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The scroll listener ignores the page and count it reports and only forwards the event,
        // so the host decides what to fetch and when to insert the null loading entry.
        recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, null) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore();
                }
            }
        };
        // Registered on the RecyclerView for as long as that view lives; this adapter never
        // removes it.
        recyclerView.addOnScrollListener(recyclerViewScrollListener);
        Log.d(TAG, new Gson().toJson(updateChannel));
    }

    /**
     * Delegates to the scroll listener's resetState; the null check only guards the field, which
     * initAdapter always sets during construction.
     */
    public void setNewNestedListener() {
        if (recyclerViewScrollListener != null) {
            recyclerViewScrollListener.resetState();
        }
    }

    /**
     * Builds a message holder for type 1 and a loading holder for type 7.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM_MESSAGE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message, parent, false);
            // The assignment also remembers this holder for the video stop and destroy calls.
            return holderMessage = new MessageViewHolder(view, context, fragment, isGroupChat);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_item_layout, parent, false);
            return new LoadingViewHolder(view);
        }
        // Unreachable in practice, since getItemViewType returns only the two handled types.
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MessageViewHolder) {

            final MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
            // The holder receives the list position along with the message it shows.
            messageViewHolder.bindViews(messages.get(position).getResponse(), position);

            // Only messages by other people get an avatar click that opens the author's profile.
            if (!messages.get(messageViewHolder.getAdapterPosition()).getResponse().getIamAuthor()) {
                messageViewHolder.friendAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read again at click time, so rows removed earlier do not
                        // make the click open the wrong author.
                        startFriendActivity(messages.get(messageViewHolder.getAdapterPosition()).getResponse().getAuthor());
                    }
                });
            }

            // A private-chat read is sent only for an unread incoming message and only when the
            // adapter is hosted by MainActivity. For example, a private channel with an unread
            // friend message at position 4 calls readMessage(id, token, clientId, 4).
            if (updateChannel != null
                    && messages.get(position).getResponse() != null
                    && messages.get(position).getResponse().getReadAt() == null
                    && !messages.get(position).getResponse().getIamAuthor()
                    && context instanceof MainActivity
                    && updateChannel.getChatType() != null && updateChannel.getChatType().equals("private")) {
                // After a successful read, readAt becomes non-null, so rebinding the same row does
                // not send the request again.
                readMessage(messages.get(position).getResponse().getId(), user.getAccessToken(), user.getClientId(), position);
            } else if (updateChannel != null && messages.get(position).getResponse().getReadAt() == null
                    && !messages.get(position).getResponse().getIamAuthor()
                    && updateChannel.getChatType() != null && updateChannel.getChatType().equals("group")) {
                // Group reads use the same unread and not-mine checks but do not require
                // MainActivity as host.
                readGroupMessage(messages.get(position).getResponse().getId(), user.getAccessToken(), user.getClientId(), position);
            }
            // Own messages the recipient has not read yet get the disabled-button color. The else
            // branch resets recycled holders that previously showed that color.
            if (messages.get(position).getResponse().getIamAuthor() &&
                    messages.get(position).getResponse().getReadAt() == null)
                messageViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorButtonDisable));
            else
                messageViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));

            // With a bubbles adapter, only an owner or moderator role, compared with string
            // resources, makes other people's messages tappable for the menu.
            if (bubbles != null && bubbles.getUserRole() != null && !bubbles.getUserRole().isEmpty())
                if (bubbles.getUserRole().equals(context.getString(R.string.user_role_bubble_owner)) ||
                        bubbles.getUserRole().equals(context.getString(R.string.user_role_bubble_moderator)))
                    messageViewHolder.relativeFriendMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Position and message id are taken at tap time and then stay fixed
                            // inside the opened menu.
                            showPopupMenu(v, messageViewHolder.getAdapterPosition(), messages.get(messageViewHolder.getAdapterPosition()).getResponse().getId());
                        }
                    });

            // The current user's own message container always opens the delete menu.
            messageViewHolder.relativeUserMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v, messageViewHolder.getAdapterPosition(), messages.get(messageViewHolder.getAdapterPosition()).getResponse().getId());
                }
            });

        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * Cancels every pending request this adapter still references, so callbacks that would edit
     * the list, the channel count or show a Snackbar do not run afterwards.
     */
    public void clearTask() {
        if (readWheelChat != null && !readWheelChat.isUnsubscribed()) {
            readWheelChat.unsubscribe();
            readWheelChat = null;
        }
        if (destroyWheelMessageSubscription != null && !destroyWheelMessageSubscription.isUnsubscribed()) {
            destroyWheelMessageSubscription.unsubscribe();
            destroyWheelMessageSubscription = null;
        }

        if (destroyMessageSubscription != null && !destroyMessageSubscription.isUnsubscribed()) {
            destroyMessageSubscription.unsubscribe();
            destroyMessageSubscription = null;
        }
        if (getUploadProgressSubscription != null && !getUploadProgressSubscription.isUnsubscribed()) {
            getUploadProgressSubscription.unsubscribe();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound until a list exists.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry in the list is the marker for the loading-spinner row.
        return messages.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM_MESSAGE;
    }

    public void stopVideos() {
        if (holderMessage != null) {
            holderMessage.stopYoutubePlayers();
        }
    }

    public void destroyVideos() {
        if (holderMessage != null) {
            holderMessage.destroyYoutubePlayers();
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Any menu item sends the delete matching the channel type, private or group; without a
     * channel, the click is consumed and nothing is sent.
     */
    private void showPopupMenu(View v, final int position, final int id) {
        PopupMenu popup = new PopupMenu(context, v);
        final MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_message, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The literal comes first in equals, so a null chat type simply fails the check
                // instead of throwing.
                if (updateChannel != null && "private".equals(updateChannel.getChatType()))
                    destroyWheelMessage(position, id, user.getAccessToken(), user.getClientId());
                else if (updateChannel != null && "group".equals(updateChannel.getChatType())) {
                    destroyGroupMessage(position, id, user.getAccessToken(), user.getClientId());
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Passes the author as JSON under the "user" extra; context must be an Activity for the cast,
     * and 10 is the request code the result comes back with.
     */
    private void startFriendActivity(User user) {
        Intent intent = new Intent(context, FriendActivity.class);
        String json = new Gson().toJson(user);
        intent.putExtra("user", json);
        ((Activity) context).startActivityForResult(intent, 10);
    }

    /**
     * Holder for the null-entry row, which shows only an indeterminate progress bar.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.onLoadMoreProgressBar);
        }
    }

    private void readMessage(final int messageId, String accessToken, String clientId, final int position) {
        // Fills the message id into the read request template stored as a string resource, and the
        // result is sent as the JSON body.
        String data = String.format(context.getString(R.string.readWheelChatMessage), messageId);
        Log.d(TAG, data);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), data);
        // Network work runs on the IO scheduler and the callbacks run on the main thread, so they
        // can change the list and views directly.
        readWheelChat = client.readWheelChatMessage(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(readWheelChatMessageResponseResponse -> {
                            System.out.println(readWheelChatMessageResponseResponse.message() + "\n" +
                                    readWheelChatMessageResponseResponse.raw() + "\n"
                                    + readWheelChatMessageResponseResponse.headers() + "\n");
                            Log.d(TAG, new Gson().toJson(readWheelChatMessageResponseResponse.body()));
                            // A response counts as successful only with an HTTP success, a body,
                            // and no errors in that body. Otherwise, the first error message, if
                            // any, is only printed.
                            if (readWheelChatMessageResponseResponse.isSuccessful() &&
                                    readWheelChatMessageResponseResponse.body() != null &&
                                    readWheelChatMessageResponseResponse.body().getErrors() == null) {
                                // Any non-null readAt marks the message read for the checks in
                                // onBindViewHolder; the real timestamp is not known here.
                                messages.get(position).getResponse().setReadAt("");
                                if (updateChannel != null) {
                                    // The count is lowered only while positive, so it never goes
                                    // below zero. For example, 3 missed becomes 2, and 2 is sent
                                    // to the list row at updatePosition.
                                    if (updateChannel.getMissedMessage() > 0)
                                        updateChannel.setMissedMessage(updateChannel.getMissedMessage() - 1);
                                    // The channel list is looked up by the tag "MessageID" and may
                                    // be absent, in which case only the local channel object
                                    // changes.
                                    ChannelListFragment fragment = ((ChannelListFragment)
                                            ((Activity) context).getFragmentManager()
                                                    .findFragmentByTag("MessageID"));
                                    if (fragment != null)
                                        fragment.setUpdateItem(updatePosition, updateChannel.getMissedMessage());
                                }
                            } else if (readWheelChatMessageResponseResponse.body() != null &&
                                    readWheelChatMessageResponseResponse.body().getErrors() != null
                                    && readWheelChatMessageResponseResponse.body().getErrors().size() > 0)
                                System.out.println(readWheelChatMessageResponseResponse.body().getErrors()
                                        .get(0).getMessage());
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            // Only connection and timeout failures tell the user through a
                            // Snackbar on mainRelative; other errors are only printed.
                            if (throwable instanceof ConnectException ||
                                    throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainRelative, context.getResources().getString(R.string.error_send_message),
                                        Snackbar.LENGTH_SHORT).show();
                            }
                        });
    }

    /**
     * Group variant of readMessage, using a separate template and endpoint but the same read-flag
     * and missed-count updates.
     */
    private void readGroupMessage(final int messageId, String accessToken, String clientId, final int position) {
        String data = String.format(context.getString(R.string.readWheelChatGroupMessage), messageId);
        Log.d(TAG, data);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), data);
        readWheelChat = client.readGroupWheelChatMessage(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(readWheelChatMessageResponseResponse -> {
                            System.out.println(readWheelChatMessageResponseResponse.message() + "\n" +
                                    readWheelChatMessageResponseResponse.raw() + "\n"
                                    + readWheelChatMessageResponseResponse.headers() + "\n");
                            Log.d(TAG, new Gson().toJson(readWheelChatMessageResponseResponse.body()));
                            if (readWheelChatMessageResponseResponse.isSuccessful() &&
                                    readWheelChatMessageResponseResponse.body() != null &&
                                    readWheelChatMessageResponseResponse.body().getErrors() == null) {
                                messages.get(position).getResponse().setReadAt("");
                                if (updateChannel != null) {
                                    // The else branch keeps the count at zero, so a non-positive
                                    // value becomes 0 before being sent to the list.
                                    if (updateChannel.getMissedMessage() > 0)
                                        updateChannel.setMissedMessage(updateChannel.getMissedMessage() - 1);
                                    else
                                        updateChannel.setMissedMessage(0);
                                    ChannelListFragment fragment = ((ChannelListFragment)
                                            ((Activity) context).getFragmentManager()
                                                    .findFragmentByTag("MessageID"));
                                    if (fragment != null)
                                        fragment.setUpdateItem(updatePosition, updateChannel.getMissedMessage());
                                }
                            } else if (readWheelChatMessageResponseResponse.body() != null &&
                                    readWheelChatMessageResponseResponse.body().getErrors() != null
                                    && readWheelChatMessageResponseResponse.body().getErrors().size() > 0)
                                System.out.println(readWheelChatMessageResponseResponse.body().getErrors()
                                        .get(0).getMessage());
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            if (throwable instanceof ConnectException ||
                                    throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainRelative, context.getResources().getString(R.string.error_send_message),
                                        Snackbar.LENGTH_SHORT).show();
                            }
                        });
    }

    /**
     * Sends the delete request for a private-chat message. The position captured when the menu
     * opened is the row removed on success.
     */
    private void destroyWheelMessage(final int position, int messageId,
                                     String accessToken, String clientId) {
        String data = String.format(context.getString(R.string.destroyWheelChatMessage), messageId);
        Log.d(TAG, data);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), data);
        destroyWheelMessageSubscription = client.destroyWheelChatMessage(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(destroyWheelChatMessageResponse -> {
                            System.out.println(destroyWheelChatMessageResponse.message() + "\n" +
                                    destroyWheelChatMessageResponse.raw() + "\n"
                                    + destroyWheelChatMessageResponse.headers() + "\n");
                            Log.d(TAG, new Gson().toJson(destroyWheelChatMessageResponse.body()));
                            if (destroyWheelChatMessageResponse.isSuccessful() &&
                                    destroyWheelChatMessageResponse.body() != null &&
                                    destroyWheelChatMessageResponse.body().getErrors() == null) {
                                // A successful response can still report a false status; in that
                                // case the row stays and a Snackbar shows the hide_activity_error
                                // text.
                                if (destroyWheelChatMessageResponse.body()
                                        .getData().getDestroyWheelChatMessage().getStatus()) {
                                    // The list is changed before notifying, so the RecyclerView
                                    // sees the new size. notifyItemRangeChanged rebinds the
                                    // following rows so their stored positions shift down by one.
                                    // For example, removing index 2 of 5 leaves 4 rows, and rows 2
                                    // to 3 are rebound.
                                    messages.remove(position);
                                    notifyItemRemoved(position);
                                    notifyItemRangeChanged(position, messages.size());
                                } else
                                    Snackbar.make(mainRelative, context.getString(R.string.hide_activity_error),
                                            Snackbar.LENGTH_SHORT).show();
                            } else if (destroyWheelChatMessageResponse.body() != null &&
                                    destroyWheelChatMessageResponse.body().getErrors() != null
                                    && destroyWheelChatMessageResponse.body().getErrors().size() > 0) {
                                System.out.println(destroyWheelChatMessageResponse.body().getErrors()
                                        .get(0).getMessage());
                                // Server-side errors are shown to the user with the first error's
                                // text as well as printed.
                                Snackbar.make(mainRelative, destroyWheelChatMessageResponse.body().getErrors()
                                        .get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                            }
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            if (throwable instanceof ConnectException ||
                                    throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainRelative, context.getResources().getString(R.string.error_send_message),
                                        Snackbar.LENGTH_SHORT).show();
                            }
                        });
    }

    /**
     * Group counterpart of destroyWheelMessage; it stores its subscription in the same field, so a
     * newer delete of either kind replaces the older reference.
     */
    private void destroyGroupMessage(final int position, int messageId,
                                     String accessToken, String clientId) {
        String data = String.format(context.getString(R.string.destroyGroupWheelChatMessage), messageId);
        Log.d(TAG, data);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), data);
        destroyWheelMessageSubscription = client.destroyGroupWheelChatMessage(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(destroyWheelChatMessageResponse -> {
                            System.out.println(destroyWheelChatMessageResponse.message() + "\n" +
                                    destroyWheelChatMessageResponse.raw() + "\n"
                                    + destroyWheelChatMessageResponse.headers() + "\n");
                            Log.d(TAG, new Gson().toJson(destroyWheelChatMessageResponse.body()));
                            if (destroyWheelChatMessageResponse.isSuccessful() &&
                                    destroyWheelChatMessageResponse.body() != null &&
                                    destroyWheelChatMessageResponse.body().getErrors() == null) {
                                // The status for a group delete sits under its own response field
                                // but is handled like the private case.
                                if (destroyWheelChatMessageResponse.body()
                                        .getData().getDestroyWheelChatGroupMessage().getStatus()) {
                                    messages.remove(position);
                                    notifyItemRemoved(position);
                                    notifyItemRangeChanged(position, messages.size());
                                } else
                                    Snackbar.make(mainRelative, context.getString(R.string.hide_activity_error),
                                            Snackbar.LENGTH_SHORT).show();
                            } else if (destroyWheelChatMessageResponse.body() != null &&
                                    destroyWheelChatMessageResponse.body().getErrors() != null
                                    && destroyWheelChatMessageResponse.body().getErrors().size() > 0) {
                                System.out.println(destroyWheelChatMessageResponse.body().getErrors()
                                        .get(0).getMessage());
                                Snackbar.make(mainRelative, destroyWheelChatMessageResponse.body().getErrors()
                                        .get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                            }
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            if (throwable instanceof ConnectException ||
                                    throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainRelative, context.getResources().getString(R.string.error_send_message),
                                        Snackbar.LENGTH_SHORT).show();
                            }
                        });
    }


    /**
     * Asks the server for the state of a video recoding job, identified by the medium's recoding
     * job id and id, and reacts once that state is final.
     */
    private void getVideoUploadingProgress(String accessToken, String clientId,
                                           int mediumPosition, ProgressBar progressBar, Medium medium, Timer messageTimer) {
        String data = String.format(context.getResources().getString(R.string.videoUploadingProgress),
                medium.getRecodingJobId(), medium.getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), data);
        // Shares one subscription field, so only the latest progress poll is cancellable through
        // clearTask.
        getUploadProgressSubscription = client.videoUploadingProgress(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(videoUploadingProgressResponse -> {
                            System.out.println(videoUploadingProgressResponse.message() + "\n" +
                                    videoUploadingProgressResponse.raw() + "\n"
                                    + videoUploadingProgressResponse.headers() + "\n");
                            if (videoUploadingProgressResponse.isSuccessful() && videoUploadingProgressResponse.body() != null &&
                                    videoUploadingProgressResponse.body().getErrors() == null) {
                                Log.d("TAG", new Gson().toJson(videoUploadingProgressResponse.body()));
                                // The state is matched against string resources; any state other
                                // than finished, failed or cancelled leaves the progress bar
                                // visible and the timer running.
                                String state = videoUploadingProgressResponse.body().getData().getUploadVideoProgress().getState();
                                if (state.equals(context.getString(R.string.video_progress_state_finished)) ||
                                        state.equals(context.getString(R.string.video_progress_state_failed)) ||
                                        state.equals(context.getString(R.string.video_progress_state_cancelled))) {
                                    // A final state hides the bar and cancels the supplied Timer,
                                    // which discards the tasks scheduled on it and stops further
                                    // polling through that timer.
                                    progressBar.setVisibility(View.GONE);
                                    if (messageTimer != null)
                                        messageTimer.cancel();
                                    if (state.equals(context.getString(R.string.video_progress_state_finished))) {
                                    }
                                }
                            } else if (videoUploadingProgressResponse.body() != null &&
                                    videoUploadingProgressResponse.body().getErrors() != null
                                    && videoUploadingProgressResponse.body().getErrors().size() > 0)
                                System.out.println(videoUploadingProgressResponse.body().getErrors()
                                        .get(0).getMessage());
                        },
                        throwable -> {
                            // Failures here are only printed; the progress bar and timer stay as
                            // they were.
                            throwable.printStackTrace();
                        });
    }
}
