/*
 * Shows a paged list of contacts, each with a switch to invite it to a group chat, and acts on the
 * switch in one of two ways depending on channel. When channel is above zero, each toggle at once
 * sends an add or remove request for that chat through RxJava, and the response is shown in a
 * Snackbar. Otherwise each toggle only records the choice in two selection lists, one for entries
 * with a username (users) and one for entries without (bubbles), which the caller reads back
 * through the getters. A null element in the list shows as a loading row, and the scroll listener
 * asks the registered OnLoadMoreListener for the next page. clearTask unsubscribes the latest
 * pending request of each kind.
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
import com.ralvabex.mybubblz.fragment.messages.InviteToGroupFragmentDialog;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.UserContacts;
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

/**
 * Keeps the list reference the caller passes in, so rows added or removed by the caller, such as a
 * trailing null loading row, appear here once the caller notifies the adapter.
 */
public class GroupInviteFriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {


    private static final String TAG = GroupInviteFriendsAdapter.class.getSimpleName();
    /**
     * Null elements are allowed and mean a loading row; every other element must have a non-null
     * getResponse(), because binding reads it without a check.
     */
    private ArrayList<Edge<UserContacts>> friends = new ArrayList<>();
    private Context context;
    private InviteToGroupFragmentDialog fragment;
    /**
     * Each call to addMembers or removeMembers overwrites its field, so only the most recent
     * request of each kind can be cancelled through clearTask.
     */
    private Subscription inviteSubscription, deleteSubscription;
    private User user;
    private RestInterface client;
    /**
     * Chat id; a value above zero selects immediate server updates, and zero or below selects
     * local collection into checked and checkedBubble.
     */
    private int channel;

    /**
     * Only these two values are returned by getItemViewType, and onCreateViewHolder checks for
     * them.
     */
    private final int VIEW_TYPE_ITEM = 6;
    private final int VIEW_TYPE_LOADING = 7;
    private LinearLayoutManager linearLayoutManager;
    /**
     * While this is null, reaching the end of the list does nothing.
     */
    private OnLoadMoreListener onLoadMoreListener = null;
    private EndlessRecyclerViewScrollListener recyclerViewScrollListener;
    /**
     * Filled only when channel is zero or below; holds one User per switched-on contact that has a
     * username.
     */
    private ArrayList<User> checked = new ArrayList<>();
    /**
     * Filled only when channel is zero or below; holds one Bubbles with just an id per switched-on
     * entry that has no username.
     */
    private ArrayList<Bubbles> checkedBubble = new ArrayList<>();
    private RelativeLayout mainRelativeLayout;



    public GroupInviteFriendsAdapter(final Context context, final ArrayList<Edge<UserContacts>> friends,
                                     final RecyclerView recyclerView,
                                     final RelativeLayout mainRelativeLayout, final int channel,
                                     final InviteToGroupFragmentDialog fragment) {
        this.friends = friends;
        this.fragment = fragment;
        this.context = context;
        // The RecyclerView must already have a LinearLayoutManager set, or this cast throws
        // ClassCastException.
        linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.mainRelativeLayout = mainRelativeLayout;
        this.channel = channel;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // If no "user" preference is stored, Gson returns null for the null string, and user stays
        // null; its access token and client id are needed for every request in channel mode.
        String json = sharedPreferences.getString("user", null);
        user = gson.fromJson(json, User.class);


        final RestClient restClient = new RestClient();
        client = restClient.getApiService();


        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The page and count arguments are ignored; paging state lives entirely in the listener
        // given by setOnLoadMoreListener.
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
     * Resets the scroll listener's paging state, so that load-more can fire again from the start
     * after the list has been replaced.
     */
    public void setNewNestedListener() {
        if (recyclerViewScrollListener != null)
            recyclerViewScrollListener.resetState();
    }

    /**
     * Cancels the latest add and remove requests if they are still running, so their callbacks no
     * longer show Snackbars on the layout.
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
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friends_group_invite, parent, false);
            return new CategoryViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item_layout, parent, false);
            return new LoadingViewHolder(view);
        }
        // Not reached in practice, since getItemViewType returns only the two handled types.
        return null;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CategoryViewHolder) {
            final CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;


            // Falls back to getName when there is no first name; entries without a username
            // (bubbles) are expected to take this path.
            if (friends.get(position).getResponse().getFirstName() != null)
                categoryViewHolder.friendsName.setText(friends.get(position).getResponse().getFirstName());
            else
                categoryViewHolder.friendsName.setText(friends.get(position).getResponse().getName());

            // The old listener is removed before setChecked, so restoring a recycled row's state
            // does not fire a request or change the selection lists.
            categoryViewHolder.inviteCheck.setOnCheckedChangeListener(null);
            // At bind time getAdapterPosition equals position; the switch state comes from the
            // model's checked flag, not from the view.
            if (friends.get(categoryViewHolder.getAdapterPosition()).getResponse().isChecked()) {
                categoryViewHolder.inviteCheck.setChecked(true);
            }
            else {
                categoryViewHolder.inviteCheck.setChecked(false);
            }


            if (friends.get(position).getResponse().getUsername() != null) {
                categoryViewHolder.friendUsername.setVisibility(View.VISIBLE);
                categoryViewHolder.friendUsername.setText("@" + friends.get(position).getResponse().getUsername());
            } else categoryViewHolder.friendUsername.setVisibility(View.GONE);


            // The online indicator is always hidden in this list.
            categoryViewHolder.online.setVisibility(View.INVISIBLE);


            // A null or empty URL, or a failed load, both show the default avatar.
            if (friends.get(position).getResponse().getAvatarUrl() != null &&
                    !friends.get(position).getResponse().getAvatarUrl().isEmpty()) {

                Picasso.with(context)
                        .load(friends.get(position).getResponse().getAvatarUrl())
                        .into(categoryViewHolder.friendsAvatar, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                categoryViewHolder.friendsAvatar.setImageResource(R.drawable.default_avatar);
                            }
                        });
            } else categoryViewHolder.friendsAvatar.setImageResource(R.drawable.default_avatar);


            categoryViewHolder.inviteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (channel > 0) {
                        // The flag is set before the request is sent, so the switch stays in its
                        // new state even if the server call fails.
                        friends.get(categoryViewHolder.getAdapterPosition()).getResponse().setChecked(isChecked);
                        if (isChecked) {

                            // A username marks a user, whose id goes in the member slot; otherwise
                            // the id is sent as a bubble, with 0 in the unused slot.
                            if (friends.get(categoryViewHolder.getAdapterPosition()).getResponse().getUsername() != null) {
                                addMembers(channel, friends.get(categoryViewHolder.getAdapterPosition()).getResponse().getId()
                                        , 0, user.getAccessToken(), user.getClientId());
                            }
                            else {
                                addMembers(channel, 0
                                        , friends.get(categoryViewHolder.getAdapterPosition()).getResponse().getId(), user.getAccessToken(), user.getClientId());
                            }

                        }
                        else if (friends.get(categoryViewHolder.getAdapterPosition()).getResponse().getUsername() != null) {
                            removeMembers(channel, friends.get(categoryViewHolder.getAdapterPosition()).getResponse().getId(), user.getAccessToken(), user.getClientId());
                        }
                    }
                    else  {

                        if (isChecked) {
                            if (friends.get(categoryViewHolder.getAdapterPosition()).getResponse().getUsername() != null) {
                                User user = new User();
                                user.setId(friends.get(categoryViewHolder.getAdapterPosition()).getResponse().getId());
                                user.setFirstName(friends.get(categoryViewHolder.getAdapterPosition()).getResponse().getFirstName());
                                user.setUsername(friends.get(categoryViewHolder.getAdapterPosition()).getResponse().getUsername());
                                user.setAvatarUrl(friends.get(categoryViewHolder.getAdapterPosition()).getResponse().getAvatarUrl());

                                // contains and indexOf use the models' equals, so whether a
                                // repeated toggle is detected as a duplicate depends on how User
                                // and Bubbles compare.
                                if (!checked.contains(user)) {
                                    checked.add(user);
                                    // The checked flag changes only when the list actually
                                    // changes, keeping the flag and the selection list in step.
                                    friends.get(categoryViewHolder.getAdapterPosition()).getResponse().setChecked(isChecked);
                                }
                            } else {
                                Bubbles bubbles = new Bubbles();
                                bubbles.setId(friends.get(categoryViewHolder.getAdapterPosition()).getResponse().getId());
                                if (!checkedBubble.contains(bubbles)) {
                                    checkedBubble.add(bubbles);
                                    friends.get(categoryViewHolder.getAdapterPosition()).getResponse().setChecked(isChecked);
                                }
                            }
                        }
                        else {
                            if (friends.get(categoryViewHolder.getAdapterPosition()).getResponse().getUsername() != null) {
                                // Only the id is set on this lookup object, so finding the earlier
                                // entry relies on equals matching by id.
                                User user = new User();
                                user.setId(friends.get(categoryViewHolder.getAdapterPosition()).getResponse().getId());
                                if (checked.contains(user)) {
                                    checked.remove(checked.indexOf(user));
                                    friends.get(categoryViewHolder.getAdapterPosition()).getResponse().setChecked(isChecked);
                                }
                            } else {
                                Bubbles bubbles = new Bubbles();
                                bubbles.setId(friends.get(categoryViewHolder.getAdapterPosition()).getResponse().getId());
                                if (checkedBubble.contains(bubbles)) {
                                    checkedBubble.remove(checkedBubble.indexOf(bubbles));
                                    friends.get(categoryViewHolder.getAdapterPosition()).getResponse().setChecked(isChecked);
                                }
                            }
                        }
                    }

                }
            });

        }
        else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return friends == null ? 0 : friends.size();
    }


    @Override
    public int getItemViewType(int position) {
        // A null element at this position selects the loading row.
        return friends.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }


    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Returns the live list rather than a copy, so later toggles keep changing what the caller
     * holds.
     */
    public ArrayList<User> getChecked() {
        return checked;
    }

    /**
     * Also the live list; each entry carries only an id.
     */
    public ArrayList<Bubbles> getCheckedBubble() {
        return checkedBubble;
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;
        LoadingViewHolder(final View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.onLoadMoreProgressBar);
        }
    }

    /**
     * An inner class rather than a static one, so it keeps a reference to the adapter.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        final TextView friendsName, friendUsername;
        final CircleImageView friendsAvatar;
        final Switch inviteCheck;
        final ImageView online;


        CategoryViewHolder(final View view) {
            super(view);
            friendsName = (TextView)view.findViewById(R.id.friendsFirstName);
            friendUsername = (TextView) view.findViewById(R.id.friendUsername);
            friendsAvatar = (CircleImageView) view.findViewById(R.id.friendsAvatar);
            inviteCheck = (Switch) view.findViewById(R.id.inviteCheck);
            online = (ImageView)view.findViewById(R.id.isUserOnline);
        }
    }


    /**
     * Builds a request with the id in exactly one list: addMembers(5, 12, 0, …) gives members [12]
     * and bubbles [], while addMembers(5, 0, 9, …) gives members [] and bubbles [9]. If both ids
     * are non-zero, both lists stay empty.
     */
    private void addMembers(final int chatId, final int member, final int bubble, final String accessToken, final String clientId) {
        ArrayList<Integer> members = new ArrayList<>();
        ArrayList<Integer> bubbles = new ArrayList<>();
        if (member == 0) {
            bubbles.add(bubble);
        }
        else if (bubble == 0) {
            members.add(member);
        }

        AddMembersToGroupRequest addMembersToGroupRequest = new AddMembersToGroupRequest();
        addMembersToGroupRequest.setChatId(chatId);
        addMembersToGroupRequest.setBubbles(bubbles);
        addMembersToGroupRequest.setMembers(members);


        // The request JSON is placed into the addMemberToGroupChat string resource, and the whole
        // formatted string becomes the body.
        String requestString = String.format(context.getString(R.string.addMemberToGroupChat),
                new Gson().toJson(addMembersToGroupRequest));
        Log.d(TAG, requestString);
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, requestString);
        // The call runs on the IO scheduler, and results come back on the main thread so that the
        // Snackbar can touch the views.
        inviteSubscription = client.addMemberToGroupChat(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            Log.d(TAG, new Gson().toJson(response.body()));
                            // A successful reply with no errors needs no action; when errors are
                            // present, only the first message is shown.
                            if (response.isSuccessful() && response.body() != null
                                    && response.body().getErrors() == null) {

                            } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                Snackbar.make(mainRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            // Only connection and timeout failures show a message to the user; any
                            // other error is only printed.
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                        });
    }

    private void removeMembers(final int chatId, final int member, final String accessToken, final String clientId) {
        // The removeMemberFromGroupChat resource is formatted with the chat id and then the member
        // id, in that order, to form the JSON body.
        String requestString = String.format(context.getString(R.string.removeMemberFromGroupChat), chatId, member);
        Log.d(TAG, requestString);
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, requestString);
        // Responses and errors are handled the same way as in addMembers.
        deleteSubscription = client.removeMembersFromGroupChat(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            Log.d(TAG, new Gson().toJson(response.body()));
                            if (response.isSuccessful() && response.body() != null
                                    && response.body().getErrors() == null) {

                            } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                Snackbar.make(mainRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                        });
    }
}
