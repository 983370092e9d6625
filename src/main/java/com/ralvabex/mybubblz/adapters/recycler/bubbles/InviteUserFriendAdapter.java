/*
 * Lists the signed-in user's candidates for a bubble invitation in a RecyclerView: position 0 is a
 * "Friends" header, a null entry is a loading row, and every other entry is a user row. The
 * constructor finds where users without a friendship status begin and keeps that index in
 * otherPosition, so the bind step can show the "other" divider on that row. Tapping a user row
 * opens a confirmation dialog, and confirming posts an invitation through the REST client. A
 * successful reply removes the user from the friends list and shifts otherPosition to match.
 * Scrolling near the end is forwarded to an OnLoadMoreListener set by the caller.
 */
package com.ralvabex.mybubblz.adapters.recycler.bubbles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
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
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InviteUserFriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * The caller's list itself, not a copy; sendInvite removes entries from it after a successful
     * invite, and null entries stand for loading rows.
     */
    private ArrayList<Edge<User>> friends;
    private Context context;
    private final int VIEW_TYPE_FRIENDS = 1;
    private final  int VIEW_TYPE_ITEM = 2;
    private final int VIEW_TYPE_OTHERS = 3;
    private final  int VIEW_TYPE_LOADING = 4;

    /**
     * Signed-in user parsed with Gson from the JSON stored under the "user" preference; sendInvite
     * takes its access token and client id from it.
     */
    private User user;
    private Bubbles bubble;
    private RestInterface client;
    private LinearLayoutManager linearLayoutManager;
    private EndlessRecyclerViewScrollListener recyclerViewScrollListener;
    private OnLoadMoreListener onLoadMoreListener = null;
    private RelativeLayout mainInviteUserLayout;
    /**
     * Index of the first user with no friendship status; it stays 0, the header's position, when
     * none is found, so then no user row shows the divider.
     */
    private int otherPosition;

    public InviteUserFriendAdapter(Context context, ArrayList<Edge<User>> friends, RecyclerView recyclerView, Bubbles bubble, RelativeLayout mainInviteUserLayout) {
        this.friends = friends;
        this.context = context;
        this.bubble = bubble;
        this.client = new RestClient().getApiService();
        this.mainInviteUserLayout = mainInviteUserLayout;

        linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        user = new Gson().fromJson(preferences.getString("user", null), User.class);

        // first user without a friendship status starts the "other" section
        for (int x = 1; x < friends.size(); x++){
            // Starting at 1 skips the header slot, and the break keeps only the first match, e.g.
            // statuses [header, friend, friend, null, null] give otherPosition 3.
            if (friends.get(x).getResponse().getFriendshipStatus() == null){
                otherPosition = x;
                    break;

            }
        }


        // Each time this listener asks for more items, the request is forwarded to
        // onLoadMoreListener, and dropped if the caller has not set one yet.
        recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager ,null) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (onLoadMoreListener != null){onLoadMoreListener.onLoadMore();}
            }
        };
        recyclerView.addOnScrollListener(recyclerViewScrollListener);

    }

    /**
     * Resets the paging state of the scroll listener attached in the constructor.
     */
    public void setNewNestedListener(){
        if (recyclerViewScrollListener != null){recyclerViewScrollListener.resetState();}
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_FRIENDS) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lable_friend, parent, false);
            RecyclerView.ViewHolder vh = new FriendViewHolder(view);
            return vh;
        } else if(viewType == VIEW_TYPE_ITEM){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friends,parent,false);
            RecyclerView.ViewHolder vh = new CategoryViewHolder(view);
            return vh;
        }else if (viewType == VIEW_TYPE_LOADING){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item_layout,parent,false);
            RecyclerView.ViewHolder vh = new LoadingViewHolder(view);
            return vh;
        }

       return null;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof CategoryViewHolder){
            // Only the row at otherPosition shows the divider; the else branch matters because
            // holders are recycled and may still carry a VISIBLE divider from an earlier row.
            if (otherPosition == position) {
                ((CategoryViewHolder) holder).other.setVisibility(View.VISIBLE);
            }else {
                ((CategoryViewHolder) holder).other.setVisibility(View.GONE);
            }

            ((CategoryViewHolder) holder).position = position;
            ((CategoryViewHolder)holder).friendsUsername.setText(friends.get(position).getResponse().getUsername());
            ((CategoryViewHolder)holder).friendsName.setText(friends.get(position).getResponse().getFirstName());

            // INVISIBLE keeps the indicator's layout space, unlike GONE.
            if (friends.get(position).getResponse().getIsOnline()){
                ((CategoryViewHolder)holder).online.setVisibility(View.VISIBLE);
            }else {
                ((CategoryViewHolder)holder).online.setVisibility(View.INVISIBLE);

            }
            // Null or empty avatar URLs fall back to the bundled default image; setting it
            // explicitly also replaces whatever picture a recycled holder showed before.
            if (friends.get(position).getResponse().getAvatarUrl() != null && !friends.get(position).getResponse().getAvatarUrl().isEmpty()){
                Picasso.with(context).load(""+friends.get(position).getResponse().getAvatarUrl()).into(((CategoryViewHolder)holder).friendsAvatar);
            }else {
                ((CategoryViewHolder)holder).friendsAvatar.setImageResource(R.drawable.default_avatar);

            }

        }else if (holder instanceof LoadingViewHolder){
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

    }

    @Override
    public int getItemCount() {
        return friends == null? 0 : friends.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header; after it, a null entry becomes a loading row and
        // anything else a user row.
        return position == 0 ? VIEW_TYPE_FRIENDS :  friends.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Copy of the bound position, set in onBindViewHolder and handed to sendInvite when the
         * invite is confirmed.
         */
        private int position;
         final TextView friendsName, friendsUsername;
         final CircleImageView friendsAvatar;
         final ImageView online;
         final ConstraintLayout other;

        CategoryViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            friendsName =  itemView.findViewById(R.id.friendsFirstName);
            friendsUsername =  itemView.findViewById(R.id.friendUsername);
            friendsAvatar = itemView.findViewById(R.id.friendsAvatar);
            online = itemView.findViewById(R.id.isUserOnline);
            other = itemView.findViewById(R.id.other);

        }

        @Override
        public void onClick(View v) {
            // The dialog names the user by first name and the bubble by name, while the invite
            // itself is sent with the username shown in the row.
            if (friends.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.bubble_invite_warning);
                builder.setMessage(String.format(context.getString(R.string.bubble_invite_message), friendsName.getText().toString(), bubble.getName()));
                builder.setPositiveButton(R.string.navigation_view_item_invite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendInvite(friendsUsername.getText().toString(), position);
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(R.string.bubble_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;
        LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.onLoadMoreProgressBar);
        }
    }
    /**
     * Header row at position 0; it makes the section container visible and sets a fixed "Friends"
     * title.
     */
    class FriendViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ConstraintLayout friends;

        public FriendViewHolder(View itemView) {
            super(itemView);
            friends = itemView.findViewById(R.id.other);
            title = itemView.findViewById(R.id.title);
            friends.setVisibility(View.VISIBLE);
            title.setText("Friends");
        }
    }


    /**
     * The row's Edge is looked up before the request so that, when the reply arrives, its current
     * index can be found again with indexOf even if the list has changed in the meantime.
     */
    private void sendInvite(String username, int adapterPosition){
        final Edge<User> invited = friends.get(adapterPosition);
        // The request JSON comes from a string resource filled with the bubble id and the
        // username, and is sent with an application/json media type.
        String singleChat = String.format(context.getString(R.string.sendBubbleInvitation), bubble.getId(), username);
          System.out.println(singleChat);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),singleChat);
        // The call runs on an IO thread and both callbacks run on the main thread, which lets them
        // change the list and views.
        client.sendBubbleInvitation(user.getAccessToken(), user.getClientId(), body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                response -> {
                    System.out.println(response.message()+"\n"+response.raw()+"\n"+response.headers()+"\n");
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null){

                        // indexOf returns -1 if the invited entry has already left the list, and
                        // the position >= 0 check below then skips the removal.
                        int position = friends.indexOf(invited);
                        if (response.body().getData().getSendInvitation().getStatus() && position >= 0){

                            friends.remove(position);
                            notifyItemRemoved(position);
                            notifyDataSetChanged();
                            // Keeps the divider on the same user: removing a row before it shifts
                            // it up by one, e.g. otherPosition 5 and removed position 2 give 4;
                            // when the removed row is at otherPosition itself, the next user
                            // slides into that index and keeps the divider.
                            if (otherPosition > position){
                             --otherPosition;
                            }
                        }
                    }else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0){

                            System.out.println(response.body().getErrors().get(0).getMessage());
                        // Only the first error message in the body is shown to the user.
                        Snackbar info = Snackbar.make(mainInviteUserLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG);
                        info.show();

                    }
                }, error -> {
                    error.printStackTrace();
                    // Only connection and timeout failures show a message; other errors are just
                    // printed.
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar info = Snackbar.make(mainInviteUserLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG);
                        info.show();

                    }
                });

    }
}
