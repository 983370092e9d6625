/*
 * Shows a bubble's member list in a RecyclerView and lets the viewer manage members through a
 * popup menu on each row. Each non-null list entry becomes a member row with name, role label,
 * online marker, avatar, and zip code plus age; null entries become loading rows. An
 * endless-scroll listener attached in the constructor forwards reaching the end of the list to an
 * OnLoadMoreListener set later. When built with a manage fragment, the menu offers role change,
 * ban and kick; with a null fragment it offers only unban. Each action posts a JSON request on an
 * IO thread, handles the reply on the main thread, then removes the row or updates its role, with
 * failures shown as Snackbars on the given layout.
 */
package com.ralvabex.mybubblz.adapters.recycler.bubbles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.FriendActivity;
import com.ralvabex.mybubblz.MainActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.bubbles.manage.BubbleManageUserFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.EndlessRecyclerViewScrollListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Binds Edge<User> entries to two view types: member rows and a loading spinner. The friends list
 * is shared with the caller, so rows removed here also leave the caller's list.
 */
public class ManageMembersAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = ManageMembersAdapter.class.getSimpleName();
    /**
     * The two view-type ids only need to differ from each other; getItemViewType picks between
     * them by whether the entry is null.
     */
    private final int VIEW_TYPE_ITEM = 6;
    private final int VIEW_TYPE_LOADING = 7;
    /**
     * Stays null until setOnLoadMoreListener is called; until then, scrolling to the end does
     * nothing.
     */
    private OnLoadMoreListener onLoadMoreListener = null;
    private LinearLayoutManager linearLayoutManager;
    /**
     * A null element marks the loading row; every other element must have a non-null
     * getResponse(), which onBindViewHolder reads without checking.
     */
    private ArrayList<Edge<User>> friends = new ArrayList<>();
    private Context context;
    /**
     * The signed-in account, read from preferences in the constructor. Its username decides
     * whether a row is the viewer's own, and its access token and client id go into every request.
     */
    private User user;
    /**
     * Holds every request subscription started by the four action methods.
     */
    private CompositeSubscription compositeSubscription;
    private RestInterface client;
    private RelativeLayout mainRealtive;
    /**
     * Also acts as a mode switch: non-null shows the manage menu, null shows the unban-only menu.
     */
    private BubbleManageUserFragment fragment;
    /**
     * Supplies the bubble id sent with every ban, unban, kick and role request.
     */
    private Bubbles bubbles;
    private EndlessRecyclerViewScrollListener recyclerViewScrollListener;

    public ManageMembersAdapter(Context context, BubbleManageUserFragment fragment, ArrayList<Edge<User>> friends,
                                Bubbles bubbles, RecyclerView recyclerView, RelativeLayout mainRealtive) {
        this.friends = friends;
        this.fragment = fragment;
        this.context = context;
        this.mainRealtive = mainRealtive;
        // The RecyclerView must already have a LinearLayoutManager when the adapter is built; any
        // other manager, or none, breaks this cast or the scroll listener.
        this.linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.bubbles = bubbles;
        compositeSubscription = new CompositeSubscription();
        client = new RestClient().getApiService();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // The account is stored as JSON under the "user" key, so Gson turns it back into a User.
        this.user = gson.fromJson(pref.getString("user", null), User.class);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The scroll listener is added to the RecyclerView here, so each adapter instance adds one
        // more listener to the view it is given.
        recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, null) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Load-more only fires once a listener has been set, and the owner decides what to
                // fetch.
                if (onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore();
                }
            }
        };
        recyclerView.addOnScrollListener(recyclerViewScrollListener);
    }

    /**
     * Calls resetState() on the endless-scroll listener the constructor created, for the owner to
     * use when the list starts over. The null check never fails once the constructor has run.
     */
    public void setNewNestedListener() {
        if (recyclerViewScrollListener != null) {
            recyclerViewScrollListener.resetState();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the two known ids produces no holder.
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manage_members, parent, false);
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
            CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
            // Role strings are compared with string resources, so the owner gets the admin label
            // and a moderator gets the moderator label, each on a second line under the first
            // name. A null role, or any other role, shows only the name.
            if (friends.get(position).getResponse().getUserRole() != null && friends.get(position).getResponse().getUserRole().equals(context.getString(R.string.user_role_bubble_owner))) {
                categoryViewHolder.memberFirstName.setText(friends.get(position).getResponse().getFirstName() + "\n" + context.getString(R.string.bubble_user_admin));
            } else {
                if (friends.get(position).getResponse().getUserRole() != null && friends.get(position).getResponse().getUserRole().equals(context.getString(R.string.user_role_bubble_moderator))) {
                    categoryViewHolder.memberFirstName.setText(friends.get(position).getResponse().getFirstName() + "\n" + context.getString(R.string.bubble_user_moderator));
                } else {
                    categoryViewHolder.memberFirstName.setText(friends.get(position).getResponse().getFirstName());
                }
            }

            // INVISIBLE rather than GONE keeps the marker's space, so the layout does not shift
            // between online and offline rows.
            if (friends.get(position).getResponse().getIsOnline()) {
                categoryViewHolder.online.setVisibility(View.VISIBLE);
            } else {
                categoryViewHolder.online.setVisibility(View.INVISIBLE);
            }
            // An empty or null avatar URL falls back to the bundled default image. Setting it
            // explicitly also clears any image left by a recycled row.
            if (friends.get(position).getResponse().getAvatarUrl() != null && !friends.get(position).getResponse().getAvatarUrl().isEmpty()) {
                Picasso.with(context).load("" + friends.get(position).getResponse().getAvatarUrl()).into(categoryViewHolder.memberAvatar);
            } else {
                categoryViewHolder.memberAvatar.setImageResource(R.drawable.default_avatar);
            }
            // Builds, for example, a zip code, a comma, an age such as 23, and " years old". The
            // age comes from the birthday string run through convertTimeToUnix and then getAge.
            categoryViewHolder.memberDescription.setText(friends.get(position).getResponse().getZipCode() + ", " +
                    getAge(convertTimeToUnix(friends.get(position).getResponse().getBirthday())) + " years old");


            // The listener captures the position from bind time. removeMember rebinds the
            // following rows, so after a removal their captured positions are refreshed.
            categoryViewHolder.contextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fragment != null) {
                        // The viewer cannot open the manage menu on their own row; tapping their
                        // own menu does nothing.
                        if (!user.getUsername().equals(friends.get(position).getResponse().getUsername())) {
                            showPopupMenu(categoryViewHolder.contextMenu, position);
                        }
                    } else {
                        // With no fragment, every row, including the viewer's own, gets the unban
                        // menu.
                        showPopupBannedMenu(categoryViewHolder.contextMenu, position);
                    }
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows nothing instead of failing.
        return friends == null ? 0 : friends.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The owner appends a null to show the spinner and removes it when the next page arrives.
        return friends.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Can be set or replaced at any time, because the scroll listener reads the field on each
     * call.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * The same menu item toggles: for a moderator it reads "unmake admin" and sends the guest
     * role; for anyone else it reads "make admin" and sends the moderator role.
     */
    private void showPopupMenu(RelativeLayout contextMenu, final int position) {
        PopupMenu popup = new PopupMenu(context, contextMenu);
        android.view.MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_bubble_manage_user, popup.getMenu());
        MenuItem item = popup.getMenu().findItem(R.id.manage_make_admin);
        // The role resource goes first in equals, so a null role simply counts as not a moderator.
        if (context.getString(R.string.user_role_bubble_moderator).equals(friends.get(position).getResponse().getUserRole())) {
            item.setTitle(context.getString(R.string.bubble_manage_user_unmake_admin));
        } else {
            item.setTitle(context.getString(R.string.bubble_manage_user_make_admin));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.manage_make_admin:
                        // The check repeats when the item is clicked, so the request matches the
                        // role at click time, not at the time the menu was built.
                        if (context.getString(R.string.user_role_bubble_moderator).equals(friends.get(position).getResponse().getUserRole())) {
                            changeMemberRole(position, bubbles.getId(), friends.get(position).getResponse().getId(), user.getAccessToken(),
                                    user.getClientId(), context.getResources().getString(R.string.user_role_bubble_guest));
                        } else {
                            changeMemberRole(position, bubbles.getId(), friends.get(position).getResponse().getId(), user.getAccessToken(),
                                    user.getClientId(), context.getResources().getString(R.string.user_role_bubble_moderator));
                        }
                        return true;
                    // Ban and kick both remove the row on success; they differ only in the
                    // endpoint and request resource they use.
                    case R.id.manage_ban_user:
                        banUser(position, bubbles.getId(), friends.get(position).getResponse().getId(), user.getAccessToken(),
                                user.getClientId());
                        return true;
                    case R.id.manage_remove_user:
                        kickMember(position, bubbles.getId(), friends.get(position).getResponse().getId(), user.getAccessToken(),
                                user.getClientId());
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }


    /**
     * Used only when the adapter has no fragment. Its single action, unban, takes the member out
     * of the list on success.
     */
    private void showPopupBannedMenu(RelativeLayout contextMenu, final int position) {
        PopupMenu popup = new PopupMenu(context, contextMenu);
        android.view.MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_bubble_manage_banned_user, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.manage_unban_user:
                        unbanUser(position, bubbles.getId(), friends.get(position).getResponse().getId(), user.getAccessToken(),
                                user.getClientId());
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Caches the row's views once, in the constructor, so binding only sets their contents.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final RelativeLayout contextMenu;
        final TextView memberFirstName;
        final TextView memberDescription;
        final CircleImageView memberAvatar;
        final ImageView online;


        CategoryViewHolder(View itemView) {
            super(itemView);
            // The whole row is clickable and opens a profile; the context-menu area has its own
            // listener, set in onBindViewHolder.
            itemView.setOnClickListener(this);
            contextMenu = (RelativeLayout) itemView.findViewById(R.id.relativeContextMenu);
            memberFirstName = (TextView) itemView.findViewById(R.id.memberFirstName);
            memberDescription = (TextView) itemView.findViewById(R.id.memberDescription);
            memberAvatar = (CircleImageView) itemView.findViewById(R.id.memberAvatar);
            online = (ImageView) itemView.findViewById(R.id.isUserOnline);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION while an update is still pending, such as
            // right after a removal, and such clicks are ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                // Tapping your own row opens MainActivity; tapping any other row opens that
                // member's FriendActivity.
                if (!user.getUsername().equals(friends.get(getAdapterPosition()).getResponse().getUsername())) {
                    startFriendActivity(friends.get(getAdapterPosition()).getResponse());
                } else {
                    Intent intent = new Intent(context, MainActivity.class);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Holds just the progress bar of a loading row; onBindViewHolder makes it indeterminate.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.onLoadMoreProgressBar);
        }
    }

    /**
     * The context must be an Activity for this cast. The result comes back to that Activity's
     * onActivityResult with request code 10.
     */
    private void startFriendActivity(User user) {
        Intent intent = new Intent(context, FriendActivity.class);
        // The User is passed as JSON under the "user" extra, the same key and format used for the
        // stored account in preferences.
        intent.putExtra("user", new Gson().toJson(user));
        ((Activity) context).startActivityForResult(intent, 10);
    }

    /**
     * Takes epoch milliseconds and subtracts birth year from current year, then takes one off if
     * this year's day-of-year hasn't reached the birth day-of-year. For example, born on day 200
     * and today day 150 of a year 24 later gives 24 - 1 = 23.
     */
    private String getAge(long unixTime) {
        Calendar curr = Calendar.getInstance();
        Calendar born = Calendar.getInstance();
        born.setTimeInMillis(unixTime);

        int age = curr.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (curr.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return String.valueOf(age);
    }

    /**
     * Parses a "yyyy-MM-dd" birthday as midnight UTC and returns epoch milliseconds, not seconds,
     * which is what getAge's setTimeInMillis expects.
     */
    private long convertTimeToUnix(String data) {
        long unixtime = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
        // Fixing UTC keeps the parsed instant the same on every device time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            unixtime = dateFormat.parse(data).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return unixtime;
    }


    // Takes the member out of the list where it is now, which may have changed since the request was sent
    private void removeMember(Edge<User> member) {
        // indexOf uses Edge's equals, so this relies on Edge matching the captured object, either
        // by identity or by an equals that it overrides.
        int index = this.friends.indexOf(member);
        if (index >= 0) {
            this.friends.remove(index);
            notifyItemRemoved(index);
            // After the removal, every row from index onward has moved up one. Rebinding them
            // refreshes the positions captured by their menu click listeners.
            notifyItemRangeChanged(index, this.friends.size());
        }
    }

    /**
     * Bans the member at pos in this bubble. The row is removed only when the reply has no errors
     * and its status flag is true.
     */
    private void banUser(int pos, int bubbleId, int memberId, String accessToken, String clientId) {
        // The request body comes from a string resource formatted with the bubble id and member
        // id, and is sent as application/json.
        String reqString = String.format(context.getString(R.string.banMemberFromBubble), bubbleId, memberId);
        // The edge is captured now rather than the position, because other removals can shift the
        // list before the reply arrives.
        final Edge<User> bannedEdge = this.friends.get(pos);
        Log.d(TAG, reqString);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), reqString);
        Subscription subscription = client.banMemberFromBubble(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resp -> {
                    System.out.println(resp.message() + "\n" + resp.raw() + "\n" + resp.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(resp.body()));
                    // Success means an HTTP success, a body, and a null error list; only then is
                    // the status flag read.
                    if (resp.isSuccessful() && resp.body() != null && resp.body().getErrors() == null) {
                        // A false status with no errors shows the generic error Snackbar, and the
                        // row stays.
                        if (resp.body().getData().getBanMemberFromBubble().getStatus()) {
                            removeMember(bannedEdge);
                        } else {
                            Snackbar.make(this.mainRealtive,
                                    context.getString(R.string.hide_activity_error),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        // Otherwise, the first server error message is shown. An HTTP failure with
                        // no parsed body shows nothing.
                        if (resp.body() != null && resp.body().getErrors() != null && resp.body().getErrors().size() > 0) {
                            System.out.println(resp.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainRealtive,
                                    resp.body().getErrors().get(0).getMessage(),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    // Only connection and timeout failures show a Snackbar; any other throwable is
                    // just printed.
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainRealtive, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
        // Adding the subscription lets the whole group be cancelled together through
        // compositeSubscription.
        compositeSubscription.add(subscription);
    }

    /**
     * Same flow as banUser against the unban endpoint. On success the member leaves this banned
     * list.
     */
    private void unbanUser(int pos, int bubbleId, int memberId, String accessToken, String clientId) {
        String reqString = String.format(context.getString(R.string.unbanMemberFromBubble), bubbleId, memberId);
        // The edge is captured here for removeMember, for the same reason as in banUser: positions
        // may change before the reply arrives.
        final Edge<User> bannedEdge = this.friends.get(pos);
        Log.d(TAG, reqString);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), reqString);
        Subscription subscription = client.unbannedMembersBubble(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resp -> {
                    System.out.println(resp.message() + "\n" + resp.raw() + "\n" + resp.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(resp.body()));

                    if (resp.isSuccessful() && resp.body() != null && resp.body().getErrors() == null) {
                        // Unban reads its own status field from the reply; the other branches
                        // match banUser.
                        if (resp.body().getData().getUnbanMemberFromBubble().getStatus()) {
                            removeMember(bannedEdge);
                        } else {
                            Snackbar.make(this.mainRealtive,
                                    context.getString(R.string.hide_activity_error),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        if (resp.body() != null && resp.body().getErrors() != null && resp.body().getErrors().size() > 0) {
                            System.out.println(resp.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainRealtive,
                                    resp.body().getErrors().get(0).getMessage(),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainRealtive, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Same flow as banUser using the kick endpoint and resource; a true status removes the member
     * from the list.
     */
    private void kickMember(int pos, int bubbleId, int memberId, String accessToken, String clientId) {
        String reqString = String.format(context.getString(R.string.kickMemberFromBubble), bubbleId, memberId);
        final Edge<User> kickedEdge = this.friends.get(pos);
        Log.d(TAG, reqString);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), reqString);
        Subscription subscription = client.kickMemberFromBubble(accessToken, clientId, requestBody).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resp -> {
                    System.out.println(resp.message() + "\n" + resp.raw() + "\n" + resp.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(resp.body()));

                    if (resp.isSuccessful() && resp.body() != null && resp.body().getErrors() == null) {
                        if (resp.body().getData().getKickMemberFromBubble().getStatus()) {
                            removeMember(kickedEdge);
                        } else {
                            Snackbar.make(this.mainRealtive,
                                    context.getString(R.string.hide_activity_error),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        if (resp.body() != null && resp.body().getErrors() != null && resp.body().getErrors().size() > 0) {
                            System.out.println(resp.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainRealtive,
                                    resp.body().getErrors().get(0).getMessage(),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainRealtive, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Sends the new role string with the bubble and member ids; a reply without errors updates the
     * member's role in place rather than removing the row.
     */
    private void changeMemberRole(int pos, int bubbleId, int memberId, String accessToken, String clientId, String role) {
        // The resource here takes three format arguments, with the role string after the two ids.
        String reqString = String.format(context.getString(R.string.changeMemberRoleInBubble), bubbleId, memberId, role);
        final Edge<User> member = this.friends.get(pos);
        Log.d(TAG, reqString);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), reqString);
        Subscription subscription = client.changeMemberRoleInBubble(accessToken, clientId, requestBody).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resp -> {
                    System.out.println(resp.message() + "\n" + resp.raw() + "\n" + resp.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(resp.body()));

                    // This path does not read a status flag; a successful reply with a null error
                    // list is enough to apply the role.
                    if (resp.isSuccessful() && resp.body() != null && resp.body().getErrors() == null) {
                        // Only moderator and guest are ever sent from the menu, so anything other
                        // than moderator is stored as guest.
                        if (role.equals(context.getString(R.string.user_role_bubble_moderator))) {
                            member.getResponse().setUserRole(context.getString(R.string.user_role_bubble_moderator));
                        } else {
                            member.getResponse().setUserRole(context.getString(R.string.user_role_bubble_guest));
                        }
                        // The index is looked up again because the list may have changed since the
                        // request; rebinding the row updates its label, and the next popup shows
                        // the toggled title.
                        int index = this.friends.indexOf(member);
                        if (index >= 0) {
                            this.notifyItemChanged(index);
                        }
                    } else {
                        if (resp.body() != null && resp.body().getErrors() != null && resp.body().getErrors().size() > 0) {
                            System.out.println(resp.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainRealtive,
                                    resp.body().getErrors().get(0).getMessage(),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainRealtive, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

}
