/*
 * Shows a pageable list of friends, each row with a Switch, and tracks who is picked for a group
 * chat. A null entry in the list is drawn as a loading row instead of a friend row. When channel
 * is positive, each toggle sends an add or remove request for that one member at once. Otherwise
 * toggles only fill checked (rows with a username) or checkedBubble (rows without one), which the
 * caller reads afterwards. Scrolling near the end is forwarded to onLoadMoreListener, and
 * clearTask unsubscribes any add or remove request still running.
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

public class GroupAddMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = GroupAddMemberAdapter.class.getSimpleName();
    /**
     * The two view-type values only need to differ from each other, since getItemViewType and
     * onCreateViewHolder are the only places that compare them.
     */
    private final int VIEW_TYPE_ITEM = 6;
    private final int VIEW_TYPE_LOADING = 7;
    /**
     * Replaced in the constructor by the caller's own list reference, so items the caller adds or
     * removes show up here after a notify call.
     */
    private ArrayList<Edge<User>> friends = new ArrayList<>();
    /**
     * Only filled when channel is not positive. Holds the rows that have a username, rebuilt as
     * User objects with id, first name and username.
     */
    private ArrayList<User> checked = new ArrayList<>();
    /**
     * Only filled when channel is not positive. Holds the rows without a username, as Bubbles
     * objects carrying only the id.
     */
    private ArrayList<Bubbles> checkedBubble = new ArrayList<>();
    private InviteToGroupFragmentDialog fragment;
    /**
     * Holds only the most recent add request. A later toggle overwrites it, so clearTask can
     * cancel only the newest one.
     */
    private Subscription inviteSubscription;
    private Subscription deleteSubscription;
    private Context context;
    private LinearLayoutManager linearLayoutManager;
    private User user;
    private RestInterface client;
    private OnLoadMoreListener onLoadMoreListener = null;
    private EndlessRecyclerViewScrollListener recyclerViewScrollListener;
    private RelativeLayout mainRelativeLayout;
    /**
     * The chat id passed in. A value above zero switches the toggles to sending server requests
     * instead of collecting a local selection.
     */
    private int channel;

    public GroupAddMemberAdapter(Context context, ArrayList<Edge<User>> list, RecyclerView recyclerView,
                                 RelativeLayout relativeLayout, int chatId, InviteToGroupFragmentDialog fragment) {
        this.friends = list;
        this.fragment = fragment;
        this.context = context;
        this.linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.mainRelativeLayout = relativeLayout;
        this.channel = chatId;
        // The signed-in user is read back from the JSON stored under the "user" key. Its access
        // token and client id go with every add and remove request.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String json = sharedPreferences.getString("user", null);
        Gson gson = new Gson();
        this.user = gson.fromJson(json, User.class);
        this.client = new RestClient().getApiService();
        Point point = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(point);
        // The page number and item count given to onLoadMore are ignored. The adapter just
        // forwards the event, and nothing happens while no listener is set.
        this.recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, null) {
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
     * Delegates to the scroll listener's resetState. The constructor always sets the field, so the
     * null check never fails after construction.
     */
    public void setNewNestedListener() {
        if (recyclerViewScrollListener != null) {
            this.recyclerViewScrollListener.resetState();
        }
    }

    /**
     * Unsubscribing stops the pending callbacks, so they will not show Snackbars on
     * mainRelativeLayout afterwards. Subscriptions that are null or already finished are skipped.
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
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_friends_group_invite, parent, false);
            return new CategoryViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item_layout, parent, false);
            return new LoadingViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CategoryViewHolder) {
            final CategoryViewHolder catHolder = (CategoryViewHolder) holder;
            catHolder.friendsName.setText(friends.get(position).getResponse().getFirstName());
            // The old listener is removed before setChecked. Otherwise restoring the switch state
            // on a recycled holder would fire the previous row's listener, and that could send a
            // server request or change the selection lists for the wrong friend.
            catHolder.inviteCheck.setOnCheckedChangeListener(null);
            // Restores the switch from the model's checked flag rather than from checked or
            // checkedBubble, so it works in both channel modes.
            if (friends.get(catHolder.getAdapterPosition()).getResponse().isChecked()) {
                catHolder.inviteCheck.setChecked(true);
            } else {
                catHolder.inviteCheck.setChecked(false);
            }
            if (friends.get(position).getResponse().getUsername() != null) {
                catHolder.friendUsername.setVisibility(View.VISIBLE);
                catHolder.friendUsername.setText("@" + friends.get(position).getResponse().getUsername());
            } else {
                catHolder.friendUsername.setVisibility(View.GONE);
            }
            // The online indicator is hidden for every row.
            catHolder.online.setVisibility(View.INVISIBLE);
            if (friends.get(position).getResponse().getAvatarUrl() != null &&
                    !friends.get(position).getResponse().getAvatarUrl().isEmpty()) {
                // Loads the avatar URL as given. If it is missing, empty or fails to load, the row
                // shows default_avatar instead.
                Picasso.with(context)
                        .load("" + friends.get(position).getResponse().getAvatarUrl())
                        .into(catHolder.friendsAvatar, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                                catHolder.friendsAvatar.setImageResource(R.drawable.default_avatar);
                            }
                        });
            } else {
                catHolder.friendsAvatar.setImageResource(R.drawable.default_avatar);
            }
            // The listener reads getAdapterPosition when the switch changes, not the position
            // captured at bind time. This keeps it pointing at the right item if rows shift after
            // binding.
            catHolder.inviteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // An existing chat is updated on the server right away; otherwise the selection is collected locally
                    if (channel > 0) {
                        // The model's flag follows the switch before the request is sent, and it
                        // does not depend on the server's reply.
                        friends.get(catHolder.getAdapterPosition()).getResponse().setChecked(isChecked);
                        if (isChecked) {
                            addMembers(channel, friends.get(catHolder.getAdapterPosition()).getResponse().getId(),
                                    user.getAccessToken(), user.getClientId());
                        } else {
                            removeMembers(channel, friends.get(catHolder.getAdapterPosition()).getResponse().getId(),
                                    user.getAccessToken(), user.getClientId());
                        }
                    } else {
                        // Whether a username is present decides which list an entry joins. Rows
                        // with one become User entries and rows without one become Bubbles
                        // entries.
                        if (isChecked) {
                            if (friends.get(catHolder.getAdapterPosition()).getResponse().getUsername() != null) {
                                User tmpUser = new User();
                                tmpUser.setId(friends.get(catHolder.getAdapterPosition()).getResponse().getId());
                                tmpUser.setFirstName(friends.get(catHolder.getAdapterPosition()).getResponse().getFirstName());
                                tmpUser.setUsername(friends.get(catHolder.getAdapterPosition()).getResponse().getUsername());
                                // contains and indexOf compare with the model's equals method, so
                                // both the duplicate check and the later removal depend on how
                                // User and Bubbles define equality.
                                if (!checked.contains(tmpUser)) {
                                    checked.add(tmpUser);
                                    // The model flag changes only when the list really gained the
                                    // entry, which keeps the flag and the list in step.
                                    friends.get(catHolder.getAdapterPosition()).getResponse().setChecked(isChecked);
                                }
                            } else {
                                Bubbles bubble = new Bubbles();
                                bubble.setId(friends.get(catHolder.getAdapterPosition()).getResponse().getId());
                                if (!checkedBubble.contains(bubble)) {
                                    checkedBubble.add(bubble);
                                    friends.get(catHolder.getAdapterPosition()).getResponse().setChecked(isChecked);
                                }
                            }
                        } else {
                            if (friends.get(catHolder.getAdapterPosition()).getResponse().getUsername() != null) {
                                // This local variable hides the user field. Only the id is set,
                                // because it serves only as a key for the equality lookup below.
                                User user = new User();
                                user.setId(friends.get(catHolder.getAdapterPosition()).getResponse().getId());
                                if (checked.contains(user)) {
                                    // Removes by index, so only the first matching entry goes even
                                    // if duplicates exist.
                                    checked.remove(checked.indexOf(user));
                                    friends.get(catHolder.getAdapterPosition()).getResponse().setChecked(isChecked);
                                }
                            } else {
                                Bubbles bubble = new Bubbles();
                                bubble.setId(friends.get(catHolder.getAdapterPosition()).getResponse().getId());
                                if (checkedBubble.contains(bubble)) {
                                    checkedBubble.remove(checkedBubble.indexOf(bubble));
                                    friends.get(catHolder.getAdapterPosition()).getResponse().setChecked(isChecked);
                                }
                            }
                        }
                    }
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows.
        if (friends == null) {
            return 0;
        }
        return friends.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry means the loading row. Every non-null entry is a friend row.
        if (friends.get(position) == null) {
            return VIEW_TYPE_LOADING;
        }
        return VIEW_TYPE_ITEM;
    }

    /**
     * Passing null turns paging off, since the scroll callback checks for null before forwarding.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.onLoadMoreListener = listener;
    }

    /**
     * Returns the live list, not a copy, so later toggles keep changing what the caller holds.
     */
    public ArrayList<User> getChecked() {
        return checked;
    }

    public ArrayList<Bubbles> getCheckedBubble() {
        return checkedBubble;
    }

    /**
     * Builds a request for one member with an empty bubble list. For example, friend id 42 in chat
     * 7 gives members [42], bubbles [] and chat id 7. That object is turned into JSON and
     * formatted into the addMemberToGroupChat string resource, and the result becomes the request
     * body.
     */
    private void addMembers(int channelId, int id, String accessToken, String clientId) {
        ArrayList<Integer> memberIds = new ArrayList<>();
        ArrayList<Integer> bubbleIds = new ArrayList<>();
        memberIds.add(id);
        AddMembersToGroupRequest members = new AddMembersToGroupRequest();
        members.setChatId(channelId);
        members.setBubbles(bubbleIds);
        members.setMembers(memberIds);
        String message = String.format(this.context.getString(R.string.addMemberToGroupChat), new Gson().toJson(members));
        Log.d(TAG, message);
        RequestBody memberBody =
                RequestBody.create(MediaType.parse("application/json"), message);
        inviteSubscription = client
                .addMemberToGroupChat(accessToken, clientId, memberBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() +
                            "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null &&
                            response.body().getErrors() == null) {

                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    // Only connection and timeout failures show the generic error Snackbar. Other
                    // exceptions are just printed.
                    if (throwable instanceof ConnectException ||
                            throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    private void removeMembers(int channelId, int id, String accessToken, String clientId) {
        // Unlike addMembers, the chat id and member id are placed straight into the
        // removeMemberFromGroupChat string resource, so that template alone sets the shape of the
        // JSON body.
        String message = String.format(this.context.getString(R.string.removeMemberFromGroupChat), channelId, id);
        Log.d(TAG, message);
        RequestBody memberBody =
                RequestBody.create(MediaType.parse("application/json"), message);
        deleteSubscription = client
                .removeMembersFromGroupChat(accessToken, clientId, memberBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() +
                            "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null &&
                            response.body().getErrors() == null) {

                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    // Only connection and timeout failures show the generic error Snackbar. Other
                    // exceptions are just printed.
                    if (throwable instanceof ConnectException ||
                            throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Holds the progress bar of the loading row, which onBindViewHolder sets to indeterminate
     * because no progress amount is known.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.onLoadMoreProgressBar);
        }
    }

    /**
     * Caches the views of a friend row once, so onBindViewHolder does not call findViewById on
     * every bind.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        final TextView friendsName;
        final TextView friendUsername;
        final CircleImageView friendsAvatar;
        final Switch inviteCheck;
        final ImageView online;

        CategoryViewHolder(View view) {
            super(view);
            friendsName = (TextView) view.findViewById(R.id.friendsFirstName);
            friendUsername = (TextView) view.findViewById(R.id.friendUsername);
            friendsAvatar = (CircleImageView) view.findViewById(R.id.friendsAvatar);
            inviteCheck = (Switch) view.findViewById(R.id.inviteCheck);
            online = (ImageView) view.findViewById(R.id.isUserOnline);
        }
    }
}
