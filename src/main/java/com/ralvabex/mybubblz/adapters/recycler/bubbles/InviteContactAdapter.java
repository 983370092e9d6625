/*
 * Shows contacts as rows of name and number and lets the user invite a tapped contact into the
 * given bubble. The constructor reads the saved user from default shared preferences, builds the
 * REST client and attaches an endless scroll listener that forwards load-more events to any
 * OnLoadMoreListener set later. Tapping a row opens a confirmation dialog, and confirming calls
 * sendInvite with the row's number and bound position. The request runs on an IO thread, and its
 * result comes back on the main thread, where it either removes the contact from the list or shows
 * the first server error in a Snackbar. The friends list is kept by reference, so removals also
 * change the caller's list.
 */
package com.ralvabex.mybubblz.adapters.recycler.bubbles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.bubble.InviteContact;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.EndlessRecyclerViewScrollListener;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InviteContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private ArrayList<InviteContact> friends;
    private Context context;
    /**
     * getItemViewType returns 7 for a null entry and 6 for any other entry.
     */
    private final  int VIEW_TYPE_ITEM = 6;
    private final  int VIEW_TYPE_LOADING = 7;

    private User user;
    private Bubbles bubble;
    private RestInterface client;
    private LinearLayoutManager linearLayoutManager;
    private EndlessRecyclerViewScrollListener recyclerViewScrollListener;
    private OnLoadMoreListener onLoadMoreListener = null;
    private RelativeLayout mainInviteUserLayout;

    public InviteContactAdapter(Context context, ArrayList<InviteContact> friends, RecyclerView recyclerView, Bubbles bubble, RelativeLayout mainInviteUserLayout) {
        this.friends = friends;
        this.context = context;
        this.bubble = bubble;
        this.client = new RestClient().getApiService();
        this.mainInviteUserLayout = mainInviteUserLayout;

        // The RecyclerView must already have a LinearLayoutManager, because the cast fails for any
        // other manager type.
        linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Parses the JSON saved under "user". Its access token and client id sign every invite
        // request, so the entry must exist before sendInvite runs.
        user = new Gson().fromJson(preferences.getString("user", null), User.class);


        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);


        // The page and count arguments are dropped. The callback does nothing until
        // setOnLoadMoreListener has supplied a listener.
        recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager ,null) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (onLoadMoreListener != null){onLoadMoreListener.onLoadMore();}
            }
        };
        recyclerView.addOnScrollListener(recyclerViewScrollListener);

    }

    /**
     * Delegates to the scroll listener's resetState. The listener is always created in the
     * constructor, so the null check never skips it.
     */
    public void setNewNestedListener(){
        if (recyclerViewScrollListener != null){recyclerViewScrollListener.resetState();}
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row is inflated from item_friends and wrapped in a CategoryViewHolder, whatever
        // viewType is passed in.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friends,parent,false);
        RecyclerView.ViewHolder vh = new CategoryViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ((CategoryViewHolder)holder).position = position;
            ((CategoryViewHolder)holder).friendsNumber.setText(friends.get(position).getContactNumber());
            ((CategoryViewHolder)holder).friendsName.setText(friends.get(position).getContactName());

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, not an error.
        return friends == null? 0 : friends.size();
    }

    @Override
    public int getItemViewType(int position) {
        return friends.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Each row registers itself as its own click listener, so a tap anywhere on the row starts the
     * invite flow.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int position;
        final TextView friendsName, friendsNumber;

        CategoryViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            friendsName =  itemView.findViewById(R.id.friendsFirstName);
            friendsNumber =  itemView.findViewById(R.id.friendUsername);

        }

        @Override
        public void onClick(View v) {
            // Shows no dialog when the list is empty.
            if (friends.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.bubble_invite_warning);
                // The message fills the resource template with the name shown in the row, followed
                // by the bubble's name.
                builder.setMessage(String.format(context.getString(R.string.bubble_invite_message), friendsName.getText().toString(), bubble.getName()));
                builder.setPositiveButton(R.string.navigation_view_item_invite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the number text currently displayed and the position captured at
                        // bind time.
                        sendInvite(friendsNumber.getText().toString(), position);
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

    private void sendInvite(String username, int adapterPosition){
        final int position  = adapterPosition;
        // Strips spaces, so "555 123 4567" is sent as "5551234567".
        username = username.replace(" ","");

        // The JSON body comes from a string-resource template filled with the bubble id and then
        // the cleaned number.
        String singleChat = String.format(context.getString(R.string.sendBubbleInvitation), bubble.getId(),username);
          System.out.println(singleChat);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),singleChat);
        // The network call runs on an IO thread. Both callbacks are observed on the main thread,
        // which lets them touch the adapter and show Snackbars.
        client.sendBubbleInvitation(user.getAccessToken(), user.getClientId(), body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                response -> {
                    System.out.println(response.message()+"\n"+response.raw()+"\n"+response.headers()+"\n");
                    // An invite succeeds only if the HTTP call succeeded, the body is present, the
                    // errors list is null and the sendInvitation status is true.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null){

                        if (response.body().getData().getSendInvitation().getStatus()){

                            // Removes by the position captured at bind time. For example, with
                            // five contacts, confirming row 2 removes index 2 and the former rows
                            // 3 and 4 move up.
                            friends.remove(position);
                            notifyItemRemoved(position);
                            notifyDataSetChanged();
                        }
                    }else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0){

                            // Only the first error's message is shown, even when the server
                            // returns several.
                            System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar info = Snackbar.make(mainInviteUserLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG);
                        info.show();

                    }
                }, error -> {
                    error.printStackTrace();
                    // Only connection and timeout failures show a Snackbar. Any other error is
                    // printed and nothing appears on screen.
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar info = Snackbar.make(mainInviteUserLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG);
                        info.show();

                    }
                });

    }
}
