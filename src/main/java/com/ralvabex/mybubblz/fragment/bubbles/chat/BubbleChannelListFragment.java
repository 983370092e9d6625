/*
 * Shows the chat channels of one bubble's chat widget in a paged, pull-to-refresh list, and keeps
 * each channel's latest message current through a Pusher private channel. The current user comes
 * from the default shared preferences and the bubble from the fragment arguments, both as Gson
 * JSON. The first onResume fetches the first page through getChatWidget. Scrolling to the end
 * calls it again with the stored cursors, and a swipe resets the cursors and marks the list to be
 * cleared when the reply arrives. Public and private channel edges are appended to one list that
 * the adapter renders, and Pusher events patch entries of that list on the main thread.
 */
package com.ralvabex.mybubblz.fragment.bubbles.chat;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.Application;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.bubbles.WidgetWheelChatAdapter;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Chat;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Message;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.WidgetChannel;
import com.ralvabex.mybubblz.models.chat.PusherNewMessage;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.pusher.android.PusherAndroid;
import com.pusher.client.channel.PrivateChannelEventListener;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BubbleChannelListFragment extends Fragment {
    private static final String TAG = BubbleChannelListFragment.class.getSimpleName();
    private Context context;
    private RestInterface client;
    private View rootView;
    private RelativeLayout relativeChannel;
    private ProgressBar channelProgressBar;
    private RecyclerView allChannelRecyclerView;
    private WidgetWheelChatAdapter channelAdapter;

    private SwipeRefreshLayout channelSwipeToRefresh;
    private TextView noChannelTitle;

    private Subscription channelSubscription;

    /**
     * Page size sent for each of the two channel lists, so one request can return up to 30 edges;
     * it is also the threshold below which load-more does nothing.
     */
    private static final int maxLoadSize = 15;

    // variables
    private User user;
    private Bubbles bubble;
    /**
     * Backing list owned by this fragment and handed to the adapter, which renders it directly;
     * within each page, public channel edges come before the private ones.
     */
    private ArrayList<Edge<WidgetChannel>> userChannel = new ArrayList<>();
    /**
     * Paging cursors for the public and private lists; an empty string requests the first page,
     * and each is replaced by the cursor of the last edge received.
     */
    private String loadChannelCursor = "";
    private String loadPrivateChannelCursor = "";


    // pusher
    private PusherAndroid pusher;
    /**
     * Set by a pull-to-refresh so the next successful reply clears the old list before appending;
     * it stays set after a failed request.
     */
    private boolean isSwipe = false;

    /**
     * Initializing everything at the create method so the layout does not get drawn twice
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        client = new RestClient().getApiService();

        // get the current user
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String string = settings.getString("user", null);
        Gson gson = new Gson();
        // If no user JSON is stored, the string is null and Gson returns null here.
        user = gson.fromJson(string, User.class);

        if (getArguments() != null) {
            bubble = new Gson().fromJson(getArguments().getString("bubble"), Bubbles.class);
        }

        pusher = Application.getPusher();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreations; detaching it from its previous parent
        // first avoids the exception Android throws when a view that already has a parent is added
        // to another container.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_channel_list, container, false);

            relativeChannel = (RelativeLayout) rootView.findViewById(R.id.relativeChannel);
            channelProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarGetChannel);
            allChannelRecyclerView = (RecyclerView) rootView.findViewById(R.id.allChannelRecyclerView);
            channelSwipeToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.channelSwipeToRefresh);
            noChannelTitle = (TextView) rootView.findViewById(R.id.noChannelTitle);

            // set the pull to refresh colors
            channelSwipeToRefresh.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue,
                    R.color.materialRed, R.color.materialOrange);
            channelSwipeToRefresh.setOnRefreshListener(refreshListener);

            // The spinner starts hidden here; onResume shows it only for the initial load.
            channelProgressBar.setVisibility(View.GONE);

            setChannelRecycler(allChannelRecyclerView);

        }

        return rootView;
    }

    /**
     * For retaining the recycler state
     */
    private Parcelable listState;
    private Bundle saveListState;

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position is kept in a field bundle rather than the saved instance state, so it
        // lasts only as long as this fragment instance.
        saveListState = new Bundle();
        listState = allChannelRecyclerView.getLayoutManager().onSaveInstanceState();
        saveListState.putParcelable("recycler_state", listState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A saved list state means data was already loaded, so only the scroll position is
        // restored; on the first resume there is none, and the first page is fetched with the
        // empty cursors.
        if (saveListState != null) {
            listState = saveListState.getParcelable("recycler_state");
            allChannelRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        } else {
            channelProgressBar.setVisibility(View.VISIBLE);
            getChatWidget(user.getAccessToken(), user.getClientId(), bubble.getChatWidgetId(), loadChannelCursor, loadPrivateChannelCursor);
        }

        try {
            // subscribe to the private channel
            if (pusher != null && bubble.getChatWidgetId() > 0) {

                // An unknown channel is subscribed with the listener bound to the message-created
                // event; an existing, subscribed channel only needs the listener bound again,
                // since onStop unbinds it.
                if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message_bubble),
                        bubble.getChatWidgetId())) == null) {
                    pusher.subscribePrivate(String.format(context.getString(R.string.channel_private_message_bubble),
                                    bubble.getChatWidgetId()), privateChannelEventListener,
                            context.getString(R.string.channel_event_chat_message_created));
                } else {
                    if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message_bubble),
                            bubble.getChatWidgetId())).isSubscribed()) {
                        pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message_bubble),
                                bubble.getChatWidgetId())).bind(context.getString(R.string.channel_event_chat_message_created), privateChannelEventListener);
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops delivery of a pending request result, so its callbacks don't run against the views
        // of a destroyed fragment.
        if (channelSubscription != null && !channelSubscription.isUnsubscribed()) {
            channelSubscription.unsubscribe();
            channelSubscription = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // unbind from the event listener
        if (pusher != null) {
            if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message_bubble),
                    bubble.getChatWidgetId())) != null) {
                pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message_bubble),
                        bubble.getChatWidgetId())).unbind(context.getString(R.string.channel_event_chat_message_created), privateChannelEventListener);
            }
        }


    }

    public RecyclerView getAllChannelRecyclerView() {
        return allChannelRecyclerView;
    }

    private void setChannelRecycler(RecyclerView allChannelRecyclerView) {
        final LinearLayoutManager channelLayoutManager = new LinearLayoutManager(getActivity());
        allChannelRecyclerView.setHasFixedSize(true);
        allChannelRecyclerView.setNestedScrollingEnabled(false);
        allChannelRecyclerView.setLayoutManager(channelLayoutManager);

        // The adapter receives userChannel itself, so every later add or clear on that list must
        // be followed by a notify call.
        channelAdapter = new WidgetWheelChatAdapter(getActivity(), relativeChannel, bubble, userChannel, allChannelRecyclerView);
        channelAdapter.setOnLoadMoreListener(friendsListener);
        allChannelRecyclerView.setAdapter(channelAdapter);
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // refresh the screen
            loadChannelCursor = "";
            loadPrivateChannelCursor = "";
            isSwipe = true;
            getChatWidget(user.getAccessToken(), user.getClientId(), bubble.getChatWidgetId(), loadChannelCursor, loadPrivateChannelCursor);
        }
    };

    /**
     * This code is executed when we reach the bottom of the currently loaded data set.
     */
    private OnLoadMoreListener friendsListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // only load more when at least a full page has been loaded,
            // otherwise we already got all the items
            if (userChannel.size() >= maxLoadSize) {
                Log.e(TAG, "Load More");
                getChatWidget(user.getAccessToken(), user.getClientId(), bubble.getChatWidgetId(), loadChannelCursor, loadPrivateChannelCursor);
            }
        }
    };

    /**
     * Listens for new messages on the private pusher channel and updates the matching channel.
     */
    private PrivateChannelEventListener privateChannelEventListener = new PrivateChannelEventListener() {
        @Override
        public void onSubscriptionSucceeded(String s) {
            Log.d(TAG, "subscription succeeded " + s);
        }

        @Override
        public void onEvent(String channelName, String eventName, String data) {
            // Events arrive on a Pusher thread; the payload is parsed there and only the list
            // update is posted to the main looper, because adapter notifications must run on the
            // UI thread.
            PusherNewMessage newMessage = new Gson().fromJson(data, PusherNewMessage.class);

            Log.d(TAG, channelName);
            Log.d(TAG, eventName);
            Log.d(TAG, data);

            Message message = newMessage.getMessage();

            // check if the list has the current chat, if it does update
            new Handler(Looper.getMainLooper()).post(() -> {
            if (userChannel != null && userChannel.size() > 0) {
                // The loop does not stop at the first match, so every entry whose id equals the
                // message's channel id is updated.
                for (int y = 0; y < userChannel.size(); y++) {

                    // check if current rooms is the same chat
                    if (userChannel.get(y).getResponse().getId() == message.getChannelId()) {

                        // check if has history, index 0 of history
                        if (userChannel.get(y).getResponse().getHistory() != null
                                && userChannel.get(y).getResponse().getHistory().getEdges().size() > 0) {
                            // The first history edge is treated as the latest message shown for
                            // the channel, so it is overwritten in place.
                            userChannel.get(y).getResponse().getHistory().getEdges().
                                    get(0).setResponse(message);

                            channelAdapter.notifyItemChanged(y);
                        } else {
                            // Without a history, a one-edge history holding the new message is
                            // built.
                            Edge<Message> edge = new Edge<>();
                            edge.setResponse(message);

                            List<Edge<Message>> edges = new ArrayList<>();
                            edges.add(edge);

                            WidgetChannel widgetChannel = new WidgetChannel();
                            // HistoryResponse is an inner class, so a throwaway WidgetChannel
                            // instance is created only to construct it.
                            WidgetChannel.HistoryResponse historyResponse = widgetChannel.new HistoryResponse();
                            historyResponse.setEdges(edges);

                            userChannel.get(y).getResponse().setHistory(historyResponse);

                            channelAdapter.notifyItemChanged(y);
                        }
                    }
                }
            }
            });
        }

        @Override
        public void onAuthenticationFailure(String s, Exception e) {

        }
    };

    /**
     * This section is for getting the chats for current rooms
     *
     * @param token
     * @param clientId
     * @param chatWidgetId
     * @param loadChannelCursor
     * @param loadPrivateChannelCursor
     */
    private void getChatWidget(String token, String clientId, int chatWidgetId, String loadChannelCursor, String loadPrivateChannelCursor) {
        // The request JSON comes from a resource pattern filled with the widget id, then page size
        // and cursor for the public list, then page size and cursor for the private list.
        String jsonData = String.format(context.getString(R.string.chatWidget),
                chatWidgetId, maxLoadSize, loadChannelCursor, maxLoadSize, loadPrivateChannelCursor);
        System.out.println(jsonData);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonData);
        // The network call runs on an io thread and results are delivered on the main thread,
        // where the views are updated.
        channelSubscription = client.chatWidget(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    System.out.println(new Gson().toJson(response.body()));

                    // Spinner and refresh indicator are hidden for every reply, successful or not.
                    channelProgressBar.setVisibility(View.GONE);
                    channelSwipeToRefresh.setRefreshing(false);

                    // Success needs an HTTP success, a body and no errors list; a body with an
                    // empty errors list matches neither branch, so nothing is shown.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Chat item = response.body().getData().getChat();

                        noChannelTitle.setVisibility(View.GONE);
                        // The clear happens here, after a successful reply, so a refresh that
                        // fails leaves the old rows in place.
                        if (isSwipe) {
                            isSwipe = false;
                            // clear the list
                            userChannel.clear();
                            channelAdapter.setNewNestedListener();
                            channelAdapter.notifyDataSetChanged();
                        }

                        if (item.getChannel().getEdges().size() > 0) {

                            // Inside a lambda this is the fragment, so the cursor field is updated
                            // rather than the shadowing parameter; it becomes the cursor of the
                            // last public edge.
                            this.loadChannelCursor = item.getChannel().getEdges().get(item.getChannel().getEdges().size() - 1).getCursor();
                            userChannel.addAll(item.getChannel().getEdges());
                            channelAdapter.notifyDataSetChanged();
                        } else {
                            // The empty-state text shows only when nothing has been loaded and
                            // this page also has no private channels, for example a refresh
                            // returning 0 public and 0 private edges.
                            if (userChannel.size() == 0 && item.getPrivateChannel().getEdges().size() == 0) {
                                noChannelTitle.setVisibility(View.VISIBLE);
                            }
                        }

                        // set the private channel
                        if (item.getPrivateChannel().getEdges().size() > 0) {
                            // Private channel edges are appended after the public ones, and their
                            // own cursor advances independently.
                            this.loadPrivateChannelCursor = item.getPrivateChannel().getEdges().get(item.getPrivateChannel().getEdges().size() - 1).getCursor();
                            userChannel.addAll(item.getPrivateChannel().getEdges());
                            channelAdapter.notifyDataSetChanged();
                        } else {
                            if (userChannel.size() == 0) {
                                noChannelTitle.setVisibility(View.VISIBLE);
                            }
                        }

                    } else if (response.body() != null && response.body().getErrors() != null
                            && response.body().getErrors().size() > 0) {

                        // Only the first server error is shown to the user.
                        noChannelTitle.setVisibility(View.VISIBLE);
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(relativeChannel, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, error -> {
                    channelSwipeToRefresh.setRefreshing(false);
                    channelProgressBar.setVisibility(View.GONE);
                    noChannelTitle.setVisibility(View.VISIBLE);
                    // Only connection and timeout failures get a snackbar; other errors are just
                    // logged, though the empty-state text is shown in every failure case.
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar.make(relativeChannel, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    error.printStackTrace();
                });
    }
}
