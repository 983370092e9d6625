/*
 * Shows the signed-in user's chat channels and friends in one recycler list, loads them page by
 * page from a JSON endpoint and keeps them current through Pusher private channels. Two lists,
 * userChannel and friends, sit at the centre: the loaders fill them, the Pusher listeners and
 * public update methods edit entries in place, and the adapter is given both lists and is notified
 * after each change. Each loader builds a request body from a string template and sends it on an
 * IO thread, and its result is handled on the main thread. The lifecycle sets the order of calls:
 * onCreate reads the stored user and the arguments, and onResume loads or restores the list and
 * subscribes or rebinds the Pusher channels. onStop unbinds the listeners, and onDestroy cancels
 * the requests and unsubscribes the chat channels and the global channel. Search text,
 * swipe-to-refresh, load-more, EventBus new-message events and activity results all end in one of
 * the loaders.
 */
package com.ralvabex.mybubblz.fragment.messages;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvabex.mybubblz.Application;
import com.ralvabex.mybubblz.MainActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.messages.WheelChatAdapter;
import com.ralvabex.mybubblz.event.EventNewMessage;
import com.ralvabex.mybubblz.fragment.dashboard.RateAppDialog;
import com.ralvabex.mybubblz.fragment.friends.FriendsListFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Channel;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Message;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.chat.ChangeUserIdle;
import com.ralvabex.mybubblz.models.chat.ChangeUserStatus;
import com.ralvabex.mybubblz.models.chat.PusherNewMessage;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.pusher.android.PusherAndroid;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as its own click listener for the floating buttons and as the query listener for the
 * toolbar SearchView, so both kinds of input arrive in methods of this class.
 */
public class ChannelListFragment extends Fragment implements View.OnClickListener,
        SearchView.OnQueryTextListener {


    private static final String TAG = ChannelListFragment.class.getSimpleName();
    /**
     * The host activity, taken in onCreate. It is cast to Activity for runOnUiThread and fragment
     * transactions, and to MainActivity only after an instanceof check.
     */
    private Context context;
    private RestInterface client;
    private PusherAndroid pusher;
    private FloatingActionMenu fabChannelMenu;
    private FloatingActionButton addNewConversation, createNewGroup;
    private android.support.design.widget.FloatingActionButton newConversationTemp;
    private RelativeLayout relativeChannel;
    private ProgressBar channelProgressBar;
    private RecyclerView allChannelRecyclerView;
    private SwipeRefreshLayout channelSwipeToRefresh;
    private WheelChatAdapter channelAdapter;
    private TextView noChannelTitle;
    /**
     * Request code matched in onActivityResult for a created group. Private-chat results use the
     * literal 98 checked there instead.
     */
    public static final int START_CREATE_GROUP_DIALOG = 99;

    /**
     * Chat channel edges in display order. Adapter positions passed to setUpdateItem and
     * getGroupWheelChat index into this list, and the Pusher subscribe, unbind and unsubscribe
     * loops walk it to derive channel names.
     */
    private ArrayList<Edge<Channel>> userChannel = new ArrayList<>();
    /**
     * Friend edges for the contact part of the list. Presence and idle events update matching
     * entries by user id, and after any change the list is handed to the adapter again through
     * setFriends.
     */
    private ArrayList<Edge<User>> friends = new ArrayList<>();
    /**
     * Copied from the stored user in onCreate. It fills the current-user Pusher channel name and
     * is one of the two ids in getWheelChatId.
     */
    private int userId;
    /**
     * Set by createdNewConversation and read by the getWheelChat callback while returnFromDialog
     * is true.
     */
    private User newConversationFriend;
    /**
     * Debounce timer for search input. Each new keystroke or a close-button tap cancels the
     * pending task before anything else is scheduled.
     */
    private Timer timer;

    /**
     * Page size sent for both friends and chats in every list request. Load-more also uses it as
     * the smallest channel count that allows fetching another page.
     */
    private static final int maxLoadSize = 15;
    private static final int maxLoadSizeContacts = 30;

    /**
     * Paging cursors. An empty string requests the first page, and after each non-empty page the
     * cursor becomes the cursor of that page's last edge.
     */
    private String loadChannelCursor = "", loadFriendListCursor = "";
    private String loadFindFriendListCursor = "";
    /**
     * Reset on the main thread and also inside Timer tasks, which run on the Timer's own
     * background thread.
     */
    private volatile int countRequest = 0;
    private String searchKeyword = "";

    /**
     * Kept so onDestroy can cancel any request still in flight. Several loaders store into
     * channelSubscription, so only the most recent of those requests is held there.
     */
    private Subscription lastConversationSubscription, channelSubscription, friendListSubscription,
            findSubscription, friendInfoSubscription;

    /**
     * isSubscribe decides whether the loaders subscribe Pusher channels for the chats they load,
     * and returnFromDialog makes the next getWheelChat result run the new-conversation steps.
     */
    private boolean isUpdateAllChannels = false, isSubscribe = true, returnFromDialog = false;
    /**
     * While isSwipeWithoutUpdate is set, the next successful getWheelChatNew clears both lists
     * before appending, so the page replaces the list instead of extending it.
     */
    private boolean isSwipe = false, isSwipeWithoutUpdate = false;

    /**
     * Kept across view destruction so a return from the back stack reuses the same views and list
     * instead of inflating again.
     */
    private View rootView;

    private User user;
    private Channel channel;
    /**
     * Scroll state of the layout manager, saved in onPause. A non-null bundle tells onResume the
     * lists already hold data and only the position needs restoring.
     */
    private Bundle saveListState;
    private Parcelable listState;
    /**
     * Filled from the fragment arguments. A non-null channel makes onResume open that conversation
     * at once, and eventType picks between the private and the group message screen.
     */
    private String eventType;
    private User friend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The "user" preference must hold a serialized User: the parsed object is dereferenced
        // right away, and later requests take their token and client id from it.
        super.onCreate(savedInstanceState);
        // Without this the fragment would not receive onCreateOptionsMenu, which wires up the
        // search view.
        this.setHasOptionsMenu(true);
        context = getActivity();
        client = new RestClient().getApiService();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();

        user = gson.fromJson(pref.getString("user", null), User.class);
        // Must run after user is parsed, because the rating check reads the user's bubble count.
        checkRatingDialog();
        userId = user.getId();

        // Gson returns null for a missing string, so channel and friend stay null when those
        // arguments are absent.
        if (getArguments() != null) {
            channel = gson.fromJson(getArguments().getString("channel"), Channel.class);
            friend = gson.fromJson(getArguments().getString("friend"), User.class);
            eventType = getArguments().getString("eventType", null);
        }

        // If the application has no Pusher client yet, it is started and read again. It can still
        // be null, and every Pusher use below checks for that.
        pusher = Application.getPusher();
        if (pusher == null) {
            Application.instance.startPusher();
            pusher = Application.getPusher();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the cached root is detached from its previous
        // container before it is returned for reuse.
        if (rootView != null) {
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_channel_list, container, false);
        fabChannelMenu = (FloatingActionMenu) rootView.findViewById(R.id.fabChannelMenu);
        newConversationTemp = (android.support.design.widget.FloatingActionButton) rootView.findViewById(R.id.addNewConversationTemp);
        addNewConversation = (FloatingActionButton) rootView.findViewById(R.id.addNewConversation);
        newConversationTemp = (android.support.design.widget.FloatingActionButton) rootView.findViewById(R.id.addNewConversationTemp);
        createNewGroup = (FloatingActionButton) rootView.findViewById(R.id.createNewGroup);
        relativeChannel = (RelativeLayout) rootView.findViewById(R.id.relativeChannel);
        channelProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarGetChannel);
        allChannelRecyclerView = (RecyclerView) rootView.findViewById(R.id.allChannelRecyclerView);
        channelSwipeToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.channelSwipeToRefresh);
        noChannelTitle = (TextView) rootView.findViewById(R.id.noChannelTitle);
        // Sets the colours the swipe spinner cycles through while a refresh runs.
        channelSwipeToRefresh.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue,
                R.color.materialRed, R.color.materialOrange);
        channelSwipeToRefresh.setOnRefreshListener(refreshListener);
        // Hidden at first. onResume shows it again whenever it starts a load, and the loaders hide
        // it when a response or error arrives.
        channelProgressBar.setVisibility(View.GONE);
        // The menu is hidden, and the design-library button newConversationTemp is the control
        // that onClick handles.
        fabChannelMenu.setVisibility(View.GONE);

        addNewConversation.setOnClickListener(this);
        newConversationTemp.setOnClickListener(this);
        createNewGroup.setOnClickListener(this);
        fabChannelMenu.setOnClickListener(this);

        // Runs after relativeChannel and the recycler are found, because the adapter is built with
        // both of them.
        setChannelRecycler(allChannelRecyclerView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check keeps the fragment from being registered twice when onStart runs again without
        // a matching onStop; EventBus throws on a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The saved bundle is only read back in onResume, as the sign that the list was already
        // shown once.
        saveListState = new Bundle();
        listState = allChannelRecyclerView.getLayoutManager().onSaveInstanceState();
        saveListState.putParcelable("recycler_state", listState);
    }

    /**
     * Picks one of five paths from saveListState, channel and eventType. After that it always sets
     * up Pusher subscriptions when a client exists.
     */
    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(getString(R.string.navigation_view_item_messages));
        // The flag is only reset here; none of the shown code reads it.
        isUpdateAllChannels = false;


        // Returning to an already loaded list: no request is made, the scroll position is put
        // back, and the chats loaded earlier are resubscribed in the Pusher block below.
        if (saveListState != null && channel == null) {
            isSubscribe = true;
            listState = saveListState.getParcelable("recycler_state");
            allChannelRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        } else if (saveListState == null && channel == null) {
            isSubscribe = true;
            channelProgressBar.setVisibility(View.VISIBLE);
            getWheelChatNew(user.getAccessToken(), user.getClientId());
        } else if (channel != null && eventType == null) {
            isSubscribe = false;
            channelProgressBar.setVisibility(View.VISIBLE);
            getWheelChatNew(user.getAccessToken(), user.getClientId());
            Bundle extras = new Bundle();
            extras.putString("channel", new Gson().toJson(channel));
            extras.putString("user", new Gson().toJson(friend));
            MessagesFragment fragment = new MessagesFragment();
            fragment.setArguments(extras);
            ((Activity) context).getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, fragment, "MessageHistoryID").commit();
            // Cleared so the next onResume, when the user returns to the list, takes one of the
            // list branches and does not open the chat again.
            channel = null;
        } else if (channel != null && eventType.equals(context.getString(R.string.channel_event_private_group_message))) {
            isSubscribe = false;
            channelProgressBar.setVisibility(View.VISIBLE);
            getWheelChatNew(user.getAccessToken(), user.getClientId());
            Bundle extras = new Bundle();
            extras.putString("channel", new Gson().toJson(channel));
            extras.putString("user", new Gson().toJson(friend));
            GroupMessagesFragment fragment = new GroupMessagesFragment();
            fragment.setArguments(extras);
            ((Activity) context).getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, fragment, "GroupMessageHistoryID").commit();
            channel = null;
            eventType = null;
        } else {
            channelProgressBar.setVisibility(View.GONE);
        }

        try {
            // onStop unbound the message listener from each chat channel, so when chats are
            // already loaded they are bound or subscribed again here.
            if (userChannel.size() > 0 && pusher != null) {
                // USER PRIVATE CHANNELS
                setPusherForUserChannels();
            }

            if (pusher != null) {
                // GLOBAL PRIVATE CHANNEL
                PrivateChannel privateGlobalChannel = pusher.getPrivateChannel(context.getString(R.string.channel_private_global));
                // If the global channel is not known to the client it is subscribed with the
                // status-change event. If it exists and is subscribed, only the listener is bound
                // again. If it exists but is not subscribed, nothing happens.
                if (privateGlobalChannel == null) {
                    pusher.subscribePrivate(context.getString(R.string.channel_private_global), privateGlobalChannelEventListener, context.getString(R.string.channel_private_global_change_status));
                } else {
                    if (privateGlobalChannel.isSubscribed()) {
                        privateGlobalChannel.bind(context.getString(R.string.channel_private_global_change_status), privateGlobalChannelEventListener);
                    }
                }

                // USER PRIVATE CHANNEL
                PrivateChannel privateCurrentUserChannel = pusher.getPrivateChannel(String.format(context.getString(R.string.channel_current_private_user), userId));
                if (privateCurrentUserChannel == null) {
                    // The channel returned by subscribePrivate is bound to the offline event as
                    // well, since this call names only the online-offline listener without an
                    // event.
                    PrivateChannel subscribePrivate = pusher.subscribePrivate(String.format(context.getString(R.string.channel_current_private_user), userId), privateOnlineOffline);
                    subscribePrivate.bind(context.getString(R.string.channel_global_user_online), privateOnlineOffline);
                    subscribePrivate.bind(context.getString(R.string.channel_global_user_offline), privateOnlineOffline);
                } else {
                    if (privateCurrentUserChannel.isSubscribed()) {
                        privateCurrentUserChannel.bind(context.getString(R.string.channel_global_user_online), privateOnlineOffline);
                        privateCurrentUserChannel.bind(context.getString(R.string.channel_global_user_offline), privateOnlineOffline);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the addNewConversationTemp id has a case. The other buttons registered as listeners
        // have no case in this switch.
        switch (v.getId()) {
            case R.id.addNewConversationTemp:
                Bundle extras = new Bundle();
                extras.putInt("channel", 0);
                DialogFragment newFragment = new InviteToGroupFragmentDialog();
                newFragment.setArguments(extras);
                newFragment.setCancelable(true);
                // Shown with the child fragment manager, so the dialog belongs to this fragment
                // rather than to the activity.
                newFragment.show(getChildFragmentManager(), "");
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the first two fields are set to null after unsubscribing. The other three keep
        // their cancelled Subscription objects.
        if (lastConversationSubscription != null && !lastConversationSubscription.isUnsubscribed()) {
            lastConversationSubscription.unsubscribe();
            lastConversationSubscription = null;
        }

        if (channelSubscription != null && !channelSubscription.isUnsubscribed()) {
            channelSubscription.unsubscribe();
            channelSubscription = null;
        }

        if (friendListSubscription != null && !friendListSubscription.isUnsubscribed()) {
            friendListSubscription.unsubscribe();
        }

        if (findSubscription != null && !findSubscription.isUnsubscribed()) {
            findSubscription.unsubscribe();
        }

        if (friendInfoSubscription != null && !friendInfoSubscription.isUnsubscribed()) {
            friendInfoSubscription.unsubscribe();
        }

        // DISCONNECT FROM PUSHER
        try {
            // Private chats are subscribed under a name built from the channel name and other
            // chats under one built from the channel id, so both forms are rebuilt here to
            // unsubscribe. The current-user channel is not unsubscribed in this method.
            if (pusher != null && userChannel.size() > 0) {
                for (Edge<Channel> aUserChannel : userChannel) {
                    // getChatType is not null-checked here, unlike in onStop. Any exception in the
                    // loop is caught below, which also skips the global unsubscribe that follows.
                    if (aUserChannel.getResponse().getChatType().equals("private")) {
                        pusher.unsubscribe(String.format(context.getString(R.string.channel_private_message), aUserChannel.getResponse().getChannelName()));
                    } else {
                        pusher.unsubscribe(String.format(context.getString(R.string.channel_group_message), aUserChannel.getResponse().getId()));
                    }
                }

                // Unsubscribe GLOBAL PRIVATE Channel
                pusher.unsubscribe(context.getString(R.string.channel_private_global));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        // Listeners are unbound but the channels stay subscribed, so Pusher keeps the connection
        // and onResume only has to bind again.
        super.onStop();
        // UNBIND USER CHANNEL MESSAGE LISTENER FROM PUSHER
        if (userChannel.size() > 0 && pusher != null) {
            for (Edge<Channel> aUserChannel : userChannel) {
                // Entries without a response or chat type are skipped. Only "private" and "group"
                // chat types have channels to unbind.
                if (aUserChannel.getResponse() != null && aUserChannel.getResponse().getChatType() != null) {
                    if (aUserChannel.getResponse().getChatType().equals("private")) {
                        if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), aUserChannel.getResponse().getChannelName())) != null) {
                            pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), aUserChannel.getResponse().getChannelName())).unbind(context.getString(R.string.channel_event_private_message), privateChannelEventListener);
                        }
                    } else if (aUserChannel.getResponse().getChatType().equals("group")) {
                        if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), aUserChannel.getResponse().getId())) != null) {
                            pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), aUserChannel.getResponse().getId())).unbind(context.getString(R.string.channel_event_private_group_message), privateChannelEventListener);
                        }
                    }
                }
            }
        }

        // UNBIND GLOBAL PRIVATE CHANNEL EVENT FROM PUSHER
        if (pusher != null && (pusher.getPrivateChannel(context.getString(R.string.channel_private_global))) != null) {
            pusher.getPrivateChannel(context.getString(R.string.channel_private_global)).unbind(context.getString(R.string.channel_private_global_change_status), privateGlobalChannelEventListener);
        }

        // UNBIND PRIVATE USER CHANNEL EVENT FROM PUSHER
        if (pusher != null && (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_current_private_user), userId))) != null) {
            pusher.getPrivateChannel(String.format(context.getString(R.string.channel_current_private_user), userId)).unbind(context.getString(R.string.channel_global_user_online), privateOnlineOffline);
            pusher.getPrivateChannel(String.format(context.getString(R.string.channel_current_private_user), userId)).unbind(context.getString(R.string.channel_global_user_offline), privateOnlineOffline);
        }

        // Asks the activity to rebuild its options menu, because this fragment had swapped which
        // search item is visible.
        if (context instanceof MainActivity) {
            ((MainActivity) context).invalidateOptionsMenu();
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Both items are expected in the activity's menu. The fragment only changes their
        // visibility and wiring.
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem mainSearchItem = menu.findItem(R.id.action_search_main);

        // Only when the main search item exists is it hidden and the fragment's own search item
        // shown. searchItem is assumed present in that case.
        if (mainSearchItem != null) {
            mainSearchItem.setVisible(false);
            searchItem.setVisible(true);

            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setOnQueryTextListener(this);

            ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
            // Closing search cancels any pending debounced query and resets cursors and both
            // lists. It then reloads the first unfiltered page and collapses the view.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (timer != null) timer.cancel();
                    loadFriendListCursor = "";
                    loadChannelCursor = "";
                    friends.clear();
                    userChannel.clear();
                    if (channelAdapter != null) {
                        channelAdapter.setFriends(friends);
                        channelAdapter.notifyDataSetChanged();
                    }

                    getWheelChatNew(user.getAccessToken(), user.getClientId());
                    searchView.onActionViewCollapsed();
                    searchItem.collapseActionView();
                }
            });
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Runs on whatever thread posted the event, since no thread mode is given, and reloads the
     * first page through getWheelNewMessage.
     */
    @Subscribe
    public void onEventNewMessage(EventNewMessage event) {
        getWheelNewMessage(user.getAccessToken(), user.getClientId());
    }

    private void startNewConversation() {
        // Check if the fragment is already running
        FriendsListFragment FriendsListFragment = (FriendsListFragment) getFragmentManager().findFragmentByTag("FriendsID");
        if (FriendsListFragment == null) {
            startFragment(new FriendsListFragment(), "FriendsID");
        }
    }

    /**
     * Every fragment opened through here gets isCreateNew = true and replaces the content frame
     * with a back-stack entry.
     */
    private void startFragment(Fragment fragment, String tag) {
        Bundle extras = new Bundle();
        extras.putBoolean("isCreateNew", true);
        fragment.setArguments(extras);
        ((Activity) context).getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, fragment, tag).commit();
    }

    public void createdNewConversation(final User friend) {
        // The progress dialog is dismissed in both the success and the error callback of
        // getWheelChat.
        final ProgressDialog progressBar = new ProgressDialog(this.context);
        progressBar.setMessage("Fetch conversation . . .");
        progressBar.show();
        newConversationFriend = friend;
        returnFromDialog = true;
        // The channel id is derived from the two user ids. returnFromDialog makes the callback add
        // the friend and channel and then open the chat screen.
        getWheelChat(user.getAccessToken(), user.getClientId(), getWheelChatId(user.getId(), friend.getId()), progressBar);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(TAG, "OnQueryTextSubmit " + query);
        searchKeyword = query;
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        Log.d(TAG, "OnQueryTextChange " + newText);
        searchKeyword = newText;

        // The spinner is shown immediately, even though the request starts only after the delay.
        channelProgressBar.setVisibility(View.VISIBLE);
        if (!newText.isEmpty()) {
            if (timer != null) timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    loadFriendListCursor = "";
                    loadChannelCursor = "";
                    countRequest = 0;
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            friends.clear();
                            userChannel.clear();
                            channelAdapter.setFriends(friends);
                            channelAdapter.notifyDataSetChanged();
                        }
                    });

                    // findUser does not read this flag. It stays set until the next
                    // getWheelChatNew succeeds, which then clears both lists before appending.
                    isSwipeWithoutUpdate = true;
                    findUser(user.getAccessToken(), user.getClientId(), newText);
                }
            }, 500);
        } else {
            if (timer != null) timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    loadFriendListCursor = "";
                    loadChannelCursor = "";
                    countRequest = 0;
                    isSwipe = true;
                    isSwipeWithoutUpdate = true;
                    getWheelChatNew(user.getAccessToken(), user.getClientId());
                }
            }, 500);
        }

        // Returning false leaves the SearchView's default handling of text changes in place.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The search item click is consumed here. Any other item returns false so the activity
            // can handle it.
            case R.id.action_search:
                Log.d(TAG, "search");
                return true;
        }
        return false;
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadChannelCursor = "";
            loadFriendListCursor = "";
            countRequest = 0;
            isSwipe = true;
            isSwipeWithoutUpdate = true;

            if (context instanceof MainActivity) {
                ((MainActivity) context).unreadMyMessage(user.getAccessToken(), user.getClientId());
            }

            getWheelChatNew(user.getAccessToken(), user.getClientId());
        }
    };

    /**
     * Exposes the recycler so the adapter and other callers can reach the list view directly.
     */
    public RecyclerView getAllChannelRecyclerView() {
        return allChannelRecyclerView;
    }

    /**
     * Replaces only the reference held here. The adapter keeps whatever list it was last given
     * until setFriends is called on it.
     */
    public void setFriends(ArrayList<Edge<User>> friends) {
        this.friends = friends;
    }

    private void setChannelRecycler(RecyclerView recyclerView) {
        // setHasFixedSize tells RecyclerView that item changes do not resize the recycler itself.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter receives both data lists, the root layout, the recycler and this fragment,
        // and its load-more callback is set to friendsListener.
        channelAdapter = new WheelChatAdapter(getActivity(), relativeChannel, friends, userChannel, allChannelRecyclerView, ChannelListFragment.this);
        channelAdapter.setOnLoadMoreListener(friendsListener);
        recyclerView.setAdapter(channelAdapter);
    }

    private OnLoadMoreListener friendsListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // More chats are requested only if at least one full page of 15 is loaded. With 9
            // chats nothing is fetched, and with 15 the next page is fetched from
            // loadChannelCursor.
            if (userChannel.size() >= maxLoadSize) {
                Log.e(TAG, "Load More");
                getWheelChatNew(user.getAccessToken(), user.getClientId());
            }
        }
    };

    /**
     * currentPosition is an index into userChannel and must be in range. An empty list makes the
     * call do nothing.
     */
    public void setUpdateItem(final int currentPosition, int countUnread) {
        if (userChannel.size() > 0) {
            userChannel.get(currentPosition).getResponse().setMissedMessage(countUnread);
            channelAdapter.notifyItemChanged(currentPosition);
        }
    }

    /**
     * Every friend entry whose user id matches is replaced by the given User, and the adapter is
     * notified at that index of friends. A null friend changes nothing.
     */
    public void setUpdateStatus(User friend) {
        if (friend != null) {
            for (int i = 0; i < friends.size(); i++) {
                if (friends.get(i) != null && friends.get(i).getResponse() != null && friends.get(i).getResponse().getId() == friend.getId()) {
                    friends.get(i).setResponse(friend);
                    channelAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Only the first group channel with a matching id gets the new avatar URL, then the loop
     * stops.
     */
    public void updateGroupAvatar(Channel channel) {
        for (int i = 0; i < userChannel.size(); i++) {
            if (userChannel.get(i).getResponse().getChatType().equals("group") && userChannel.get(i).getResponse().getId() == channel.getId()) {
                userChannel.get(i).getResponse().setAvatarUrl(channel.getAvatarUrl());
                channelAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    // FIND USER BY SEARCH KEYWORDS
    private void findUser(String accessToken, String clientId, String keywords) {

        String json = String.format(getString(R.string.wheelChatNewOnlineFind), maxLoadSize, loadFriendListCursor, "false", keywords, maxLoadSize, loadChannelCursor, keywords, 1, 1);
        System.out.println(json);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        findSubscription = client.currentUser(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    channelProgressBar.setVisibility(View.GONE);

                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    // A response counts as a success only if HTTP succeeded, a body exists and the
                    // body has no error list. Errors in the body show their first message in a
                    // snackbar.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        System.out.println(new Gson().toJson(response.body()));

                        // FRIEND LIST RESPONSE
                        if (response.body().getData().getCurrentUser().getFriends().getEdges().size() > 0) {
                            friends.addAll(response.body().getData().getCurrentUser().getFriends().getEdges());
                            if (channelAdapter != null) {
                                channelAdapter.setFriends(friends);
                            }
                        }

                        // CHANNEL LIST RESPONSE
                        if (response.body().getData().getCurrentUser().getChats().getEdges().size() > 0) {
                            noChannelTitle.setVisibility(View.GONE);
                            // Matching chats are inserted at the top of the list, ahead of any
                            // kept entries, and no Pusher subscription is made for them.
                            userChannel.addAll(0, response.body().getData().getCurrentUser().getChats().getEdges());
                            // The cursor becomes that of the last edge in this page. For a page of
                            // 3 chats, that is the cursor of edge index 2.
                            loadChannelCursor = response.body().getData().getCurrentUser().getChats().getEdges().get(response.body().getData().getCurrentUser().getChats().getEdges().size() - 1).getCursor();
                            channelAdapter.notifyDataSetChanged();
                        } else if (userChannel.size() == 0) {
                            noChannelTitle.setVisibility(View.VISIBLE);
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(relativeChannel, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, e -> {
                    // Only connection and timeout failures are reported to the user. Every failure
                    // is printed and the spinner is hidden.
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(relativeChannel, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    e.printStackTrace();
                    channelProgressBar.setVisibility(View.GONE);
                });
    }

    // GET MESSAGE HISTORY BY CHANNEL-ID AND HISTORY-COUNT
    private void getWheelChat(String accessToken, String clientId, String channelId, final ProgressDialog progressBar) {
        String json = String.format(context.getString(R.string.wheelChat), channelId, 1);
        System.out.println(json);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        channelSubscription = client.wheelChat(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    channelProgressBar.setVisibility(View.GONE);
                    channelSwipeToRefresh.setRefreshing(false);
                    progressBar.dismiss();

                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Channel newChannel = response.body().getData().getChannel();

                        try {
                            // SUBSCRIBE BIND MESSAGE LISTENER FROM PUSHER
                            if (isSubscribe && pusher != null) {
                                if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), newChannel.getChannelName())) != null) {
                                    if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), newChannel.getChannelName())).isSubscribed() == false) {
                                        pusher.subscribePrivate(String.format(context.getString(R.string.channel_private_message), newChannel.getChannelName()), privateChannelEventListener, context.getString(R.string.channel_event_private_message));
                                    }
                                } else {
                                    pusher.subscribePrivate(String.format(context.getString(R.string.channel_private_message), newChannel.getChannelName()), privateChannelEventListener, context.getString(R.string.channel_event_private_message));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (returnFromDialog) {
                            // Cleared first so only this one response runs the new-conversation
                            // steps.
                            returnFromDialog = false;

                            // REMOVE NEW CONVERSATION FRIEND FROM CONTACTS LIST
                            for (int i = 0; i < friends.size(); i++) {
                                if (friends.get(i).getResponse() != null) {
                                    if (friends.get(i).getResponse().getId() == newConversationFriend.getId()) {
                                        friends.remove(i);
                                        channelAdapter.setFriends(friends);
                                        break;
                                    }
                                }
                            }

                            // If a chat with the same channel name is already listed it is removed
                            // first, so the channel appears only once after being inserted at the
                            // top. The range notice refreshes the rows that shifted up.
                            for (int i = 0; i < userChannel.size(); i++) {
                                if (userChannel.get(i).getResponse().getChannelName().equals(newChannel.getChannelName())) {
                                    userChannel.remove(i);
                                    channelAdapter.notifyItemRemoved(i);
                                    channelAdapter.notifyItemRangeChanged(i, userChannel.size());
                                    break;
                                }
                            }

                            Edge<User> edge = new Edge<>();
                            edge.setResponse(newConversationFriend);
                            friends.add(edge);
                            if (channelAdapter != null) {
                                channelAdapter.setFriends(friends);
                            }

                            Edge<Channel> friendsEdge = new Edge<>();
                            friendsEdge.setResponse(newChannel);
                            // The new channel goes to position 0, and notifyItemInserted(0) tells
                            // the adapter to add that row.
                            userChannel.add(0, friendsEdge);
                            channelAdapter.notifyItemInserted(0);

                            Bundle args = new Bundle();
                            args.putString("channel", new Gson().toJson(newChannel));
                            args.putString("user", new Gson().toJson(newConversationFriend));
                            // Opens the chat screen with the channel and the friend serialized
                            // into the arguments, replacing this fragment on the back stack.
                            MessagesFragment FriendsListFragment = new MessagesFragment();
                            FriendsListFragment.setArguments(args);
                            ((Activity) context).getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, FriendsListFragment, "MessageHistoryID").commit();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(relativeChannel, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, e -> {
                    progressBar.dismiss();
                    channelSwipeToRefresh.setRefreshing(false);
                    channelProgressBar.setVisibility(View.GONE);
                    // On failure the empty-state title is shown even if the list already holds
                    // entries.
                    noChannelTitle.setVisibility(View.VISIBLE);
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(relativeChannel, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    e.printStackTrace();
                });
    }

    // GET GROUP CHANNEL BY CHANNEL-ID AND UPDATE ITS MISSED MESSAGES COUNT
    private void getGroupWheelChat(String accessToken, String clientId, int channelId, final int currentPosition) {
        String json = String.format(context.getString(R.string.wheelGroupChat), channelId);
        System.out.println(json);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        channelSubscription = client.wheelGroupChat(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    // Body errors here are only printed, with no snackbar.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Log.d(TAG, new Gson().toJson(response.body()));
                        userChannel.get(currentPosition).getResponse().setMissedMessage(response.body().getData().getChannel().getMissedMessage());
                        channelAdapter.notifyItemChanged(currentPosition);

                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                    }
                }, e -> {
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(relativeChannel, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    e.printStackTrace();
                });
    }

    /**
     * Reloads the first page and replaces both lists instead of appending. The friends list is
     * replaced only when the page has friends, and the chats only when it has chats, so an empty
     * page keeps the old entries.
     */
    private void getWheelNewMessage(String accessToken, String clientId) {
        loadChannelCursor = "";
        loadFriendListCursor = "";

        // Same template and argument order as getWheelChatNew. Both cursors were just set to
        // empty, so this always asks for the first page.
        String json = String.format(context.getString(R.string.wheelChatNewOnline), maxLoadSize, loadFriendListCursor, "false", maxLoadSize, loadChannelCursor, 1, 1);
        System.out.println(json);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        channelSubscription = client.currentUser(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.raw());
                    Log.d(TAG, new Gson().toJson(response.body()));

                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                        // FRIEND LIST RESPONSE
                        if (response.body().getData().getCurrentUser().getFriends().getEdges().size() > 0) {
                            friends.clear();
                            friends.addAll(response.body().getData().getCurrentUser().getFriends().getEdges());
                            // The friend cursor is taken from the last edge of this page, so a
                            // following load-more continues after it.
                            loadFriendListCursor = response.body().getData().getCurrentUser().getFriends().getEdges().get(response.body().getData().getCurrentUser().getFriends().getEdges().size() - 1).getCursor();
                            if (channelAdapter != null) {
                                channelAdapter.setFriends(friends);
                            }
                        }

                        // CHANNEL LIST RESPONSE
                        if (response.body().getData().getCurrentUser().getChats().getEdges().size() > 0) {
                            noChannelTitle.setVisibility(View.GONE);
                            userChannel.clear();
                            userChannel.addAll(response.body().getData().getCurrentUser().getChats().getEdges());
                            loadChannelCursor = response.body().getData().getCurrentUser().getChats().getEdges().get(response.body().getData().getCurrentUser().getChats().getEdges().size() - 1).getCursor();
                            channelAdapter.notifyDataSetChanged();
                        } else if (userChannel.size() == 0) {
                            noChannelTitle.setVisibility(View.VISIBLE);
                        }

                        // CREATE CHANNELS
                        try {
                            // SUBSCRIBE BIND MESSAGE LISTENER FROM PUSHER
                            if (isSubscribe && pusher != null) {
                                for (Edge<Channel> aUserChannel : userChannel) {
                                    // A chat type other than "private" or "group" is skipped, and
                                    // a null chat type throws and is caught below.
                                    if (aUserChannel.getResponse().getChatType().equals("private")) {
                                        if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), aUserChannel.getResponse().getChannelName())) != null) {
                                            if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), aUserChannel.getResponse().getChannelName())).isSubscribed() == false) {
                                                pusher.subscribePrivate(String.format(context.getString(R.string.channel_private_message), aUserChannel.getResponse().getChannelName()), privateChannelEventListener, context.getString(R.string.channel_event_private_message));
                                            }
                                        } else {
                                            pusher.subscribePrivate(String.format(context.getString(R.string.channel_private_message), aUserChannel.getResponse().getChannelName()), privateChannelEventListener, context.getString(R.string.channel_event_private_message));
                                        }
                                    } else if (aUserChannel.getResponse().getChatType().equals("group")) {
                                        if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), aUserChannel.getResponse().getId())) != null) {
                                            if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), aUserChannel.getResponse().getId())).isSubscribed() == false) {
                                                pusher.subscribePrivate(String.format(context.getString(R.string.channel_group_message), aUserChannel.getResponse().getId()), privateChannelEventListener, context.getString(R.string.channel_event_private_group_message));
                                            }
                                        } else {
                                            pusher.subscribePrivate(String.format(context.getString(R.string.channel_group_message), aUserChannel.getResponse().getId()), privateChannelEventListener, context.getString(R.string.channel_event_private_group_message));
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(relativeChannel, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, e -> {
                    // Unlike the success path, failure hides the spinner and the refresh indicator
                    // and shows the empty-state title.
                    channelSwipeToRefresh.setRefreshing(false);
                    channelProgressBar.setVisibility(View.GONE);
                    noChannelTitle.setVisibility(View.VISIBLE);
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(relativeChannel, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    e.printStackTrace();
                });
    }

    // GET CHAT CHANNELS AND FRIENDS OF THE CURRENT USER
    private void getWheelChatNew(String accessToken, String clientId) {

        String json = String.format(context.getString(R.string.wheelChatNewOnline), maxLoadSize, loadFriendListCursor, "false", maxLoadSize, loadChannelCursor, 1, 1);
        System.out.println(json);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        channelSubscription = client.currentUser(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.raw());
                    Log.d(TAG, new Gson().toJson(response.body()));

                    // Spinner and swipe indicator are cleared on every response, whether it
                    // succeeds or not.
                    channelProgressBar.setVisibility(View.GONE);
                    channelSwipeToRefresh.setRefreshing(false);

                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                        // Clearing happens only after a successful response, so the old rows stay
                        // visible while the request runs. Both flags are then reset so later pages
                        // append.
                        if (isSwipeWithoutUpdate) {
                            userChannel.clear();
                            friends.clear();
                            channelAdapter.setFriends(friends);
                            // The adapter's setNewNestedListener is called together with the
                            // reset, before new rows arrive.
                            channelAdapter.setNewNestedListener();
                            channelAdapter.notifyDataSetChanged();

                            isSwipeWithoutUpdate = false;
                            isSwipe = false;
                        }

                        // FRIEND LIST RESPONSE
                        if (response.body().getData().getCurrentUser().getFriends().getEdges().size() > 0) {
                            // Friends are appended, and the cursor moves to the last friend edge
                            // of this page for the next request.
                            friends.addAll(response.body().getData().getCurrentUser().getFriends().getEdges());
                            loadFriendListCursor = response.body().getData().getCurrentUser().getFriends().getEdges().get(response.body().getData().getCurrentUser().getFriends().getEdges().size() - 1).getCursor();
                            if (channelAdapter != null) {
                                channelAdapter.setFriends(friends);
                            }
                        }

                        // CHANNEL LIST RESPONSE
                        if (response.body().getData().getCurrentUser().getChats().getEdges().size() > 0) {
                            noChannelTitle.setVisibility(View.GONE);

                            // position is the size before appending. With 15 chats loaded and 15
                            // more arriving, position is 15 and the adapter is told that the range
                            // from index 14 changed.
                            int position = userChannel.size();
                            userChannel.addAll(response.body().getData().getCurrentUser().getChats().getEdges());
                            loadChannelCursor = response.body().getData().getCurrentUser().getChats().getEdges().get(response.body().getData().getCurrentUser().getChats().getEdges().size() - 1).getCursor();
                            // A first page, or the first page after clearing, has nothing to keep,
                            // so the whole adapter is refreshed.
                            if (position == 0) {
                                channelAdapter.notifyDataSetChanged();
                            } else {
                                channelAdapter.notifyItemRangeChanged(position - 1, channelAdapter.getItemCount());
                            }
                        } else if (userChannel.size() == 0) {
                            noChannelTitle.setVisibility(View.VISIBLE);
                        }

                        // CREATE CHANNELS
                        try {
                            // SUBSCRIBE BIND MESSAGE LISTENER FROM PUSHER
                            if (isSubscribe && pusher != null) {
                                for (Edge<Channel> aUserChannel : userChannel) {
                                    if (aUserChannel.getResponse().getChatType().equals("private")) {
                                        if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), aUserChannel.getResponse().getChannelName())) != null) {
                                            if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), aUserChannel.getResponse().getChannelName())).isSubscribed() == false) {
                                                pusher.subscribePrivate(String.format(context.getString(R.string.channel_private_message), aUserChannel.getResponse().getChannelName()), privateChannelEventListener, context.getString(R.string.channel_event_private_message));
                                            }
                                        } else {
                                            pusher.subscribePrivate(String.format(context.getString(R.string.channel_private_message), aUserChannel.getResponse().getChannelName()), privateChannelEventListener, context.getString(R.string.channel_event_private_message));
                                        }
                                    } else if (aUserChannel.getResponse().getChatType().equals("group")) {
                                        if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), aUserChannel.getResponse().getId())) != null) {
                                            if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), aUserChannel.getResponse().getId())).isSubscribed() == false) {
                                                pusher.subscribePrivate(String.format(context.getString(R.string.channel_group_message), aUserChannel.getResponse().getId()), privateChannelEventListener, context.getString(R.string.channel_event_private_group_message));
                                            }
                                        } else {
                                            pusher.subscribePrivate(String.format(context.getString(R.string.channel_group_message), aUserChannel.getResponse().getId()), privateChannelEventListener, context.getString(R.string.channel_event_private_group_message));
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(relativeChannel, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, e -> {
                    channelSwipeToRefresh.setRefreshing(false);
                    channelProgressBar.setVisibility(View.GONE);
                    noChannelTitle.setVisibility(View.VISIBLE);
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(relativeChannel, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    e.printStackTrace();
                });
    }

    // SET PUSHER MESSAGES TO USER CHANNELS
    private void setPusherForUserChannels() {
        for (Edge<Channel> aUserChannel : userChannel) {
            // Chat type is not null-checked here; onResume catches any resulting exception around
            // this call.
            if (aUserChannel.getResponse().getChatType().equals("private")) {
                if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), aUserChannel.getResponse().getChannelName())) == null) {
                    pusher.subscribePrivate(String.format(context.getString(R.string.channel_private_message), aUserChannel.getResponse().getChannelName()), privateChannelEventListener, context.getString(R.string.channel_event_private_message));
                } else {
                    if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), aUserChannel.getResponse().getChannelName())).isSubscribed() == false) {
                        pusher.subscribePrivate(String.format(context.getString(R.string.channel_private_message), aUserChannel.getResponse().getChannelName()), privateChannelEventListener, context.getString(R.string.channel_event_private_message));
                    } else {
                        pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), aUserChannel.getResponse().getChannelName())).bind(context.getString(R.string.channel_event_private_message), privateChannelEventListener);
                    }
                }
            } else if (aUserChannel.getResponse().getChatType().equals("group")) {
                if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), aUserChannel.getResponse().getId())) == null) {
                    pusher.subscribePrivate(String.format(context.getString(R.string.channel_group_message), aUserChannel.getResponse().getId()), privateChannelEventListener, context.getString(R.string.channel_event_private_group_message));
                } else {
                    if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), aUserChannel.getResponse().getId())).isSubscribed() == false) {
                        pusher.subscribePrivate(String.format(context.getString(R.string.channel_group_message), aUserChannel.getResponse().getId()), privateChannelEventListener, context.getString(R.string.channel_event_private_group_message));
                    } else {
                        pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), aUserChannel.getResponse().getId())).bind(context.getString(R.string.channel_event_private_group_message), privateChannelEventListener);
                    }
                }
            }
        }
    }

    // GET FRIEND BY ID
    private void getFriendById(final String token, final String clientId, final String userId) {
        // Fetches one user by id and appends it to the friend list as a new edge. No duplicate
        // check is made.
        String json = String.format((getString(R.string.getUser)), userId);
        System.out.println(json);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        friendInfoSubscription = client.user(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    System.out.println(new Gson().toJson(response.body()));

                    // FRIEND LIST RESPONSE
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {

                        Edge<User> friendsEdge = new Edge<>();
                        friendsEdge.setResponse(response.body().getData().getUser());

                        friends.add(friendsEdge);
                        if (channelAdapter != null) {
                            channelAdapter.setFriends(friends);
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        Snackbar.make(relativeChannel, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, e -> {
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(relativeChannel, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    e.printStackTrace();
                });
    }

    /**
     * The smaller id always comes first, so both participants derive the same id. For users 42 and
     * 7, either order of arguments formats the template with 7 then 42.
     */
    private String getWheelChatId(int currentId, int friendId) {
        String wheelChannelPath;
        if (currentId > friendId) {
            wheelChannelPath = String.format(context.getString(R.string.wheel_chat_id), friendId, currentId);
        } else {
            wheelChannelPath = String.format(context.getString(R.string.wheel_chat_id), currentId, friendId);
        }
        return wheelChannelPath;
    }

    /**
     * Updates the channel's preview message and then adds one to the missed count of every channel
     * with this name, so a count of 2 becomes 3.
     */
    public void updateMessageWithoutMissedCount(Message message, String channelName) {
        updateAllChannels(message, channelName);
        for (int i = 0; i < userChannel.size(); i++) {
            if (userChannel.get(i).getResponse().getChannelName().equals(channelName)) {
                userChannel.get(i).getResponse().setMissedMessage(userChannel.get(i).getResponse().getMissedMessage() + 1);
                channelAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Sets the newest message shown for each channel with this name. If the history has edges, the
     * first edge's message is replaced. Otherwise a one-edge history is built. getHistory() itself
     * must not be null.
     */
    public void updateAllChannels(Message message, String channelName) {
        for (int i = 0; i < userChannel.size(); i++) {
            if (userChannel.get(i).getResponse().getChannelName().equals(channelName)) {
                if (userChannel.get(i).getResponse().getHistory().getEdges() != null && userChannel.get(i).getResponse().getHistory().getEdges().size() > 0) {
                    userChannel.get(i).getResponse().getHistory().getEdges().get(0).setResponse(message);
                    channelAdapter.notifyItemChanged(i);
                } else {
                    Edge<Message> edgeList = new Edge<>();
                    edgeList.setResponse(message);
                    List<Edge<Message>> edges = new ArrayList<>();
                    edges.add(edgeList);
                    // HistoryResponse is an inner class of Channel, so a Channel instance is
                    // created only to construct it.
                    Channel.HistoryResponse historyResponse = new Channel().new HistoryResponse();
                    historyResponse.setEdges(edges);
                    userChannel.get(i).getResponse().setHistory(historyResponse);
                    channelAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Same reset as swipe-to-refresh, without the unread-count call: the next page load replaces
     * both lists with the first page.
     */
    public void updateAfterDeleteConversation() {
        loadChannelCursor = "";
        loadFriendListCursor = "";
        countRequest = 0;
        isSwipe = true;
        isSwipeWithoutUpdate = true;
        getWheelChatNew(user.getAccessToken(), user.getClientId());
    }

    /**
     * Message listener bound to every chat channel. Authentication failures are ignored, and each
     * event updates the matching row on the UI thread.
     */
    private PrivateChannelEventListener privateChannelEventListener = new PrivateChannelEventListener() {
        @Override
        public void onAuthenticationFailure(String s, Exception e) {

        }

        @Override
        public void onSubscriptionSucceeded(String channelName) {
            Log.d(TAG, "subscription succeeded");
        }

        @Override
        public void onEvent(final String channelName, final String eventName, final String data) {
            Log.d(TAG, channelName);
            Log.d(TAG, eventName);
            Log.d(TAG, data);

            // PRIVATE CHANNEL EVENT
            Gson gson = new GsonBuilder().serializeNulls().create();
            // The payload must parse to a message with an author. The author id together with
            // userId gives the private channel name that is matched below.
            final PusherNewMessage pusherNewMessage = gson.fromJson(data, PusherNewMessage.class);
            final Message newMessage = pusherNewMessage.getMessage();
            final String wheelChatId = getWheelChatId(userId, newMessage.getAuthor().getId());

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For a group message, the chat is found by rebuilding its Pusher channel name
                    // from the chat id. Its preview is updated, and its missed count is fetched
                    // again from the server, at the first matching chat only.
                    if (eventName.equals(context.getString(R.string.channel_event_private_group_message))) {
                        for (int i = 0; i < userChannel.size(); i++) {
                            if (userChannel.get(i).getResponse().getChatType().equals("group") && String.format(context.getString(R.string.channel_group_message), userChannel.get(i).getResponse().getId()).equals(channelName)) {

                                updateAllChannels(newMessage, userChannel.get(i).getResponse().getChannelName());
                                getGroupWheelChat(user.getAccessToken(), user.getClientId(), userChannel.get(i).getResponse().getId(), i);
                                break;
                            }
                        }
                    }

                    // For a private message, the chat whose channel name equals the derived id
                    // takes the missed count from the payload and shows the message as its newest.
                    // This needs a history with at least one edge.
                    if (eventName.equals(context.getString(R.string.channel_event_private_message))) {
                        for (int i = 0; i < userChannel.size(); i++) {
                            if (userChannel.get(i).getResponse().getChatType().equals("private") && wheelChatId.equals(userChannel.get(i).getResponse().getChannelName())) {
                                try {
                                    if (userChannel.get(i).getResponse().getChannelName().equals(wheelChatId)) {
                                        userChannel.get(i).getResponse().setMissedMessage(pusherNewMessage.getMessage().getMissedMessagesCount());
                                        userChannel.get(i).getResponse().getHistory().getEdges().get(0).setResponse(newMessage);
                                        channelAdapter.notifyItemChanged(i);
                                        break;
                                    }
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Idle-status listener for the global channel. Every friend whose id matches the payload's
     * user id gets the new idle value.
     */
    private PrivateChannelEventListener privateGlobalChannelEventListener = new PrivateChannelEventListener() {
        @Override
        public void onAuthenticationFailure(String s, Exception e) {

        }

        @Override
        public void onSubscriptionSucceeded(String channelName) {
            Log.d(TAG, "global private channel subscription succeeded");
        }

        @Override
        public void onEvent(final String channelName, final String eventName, final String data) {
            Log.d(TAG, channelName);
            Log.d(TAG, eventName);
            Log.d(TAG, data);

            Gson gson = new Gson();
            final ChangeUserIdle changeUserStatus = gson.fromJson(data, ChangeUserIdle.class);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < friends.size(); i++) {
                        if (friends.get(i) != null && friends.get(i).getResponse() != null) {
                            // The payload carries the user id as a string that is parsed as an
                            // int. A non-numeric value throws NumberFormatException when the
                            // posted runnable runs.
                            if (friends.get(i).getResponse().getId() == Integer.parseInt(changeUserStatus.getUserId())) {
                                friends.get(i).getResponse().setIdle(changeUserStatus.getIdle());
                                channelAdapter.notifyItemChanged(i);
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Presence listener for the current user's channel. The event name selects online or offline
     * for the friends whose id matches the payload.
     */
    private PrivateChannelEventListener privateOnlineOffline = new PrivateChannelEventListener() {
        @Override
        public void onAuthenticationFailure(String s, Exception e) {

        }

        @Override
        public void onSubscriptionSucceeded(String channelName) {
            Log.d(TAG, "global private channel subscription succeeded");
        }

        @Override
        public void onEvent(final String channelName, final String eventName, final String data) {
            Log.d(TAG, channelName);
            Log.d(TAG, eventName);
            Log.d(TAG, data);


            // The try covers only parsing and posting. The runnable runs later on the UI thread
            // and is not covered by this catch.
            try {
                Gson gson = new Gson();

                final ChangeUserStatus changeUserStatus = gson.fromJson(data, ChangeUserStatus.class);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                if (eventName.equals(context.getString(R.string.channel_global_user_online))) {
                    for (int i = 0; i < friends.size(); i++) {
                        // Friend entries are not null-checked here, unlike in the idle listener.
                        if (friends.get(i).getResponse().getId() == changeUserStatus.getId()) {
                            friends.get(i).getResponse().setIsOnline(true);
                            channelAdapter.notifyItemChanged(i);
                        }
                    }
                } else if (eventName.equals(context.getString(R.string.channel_global_user_offline))) {
                    for (int i = 0; i < friends.size(); i++) {
                        if (friends.get(i).getResponse().getId() == changeUserStatus.getId()) {
                            friends.get(i).getResponse().setIsOnline(false);
                            channelAdapter.notifyItemChanged(i);
                        }
                    }
                }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A created group arrives as JSON under "createdGroup". It is inserted at the top, the
        // list scrolls there, and the group chat opens with position 0.
        if (resultCode == Activity.RESULT_OK && requestCode == START_CREATE_GROUP_DIALOG) {
            Channel channel = new Gson().fromJson(data.getStringExtra("createdGroup"), Channel.class);
            if (channel != null) {
                Log.d(TAG, data.getStringExtra("createdGroup"));
                Edge<Channel> edge = new Edge<>();
                edge.setResponse(channel);
                userChannel.add(0, edge);
                channelAdapter.notifyItemInserted(0);
                allChannelRecyclerView.scrollToPosition(0);

                Bundle args = new Bundle();
                args.putString("channel", new Gson().toJson(channel));
                // friend holds whatever the arguments provided in onCreate and can be null.
                args.putString("user", new Gson().toJson(friend));
                args.putInt("position", 0);

                GroupMessagesFragment fragment = new GroupMessagesFragment();
                fragment.setArguments(args);
                ((Activity) context).getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, fragment, "GroupMessageHistoryID").commit();
            }
            Log.d(TAG, "New group created");
        }

        // Request code 98 returns a chosen friend as JSON, and that friend starts the private
        // conversation flow.
        if (resultCode == Activity.RESULT_OK && requestCode == 98) {
            User user = new Gson().fromJson(data.getStringExtra("friend"), User.class);
            if (user != null) {
                createdNewConversation(user);
            }
            Log.d(TAG, "New private chat created");
        }
    }

    /**
     * Shows the rating dialog when four checks pass. For example, LAST_STATE false, last update 20
     * days ago, 12 launches and 5 bubbles shows it, while 13 days ago does not.
     */
    private void checkRatingDialog() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Once IS_WATCH is true the dialog is never shown again.
        boolean isWatch = pref.getBoolean("IS_WATCH", false);
        if (isWatch) return;
        // Returns if the current session started less than 20 seconds ago. A missing
        // CURRENT_SESSION defaults to now, which also returns.
        if ((System.currentTimeMillis() - pref.getLong("CURRENT_SESSION", System.currentTimeMillis()) < 20000)) {
            return;
        }

        boolean mInstall = pref.getBoolean("LAST_STATE", false);
        // A missing LAST_UPDATE defaults to now, so the difference is near zero and no dialog is
        // shown.
        long lastTime = pref.getLong("LAST_UPDATE", System.currentTimeMillis());
        int countLaunched = pref.getInt("COUNT_LAUNCHED_APP", 1);

        long difference = System.currentTimeMillis() - lastTime;
        // The wait is 365 days in milliseconds when LAST_STATE is true and 14 days otherwise. The
        // difference must exceed it.
        if (difference > (mInstall ? 31536000000L : 1209600000L)) {
            // A missing launch count defaults to 1, so at least 10 recorded launches and then at
            // least 3 bubbles are also required.
            if (countLaunched >= 10) {
                if (user.getBubblesCount() >= 3) {
                    DialogFragment newFragment = new RateAppDialog();
                    newFragment.setCancelable(true);
                    newFragment.show(((Activity) context).getFragmentManager(), "");
                }
            }
        }
    }
}
