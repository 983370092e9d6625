/*
 * Drives a settings-style list for one conversation. A list of string tags decides which row
 * layout each position gets, and binding turns each row into a friend header, a mute switch, a
 * grey notification label, a block/unblock action or a delete action. Taps and toggles build JSON
 * request bodies from string resources, send them through the REST client on an IO thread and
 * handle the replies on the main thread. Successful replies update the shared friend and channel
 * objects, the row title and fragments looked up by tag. The Subscription of each call is kept in
 * a field so clearTask can unsubscribe calls still in flight.
 */
package com.ralvabex.mybubblz.adapters.recycler.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.FriendActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.holders.message.GroupSeparatorViewHolder;
import com.ralvabex.mybubblz.adapters.holders.message.MessageInfoHeaderHolder;
import com.ralvabex.mybubblz.adapters.holders.message.MessageInfoItemHolder;
import com.ralvabex.mybubblz.adapters.holders.message.MessageInfoItemMuteHolder;
import com.ralvabex.mybubblz.fragment.messages.ChannelListFragment;
import com.ralvabex.mybubblz.fragment.messages.MessagesFragment;
import com.ralvabex.mybubblz.models.Channel;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MessageInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = MessageInfoAdapter.class.getSimpleName();

    private static final String MUTE_TITLE = "Mute conversation";
    private static final String NOTIFICATION_TITLE = "Notification";
    private static final String BLOCK_FRIEND = "Block @";
    private static final String UNBLOCK_FRIEND = "Unblock @";
    private static final String DELETE_CONVERSATION = "Delete Conversation";

    /**
     * ITEM_GREY and ITEM inflate the same layout into the same holder class, so onBindViewHolder
     * reads the tag string again to tell them apart.
     */
    private final int VIEW_TYPE_HEADER = 1;
    private final int VIEW_TYPE_ITEM_GREY = 2;
    private final int VIEW_TYPE_ITEM_GROUP_SEPARATOR = 3;
    private final int VIEW_TYPE_ITEM_MUTE = 4;
    private final int VIEW_TYPE_ITEM = 5;


    private Context context;
    /**
     * One tag per row: "HEADER", "ITEM_GREY", "ITEM_MUTE" and "GROUP_SEPARATOR" pick their own
     * view types, and any other tag becomes a plain item; the click handler acts on "ITEM_BLOCK"
     * and "ITEM_DELETE". The constructor replaces this empty list with the caller's reference,
     * which may be null.
     */
    private ArrayList<String> index = new ArrayList<>();
    /**
     * May be null; the block row then shows an empty title and ignores clicks.
     */
    private User friend;
    private Subscription deleteConversationSubscription;
    private Subscription unbanFriendSubscription;
    private Subscription banFriendSubscription;
    private User user;
    private Channel channel;
    private RestInterface client;
    /**
     * Anchor view for every Snackbar this adapter shows.
     */
    private View mainRelativeLayout;
    /**
     * Holds the dialog most recently built by either showAlertDialog overload; its button
     * listeners dismiss it through this field.
     */
    private AlertDialog dialog;

    public MessageInfoAdapter(Context context, ArrayList<String> index, User friend, Channel channel, View mainRelativeLayout){

        this.context = context;
        this.index = index;
        this.friend = friend;
        this.channel = channel;
        this.mainRelativeLayout = mainRelativeLayout;
        // The signed-in user is stored as JSON under the "user" key; its access token and client
        // id go with every request this adapter sends.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        user = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);
        RestClient restClient = new RestClient();
        client = restClient.getApiService();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // The default branch matches VIEW_TYPE_ITEM, so an unknown type still gets a plain item
        // row.
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_info_header, parent, false);
                return new MessageInfoHeaderHolder(view);
            case VIEW_TYPE_ITEM_MUTE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_info_mute, parent, false);
                return new MessageInfoItemMuteHolder(view);
            case VIEW_TYPE_ITEM_GREY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_info, parent, false);
                return new MessageInfoItemHolder(view);
            case VIEW_TYPE_ITEM_GROUP_SEPARATOR:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_separator, parent, false);
                return new GroupSeparatorViewHolder(view);
            case VIEW_TYPE_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_info, parent, false);
                return new MessageInfoItemHolder(view);
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_info, parent, false);
                return new MessageInfoItemHolder(view);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Tags are compared exactly and in order; for example "ITEM_BLOCK" matches none of the
        // four checks and falls to VIEW_TYPE_ITEM, giving a MessageInfoItemHolder.
        if (index.get(position).equals("HEADER"))
            return VIEW_TYPE_HEADER;
        else if (index.get(position).equals("ITEM_GREY"))
            return VIEW_TYPE_ITEM_GREY;
        else if (index.get(position).equals("ITEM_MUTE"))
            return VIEW_TYPE_ITEM_MUTE;
        else if (index.get(position).equals("GROUP_SEPARATOR"))
            return VIEW_TYPE_ITEM_GROUP_SEPARATOR;
        else
            return VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Binding dispatches on the holder's class rather than on the view type. A
        // GroupSeparatorViewHolder matches none of the branches and is left as inflated.
        if (holder instanceof MessageInfoHeaderHolder){
            MessageInfoHeaderHolder messageInfoHeaderHolder = (MessageInfoHeaderHolder) holder;

            messageInfoHeaderHolder.bindViews(context, friend);

            // Tapping the header opens the friend's profile screen.
            messageInfoHeaderHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFriendActivity(friend);
                }
            });

        } else if (holder instanceof MessageInfoItemMuteHolder) {
            MessageInfoItemMuteHolder messageInfoItemMuteHolder = (MessageInfoItemMuteHolder) holder;

            messageInfoItemMuteHolder.itemTitle.setText(MUTE_TITLE);
            // The stored mute flag is applied before the listener below is attached, so restoring
            // it does not send a request through that listener.
            if (channel.isMute())
                messageInfoItemMuteHolder.itemEnable.setChecked(true);
            else
                messageInfoItemMuteHolder.itemEnable.setChecked(false);

            messageInfoItemMuteHolder.itemEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle sends the new value straight to the server; channel.isMute only
                    // changes once the reply confirms it.
                    muteChannel(channel.getChannelName(), user.getAccessToken(), user.getClientId(), isChecked);
                }
            });

        }
        else if(holder instanceof MessageInfoItemHolder) {

            final MessageInfoItemHolder itemHolder = (MessageInfoItemHolder) holder;

            // The grey row and the action rows share one holder class, so the tag at the holder's
            // adapter position decides the colours and text.
            if (index.get(itemHolder.getAdapterPosition()).equals("ITEM_GREY")){
                itemHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.messageInfoBG));

                itemHolder.itemTitle.setTextColor(Color.BLACK);
                itemHolder.itemTitle.setText(NOTIFICATION_TITLE);
                itemHolder.itemTitle.setTextColor(ContextCompat.getColor(context, R.color.messageInfoTextColor));

            } else {
                itemHolder.itemView.setBackgroundColor(Color.WHITE);
                if (index.get(itemHolder.getAdapterPosition()).equals("ITEM_BLOCK")) {
                    itemHolder.itemTitle.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                    if (friend != null) {
                        // The label follows the friendship status, compared against the
                        // blocked-status string resource: blocked gives "Unblock @name", any other
                        // status gives "Block @name".
                        if (friend.getFriendshipStatus().equals(context.getString(R.string.friends_status_blocked))) {
                            itemHolder.itemTitle.setText(UNBLOCK_FRIEND + friend.getUsername());
                        } else {
                            itemHolder.itemTitle.setText(BLOCK_FRIEND + friend.getUsername());
                        }
                    } else {
                        itemHolder.itemTitle.setText("");
                    }
                } else {
                    // Every non-grey tag other than "ITEM_BLOCK", including "ITEM_DELETE", is
                    // shown as the red delete entry.
                    itemHolder.itemTitle.setTextColor(ContextCompat.getColor(context, R.color.materialRed));
                    itemHolder.itemTitle.setText(DELETE_CONVERSATION);
                }
            }

            // The tag is read again at click time from the holder's current adapter position. A
            // grey row matches neither case, so tapping it does nothing.
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (index.get(itemHolder.getAdapterPosition())) {
                        case "ITEM_BLOCK":
                            if (friend != null) {
                                // Unblocking runs at once with no confirmation, while blocking
                                // first asks through a dialog.
                                if (friend.getFriendshipStatus().equals(context.getString(R.string.friends_status_blocked))) {
                                    unblockFriendship(friend.getId(), user.getAccessToken(), user.getClientId(), itemHolder.itemTitle, friend.getUsername());
                                } else {
                                    showAlertDialog(friend.getUsername(), friend.getId(), user.getAccessToken(), user.getClientId(), itemHolder.itemTitle);
                                }
                            }
                            break;
                        case "ITEM_DELETE":
                            showAlertDialog(channel.getChannelName(), user.getAccessToken(), user.getClientId());
                            break;
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null tag list counts as empty, so the list shows no rows instead of failing.
        return index == null? 0 : index.size();
    }

    /**
     * Passes the friend as JSON under the "user" extra and starts the screen with request code 10.
     * The cast requires the adapter's context to be an Activity.
     */
    private void startFriendActivity(User friend){
        Intent intent = new Intent(context, FriendActivity.class);
        intent.putExtra("user", new Gson().toJson(friend));
        ((Activity)context).startActivityForResult(intent, 10);
    }

    /**
     * Confirmation for blocking. Only the confirm button sends the request; the row's TextView is
     * passed along so a successful reply can relabel it.
     */
    private void showAlertDialog(String username, final int friendId, String accessToken, String clientId, final TextView title){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.custom_alert_dialog_bann_user, null);
        dialogBuilder.setView(dialogView);

        TextView banFriendMessage = (TextView) dialogView.findViewById(R.id.alertBanFriendMessage);
        Button cancelBan = (Button) dialogView.findViewById(R.id.cancelBanFriend);
        Button banFriend = (Button) dialogView.findViewById(R.id.banFriend);

        // The string resource is a format pattern, and the username fills its placeholder.
        banFriendMessage.setText(String.format(context.getString(R.string.message_block_user), username));

        dialog = dialogBuilder.create();

        cancelBan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        banFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blockFriendship(friendId, accessToken, clientId, title, username);
                dialog.dismiss();
            }
        });
        // Being cancelable lets back or an outside tap close the dialog without sending anything,
        // the same as the cancel button.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Confirmation for deleting the conversation; confirming calls removeChannel with the channel
     * name and the user's credentials.
     */
    private void showAlertDialog(String channelName, String accessToken, String clientId){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.custom_alert_dialog_delete_channel, null);
        dialogBuilder.setView(dialogView);

        Button cancelDeleteChannel = (Button)dialogView.findViewById(R.id.cancelDeleteChannel);
        Button deleteChannel = (Button)dialogView.findViewById(R.id.deleteChannel);

        dialog = dialogBuilder.create();

        cancelDeleteChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        deleteChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeChannel(channelName, accessToken, clientId);
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Fills the channel name into the delete-query resource and posts it as a JSON body. If the
     * server confirms, the channel list fragment tagged "MessageID" is told to refresh when
     * present, and then the activity steps back twice.
     */
    private void removeChannel(String name, String token, String clientId) {
        String query = String.format(context.getString(R.string.deleteWheelChat), name);
        Log.d(TAG, query);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        deleteConversationSubscription = client.destroyWheelChat(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));

                    // Three outcomes. A successful response with no error list is checked for the
                    // server's status flag. A body carrying errors shows the first error's
                    // message, for example a single error "not found" shown as is. Any other case,
                    // such as an unsuccessful reply with no parsed body, shows nothing.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null){

                        // A false status means the server refused the delete; the user then sees
                        // the generic error string and stays on this screen.
                        if (response.body().getData().getDestroyWheelChat().getStatus()){
                            ChannelListFragment channelListFragment = (ChannelListFragment)((Activity) context).getFragmentManager().findFragmentByTag("MessageID");
                            if (channelListFragment != null)
                                channelListFragment.updateAfterDeleteConversation();

                            ((Activity)context).onBackPressed();
                            ((Activity)context).onBackPressed();
                        } else {
                            Snackbar.make(mainRelativeLayout, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_LONG).show();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        String errorMessage = response.body().getErrors().get(0).getMessage();
                        Snackbar.make(mainRelativeLayout, errorMessage, Snackbar.LENGTH_LONG).show();
                    }

                }, throwable -> {
                    // Only connection and timeout failures reach the user, with the send-error
                    // message. Any other exception is just printed.
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        String errorMessage = context.getResources().getString(R.string.error_send_message);
                        Snackbar.make(mainRelativeLayout, errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Fills the channel name and the new boolean into the mute query. The Subscription goes into
     * banFriendSubscription, the same field blockFriendship uses, so clearTask reaches whichever
     * of those two calls started last.
     */
    private void muteChannel(String name, String token, String clientId, boolean value) {
        String query = String.format(context.getString(R.string.muteWheelChatNotifications), name, value);
        Log.d(TAG, query);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        banFriendSubscription = client.muteChannel(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));

                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null){

                        if (response.body().getData().getMuteWheelChatNotifications().getStatus()){
                            // The local channel changes only after the server confirms. It is then
                            // handed to the messages fragment tagged "MessageHistoryID" so that
                            // screen sees the new mute state.
                            channel.setMute(value);
                            MessagesFragment fragmentManager = (MessagesFragment) ((Activity) context).getFragmentManager().findFragmentByTag("MessageHistoryID");
                            if (fragmentManager != null)
                                fragmentManager.setChannel(channel);
                        } else {
                            // The switch keeps the position the user set, so after this message it
                            // can differ from channel.isMute until the row is bound again.
                            Snackbar.make(mainRelativeLayout, context.getString(R.string.mute_channel_error), Snackbar.LENGTH_LONG).show();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        String errorMessage = response.body().getErrors().get(0).getMessage();
                        Snackbar.make(mainRelativeLayout, errorMessage, Snackbar.LENGTH_LONG).show();
                    }

                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        String errorMessage = context.getResources().getString(R.string.error_send_message);
                        Snackbar.make(mainRelativeLayout, errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    private void blockFriendship(int friendId, String token, String clientId, final TextView title, String username) {
        String query = String.format(context.getString(R.string.blockFriendship), friendId);
        Log.d(TAG, query);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        banFriendSubscription = client.blockFriendship(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));

                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null){

                        if (response.body().getData().getBlockFriendship().getStatus()){
                            title.setText(UNBLOCK_FRIEND + username);
                            friend.setFriendshipStatus(context.getString(R.string.friends_status_blocked));
                            MessagesFragment fragmentManager = (MessagesFragment) ((Activity) context).getFragmentManager().findFragmentByTag("MessageHistoryID");
                            if (fragmentManager != null)
                                fragmentManager.setFriend(friend);
                        } else {
                            // A false status reuses the generic error string, and the row and
                            // friend status stay as they were.
                            Snackbar.make(mainRelativeLayout, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_LONG).show();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        String errorMessage = response.body().getErrors().get(0).getMessage();
                        Snackbar.make(mainRelativeLayout, errorMessage, Snackbar.LENGTH_LONG).show();
                    }

                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        String errorMessage = context.getResources().getString(R.string.error_send_message);
                        Snackbar.make(mainRelativeLayout, errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    private void unblockFriendship(int friendId, String token, String clientId, final TextView title, String username) {
        String query = String.format(context.getString(R.string.unblockFriendship), friendId);
        Log.d(TAG, query);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        unbanFriendSubscription = client.unblockFriendship(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));

                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null){

                        if (response.body().getData().getUnblockFriendship().getStatus()){
                            title.setText(BLOCK_FRIEND + username);
                            friend.setFriendshipStatus(context.getString(R.string.friends_status_approved));
                            MessagesFragment fragmentManager = (MessagesFragment) ((Activity) context).getFragmentManager().findFragmentByTag("MessageHistoryID");
                            if (fragmentManager != null)
                                fragmentManager.setFriend(friend);
                        } else {
                            Snackbar.make(mainRelativeLayout, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_LONG).show();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        String errorMessage = response.body().getErrors().get(0).getMessage();
                        Snackbar.make(mainRelativeLayout, errorMessage, Snackbar.LENGTH_LONG).show();
                    }

                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        String errorMessage = context.getResources().getString(R.string.error_send_message);
                        Snackbar.make(mainRelativeLayout, errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Unsubscribes every stored call that is still active, skipping any that never started. After
     * this the response handlers no longer run, so they cannot touch the activity, its fragments
     * or the Snackbar anchor.
     */
    public void clearTask(){
        if (banFriendSubscription != null && !banFriendSubscription.isUnsubscribed())
            banFriendSubscription.unsubscribe();
        if (unbanFriendSubscription != null && !unbanFriendSubscription.isUnsubscribed())
            unbanFriendSubscription.unsubscribe();
        if (deleteConversationSubscription != null && !deleteConversationSubscription.isUnsubscribed())
            deleteConversationSubscription.unsubscribe();
    }
}
