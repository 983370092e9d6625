/*
 * Shows a bubble's chat channels in a RecyclerView with a loading footer, opens a channel's
 * message screen on tap, and deletes a channel after a long-press menu and a confirmation dialog.
 * The adapter keeps the caller's ArrayList reference, so the caller and the adapter share one
 * list. A null entry in that list is drawn as a loading row, and any other entry is drawn as a
 * channel row. The constructor attaches a scroll listener to the given RecyclerView that forwards
 * load-more events to whatever OnLoadMoreListener is set later. Deletion runs from showPopupMenu
 * to showAlertDialog to removeChannel, whose network result updates the list on the main thread,
 * and clearTask cancels that request if it is still pending.
 */
package com.ralvabex.mybubblz.adapters.recycler.bubbles;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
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
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.bubbles.chat.WidgetMessagesFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Message;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.WidgetChannel;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.CenteredImageSpan;
import com.ralvabex.mybubblz.utils.EndlessRecyclerViewScrollListener;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WidgetWheelChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = WidgetWheelChatAdapter.class.getSimpleName();
    private Context context;
    private Bubbles bubble;
    private User user;
    private RestInterface client;
    private LinearLayoutManager linearLayoutManager;
    private EndlessRecyclerViewScrollListener recyclerViewScrollListener;
    /**
     * Each entry is an edge wrapping a WidgetChannel, and null entries are the loading rows. The
     * constructor replaces this list with the caller's list, and getItemCount treats a null list
     * as empty.
     */
    private ArrayList<Edge<WidgetChannel>> channel = new ArrayList<>();
    /**
     * These view-type codes are returned by getItemViewType and tested in onCreateViewHolder. They
     * only need to differ from each other.
     */
    private final int VIEW_TYPE_ITEM = 6;
    private final int VIEW_TYPE_LOADING = 7;
    /**
     * Stays null until setOnLoadMoreListener is called, and scroll events that reach the end
     * before then are dropped.
     */
    private OnLoadMoreListener onLoadMoreListener = null;
    private RelativeLayout mainRelative;
    /**
     * Holds the latest delete request so that clearTask can cancel it. A second delete overwrites
     * it, so only the most recent request can be cancelled.
     */
    private Subscription removeChannelSubscription;
    /**
     * The button listeners read this field when they are clicked, so they act on whichever dialog
     * was created most recently.
     */
    private AlertDialog dialog;

    /**
     * The RecyclerView must already have a LinearLayoutManager, because the cast throws
     * ClassCastException otherwise and the endless scroll listener is built on it.
     */
    public WidgetWheelChatAdapter(Context context, RelativeLayout mainRelative, Bubbles bubble, ArrayList<Edge<WidgetChannel>> channel, RecyclerView recyclerView) {
        this.channel = channel;
        this.bubble = bubble;
        this.context = context;
        this.mainRelative = mainRelative;
        this.linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The signed-in user is stored as JSON under "user" in the default SharedPreferences. Its
        // access token and client id are later passed to the delete request.
        user = new Gson().fromJson(preferences.getString("user", null), User.class);
        client = new RestClient().getApiService();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // This anonymous subclass ignores the page and count arguments and only notifies
        // onLoadMoreListener, so the listener decides what to fetch next.
        recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, null) {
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
     * Call this after the list has been reloaded from the start, so the scroll listener's paging
     * state is reset and onLoadMore can fire again.
     */
    public void setNewNestedListener() {
        if (recyclerViewScrollListener != null) {

            recyclerViewScrollListener.resetState();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_widget_channel, parent, false);
            return new CategoryViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item_layout, parent, false);

            return new LoadingViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // A loading row only gets an indeterminate progress bar. A channel row is filled from the
        // first edge of the channel's history, which supplies the preview text, the author avatar
        // and the date.
        if (holder instanceof CategoryViewHolder) {
            ((CategoryViewHolder) holder).channelName.setText(channel.get(position).getResponse().getName());
            // The kind is compared with a string resource. Any other kind, including unknown ones,
            // is shown with the private avatar, the letter P and the privateChannel icon visible.
            if (channel.get(position).getResponse().getKind().equals(context.getString(R.string.bubble_channel_kind_global))) {
                ((CategoryViewHolder) holder).channelAvatar.setImageResource(R.drawable.bg_bubble_channel_global);
                ((CategoryViewHolder) holder).kindOfChannel.setText("G");
                ((CategoryViewHolder) holder).privateChannel.setVisibility(View.GONE);
            } else {
                ((CategoryViewHolder) holder).channelAvatar.setImageResource(R.drawable.bg_bubble_channel_private);
                ((CategoryViewHolder) holder).kindOfChannel.setText("P");
                ((CategoryViewHolder) holder).privateChannel.setVisibility(View.VISIBLE);
            }
            // Holders are recycled, so the text, date and avatar views are set in both branches.
            // Without that, a channel with no history would show a previous row's values. The date
            // line shows createdAt as relative time, such as minutes or hours ago, with minute
            // resolution.
            if (channel.get(position).getResponse().getHistory().getEdges().size() > 0) {
                String message = channel.get(position).getResponse().getHistory().getEdges().get(0).getResponse().getText();
                // Non-empty text is shown first. If the text is null or empty, the preview shows
                // an icon label "media" when the message has at least one media edge, and
                // otherwise it shows nothing.
                if (message != null && !message.isEmpty()) {
                    ((CategoryViewHolder) holder).lastMessage.setText(message);
                } else {
                    if (channel.get(position).getResponse().getHistory().getEdges().get(0).getResponse().getMedia() != null &&
                            channel.get(position).getResponse().getHistory().getEdges().get(0).getResponse().getMedia().getEdges().size() > 0) {
                        ((CategoryViewHolder) holder).lastMessage.setText(setTitleWithoutText("media", R.drawable.message_media));
                    } else {
                        ((CategoryViewHolder) holder).lastMessage.setText("");
                    }
                }

                // The avatar is hidden for the user's own messages, and INVISIBLE keeps its space
                // so the row layout does not shift. For other authors the full avatar URL is
                // preferred, then the thumbnail URL.
                if (channel.get(position).getResponse().getHistory().getEdges().get(0).getResponse().getIamAuthor()) {
                    ((CategoryViewHolder) holder).friendsAvatar.setVisibility(View.INVISIBLE);
                } else {
                    ((CategoryViewHolder) holder).friendsAvatar.setVisibility(View.VISIBLE);
                    if (channel.get(position).getResponse().getHistory().getEdges().get(0).getResponse().getAuthor().getAvatarUrl() != null &&
                            !channel.get(position).getResponse().getHistory().getEdges().get(0).getResponse().getAuthor().getAvatarUrl().isEmpty()) {
                        Picasso.with(context).load("" + channel.get(position).getResponse().getHistory().getEdges().get(0).getResponse().getAuthor().getAvatarUrl()).into(((CategoryViewHolder) holder).friendsAvatar);
                    } else if (channel.get(position).getResponse().getHistory().getEdges().get(0).getResponse().getAuthor().getThumbAvatarUrl() != null &&
                            !channel.get(position).getResponse().getHistory().getEdges().get(0).getResponse().getAuthor().getThumbAvatarUrl().isEmpty()) {
                        Picasso.with(context).load("" + channel.get(position).getResponse().getHistory().getEdges().get(0).getResponse().getAuthor().getThumbAvatarUrl()).into(((CategoryViewHolder) holder).friendsAvatar);
                    }

                }

                ((CategoryViewHolder) holder).lastMessageDate.setText(DateUtils.getRelativeTimeSpanString(convertTimeToUnix(channel.get(position)
                        .getResponse().getHistory().getEdges().get(0).getResponse().getCreatedAt()), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
            } else {
                ((CategoryViewHolder) holder).lastMessage.setText("");
                ((CategoryViewHolder) holder).lastMessageDate.setText("");
                ((CategoryViewHolder) holder).friendsAvatar.setVisibility(View.INVISIBLE);
            }
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }

    }

    @Override
    public int getItemCount() {
        // Null entries still count here because each one occupies a position as a loading row.
        return channel == null ? 0 : channel.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null edge at a position selects the loading layout, and any other edge selects the
        // channel layout.
        return channel.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * The whole row handles both click and long click. The channel is looked up by
     * getAdapterPosition when the click happens rather than when the row is bound, so the lookup
     * follows earlier removals.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final EmojiTextView lastMessage;
        final TextView channelName;
        final TextView lastMessageDate;
        final TextView kindOfChannel;
        final CircleImageView friendsAvatar;
        final CircleImageView channelAvatar;
        final ImageView privateChannel;

        CategoryViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            channelName = (TextView) itemView.findViewById(R.id.channelName);
            privateChannel = (ImageView) itemView.findViewById(R.id.privateChannel);
            lastMessage = (EmojiTextView) itemView.findViewById(R.id.lastMessage);
            lastMessageDate = (TextView) itemView.findViewById(R.id.lastMessageDate);
            kindOfChannel = (TextView) itemView.findViewById(R.id.kindOfChannel);
            friendsAvatar = (CircleImageView) itemView.findViewById(R.id.friendAvatar);
            channelAvatar = (CircleImageView) itemView.findViewById(R.id.channelsAvatar);
        }

        @Override
        public void onClick(View v) {
            // The channel's WidgetChannel and the adapter's bubble are passed on so that the
            // message screen can be opened for this row.
            startMessageFragment(channel.get(getAdapterPosition()).getResponse(), bubble);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so the normal click does not fire after it.
            showPopupMenu(v, getAdapterPosition(), channel.get(getAdapterPosition()).getResponse().getName());
            return true;
        }
    }

    /**
     * May be set after construction, because the scroll listener reads this field on every
     * load-more event.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.onLoadMoreProgressBar);
        }
    }

    /**
     * The position and the channel name are captured when the menu opens. The item id is never
     * checked, so any menu item leads to the delete confirmation.
     */
    private void showPopupMenu(View v, final int position, final String channelName) {
        PopupMenu popupMenu = new PopupMenu(context, v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_remove_channel, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showAlertDialog(position, channelName, user.getAccessToken(), user.getClientId());
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * The channel and the bubble travel as JSON strings under the keys "channel" and "bubble", so
     * the receiving fragment must read the same keys. The context must be an Activity, otherwise
     * the cast throws ClassCastException. The fragment replaces content_frame and is added to the
     * back stack, so Back returns to this list.
     */
    private void startMessageFragment(WidgetChannel channel, Bubbles bubble) {
        Bundle b = new Bundle();
        b.putString("channel", new Gson().toJson(channel));
        b.putString("bubble", new Gson().toJson(bubble));
        WidgetMessagesFragment messagesFragment = new WidgetMessagesFragment();
        messagesFragment.setArguments(b);

        android.app.FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
        fragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_frame, messagesFragment, "MessageWidgetHistoryID")
                .commit();
    }


    /**
     * Converts a server timestamp to epoch milliseconds. It first tries "yyyy-MM-dd HH:mm:ss" in
     * UTC, and a value with a T separator and a trailing Z fails that pattern and is parsed by the
     * second format in GMT. If both patterns fail, it returns 0, which the relative-time display
     * treats as the start of the epoch.
     */
    private long convertTimeToUnix(String time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date d = f.parse(time);
            return d.getTime();
        } catch (ParseException e) {
            SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            f2.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                Date d2 = f2.parse(time);
                return d2.getTime();
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * Makes a label whose first character is covered by an icon. For example, "media" becomes "
     * media" with the image span over index 0 only, so the remaining two spaces act as padding
     * between the icon and the word.
     */
    private SpannableString setTitleWithoutText(String text, int iconResId) {
        CenteredImageSpan centeredImageSpan = new CenteredImageSpan(context, iconResId);
        String titleWithSpace = "   " + text;
        SpannableString newTitle = new SpannableString(titleWithSpace);
        newTitle.setSpan(centeredImageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return newTitle;
    }

    /**
     * The dialog uses a custom layout. Cancel only dismisses it, while Delete starts removeChannel
     * and dismisses at once without waiting for the server. Tapping outside the dialog or pressing
     * Back also closes it because it is cancelable.
     */
    private void showAlertDialog(final int adapterPosition, final String channelName, final String token, final String clientId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.custom_alert_dialog_delete_channel, null);

        builder.setView(v);

        final Button cancelDelete = (Button) v.findViewById(R.id.cancelDeleteChannel);
        final Button deleteWidget = (Button) v.findViewById(R.id.deleteChannel);

        // The dialog is created before the listeners are attached, so the field is already set
        // when either button runs.
        dialog = builder.create();
        cancelDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        deleteWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeChannel(adapterPosition, channelName, token, clientId);
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.show();

    }

    /**
     * Sends the delete request. The body is the deleteWheelChat string resource with the channel
     * name substituted by String.format, sent as application/json. The call runs on the io
     * scheduler, and its result is handled on the main thread, which is where the adapter list may
     * be changed.
     */
    private void removeChannel(final int adapterPosition, final String channelName, String token, String clientId) {
        String JSON = String.format(context.getString(R.string.deleteWheelChat), channelName);
        Log.d(TAG, JSON);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), JSON);
        removeChannelSubscription = client.destroyWheelChat(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() &&
                            response.body() != null &&
                            response.body().getErrors() == null) {
                        // Only a true status from the server removes the row. It removes the entry
                        // at the position captured at long-press time, so that position must still
                        // point at the same channel.
                        if (response.body().getData().getDestroyWheelChat().getStatus()) {
                            channel.remove(adapterPosition);
                            notifyItemRemoved(adapterPosition);
                            // Rebinds the rows from the removed position onward so that their
                            // positions match the shortened list.
                            notifyItemRangeChanged(adapterPosition, channel.size());
                        } else {
                            // When the server reports a false status, the generic hide-activity
                            // error is shown in a Snackbar on the main layout.
                            Snackbar toast = Snackbar.make(mainRelative, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_SHORT);
                            toast.show();

                        }
                    } else if (response.body() != null && response.body().getErrors() != null &&
                            response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        // Only the first error message in the response is shown to the user.
                        Snackbar toast = Snackbar.make(mainRelative, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT);
                        toast.show();
                    }
                }, error -> {
                    error.printStackTrace();
                    // Only connection failures and timeouts produce a Snackbar. Other errors are
                    // only printed to the log.
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar toast = Snackbar.make(mainRelative, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT);
                        toast.show();
                    }
                });
    }
    /**
     * Call this when the owning screen goes away, so that a pending delete does not update this
     * adapter afterwards. Calling it again after the request has been unsubscribed does nothing.
     */
    public void clearTask(){
        if (removeChannelSubscription != null && !removeChannelSubscription.isUnsubscribed()) {
            removeChannelSubscription.unsubscribe();
        }
    }
}
