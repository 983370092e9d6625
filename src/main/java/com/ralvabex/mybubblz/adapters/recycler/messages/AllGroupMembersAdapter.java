/*
 * Lists a group chat's members in a RecyclerView, one row per member with a switch that adds or
 * removes that user from the channel through the REST API. A null entry in the list becomes a
 * progress row, and a scroll listener attached in the constructor calls the registered
 * OnLoadMoreListener when more rows are needed. Add and remove requests run on RxJava's io
 * scheduler and report results on the main thread as Snackbars on mainRelativeLayout. clearTask
 * cancels the most recent pending add and remove requests.
 */
package com.ralvabex.mybubblz.adapters.recycler.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.messages.AllGroupMembersFragmentDialog;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Channel;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.chat.AddMembersToGroupRequest;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.EndlessRecyclerViewScrollListener;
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

public class AllGroupMembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    private static final String TAG = AllGroupMembersAdapter.class.getSimpleName();

    /**
     * Row type codes returned by getItemViewType and checked in onCreateViewHolder; a member row
     * is VIEW_TYPE_ITEM and a null list entry is VIEW_TYPE_LOADING.
     */
    private final int VIEW_TYPE_ITEM = 6;
    private final int VIEW_TYPE_LOADING = 7;

    /**
     * The constructor replaces this with the caller's own list, so entries the caller adds or
     * removes show up here once the adapter is notified.
     */
    private ArrayList<Edge<User>> friends = new ArrayList<>();
    private RestInterface client;
    private Context context;
    /**
     * Stays null until setOnLoadMoreListener is called; until then, scrolling to the end triggers
     * nothing.
     */
    private OnLoadMoreListener onLoadMoreListener = null;
    private EndlessRecyclerViewScrollListener recyclerViewScrollListener;
    private LinearLayoutManager linearLayoutManager;
    private RelativeLayout mainRelativeLayout;
    private User user;
    private Channel channel;
    private AllGroupMembersFragmentDialog fragment;
    /**
     * Only the latest add request is kept; a second toggle overwrites it, so clearTask can cancel
     * only the newest one.
     */
    private Subscription inviteSubscription;
    /**
     * Same rule as inviteSubscription, for the latest remove request.
     */
    private Subscription deleteSubscription;

    public AllGroupMembersAdapter(Context context, ArrayList<Edge<User>> friends, RecyclerView recyclerView, RelativeLayout mainRelativeLayout, Channel channel, AllGroupMembersFragmentDialog fragment) {
        this.friends = friends;
        this.fragment = fragment;
        this.context = context;
        // The cast requires the RecyclerView to already have a LinearLayoutManager; any other
        // layout manager throws ClassCastException here.
        this.linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        this.mainRelativeLayout = mainRelativeLayout;
        this.channel = channel;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The saved user supplies the access token and client id sent with every add and remove
        // request.
        this.user = new Gson().fromJson(pref.getString("user", null), User.class);

        this.client = new RestClient().getApiService();

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The page number and item count passed to onLoadMore are ignored; the call is only
        // forwarded to onLoadMoreListener if one is set.
        recyclerViewScrollListener = new EndlessRecyclerViewScrollListener((LinearLayoutManager) linearLayoutManager, null) {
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
     * Calls resetState on the scroll listener created in the constructor, which is never null
     * after construction.
     */
    public void setNewNestedListener() {
        if (recyclerViewScrollListener != null) {
            recyclerViewScrollListener.resetState();
        }
    }

    /**
     * Unsubscribes any unfinished add or remove request so its success and error callbacks no
     * longer run.
     */
    public void clearTask() {
        if (inviteSubscription != null && !inviteSubscription.isUnsubscribed()) {
            inviteSubscription.unsubscribe();
        }
        if (deleteSubscription != null && !deleteSubscription.isUnsubscribed()) {
            deleteSubscription.unsubscribe();
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the two constants returns null.
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friends_group_invite, parent,false);
            return new CategoryViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item_layout, parent, false);
            return new LoadingViewHolder(view);
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CategoryViewHolder) {
            CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;

            // The first name goes in the name field and the username gets an "@" prefix, so a
            // username of "sam" shows as "@sam".
            categoryViewHolder.friendsName.setText(friends.get(position).getResponse().getFirstName());
            categoryViewHolder.friendUsername.setText("@" + friends.get(position).getResponse().getUsername());

            // The switch is visible only when the channel role equals the owner role string; a
            // null role hides it.
            if (channel.getUserRole() != null && channel.getUserRole().equals(context.getString(R.string.user_role_chat_owner))) {
                categoryViewHolder.inviteCheck.setVisibility(View.VISIBLE);
            } else {
                categoryViewHolder.inviteCheck.setVisibility(View.GONE);
            }
            // The listener is cleared before setChecked(true) so that a recycled holder's old
            // listener does not fire and send an add request while binding. Every bound row starts
            // in the checked state.
            categoryViewHolder.inviteCheck.setOnCheckedChangeListener(null);
            categoryViewHolder.inviteCheck.setChecked(true);

            // INVISIBLE rather than GONE keeps the indicator's space, so rows line up whether or
            // not the user is online.
            if (friends.get(position).getResponse().getIsOnline()) {
                categoryViewHolder.online.setVisibility(View.VISIBLE);
            } else {
                categoryViewHolder.online.setVisibility(View.INVISIBLE);
            }

            // Picasso loads the avatar only for a non-null, non-empty URL; if the load fails, or
            // there is no URL, the default avatar is shown.
            if (friends.get(position).getResponse().getAvatarUrl() != null && !friends.get(position).getResponse().getAvatarUrl().isEmpty()) {
                Picasso.with(context)
                        .load(friends.get(position).getResponse().getAvatarUrl() + "")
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

            // The position is read with getAdapterPosition when the switch is toggled, not
            // captured at bind time, so the request targets whichever member currently occupies
            // the row. Turning the switch on calls addMembers and turning it off calls
            // removeMembers.
            categoryViewHolder.inviteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        addMembers(channel.getId(), friends.get(categoryViewHolder.getAdapterPosition()).getResponse().getId(), user.getAccessToken(), user.getClientId(), categoryViewHolder.inviteCheck);
                    } else {
                        removeMembers(channel.getId(), friends.get(categoryViewHolder.getAdapterPosition()).getResponse().getId(), user.getAccessToken(), user.getClientId());
                    }
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder)holder).progressBar.setIndeterminate(true);
        }
    }



    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return friends == null ? 0 : friends.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the loading footer; any non-null Edge is a member row.
        return friends.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Looks up each row widget once by id so that binding does not search the view tree again.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        final TextView friendsName;
        final TextView friendUsername;
        final CircleImageView friendsAvatar;
        final Switch inviteCheck;
        final ImageView online;

        CategoryViewHolder(View itemView) {
            super(itemView);
            this.friendsName = (TextView) itemView.findViewById(R.id.friendsFirstName);
            this.friendUsername = (TextView) itemView.findViewById(R.id.friendUsername);
            this.friendsAvatar = (CircleImageView) itemView.findViewById(R.id.friendsAvatar);
            this.inviteCheck = (Switch) itemView.findViewById(R.id.inviteCheck);
            this.online = (ImageView) itemView.findViewById(R.id.isUserOnline);
        }
    }

    /**
     * Holds the progress bar that onBindViewHolder sets to indeterminate.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;
        LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) itemView.findViewById(R.id.onLoadMoreProgressBar);
        }
    }

    /**
     * Builds a request for one member (friendId), with an empty bubbles list, serialises it with
     * Gson and inserts the JSON into the addMemberToGroupChat string resource, which becomes the
     * JSON request body. The call runs on the io scheduler and its callbacks run on the main
     * thread, so Snackbars can be shown.
     */
    private void addMembers(int channelId, int friendId, String accessToken, String clientId, Switch inviteCheck) {
        ArrayList<Integer> bubbles = new ArrayList<>();
        ArrayList<Integer> members = new ArrayList<>();
        members.add(friendId);

        AddMembersToGroupRequest addMembersToGroupRequest = new AddMembersToGroupRequest();
        addMembersToGroupRequest.setChatId(channelId);
        addMembersToGroupRequest.setBubbles(bubbles);
        addMembersToGroupRequest.setMembers(members);

        String body = String.format(context.getString(R.string.addMemberToGroupChat), new Gson().toJson(addMembersToGroupRequest));

        Log.d(TAG, body );
        RequestBody reqBody = RequestBody.create(MediaType.parse("application/json"), body);
        this.inviteSubscription = this.client.addMemberToGroupChat(accessToken, clientId, reqBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));

                    // When the response is not successful, the first server error message is shown
                    // if the body has a non-empty error list; otherwise the generic send error is
                    // shown. When the response is successful, a Snackbar appears only if the body
                    // carries at least one error; a null body or an empty or null error list shows
                    // nothing.
                    if (!response.isSuccessful()) {
                        if (response.body() == null || response.body().getErrors() != null) {
                            if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                Snackbar.make(mainRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(mainRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (response.body() == null || response.body().getErrors() != null) {
                            if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                Snackbar.make(mainRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }
                }, error -> {
                    error.printStackTrace();

                    // Only connection failures and timeouts produce a Snackbar; every other
                    // exception is only printed.
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar.make(mainRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * The remove request has no request object: channelId and friendId are substituted, in that
     * order, into the removeMemberFromGroupChat string resource. For example, channel 12 and user
     * 34 are passed as the first and second format arguments.
     */
    private void removeMembers(int channelId, int friendId, String accessToken, String clientId) {
        String body = String.format(context.getString(R.string.removeMemberFromGroupChat), channelId, friendId);

        Log.d(TAG, body );
        RequestBody reqBody = RequestBody.create(MediaType.parse("application/json"), body);
        this.deleteSubscription = this.client.removeMembersFromGroupChat(accessToken, clientId, reqBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));

                    // Handles the response exactly as addMembers does: the first server error, or
                    // the generic message, on failure, and the first server error only when a
                    // successful body carries errors.
                    if (!response.isSuccessful()) {
                        if (response.body() == null || response.body().getErrors() != null) {
                            if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                Snackbar.make(mainRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(mainRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (response.body() == null || response.body().getErrors() != null) {
                            if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                Snackbar.make(mainRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }
                }, error -> {
                    error.printStackTrace();

                    // As in addMembers, only ConnectException and SocketTimeoutException show the
                    // generic error; other failures are only printed.
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar.make(mainRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }
}
