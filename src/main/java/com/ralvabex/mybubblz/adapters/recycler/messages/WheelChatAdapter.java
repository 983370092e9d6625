/*
 * Shows a scrolling list of chat channels, drawing private chats from the matching friend entry
 * and group chats from the channel itself, and shows a spinner row for each null element in the
 * list. The constructor adds a scroll listener that calls the registered OnLoadMoreListener as the
 * user scrolls toward the end. A tap opens a message fragment for the row. A long press opens a
 * popup: its remove item, after a confirm dialog, deletes a private chat or leaves a group, and
 * its other items mark all messages read. Each server action posts a JSON body built from a string
 * resource through RestInterface on an io thread, then on the main thread edits the shared channel
 * and friends lists, notifies the adapter and may lower the unread count held by MainActivity;
 * clearTask unsubscribes the latest request of each kind.
 */
package com.ralvabex.mybubblz.adapters.recycler.messages;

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
import android.text.SpannableString;
import android.text.Spanned;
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
import com.ralvabex.mybubblz.MainActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.messages.ChannelListFragment;
import com.ralvabex.mybubblz.fragment.messages.GroupMessagesFragment;
import com.ralvabex.mybubblz.fragment.messages.MessagesFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Channel;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Message;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.CenteredImageSpan;
import com.ralvabex.mybubblz.utils.EndlessRecyclerViewScrollListener;
import com.squareup.picasso.Callback;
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

/**
 * Rows map one to one onto the channel list: a non-null element gets a CategoryViewHolder and a
 * null element gets a LoadingViewHolder.
 */
public class WheelChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String OWNER = "owner";
    public static final String GUEST = "guest";
    /**
     * Chat type values compared against Channel.getChatType(). A channel whose type is null is
     * handled as private on click and long press, but neither bind branch fills its row.
     */
    public static final String PRIVATE = "private";
    public static final String GROUP = "group";
    private static final String TAG = WheelChatAdapter.class.getSimpleName();
    /**
     * View type codes produced by getItemViewType and dispatched on in onCreateViewHolder; only
     * the fact that they differ matters.
     */
    private final int VIEW_TYPE_ITEM = 6;
    private final int VIEW_TYPE_LOADING = 7;
    /**
     * Each field keeps only the latest request of its kind, because starting another request
     * overwrites it. clearTask can therefore cancel only the most recent one of each kind.
     */
    private Subscription readWheelChatSubscription, readAllPrivateChatSubscription, removeChannelSubscription,
            leaveChannelSubscription;
    /**
     * Set through setOnLoadMoreListener; while it is null, reaching the end of the list does
     * nothing.
     */
    private OnLoadMoreListener onLoadMoreListener = null;
    private EndlessRecyclerViewScrollListener recyclerViewScrollListener;
    private LinearLayoutManager linearLayoutManager;
    private Context context;
    private RestInterface client;
    /**
     * The constructor stores the caller's list object rather than a copy, so removals and
     * missed-message resets made here are seen by the caller too. Null elements stand for loading
     * rows.
     */
    private ArrayList<Edge<Channel>> channel = new ArrayList<>();
    /**
     * Friend entries searched by friend id for private chats. setFriends replaces this list, and
     * removing a private chat trims it.
     */
    private ArrayList<Edge<User>> friends = new ArrayList<>();
    /**
     * Latest confirm dialog. Both dialog builders write this one field, and the button listeners
     * read it only when clicked.
     */
    private AlertDialog dialog;
    /**
     * Given the trimmed friends list after a private chat is deleted.
     */
    private ChannelListFragment fragment;
    /**
     * Signed-in user, supplying the access token, client id, own id and own avatar URL for every
     * request and row.
     */
    private User user;
    private RelativeLayout mainRelative;

    public WheelChatAdapter(Context context, RelativeLayout mainRelative, ArrayList<Edge<User>> friends, ArrayList<Edge<Channel>> channelList, RecyclerView recyclerView, ChannelListFragment fragment) {
        this.channel = channelList;
        this.context = context;
        this.friends = friends;
        this.fragment = fragment;
        this.mainRelative = mainRelative;

        // The RecyclerView must already have a LinearLayoutManager set, or this cast fails; the
        // scroll listener below uses the same manager.
        linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The user is stored as JSON under the "user" key and read once here, so later changes to
        // that preference are not seen by this adapter.
        user = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);
        client = new RestClient().getApiService();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The page and count arguments are ignored; onLoadMore only forwards to whatever listener
        // is registered at the moment scrolling fires.
        recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, null) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore();
                }
            }
        };

        // The listener is added once. setNewNestedListener works on this same instance rather than
        // adding another.
        recyclerView.addOnScrollListener(recyclerViewScrollListener);
    }

    /**
     * Calls resetState on the one scroll listener made in the constructor. The listener itself is
     * kept and not replaced.
     */
    public void setNewNestedListener() {
        if (recyclerViewScrollListener != null) {
            recyclerViewScrollListener.resetState();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Item rows inflate item_channel and loading rows inflate loading_item_layout, both
        // without attaching to the parent, as RecyclerView expects.
        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_channel, parent, false);

            return new CategoryViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item_layout, parent, false);

            return new LoadingViewHolder(holderView);
        }

        // Not reached through this adapter's own getItemViewType, which returns only the two codes
        // above.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Rows are filled from holder.getAdapterPosition() rather than i, and the first test in
        // each branch keeps that position below channel.size().
        if (viewHolder instanceof CategoryViewHolder) {
            CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
            // Private branch: the name, status icon, channel avatar and date line all come from
            // the friend entry matching the channel's friend id. Any exception inside is printed
            // and swallowed, and the row keeps whatever was set before the failure.
            if (holder.getAdapterPosition() <= channel.size() - 1 && channel.get(holder.getAdapterPosition()).getResponse().getChatType() != null && channel.get(holder.getAdapterPosition()).getResponse().getChatType().equals(PRIVATE))
                try {
                    // Probe entry carrying only the friend id. indexOf compares using equals, so a
                    // match depends on how Edge and User define equality. When nothing matches,
                    // indexOf gives -1, friends.get(-1) throws, and the catch below handles it.
                    User u = new User();
                    Edge<User> e = new Edge<>();
                    u.setId(channel.get(holder.getAdapterPosition()).getResponse().getFriendId());
                    e.setResponse(u);

                    holder.channelName.setText(friends.get(friends.indexOf(e)).getResponse().getFirstName());
                    holder.online.setVisibility(View.VISIBLE);
                    // Status icon: online and idle shows departed, online and not idle shows
                    // online, and offline shows offline whatever the idle flag says.
                    if (friends.get(friends.indexOf(e)).getResponse().getIsOnline() && friends.get(friends.indexOf(e)).getResponse().getIdle()) {
                        holder.online.setImageResource(R.drawable.departed);
                    } else if (friends.get(friends.indexOf(e)).getResponse().getIsOnline() && !friends.get(friends.indexOf(e)).getResponse().getIdle()) {
                        holder.online.setImageResource(R.drawable.online);
                    } else {
                        holder.online.setImageResource(R.drawable.offline);
                    }


                    // The badge only signals that unread messages exist. It is shown holding a
                    // single space, never the count.
                    if (channel.get(holder.getAdapterPosition()).getResponse().getMissedMessage() > 0) {
                        holder.unreadMessage.setVisibility(View.VISIBLE);
                        holder.unreadMessage.setText(" ");
                    } else {
                        holder.unreadMessage.setVisibility(View.GONE);
                    }

                    // Concatenating with "" turns a null URL into the string "null" rather than
                    // passing null. onError swaps in default_avatar whenever the load fails.
                    Picasso.with(context).load("" + friends.get(friends.indexOf(e)).getResponse().getAvatarUrl()).into(holder.channelAvatar, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            holder.channelAvatar.setImageResource(R.drawable.default_avatar);
                        }
                    });

                    // The preview uses edge 0 of the channel history. Non-empty text is shown as
                    // is. Empty text with at least one media edge shows the media icon label.
                    if (channel.get(holder.getAdapterPosition()).getResponse().getHistory() != null && channel.get(holder.getAdapterPosition()).getResponse().getHistory().getEdges().size() > 0) {
                        holder.lastMessage.setVisibility(View.VISIBLE);
                        String temp = channel.get(holder.getAdapterPosition()).getResponse().getHistory().getEdges().get(0).getResponse().getText();
                        if (temp == null || temp.isEmpty()) {
                            if (channel.get(holder.getAdapterPosition()).getResponse().getHistory().getEdges().get(0).getResponse().getMedia() != null &&
                                    channel.get(holder.getAdapterPosition()).getResponse().getHistory().getEdges().get(0).getResponse().getMedia().getEdges().size() > 0) {
                                holder.lastMessage.setText(setTitleWithoutText("media", R.drawable.message_media));
                            }

                        } else {
                            holder.lastMessage.setText(temp);
                        }
                    } else {
                        holder.lastMessage.setVisibility(View.INVISIBLE);
                    }
                    // Small avatar beside the preview: the user's own avatar when they wrote edge
                    // 0, otherwise the friend's avatar.
                    if (channel.get(holder.getAdapterPosition()).getResponse().getHistory().getEdges().size() > 0) {
                        holder.friendsAvatar.setVisibility(View.VISIBLE);
                        if (channel.get(holder.getAdapterPosition()).getResponse().getHistory().getEdges().get(0).getResponse().getIamAuthor()) {
                            Picasso.with(context).load("" + user.getAvatarUrl()).into(holder.friendsAvatar, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError() {
                                    holder.friendsAvatar.setImageResource(R.drawable.default_avatar);
                                }
                            });
                        } else {
                            Picasso.with(context).load("" + friends.get(friends.indexOf(e)).getResponse().getAvatarUrl()).into(holder.friendsAvatar, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError() {
                                    holder.friendsAvatar.setImageResource(R.drawable.default_avatar);
                                }
                            });
                        }
                    } else {
                        holder.friendsAvatar.setVisibility(View.INVISIBLE);
                    }
                    // For private rows the date line shows the friend's last activity time, not
                    // the message time, and only while the chat has history. Minute resolution
                    // gives text such as "5 minutes ago".
                    if (channel.get(holder.getAdapterPosition()).getResponse().getHistory().getEdges().size() > 0) {
                        holder.lastMessageDate.setText("Last online " + DateUtils.getRelativeTimeSpanString(convertTimeToUnix(friends.get(friends.indexOf(e)).getResponse().getLastActive()),
                                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
                        holder.lastMessageDate.setVisibility(View.VISIBLE);
                    } else {
                        holder.lastMessageDate.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            else if (holder.getAdapterPosition() <= channel.size() - 1 && channel.get(holder.getAdapterPosition()).getResponse().getChatType() != null && channel.get(holder.getAdapterPosition()).getResponse().getChatType().equals(GROUP))
                try {

                    if (channel.get(holder.getAdapterPosition()).getResponse().getDefaultName() != null) {
                        holder.channelName.setText(channel.get(holder.getAdapterPosition()).getResponse().getDefaultName());
                    }

                    holder.online.setVisibility(View.GONE);

                    if (channel.get(holder.getAdapterPosition()).getResponse().getMissedMessage() > 0) {
                        holder.unreadMessage.setVisibility(View.VISIBLE);
                        holder.unreadMessage.setText(" ");
                    } else {
                        holder.unreadMessage.setVisibility(View.GONE);
                    }
                    Picasso.with(context).load("" + channel.get(holder.getAdapterPosition()).getResponse().getAvatarUrl()).into(holder.channelAvatar, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            holder.channelAvatar.setImageResource(R.drawable.default_avatar);
                        }
                    });

                    if (channel.get(holder.getAdapterPosition()).getResponse().getHistory() != null && channel.get(holder.getAdapterPosition()).getResponse().getHistory().getEdges().size() > 0) {
                        holder.lastMessage.setVisibility(View.VISIBLE);
                        String temp = channel.get(holder.getAdapterPosition()).getResponse().getHistory().getEdges().get(0).getResponse().getText();
                        if (temp == null || temp.isEmpty()) {
                            if (channel.get(holder.getAdapterPosition()).getResponse().getHistory().getEdges().get(0).getResponse().getMedia() != null &&
                                    channel.get(holder.getAdapterPosition()).getResponse().getHistory().getEdges().get(0).getResponse().getMedia().getEdges().size() > 0) {
                                holder.lastMessage.setText(setTitleWithoutText("media", R.drawable.message_media));
                            }
                        } else {
                            holder.lastMessage.setText(temp);
                        }
                    } else {
                        holder.lastMessage.setVisibility(View.INVISIBLE);
                    }
                    if (channel.get(holder.getAdapterPosition()).getResponse().getHistory().getEdges().size() > 0) {
                        holder.friendsAvatar.setVisibility(View.VISIBLE);
                        if (channel.get(holder.getAdapterPosition()).getResponse().getHistory().getEdges().get(0).getResponse().getIamAuthor()) {
                            Picasso.with(context).load("" + user.getAvatarUrl()).into(holder.friendsAvatar, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError() {
                                    holder.friendsAvatar.setImageResource(R.drawable.default_avatar);
                                }
                            });
                        } else {
                            // For messages by others, the avatar comes from the author attached to
                            // edge 0, so group rows never consult the friends list.
                            Picasso.with(context).load("" + channel.get(holder.getAdapterPosition()).getResponse().getHistory().getEdges().get(0).getResponse().getAuthor().getAvatarUrl()).into(holder.friendsAvatar, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError() {
                                    holder.friendsAvatar.setImageResource(R.drawable.default_avatar);
                                }
                            });
                        }
                    } else {
                        holder.friendsAvatar.setVisibility(View.INVISIBLE);
                    }
                    if (channel.get(holder.getAdapterPosition()).getResponse().getHistory().getEdges().size() > 0) {
                        // Here the date line is the creation time of edge 0, not any user's last
                        // activity.
                        holder.lastMessageDate.setText(DateUtils.getRelativeTimeSpanString(convertTimeToUnix(channel.get(holder.getAdapterPosition()).getResponse().getHistory().getEdges().get(0).getResponse().getCreatedAt()),
                                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
                        holder.lastMessageDate.setVisibility(View.VISIBLE);
                    } else {
                        holder.lastMessageDate.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
        } else if (viewHolder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // Null elements count as rows, so each null element appears as one loading row.
        return channel == null ? 0 : channel.size();
    }

    @Override
    public int getItemViewType(int position) {

        // A null element selects the loading layout, and any other element selects the channel
        // layout.
        return channel.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Menu for private chats and chats with no type. The remove item opens a confirm dialog before
     * deleting by channel name. Any other item marks all messages read, choosing the group or
     * private call by the channel's type when clicked. position is captured when the menu opens,
     * so it must still point at the same channel when an item is chosen.
     */
    private void showPopupMenu(View view, final int position, final String name) {
        PopupMenu popupMenu = new PopupMenu(context, view);

        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_remove_channel, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.remove_channel:
                        showAlertDialog(position, name, user.getAccessToken(), user.getClientId());
                        break;
                    default:

                        // GROUP.equals accepts a null chat type, so such chats take the private
                        // read path.
                        if (GROUP.equals(channel.get(position).getResponse().getChatType())) {
                            readAllGroupMessage(user.getAccessToken(), user.getClientId(), channel.get(position).getResponse().getId(), position);
                        } else {
                            readAllPrivateMessage(user.getAccessToken(), user.getClientId(), channel.get(position).getResponse().getChannelName(), position);
                        }
                        break;
                }

                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Same menu resource for groups. Here remove leaves the group, using its numeric id, instead
     * of deleting a chat by name.
     */
    private void showPopupGroupMenu(View view, final int position, final String name, final int id) {
        PopupMenu popupMenu = new PopupMenu(context, view);

        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_remove_channel, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.remove_channel:
                        showAlertDialogGroup(position, name, id, user.getAccessToken(), user.getClientId());
                        break;
                    default:
                        if (channel.get(position).getResponse().getChatType().equals(GROUP)) {
                            readAllGroupMessage(user.getAccessToken(), user.getClientId(), channel.get(position).getResponse().getId(), position);
                        } else {
                            readAllPrivateMessage(user.getAccessToken(), user.getClientId(), channel.get(position).getResponse().getChannelName(), position);
                        }
                        break;
                }

                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Unsubscribes whichever of the four latest requests is still active, so their callbacks no
     * longer touch the list, the views or the context. Null or finished subscriptions are skipped.
     */
    public void clearTask() {
        if (removeChannelSubscription != null && !removeChannelSubscription.isUnsubscribed()) {
            removeChannelSubscription.unsubscribe();
        }
        if (leaveChannelSubscription != null && !leaveChannelSubscription.isUnsubscribed()) {
            leaveChannelSubscription.unsubscribe();
        }

        if (readWheelChatSubscription != null && !readWheelChatSubscription.isUnsubscribed()) {
            readWheelChatSubscription.unsubscribe();
        }

        if (readAllPrivateChatSubscription != null && !readAllPrivateChatSubscription.isUnsubscribed()) {
            readAllPrivateChatSubscription.unsubscribe();
        }
    }

    /**
     * The channel parameter and the local fragment hide the fields of the same names. Channel and
     * friend are passed as JSON strings together with the row position. The transaction replaces
     * content_frame and is added to the back stack, so Back restores the previous fragment.
     * context must be an Activity for the cast.
     */
    private void startMessageFragment(Channel channel, int position, User user) {
        Bundle b = new Bundle();
        b.putString("channel", new Gson().toJson(channel));
        b.putString("user", new Gson().toJson(user));
        b.putInt("position", position);
        MessagesFragment fragment = new MessagesFragment();
        fragment.setArguments(b);
        ((Activity) context).getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, fragment, "MessageHistoryID").commit();
    }

    /**
     * Group variant: only the channel and position are passed, with no friend, under a different
     * fragment tag.
     */
    private void startGroupMessageFragment(Channel channel, int position) {
        Bundle b = new Bundle();
        b.putString("channel", new Gson().toJson(channel));
        b.putInt("position", position);
        GroupMessagesFragment fragment = new GroupMessagesFragment();
        fragment.setArguments(b);
        ((Activity) context).getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, fragment, "GroupMessageHistoryID").commit();
    }

    /**
     * Turns a server timestamp into epoch milliseconds. The first pattern has a space between date
     * and time and is read as UTC. A value shaped like yyyy-MM-ddTHH:mm:ssZ fails that pattern at
     * the T and is read by the second pattern as GMT. Text matching neither pattern returns 0.
     */
    private long convertTimeToUnix(String returnDate) {
        Date date = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            date = simpleDateFormat.parse(returnDate);
        } catch (ParseException e) {
            // fall back to the ISO form
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                date = simpleDateFormat.parse(returnDate);
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
        if (date != null) {
            return date.getTime();
        }
        return 0;
    }

    /**
     * Builds a label with an inline icon. For "media" the padded string is 3 + 5 = 8 characters.
     * The span covers only index 0, so the icon occupies the first character and two spaces
     * separate it from the word.
     */
    private SpannableString setTitleWithoutText(String title, int _resource) {
        CenteredImageSpan centeredImageSpan = new CenteredImageSpan(context, _resource);
        // the first leading space is replaced by the icon
        title = "   " + title;
        SpannableString spannableString = new SpannableString(title);
        spannableString.setSpan(centeredImageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Replaces the list used for private lookups without notifying, so visible rows change only
     * when they are next bound.
     */
    public void setFriends(ArrayList<Edge<User>> friends) {
        this.friends = friends;
    }

    /**
     * Confirm dialog for deleting a private chat. Delete calls removeChannel with the values
     * captured when the menu item was chosen, then dismisses at once, before the server replies.
     * Cancel, or a touch outside since the dialog is cancelable, does nothing else.
     */
    private void showAlertDialog(final int adapterPostion, final String name, final String accessToken, final String clientId) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.custom_alert_dialog_delete_channel, null);
        dialogBuilder.setView(dialogView);
        Button cancel = (Button) dialogView.findViewById(R.id.cancelDeleteChannel);
        Button deleteChannel = (Button) dialogView.findViewById(R.id.deleteChannel);
        dialog = dialogBuilder.create();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        deleteChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeChannel(adapterPostion, name, accessToken, clientId);
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.show();

    }

    /**
     * Group counterpart of the dialog above: delete calls leaveGroupChannel with the group id
     * instead of deleting by name.
     */
    private void showAlertDialogGroup(final int adapterPostion, final String name, final int id, final String accessToken, final String clientId) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.custom_alert_dialog_delete_channel, null);
        dialogBuilder.setView(dialogView);
        Button cancel = (Button) dialogView.findViewById(R.id.cancelDeleteChannel);
        Button deleteChannel = (Button) dialogView.findViewById(R.id.deleteChannel);
        dialog = dialogBuilder.create();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        deleteChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveGroupChannel(adapterPostion, id, accessToken, clientId);
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.show();

    }

    /**
     * Marks every message in a group as read. The readAllWheelChatGroupChatMessages resource is
     * formatted with the group id and sent as the JSON body.
     */
    private void readAllGroupMessage(String access_token, String client, int message_id, int position) {
        String string = String.format(context.getString(R.string.readAllWheelChatGroupChatMessages), message_id);

        Log.d(TAG, string);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), string);

        // The request runs on the io scheduler and its result is handled on the main thread, where
        // changing the list and calling notifyItemChanged belong.
        readWheelChatSubscription = this.client.readWheelChatGroupMessage(access_token, client, body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
            Log.d(TAG, new Gson().toJson(response.body()));
            // Success requires an HTTP success code, a body and no errors list. Otherwise only the
            // first reported error is shown, and a failure with no body shows nothing.
            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                // missed is read before the reset so the unread count can be lowered by the amount
                // just cleared.
                int missed = channel.get(position).getResponse().getMissedMessage();
                if (response.body().getData().getReadAllWheelChatGroupChatMessages().isStatus()) {
                    if (channel.get(position).getResponse().getMissedMessage() > 0) {
                        channel.get(position).getResponse().setMissedMessage(0);
                    }
                }

                notifyItemChanged(position);
                if (context instanceof MainActivity) {
                    // The count held by MainActivity drops by missed only when it stays
                    // non-negative. With 5 unread and missed 3 it becomes 5 - 3 = 2; with 2 unread
                    // and missed 3 it stays at 2.
                    if (((MainActivity) context).unreadNotification >= missed) {
                        ((MainActivity) context).unreadNotification -= missed;
                        ((MainActivity) context).setUnreadCount();
                    }
                }
            } else {
                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                    System.out.println(response.body().getErrors().get(0).getMessage());
                    Snackbar.make(mainRelative, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        }, throwable -> {
            throwable.printStackTrace();
            // Only connection and timeout failures are reported to the user. Other errors are only
            // printed.
            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                Snackbar.make(mainRelative, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same flow for private chats. The body is keyed by the channel name instead of an id, and the
     * request is stored in readAllPrivateChatSubscription.
     */
    private void readAllPrivateMessage(String access_token, String client, String name, int position) {
        String string = String.format(context.getString(R.string.readAllWheelChatMessages), name);

        Log.d(TAG, string);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), string);

        readAllPrivateChatSubscription = this.client.readAllWheelChatMessages(access_token, client, body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
            Log.d(TAG, new Gson().toJson(response.body()));
            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                int missed = channel.get(position).getResponse().getMissedMessage();
                if (response.body().getData().getReadAllWheelChatMessages().isStatus()) {
                    if (channel.get(position).getResponse().getMissedMessage() > 0) {
                        channel.get(position).getResponse().setMissedMessage(0);
                    }
                }

                notifyItemChanged(position);
                if (context instanceof MainActivity) {
                    if (((MainActivity) context).unreadNotification >= missed) {
                        ((MainActivity) context).unreadNotification -= missed;
                        ((MainActivity) context).setUnreadCount();
                    }
                }
            } else {
                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                    System.out.println(response.body().getErrors().get(0).getMessage());
                    Snackbar.make(mainRelative, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        }, throwable -> {
            throwable.printStackTrace();
            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                Snackbar.make(mainRelative, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Deletes a private chat by name. On a true status it removes the row and the matching friend
     * entry, hands the trimmed friends list to the fragment, and animates the removal. A false
     * status shows hide_activity_error.
     */
    private void removeChannel(final int position, String name, String accessToken, String clientID) {
        String string = String.format(context.getString(R.string.deleteWheelChat), name);

        Log.d(TAG, string);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), string);

        removeChannelSubscription = client.destroyWheelChat(accessToken, clientID, body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
            Log.d(TAG, new Gson().toJson(response.body()));
            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                if (response.body().getData().getDestroyWheelChat().getStatus()) {
                    User u = new User();
                    Edge<User> e = new Edge<>();
                    // The friend id must be read before channel.remove shifts the list. The probe
                    // Edge then finds the friend through equals, as in binding.
                    u.setId(channel.get(position).getResponse().getFriendId());
                    e.setResponse(u);
                    channel.remove(position);
                    friends.remove(friends.indexOf(e));
                    fragment.setFriends(friends);
                    // notifyItemRemoved animates the gap, and notifyItemRangeChanged rebinds rows
                    // from position onward so their holders report their shifted positions. With 5
                    // rows and position 1, row 1 goes away and the call covers start 1 with count
                    // 4, the new size.
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, channel.size());
                } else {
                    Snackbar.make(mainRelative, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_LONG).show();

                }
            } else {
                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                    System.out.println(response.body().getErrors().get(0).getMessage());
                    Snackbar.make(mainRelative, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        }, throwable -> {
            throwable.printStackTrace();
            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                Snackbar.make(mainRelative, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private void leaveGroupChannel(final int position, int id, String accessToken, String clientID) {
        // The body is the removeMemberFromGroupChat resource formatted with the group id and the
        // user's own id, so the user removes themselves from the group.
        String string = String.format(context.getString(R.string.removeMemberFromGroupChat), id, user.getId());

        Log.d(TAG, string);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), string);

        leaveChannelSubscription = client.removeMembersFromGroupChat(accessToken, clientID, body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
            Log.d(TAG, new Gson().toJson(response.body()));
            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                // Success here rests only on the HTTP and error checks; the response data is not
                // read. A group row removes just the channel, while the else path also drops the
                // matching friend, as removeChannel does.
                if (channel.get(position).getResponse().getChatType().equals(GROUP)) {
                    channel.remove(position);
                } else {
                    User u = new User();
                    Edge<User> e = new Edge<>();
                    u.setId(channel.get(position).getResponse().getFriendId());
                    e.setResponse(u);
                    channel.remove(position);
                    friends.remove(friends.indexOf(e));
                    fragment.setFriends(friends);

                }

                notifyItemRemoved(position);
                notifyItemRangeChanged(position, channel.size());
            } else {
                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                    System.out.println(response.body().getErrors().get(0).getMessage());
                    Snackbar.make(mainRelative, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        }, throwable -> {
            throwable.printStackTrace();
            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                Snackbar.make(mainRelative, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Row holder for a channel. Clicks and long presses read getAdapterPosition when the event
     * happens, so they follow rows that moved after binding.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView channelName, lastMessageDate, unreadMessage;
        final EmojiTextView lastMessage;
        final CircleImageView channelAvatar, friendsAvatar;
        final ImageView online;

        CategoryViewHolder(View view) {
            super(view);

            // Listeners sit on the whole row view; the child views below are found by id in
            // item_channel.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            channelName = (TextView) view.findViewById(R.id.channelName);
            channelAvatar = (CircleImageView) view.findViewById(R.id.channelAvatar);
            lastMessage = (EmojiTextView) view.findViewById(R.id.lastMessage);
            lastMessageDate = (TextView) view.findViewById(R.id.lastMessageDate);
            unreadMessage = (TextView) view.findViewById(R.id.unreadMessage);
            friendsAvatar = (CircleImageView) view.findViewById(R.id.friendAvatar);
            online = (ImageView) view.findViewById(R.id.isUserOnline);
        }

        /**
         * Opens the chat. A null or private type opens MessagesFragment with the matching friend,
         * so the friend must be in friends. A group opens GroupMessagesFragment. The probe Edge is
         * built for every row but used only by the private lookups.
         */
        @Override
        public void onClick(View v) {
            if (getAdapterPosition() < channel.size()) {
                User u = new User();
                Edge<User> e = new Edge<>();
                u.setId(channel.get(getAdapterPosition()).getResponse().getFriendId());
                e.setResponse(u);
                if (channel.get(getAdapterPosition()).getResponse().getChatType() == null) {
                    startMessageFragment(channel.get(getAdapterPosition()).getResponse(), getAdapterPosition(), friends.get(friends.indexOf(e)).getResponse());
                } else if (channel.get(getAdapterPosition()).getResponse().getChatType().equals(PRIVATE)) {
                    startMessageFragment(channel.get(getAdapterPosition()).getResponse(), getAdapterPosition(), friends.get(friends.indexOf(e)).getResponse());
                } else if (channel.get(getAdapterPosition()).getResponse().getChatType().equals(GROUP)) {
                    startGroupMessageFragment(channel.get(getAdapterPosition()).getResponse(), getAdapterPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {

            if (channel.get(getAdapterPosition()).getResponse().getChatType() == null || channel.get(getAdapterPosition()).getResponse().getChatType().equals(PRIVATE)) {
                showPopupMenu(v, getAdapterPosition(), channel.get(getAdapterPosition()).getResponse().getChannelName());
            } else if (channel.get(getAdapterPosition()).getResponse().getChatType().equals(GROUP)) {
                showPopupGroupMenu(v, getAdapterPosition(), channel.get(getAdapterPosition()).getResponse().getName(), channel.get(getAdapterPosition()).getResponse().getId());
            }
            return true;
        }
    }

    /**
     * Holder for null placeholder rows; the progress bar is its only view.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.onLoadMoreProgressBar);
        }
    }
}
