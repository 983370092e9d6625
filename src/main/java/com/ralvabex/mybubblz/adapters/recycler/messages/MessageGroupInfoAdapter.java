/*
 * Builds the settings list for a group chat, where each String in index names a row kind and so
 * picks its layout and behavior. getItemViewType maps those keys to view types, onCreateViewHolder
 * inflates a matching holder and onBindViewHolder fills it from the shared channel and wires its
 * listeners. The mute switch and the delete row start network calls through RestInterface. Each
 * call is subscribed on the io scheduler and observed on the main thread, so its callbacks can
 * touch views and fragments. The three Subscription fields keep the latest call of each kind, so
 * that clearTask can cancel them when the screen goes away.
 */
package com.ralvabex.mybubblz.adapters.recycler.messages;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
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

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.holders.message.GroupSeparatorViewHolder;
import com.ralvabex.mybubblz.adapters.holders.message.MessageInfoHeaderHolder;
import com.ralvabex.mybubblz.adapters.holders.message.MessageInfoItemHolder;
import com.ralvabex.mybubblz.adapters.holders.message.MessageInfoItemMuteHolder;
import com.ralvabex.mybubblz.fragment.messages.AllGroupMembersFragmentDialog;
import com.ralvabex.mybubblz.fragment.messages.ChannelListFragment;
import com.ralvabex.mybubblz.fragment.messages.GroupMessagesFragment;
import com.ralvabex.mybubblz.fragment.messages.MessageGroupInfoFragment;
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

public class MessageGroupInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Log tag for the request payloads and response bodies written by the three network methods.
     */
    private static final String TAG = MessageGroupInfoAdapter.class.getSimpleName();
    private Context context;
    /**
     * Shared with the header holder, the click handlers and the mute callback; muteChannel changes
     * its mute flag in place and setChannel replaces it.
     */
    private Channel channel;
    /**
     * Row keys in display order, such as "HEADER", "ITEM_MUTE" or "ITEM_DELETE". Its size is the
     * row count, and each key chooses both the view type and the click action.
     */
    private ArrayList<String> index = new ArrayList<>();
    private static final String NOTIFICATION_TITLE = "Notification";
    private static final String DELETE_CONVERSATION = "Delete Group Chat";
    private static final String LEAVE_CONVERSATION = "Leave Group Chat";
    private static final String MEMBERS = "Members";
    private static final String MUTE_TITLE = "Mute conversation";
    /**
     * Holds the latest confirmation dialog so its button listeners can dismiss it; each call to
     * showAlertDialog replaces it.
     */
    private AlertDialog dialog;
    private MessageGroupInfoFragment groupInfoFragment;
    /**
     * Signed-in user read from preferences; its access token, client id and id are sent with every
     * request.
     */
    private User user;
    private RestInterface client;
    /**
     * Only the most recent call of each kind is kept here, since every new call overwrites its
     * field; clearTask reads these three fields.
     */
    private Subscription muteSubscription;
    private Subscription removeChannelSubscription;
    private Subscription deleteConversationSubscription;
    /**
     * Group message screen looked up in the constructor; used as the target fragment and fragment
     * manager for the members dialog.
     */
    private GroupMessagesFragment fragment;
    /**
     * The int values only need to be distinct, because getItemViewType and onCreateViewHolder
     * share these constants.
     */
    private final int VIEW_TYPE_HEADER = 1;
    private final int VIEW_TYPE_ITEM_GREY = 2;
    private final int VIEW_TYPE_ITEM_GROUP_SEPARATOR = 3;
    private final int VIEW_TYPE_ITEM_MUTE = 4;
    private final int VIEW_TYPE_ITEM = 5;
    /**
     * Anchor view for every Snackbar that the network callbacks show.
     */
    private View mainRelativeLayout;

    public MessageGroupInfoAdapter(Context context, ArrayList<String> index, Channel channel, View mainRelativeLayout, MessageGroupInfoFragment groupInfoFragment) {
        this.context = context;
        this.index = index;
        this.channel = channel;
        this.mainRelativeLayout = mainRelativeLayout;
        this.groupInfoFragment = groupInfoFragment;
        // The context is cast to Activity here and in every network callback, so the adapter must
        // be built with an Activity context. The lookup returns whatever fragment is registered
        // under this tag at construction time.
        this.fragment = (GroupMessagesFragment) ((Activity)context).getFragmentManager().findFragmentByTag("GroupMessageHistoryID");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the user stored as JSON under the "user" key. If that key is missing, Gson gets a
        // null string, and later calls to user.getAccessToken() depend on what it returns.
        user  = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);
        client = new RestClient().getApiService();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ITEM_GREY and plain items inflate the same layout with the same holder; their look
        // differs only in what onBindViewHolder sets.
        switch (viewType) {

            case VIEW_TYPE_HEADER:
                return new MessageInfoHeaderHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_message_info_header, parent, false));

            case VIEW_TYPE_ITEM_GREY:
                return new MessageInfoItemHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_message_info, parent, false));

            case VIEW_TYPE_ITEM_GROUP_SEPARATOR:
                return new GroupSeparatorViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_group_separator, parent, false));

            case VIEW_TYPE_ITEM_MUTE:
                return new MessageInfoItemMuteHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_message_info_mute, parent, false));

            case VIEW_TYPE_ITEM:
                return new MessageInfoItemHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_message_info, parent, false));
        }

        // Reached only for a view type outside the five constants; falls back to a plain item row.
        return new MessageInfoItemHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message_info, parent, false));
    }


    @Override
    public int getItemViewType(int position) {
        // Exact, case-sensitive matches. Any other key, including "ITEM_MEMBERS" and
        // "ITEM_DELETE", becomes VIEW_TYPE_ITEM, and onBindViewHolder and the click handler then
        // tell those keys apart by the string.
        if (index.get(position).equals("HEADER")) {
            return VIEW_TYPE_HEADER;
        } else if (index.get(position).equals("ITEM_GREY")) {
            return VIEW_TYPE_ITEM_GREY;
        } else if (index.get(position).equals("ITEM_MUTE")) {
            return VIEW_TYPE_ITEM_MUTE;
        } else if (index.get(position).equals("GROUP_SEPARATOR")) {
            return VIEW_TYPE_ITEM_GROUP_SEPARATOR;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        // Dispatches on the holder's runtime class rather than on position, so each holder type
        // gets its own binding path.
        if (holder instanceof MessageInfoHeaderHolder) {
            ((MessageInfoHeaderHolder) holder).bindViews(context, channel, groupInfoFragment);
        } else if (holder instanceof MessageInfoItemMuteHolder) {

            MessageInfoItemMuteHolder messageInfoItemHolder = (MessageInfoItemMuteHolder) holder;
            messageInfoItemHolder.itemTitle.setText(MUTE_TITLE);

            // The switch shows the channel's current mute flag; that flag changes only after the
            // server confirms, so a failed request leaves the flag unchanged and the next bind
            // shows the old state again.
            if (channel.isMute()) {
                messageInfoItemHolder.itemEnable.setChecked(true);
            }else {
                messageInfoItemHolder.itemEnable.setChecked(false);
            }

            messageInfoItemHolder.itemEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Each toggle sends one request with the new state. The channel's id is read
                    // when the switch changes, not when the row is bound.
                    muteChannel(channel.getId(), user.getAccessToken(), user.getClientId(), checked);
                }
            });
        } else if (holder instanceof MessageInfoItemHolder) {

            final MessageInfoItemHolder itemHolder = (MessageInfoItemHolder) holder;

            // The key is read through getAdapterPosition, so the holder's current position decides
            // which label it shows.
            if (index.get(itemHolder.getAdapterPosition()).equals("ITEM_GREY")) {

                itemHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.messageInfoBG));
                itemHolder.itemTitle.setTextColor(Color.BLACK);
                itemHolder.itemTitle.setText(NOTIFICATION_TITLE);
                // This color, set last, is the one the grey notification row ends up with.
                itemHolder.itemTitle.setTextColor(ContextCompat.getColor(context,R.color.messageInfoTextColor));
            }else if (index.get(itemHolder.getAdapterPosition()).equals("ITEM_DELETE")) {
                itemHolder.itemTitle.setTextColor(ContextCompat.getColor(context,R.color.materialRed));
                // A null role, or any role other than the owner string, gets the leave label;
                // showAlertDialog uses the same test to choose between delete and leave.
                if (channel.getUserRole() != null && channel.getUserRole().equals(context.getString(R.string.user_role_chat_owner))) {
                    itemHolder.itemTitle.setText(DELETE_CONVERSATION);
                }else {
                    itemHolder.itemTitle.setText(LEAVE_CONVERSATION);
                }
            }else {
                itemHolder.itemTitle.setTextColor(Color.BLACK);
                // Any other key lands here and shows the member count, so a channel with 5 members
                // reads "Members(5)".
                itemHolder.itemTitle.setText(MEMBERS+"("+channel.getMembersCount()+")");

            }

            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The key is looked up again at click time, so the action follows the row's
                    // current position. Keys other than the two cases below do nothing on click.
                    switch (index.get(itemHolder.getAdapterPosition())) {

                        case "ITEM_MEMBERS":
                            Bundle bundle = new Bundle();
                            // The members dialog gets the channel and its member list as JSON
                            // strings, so it works from a serialized snapshot.
                            bundle.putString("channel", new Gson().toJson(channel));
                            bundle.putString("members", new Gson().toJson(channel.getMembers()));
                            DialogFragment dialogFragment = new AllGroupMembersFragmentDialog();
                            dialogFragment.setArguments(bundle);
                            dialogFragment.setCancelable(true);
                            // Request code 98 goes to the group message fragment found in the
                            // constructor, and that fragment's manager shows the dialog.
                            dialogFragment.setTargetFragment(fragment, 98);
                            dialogFragment.show(fragment.getFragmentManager(), "");
                            break;
                        case "ITEM_DELETE":
                            // The channel name is passed on because removeChannel formats its
                            // request with it.
                            showAlertDialog(channel.getChannelName(), user.getAccessToken(), user.getClientId());
                            break;

                    }
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        // A null index counts as an empty list with no rows.
        return index == null ? 0 : index.size();
    }

    /**
     * Only swaps the reference; rows already on screen keep their old text until the caller asks
     * the adapter to rebind.
     */
    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * Shows a confirm dialog whose remove button deletes the whole chat for its owner or makes any
     * other member leave it. Both buttons close the dialog, and the remove button closes it right
     * after starting the request without waiting for a reply.
     */
    private void showAlertDialog(final String channelName, final String token, final String clientId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The custom layout is inflated with a null parent because the dialog builder attaches it.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_alert_dialog_delete_channel, null);
        builder.setView(view);
        Button cancel = (Button) view.findViewById(R.id.cancelDeleteChannel);
        Button remove = (Button) view.findViewById(R.id.deleteChannel);

        dialog = builder.create();

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The role is checked again when the button is pressed, so a channel replaced
                // through setChannel after the dialog opened decides which action runs.
                if (channel.getUserRole() != null && channel.getUserRole().equals(context.getString(R.string.user_role_chat_owner))) {
                    removeChannel(channelName, token, clientId);
                } else {
                    leaveGroupChannel(channel.getId(), token, clientId);
                }
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
        dialog.show();
    }


    /**
     * Deletes the group chat by placing the given name into the deleteWheelChat string resource
     * and posting the result as a JSON body.
     */
    private void removeChannel(String date, String token, String clientId) {

        String query = String.format(context.getString(R.string.deleteWheelChat), date);
        Log.d(TAG, query);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        deleteConversationSubscription = client
                .destroyWheelChat(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(matchResponse -> {
                            System.out.println(matchResponse.message() + "\n" +
                                    matchResponse.raw() + "\n" + matchResponse.headers() + "\n");
                            Log.d(TAG, new Gson().toJson(matchResponse.body()));
                            // A successful HTTP reply without an errors list still needs a true
                            // status from destroyWheelChat before anything changes on screen.
                            if (matchResponse.isSuccessful() && matchResponse.body() != null && matchResponse.body().getErrors() == null) {

                                if (matchResponse.body().getData().getDestroyWheelChat().getStatus()) {
                                    // Asks the channel list fragment registered as "MessageID", if
                                    // there is one, to refresh after the deletion.
                                    ChannelListFragment channelListFragment = (ChannelListFragment) ((Activity)context).getFragmentManager().findFragmentByTag("MessageID");
                                    if (channelListFragment != null) {
                                        channelListFragment.updateAfterDeleteConversation();
                                    }
                                    ((Activity)context).onBackPressed();
                                    ((Activity)context).onBackPressed();
                                }else {
                                    // The server accepted the request but reported a false status.
                                    Snackbar.make(mainRelativeLayout, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_LONG).show();
                                }
                            }
                            else if (matchResponse.body() != null && matchResponse.body().getErrors() != null && matchResponse.body().getErrors().size() > 0) {
                                System.out.println(matchResponse.body().getErrors().get(0).getMessage());
                                Snackbar.make(mainRelativeLayout, matchResponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        }
                        ,
                        throwable -> {
                            throwable.printStackTrace();
                            // Only connection and timeout failures reach the user as a message;
                            // other throwables are just printed.
                            if (throwable instanceof ConnectException ||
                                    throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }


                        });
    }

    /**
     * Removes the current user from the group by placing the channel id and the user's id into the
     * removeMemberFromGroupChat string resource.
     */
    private void leaveGroupChannel(int channelId, String token, String clientId) {

        String query = String.format(context.getString(R.string.removeMemberFromGroupChat), channelId, user.getId());
        Log.d(TAG, query);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        removeChannelSubscription = client
                .removeMembersFromGroupChat(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(matchResponse -> {
                            System.out.println(matchResponse.message() + "\n" +
                                    matchResponse.raw() + "\n" + matchResponse.headers() + "\n");
                            Log.d(TAG, new Gson().toJson(matchResponse.body()));
                            // Unlike removeChannel, success here needs no status field: a
                            // successful reply without errors is enough to refresh the list and go
                            // back.
                            if (matchResponse.isSuccessful() && matchResponse.body() != null && matchResponse.body().getErrors() == null) {

                                ChannelListFragment channelListFragment = (ChannelListFragment) ((Activity)context).getFragmentManager().findFragmentByTag("MessageID");
                                if (channelListFragment != null) {
                                    channelListFragment.updateAfterDeleteConversation();
                                }
                                ((Activity)context).onBackPressed();
                                ((Activity)context).onBackPressed();
                            }
                            else if (matchResponse.body() != null && matchResponse.body().getErrors() != null && matchResponse.body().getErrors().size() > 0) {
                                System.out.println(matchResponse.body().getErrors().get(0).getMessage());
                                Snackbar.make(mainRelativeLayout, matchResponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        }
                        ,
                        throwable -> {
                            throwable.printStackTrace();
                            if (throwable instanceof ConnectException ||
                                    throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }


                        });
    }


    /**
     * Sends the new mute state for the channel; the query string resource is formatted with the
     * channel id and the boolean.
     */
    private void muteChannel(int channelId, String token, String clientId, boolean enabled) {

        String query = String.format(context.getString(R.string.muteGroupWheelChatNotifications), channelId, enabled);
        Log.d(TAG, query);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        muteSubscription = client
                .muteGroupChannel(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(matchResponse -> {
                            System.out.println(matchResponse.message() + "\n" +
                                    matchResponse.raw() + "\n" + matchResponse.headers() + "\n");
                            Log.d(TAG, new Gson().toJson(matchResponse.body()));
                            if (matchResponse.isSuccessful() && matchResponse.body() != null && matchResponse.body().getErrors() == null) {

                                // The local state changes only when the server's mute status is
                                // true, so the channel object never gets ahead of the server.
                                if (matchResponse.body().getData().getMuteWheelGroupChatNotifications().getStatus()) {
                                    channel.setMute(enabled);
                                    // Passes the updated channel to the open group message screen
                                    // so it sees the new mute state.
                                    GroupMessagesFragment groupMessagesFragment =  (GroupMessagesFragment) ((Activity)context).getFragmentManager().findFragmentByTag("GroupMessageHistoryID");
                                    if (groupMessagesFragment != null) {
                                        groupMessagesFragment.setChannel(channel);
                                    }
                                }else {
                                    // Status false: the channel is left unchanged and an error
                                    // message is shown.
                                    Snackbar.make(mainRelativeLayout, context.getString(R.string.mute_channel_error), Snackbar.LENGTH_LONG).show();
                                }
                            }
                            else if (matchResponse.body() != null && matchResponse.body().getErrors() != null && matchResponse.body().getErrors().size() > 0) {
                                System.out.println(matchResponse.body().getErrors().get(0).getMessage());
                                Snackbar.make(mainRelativeLayout, matchResponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        }
                        ,
                        throwable -> {
                            throwable.printStackTrace();
                            if (throwable instanceof ConnectException ||
                                    throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }


                        });
    }


    /**
     * Unsubscribes from each call still in flight, so none of their callbacks run against views or
     * an Activity that is gone. Null or finished subscriptions are skipped, so calling it more
     * than once does no harm.
     */
    public void clearTask() {
        if (muteSubscription != null && !muteSubscription.isUnsubscribed()) {
            muteSubscription.unsubscribe();
        }

        if (removeChannelSubscription != null && !removeChannelSubscription.isUnsubscribed()) {
            removeChannelSubscription.unsubscribe();
        }

        if (deleteConversationSubscription != null && !deleteConversationSubscription.isUnsubscribed()) {
            deleteConversationSubscription.unsubscribe();
        }
    }


}
