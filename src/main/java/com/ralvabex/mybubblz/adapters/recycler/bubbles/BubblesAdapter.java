/*
 * Feeds a RecyclerView with bubble entries and null placeholders, where each null renders as a
 * loading row. It also turns taps on a row into network calls that like or unlike, mute or unmute,
 * join, leave or delete a bubble. Each constructor reads the signed-in user from default shared
 * preferences, builds a REST client and registers an endless-scroll listener that forwards to
 * whatever OnLoadMoreListener is set. Each action posts a formatted JSON body on the io scheduler
 * and observes the reply on the main thread. The reply patches the shared list in place and
 * notifies the adapter so the row rebinds, and the latest subscription of each kind is kept so
 * stopRepeatingTask can cancel it.
 */
package com.ralvabex.mybubblz.adapters.recycler.bubbles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.holders.bubble.BubbleHolder;
import com.ralvabex.mybubblz.fragment.bubbles.BubblesListFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.dashboard.bubbles.LikeResponse;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.EndlessRecyclerViewScrollListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BubblesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = BubblesAdapter.class.getSimpleName();

    /**
     * View type codes returned by getItemViewType and handled by onCreateViewHolder; 1 marks a
     * loading row and 0 a bubble row.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * Row data shared with the caller. Every constructor replaces this initial list with the
     * caller's own list object, so removals and replacements made here are seen by the caller too.
     * A null element stands for the loading row.
     */
    private ArrayList<Edge<Bubbles>> bubbles = new ArrayList<>();
    /**
     * Must be an Activity, because startBubbleActivity casts it to start BubbleActivity for a
     * result. It is also used to look up strings, drawables and the shared preferences.
     */
    private Context context;
    /**
     * Set only by the first constructor, which passes the fragment's addNewBubble value to the
     * scroll listener; it stays null with the other two constructors.
     */
    private BubblesListFragment fragment;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Anchor view for every Snackbar raised by the network callbacks, whether for server errors,
     * failed actions or lost connections.
     */
    private RelativeLayout mainBubblesLayout;

    /**
     * Called each time the endless-scroll listener asks for more. While it is null, reaching the
     * end of the list does nothing.
     */
    private OnLoadMoreListener onLoadMoreListener = null;
    private EndlessRecyclerViewScrollListener endlessParentScrollListener;

    private RestInterface client;

    /**
     * Deserialized from the "user" JSON preference. Its access token and client id are sent with
     * every request made from a row tap.
     */
    private User user;

    /**
     * When true, rows use item_recommended_bubble and get only like and mute handling, without the
     * join, leave or delete buttons.
     */
    private boolean inDashboard = false;

    /**
     * Assigned true or false by the owner and member click handlers in the same expression that
     * passes it to showAlertDialog, which reads its own parameter.
     */
    private boolean isDelete = false;

    /**
     * Each field holds only the most recent subscription of its kind, because every action call
     * overwrites it; stopRepeatingTask cancels these.
     */
    private Subscription likeDislikeSubscription, deleteBubbleSubscription, leaveBubbleSubscription, joinBubbleSubscription, muteBubbleSubscription;

    /**
     * Constructor used from a bubbles list fragment. The RecyclerView must already have a
     * LinearLayoutManager, or the cast below throws a ClassCastException.
     */
    public BubblesAdapter(Context context, BubblesListFragment fragment, ArrayList<Edge<Bubbles>> bubbles, RecyclerView recyclerView, RelativeLayout mainBubblesLayout) {
        this.bubbles = bubbles;
        this.context = context;
        this.fragment = fragment;
        this.linearLayoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        this.mainBubblesLayout = mainBubblesLayout;
        client = new RestClient().getApiService();

        // A stored "user" preference is required. With none, getString returns null and
        // Gson.fromJson returns null for it, so user stays null.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = sharedPreferences.getString("user", null);
        user = gson.fromJson(json, User.class);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The anonymous subclass only forwards the request. The page and item count it receives
        // are ignored, so the OnLoadMoreListener must track paging itself.
        endlessParentScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, fragment.addNewBubble) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore();
                }
            }
        };
        // The listener is added to the RecyclerView itself, so each adapter built for the same
        // view adds one more scroll listener.
        recyclerView.addOnScrollListener(endlessParentScrollListener);
    }

    /**
     * Variant without a fragment: the scroll listener gets null in place of addNewBubble, and
     * inDashboard keeps its default of false.
     */
    public BubblesAdapter(Context context, ArrayList<Edge<Bubbles>> bubbles, RecyclerView recyclerView, RelativeLayout mainBubblesLayout) {
        this.bubbles = bubbles;
        this.context = context;
        this.linearLayoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        this.mainBubblesLayout = mainBubblesLayout;
        client = new RestClient().getApiService();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = sharedPreferences.getString("user", null);
        user = gson.fromJson(json, User.class);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        endlessParentScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, null) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore();
                }
            }
        };
        recyclerView.addOnScrollListener(endlessParentScrollListener);
    }

    /**
     * Hands a reset to the scroll listener created by the constructor, so its load-more tracking
     * can start over without building a new adapter.
     */
    public void setNewNestedListener() {
        if (endlessParentScrollListener != null)
            endlessParentScrollListener.resetState();
    }

    /**
     * Same setup as the second constructor, except that inDashboard is set from the last argument,
     * which switches both the row layout and the binding.
     */
    public BubblesAdapter(Context context, ArrayList<Edge<Bubbles>> bubbles, RecyclerView recyclerView, RelativeLayout mainBubblesLayout, boolean inDashboard) {
        this.bubbles = bubbles;
        this.context = context;
        this.linearLayoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        this.mainBubblesLayout = mainBubblesLayout;
        client = new RestClient().getApiService();
        this.inDashboard = inDashboard;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = sharedPreferences.getString("user", null);
        user = gson.fromJson(json, User.class);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        endlessParentScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, null) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore();
                }
            }
        };
        recyclerView.addOnScrollListener(endlessParentScrollListener);
    }

    /**
     * Bubble rows get a BubbleHolder over one of two layouts chosen by inDashboard, and loading
     * rows get a LoadingViewHolder. getItemViewType only returns these two codes.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == VIEW_TYPE_ITEM) {

            View v = null;
            if (!inDashboard) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_bubble, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_recommended_bubble, parent, false);

            }
            viewHolder = new BubbleHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_item_layout, parent, false);
            viewHolder = new LoadingViewHolder(v);
        }

        return viewHolder;
    }


    /**
     * Click listeners are set again on every bind because recycled holders still carry the
     * listeners of the row they showed before. Lambdas created here keep the position they were
     * bound with.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BubbleHolder) {
            BubbleHolder categoryViewHolder = (BubbleHolder) holder;

            // bindView fills the holder from the bubble model; the code below then sets the name
            // again and adds the click behaviour for this mode.
            categoryViewHolder.bindView(bubbles.get(categoryViewHolder.getAdapterPosition()).getResponse(), context);

            if (!inDashboard) {

                categoryViewHolder.userBubbleName.setText(bubbles.get(position).getResponse().getName());

                // Reads the liked flag at click time. A liked bubble sends the destroy-like body
                // and any other the like body. Both bodies are built from a string resource with
                // the bubble id and the type name "Bubble".
                categoryViewHolder.likeLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (bubbles.get(position).getResponse().getLiked()) {
                            String message = String.format(context.getString(R.string.destroyLikeObject), bubbles.get(position).getResponse().getId(), "Bubble");
                            setLikeDislike(categoryViewHolder.bubblesLikesCount, categoryViewHolder.bubbleLikeButton, message, user.getAccessToken(), user.getClientId(), bubbles.get(position).getResponse());
                        } else {
                            String message = String.format(context.getString(R.string.likeObject), bubbles.get(position).getResponse().getId(), "Bubble");
                            setLikeDislike(categoryViewHolder.bubblesLikesCount, categoryViewHolder.bubbleLikeButton, message, user.getAccessToken(), user.getClientId(), bubbles.get(position).getResponse());
                        }
                    }
                });

                // The notification icon may be absent from the layout. When present, its image
                // follows isMute and a tap asks for the opposite state: a muted bubble sends
                // false, an unmuted one sends true.
                if (categoryViewHolder.bubbleNotification != null) {
                    categoryViewHolder.bubbleNotification.setVisibility(View.VISIBLE);
                    categoryViewHolder.bubbleNotification.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The adapter position is read at click time, so the mute state and id
                            // come from the row as it is now placed in the list.
                            if (bubbles.get(categoryViewHolder.getAdapterPosition()).getResponse().isMute()) {
                                muteBubble(categoryViewHolder.getAdapterPosition(), bubbles.get(categoryViewHolder.getAdapterPosition()).getResponse().getId(), user.getAccessToken(), user.getClientId(), false);
                            } else {
                                muteBubble(categoryViewHolder.getAdapterPosition(), bubbles.get(categoryViewHolder.getAdapterPosition()).getResponse().getId(), user.getAccessToken(), user.getClientId(), true);
                            }
                        }
                    });

                    if (bubbles.get(position).getResponse().isMute()) {
                        categoryViewHolder.bubbleNotification.setImageResource(R.drawable.bubble_no_notification);
                    } else {
                        categoryViewHolder.bubbleNotification.setImageResource(R.drawable.bubble_notification);
                    }


                }

                // The role is compared with string resources. A null role or an unknown role fails
                // both checks and falls through to the join branch.
                if(bubbles.get(position).getResponse().getUserRole() != null && bubbles.get(position).getResponse().getUserRole().equals(context.getString(R.string.user_role_bubble_owner))) {

                    // Owner rows hide the join button and reuse actionBubbleLeave as a red delete
                    // button, keeping the notification icon visible.
                    categoryViewHolder.actionBubble.setVisibility(View.INVISIBLE);
                    categoryViewHolder.actionBubbleLeave.setVisibility(View.VISIBLE);
                    if (categoryViewHolder.bubbleNotification != null) {
                        categoryViewHolder.bubbleNotification.setVisibility(View.VISIBLE);
                    }

                    categoryViewHolder.actionBubbleLeave.setText(context.getString(R.string.bubble_delete));
                    categoryViewHolder.actionBubbleLeave.setBackground(context.getResources().getDrawable(R.drawable.custom_border_red_button_feel));

                    categoryViewHolder.actionBubbleLeave.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passing isDelete as true makes the dialog's confirm button call
                            // deleteBubble for this position.
                            showAlertDialog(position, bubbles.get(position).getResponse().getId(), user.getAccessToken(), user.getClientId(), context.getString(R.string.bubble_delete_title),
                                    String.format(context.getString(R.string.bubble_delete_message), bubbles.get(position).getResponse().getName()), context.getString(R.string.bubble_delete), isDelete = true);
                        }
                    });

                }
                else if(bubbles.get(position).getResponse().getUserRole() != null &&
                        (bubbles.get(position).getResponse().getUserRole().equals(context.getString(R.string.user_role_bubble_guest)) || bubbles.get(position).getResponse().getUserRole().equals(context.getString(R.string.user_role_bubble_moderator)))) {

                    // Guests and moderators get the same button as a green leave action. A
                    // successful leave sets the role to null, so the next bind of this row lands
                    // in the join branch.
                    categoryViewHolder.actionBubble.setVisibility(View.INVISIBLE);
                    categoryViewHolder.actionBubbleLeave.setVisibility(View.VISIBLE);

                    categoryViewHolder.actionBubbleLeave.setText(context.getString(R.string.bubble_leave));
                    categoryViewHolder.actionBubbleLeave.setBackground(context.getResources().getDrawable(R.drawable.custom_border_green_button_feel));

                    categoryViewHolder.actionBubbleLeave.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showAlertDialog(position, bubbles.get(position).getResponse().getId(), user.getAccessToken(), user.getClientId(), context.getString(R.string.bubble_leave_title),
                                    String.format(context.getString(R.string.bubble_leave_message), bubbles.get(position).getResponse().getName()), context.getString(R.string.bubble_leave), isDelete = false);
                        }
                    });
                }
                else {

                    // Rows with no matching role show only the join button. The notification icon
                    // uses GONE, so it takes no space in the row.
                    categoryViewHolder.actionBubble.setVisibility(View.VISIBLE);
                    categoryViewHolder.actionBubbleLeave.setVisibility(View.INVISIBLE);
                    if (categoryViewHolder.bubbleNotification != null) {
                        categoryViewHolder.bubbleNotification.setVisibility(View.GONE);
                    }
                    categoryViewHolder.actionBubble.setText(context.getString(R.string.bubble_join));

                    categoryViewHolder.actionBubble.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // joinMeToBubble replaces this row's model with the bubble from the
                            // reply and rebinds it, so the buttons follow the role that bubble
                            // carries.
                            joinMeToBubble(user.getAccessToken(), user.getClientId(), bubbles.get(position).getResponse().getId(), categoryViewHolder.getAdapterPosition());
                        }
                    });



                }

            } else {
                // Dashboard rows share the like and mute handling of the list rows but have no
                // join, leave or delete controls.
                categoryViewHolder.userBubbleName.setText(bubbles.get(position).getResponse().getName());

                categoryViewHolder.likeLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (bubbles.get(position).getResponse().getLiked()) {
                            String message = String.format(context.getString(R.string.destroyLikeObject), bubbles.get(position).getResponse().getId(), "Bubble");
                            setLikeDislike(categoryViewHolder.bubblesLikesCount, categoryViewHolder.bubbleLikeButton, message, user.getAccessToken(), user.getClientId(), bubbles.get(position).getResponse());
                        } else {
                            String message = String.format(context.getString(R.string.likeObject), bubbles.get(position).getResponse().getId(), "Bubble");
                            setLikeDislike(categoryViewHolder.bubblesLikesCount, categoryViewHolder.bubbleLikeButton, message, user.getAccessToken(), user.getClientId(), bubbles.get(position).getResponse());
                        }
                    }
                });

                if (categoryViewHolder.bubbleNotification != null) {
                    categoryViewHolder.bubbleNotification.setVisibility(View.VISIBLE);
                    categoryViewHolder.bubbleNotification.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (bubbles.get(categoryViewHolder.getAdapterPosition()).getResponse().isMute()) {
                                muteBubble(categoryViewHolder.getAdapterPosition(), bubbles.get(categoryViewHolder.getAdapterPosition()).getResponse().getId(), user.getAccessToken(), user.getClientId(), false);
                            } else {
                                muteBubble(categoryViewHolder.getAdapterPosition(), bubbles.get(categoryViewHolder.getAdapterPosition()).getResponse().getId(), user.getAccessToken(), user.getClientId(), true);
                            }
                        }
                    });


                    if (bubbles.get(position).getResponse().isMute()) {
                        categoryViewHolder.bubbleNotification.setImageResource(R.drawable.bubble_no_notification);
                    } else {
                        categoryViewHolder.bubbleNotification.setImageResource(R.drawable.bubble_notification);
                    }


                }
            }

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The bar spins without a known end while the next page is loaded.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows instead of failing.
        return (bubbles == null) ? 0 : bubbles.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any null entry renders as a loading spinner row, and every other entry is a bubble row.
        return bubbles.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Can be set after construction, because the scroll listener reads this field each time it
     * fires.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Looks up the row views by id and makes the whole row open the bubble detail screen through
     * startBubbleActivity.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView userBubbleName;
        final TextView userBubbleDescription;
        final TextView bubblesMembersCount;
        final TextView bubblesLikesCount;
        final TextView unreadMessge;
        final LinearLayout likeLinearLayout;
        final ImageView bubbleLikeButton;
        final ImageView bubbleNotification;
        final ImageView kindOfBubble;
        final CircleImageView userBubbleAvatar;

        final Button deleteBubble;
        final Button leaveBubble;

        CategoryViewHolder(View itemView) {
            super(itemView);
            userBubbleName = (TextView) itemView.findViewById(R.id.bubbleName);
            userBubbleDescription = (TextView) itemView.findViewById(R.id.bubbleDescription);
            bubblesMembersCount = (TextView) itemView.findViewById(R.id.bubblesMembersCount);
            bubblesLikesCount = (TextView) itemView.findViewById(R.id.bubblesLikesCount);
            unreadMessge = (TextView) itemView.findViewById(R.id.unreadMessage);
            likeLinearLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutLike);
            bubbleLikeButton = (ImageView) itemView.findViewById(R.id.bubbleLikeButton);
            bubbleNotification = (ImageView) itemView.findViewById(R.id.bubbleNotification);
            kindOfBubble = (ImageView) itemView.findViewById(R.id.kindOfBubble);
            userBubbleAvatar = (CircleImageView) itemView.findViewById(R.id.bubblesAvatar);

            deleteBubble = (Button) itemView.findViewById(R.id.deleteBubble);
            leaveBubble = (Button) itemView.findViewById(R.id.leaveBubble);

            // The holder serves as its own click listener for the whole row.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the model and its current adapter position, so the returned result can be
            // matched to this row.
            startBubbleActivity(bubbles.get(this.getAdapterPosition()).getResponse(), getAdapterPosition());
        }
    }


    /**
     * Static because it needs no adapter state, only the progress bar of the loading layout.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.onLoadMoreProgressBar);
        }
    }


    /**
     * Sends the bubble as a Gson JSON string along with its list position. Request code 1
     * identifies the reply in the host activity's onActivityResult.
     */
    private void startBubbleActivity(Bubbles bubbleJsonObj, int position) {

        Intent startIntent = new Intent(context, BubbleActivity.class);
        startIntent.putExtra("bubble", new Gson().toJson(bubbleJsonObj));
        startIntent.putExtra("position", position);
        ((Activity) context).startActivityForResult(startIntent, 1);
    }

    /**
     * Shows a custom-layout confirmation dialog. Its confirm button calls deleteBubble when
     * isDelete is true and leaveBubble otherwise, then closes the dialog; cancel only closes it.
     */
    private void showAlertDialog(final int adapterPostion, final int id, final String token, final String clientid,
                                 final String alertDialogTitle, final String alertDialogMessage, String doActionButton, final boolean isDelete) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.custom_alert_dialog_bubble, null);
        builder.setView(dialogLayout);

        TextView alertDialogTitleTv = (TextView) dialogLayout.findViewById(R.id.alertBubbleTitle);
        TextView alertDialogMessageTv = (TextView) dialogLayout.findViewById(R.id.alertBubbleMessage);
        Button cancelBtn = (Button) dialogLayout.findViewById(R.id.cancelDeleteLeaveBubble);
        Button doBtnAlert = (Button) dialogLayout.findViewById(R.id.doDeleteLeaveBubble);

        alertDialogTitleTv.setText(alertDialogTitle);
        alertDialogMessageTv.setText(alertDialogMessage);
        // The confirm label comes from isDelete, so it always matches the action that confirm will
        // run.
        if (isDelete){
            doBtnAlert.setText(context.getString(R.string.bubble_delete));
        }
        else {
            doBtnAlert.setText(context.getString(R.string.bubble_leave));
        }



        // The dialog is created before the listeners are attached because both listeners need its
        // reference to dismiss it.
        final AlertDialog dialog = builder.create();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        doBtnAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isDelete){
                    deleteBubble(adapterPostion, id, token, clientid);
                } else {
                    leaveBubble(adapterPostion, id, token, clientid);
                }
                dialog.dismiss();
            }
        });

        // A back press closes the dialog without running either action.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Posts the like or destroy-like body, then reads createLike or destroyLike from the reply.
     * The icon, count text and model take the server's liked flag and likes count instead of
     * flipping the local state. For example, a reply of liked true with a count of 7 shows the
     * clicked icon and the text "7".
     */
    private void setLikeDislike(final TextView bubblesLikesCount, final ImageView bubbleLikeButton, String bodyMes, String accessToken, String clientId, final Bubbles bubble) {
        Log.d("TAG", bodyMes);
        // The body is already a complete JSON string built from a resource, so it is sent as is
        // with the application/json type.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), bodyMes);
        likeDislikeSubscription = client.likeDislike(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d("TAG", new Gson().toJson(response.body()));

                    // Success needs a 2xx response, a body and no errors list. A body that carries
                    // errors is only printed, with no Snackbar.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        LikeResponse.CreateLike createLike = response.body().getData().getCreateLike();
                        LikeResponse.DestroyLike destroyLike = response.body().getData().getDestroyLike();
                        // A reply normally carries only one of the two results; createLike is
                        // checked first, so it wins if both appear.
                        if (createLike != null) {
                            if (createLike.getLike().getLiked()) {
                                bubbleLikeButton.setImageResource(R.drawable.like_icon_click);
                            } else {
                                bubbleLikeButton.setImageResource(R.drawable.like_icon);
                            }
                            bubblesLikesCount.setText(Integer.toString(createLike.getLike().getLikesCount()));
                            bubble.setLiked(createLike.getLike().getLiked());
                            bubble.setLikesCount(createLike.getLike().getLikesCount());
                        } else if (destroyLike != null) {
                            if (destroyLike.getLike().getLiked()) {
                                bubbleLikeButton.setImageResource(R.drawable.like_icon_click);
                            } else {
                                bubbleLikeButton.setImageResource(R.drawable.like_icon);
                            }
                            bubble.setLiked(destroyLike.getLike().getLiked());
                            bubblesLikesCount.setText(Integer.toString(destroyLike.getLike().getLikesCount()));
                            bubble.setLikesCount(destroyLike.getLike().getLikesCount());
                        }

                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                    }
                    // The like button is enabled again after any reply and also on the error path
                    // below.
                    bubbleLikeButton.setEnabled(true);
                }, error -> {
                    bubbleLikeButton.setEnabled(true);
                    error.printStackTrace();
                    // Only connection and timeout failures show a Snackbar; every other error is
                    // just printed.
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar.make(mainBubblesLayout,
                                context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Sends the delete body for this bubble id. A true status removes the row locally, and a false
     * status shows the delete error Snackbar.
     */
    private void deleteBubble(final int position, int id, String token, String clientId) {
        String bodyMes = String.format(context.getString(R.string.deleteBubble), id);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), bodyMes);
        deleteBubbleSubscription = client.deleteBubble(token, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d("TAG", new Gson().toJson(response.body()));

                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getDestroyBubble().getStatus()) {

                            // Removing the entry shifts every later row up by one. For example,
                            // deleting position 2 of 5 leaves 4 entries. notifyItemRemoved(2)
                            // animates the row out, and notifyItemRangeChanged(2, 4) rebinds the
                            // rows from 2 on, so their listeners capture their new positions.
                            bubbles.remove(position);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, bubbles.size());

                        } else {

                            Snackbar.make(mainBubblesLayout, context.getString(R.string.bubble_error_delete_bubble), Snackbar.LENGTH_LONG).show();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainBubblesLayout,
                                response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, error -> {
                    error.printStackTrace();
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar.make(mainBubblesLayout,
                                context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Sends the wanted mute state for this bubble id. On a true status the local flag is inverted
     * and the row rebinds, which swaps the notification icon.
     */
    private void muteBubble(final int position, final int id, String token, String clientId, boolean status) {
        String bodyMes = String.format(context.getString(R.string.muteBubble), id, status);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), bodyMes);
        muteBubbleSubscription = client.muteBubble(token, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d("TAG", new Gson().toJson(response.body()));

                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getMuteBubble().getStatus()) {

                            // The local flag is inverted instead of being set from status. It
                            // therefore stays correct only while the request was built from the
                            // current flag, which the click handlers ensure.
                            if (bubbles.get(position).getResponse().isMute()) {
                                bubbles.get(position).getResponse().setMute(false);
                            } else {
                                bubbles.get(position).getResponse().setMute(true);
                            }
                            notifyItemChanged(position);

                        } else {

                            // A false status reuses the delete error string for the Snackbar.
                            Snackbar.make(mainBubblesLayout, context.getString(R.string.bubble_error_delete_bubble), Snackbar.LENGTH_LONG).show();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainBubblesLayout,
                                response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, error -> {
                    error.printStackTrace();
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar.make(mainBubblesLayout,
                                context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }


    /**
     * Sends the leave body for this bubble id. When the reply names a bubble, a success Snackbar
     * shows that name and the row's role is cleared.
     */
    private void leaveBubble(final int position, final int id, String token, String clientId) {
        String bodyMes = String.format(context.getString(R.string.leaveBubble), id);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), bodyMes);
        leaveBubbleSubscription = client.leaveBubble(token, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d("TAG", new Gson().toJson(response.body()));

                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getDisjoinMeFromBubble().getBubble() != null) {

                            Snackbar.make(mainBubblesLayout,
                                    context.getString(R.string.bubble_error_leave_bubble_success,
                                            response.body().getData().getDisjoinMeFromBubble().getBubble().getName()), Snackbar.LENGTH_LONG).show();

                            // With a null role, onBindViewHolder shows the join button again for
                            // this row.
                            bubbles.get(position).getResponse().setUserRole(null);
                            notifyItemChanged(position);

                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainBubblesLayout,
                                response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, error -> {
                    error.printStackTrace();
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar.make(mainBubblesLayout,
                                context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Sends the join body for this bubble id. When the reply carries a bubble, it replaces the
     * model at the given position and that row rebinds.
     */
    private void joinMeToBubble(String accessToken, String clientId, int bubbleID, final int position) {
        String bodyMes = String.format(context.getString(R.string.joinMeToBubble), bubbleID);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), bodyMes);
        joinBubbleSubscription = client.joinMeToBubble(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d("TAG", new Gson().toJson(response.body()));

                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Bubbles bubble = response.body().getData().getJoinMeToBubble().getBubble();
                        if (bubble != null) {

                            // The whole model is swapped for the server's copy, so every field the
                            // holder shows, not just the role, now comes from the reply.
                            bubbles.get(position).setResponse(bubble);
                            notifyItemChanged(position);
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainBubblesLayout,
                                response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, error -> {
                    error.printStackTrace();
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar.make(mainBubblesLayout,
                                context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Cancels whichever of the five held subscriptions are still active, so their callbacks no
     * longer touch the list or the views. An earlier request of the same kind has been replaced in
     * its field and is not cancelled here.
     */
    public void stopRepeatingTask() {
        if (leaveBubbleSubscription != null && !leaveBubbleSubscription.isUnsubscribed()) {
            leaveBubbleSubscription.unsubscribe();
        }
        if (deleteBubbleSubscription != null && !deleteBubbleSubscription.isUnsubscribed()) {
            deleteBubbleSubscription.unsubscribe();
        }
        if (likeDislikeSubscription != null && !likeDislikeSubscription.isUnsubscribed()) {
            likeDislikeSubscription.unsubscribe();
        }
        if (muteBubbleSubscription != null && !muteBubbleSubscription.isUnsubscribed()) {
            muteBubbleSubscription.unsubscribe();
        }
        if (joinBubbleSubscription != null && !joinBubbleSubscription.isUnsubscribed()) {
            joinBubbleSubscription.unsubscribe();
        }
    }
}
